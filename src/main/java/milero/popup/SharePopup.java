/*
 * Builds and runs a bottom share menu over a host activity. The constructor logs which kind of
 * host opened it, inflates the layout, adds one icon per share target and wraps it all in a
 * full-screen popup. A tap in onClick checks that the target can be used, records it and starts
 * the slide-out. When that animation ends, dismissHandler dismisses the window and, unless the tap
 * was on the backdrop or cancel, sends message 9999 to the caller's Handler. performShare then
 * acts on the shared fields lastClickedId, lastClickedView and imagePath, so it depends on onClick
 * having recorded a choice and on setImagePath having been called.
 */
package milero.popup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.analytics.AnalyticsUtil;
import com.camera.anim.ApplicationUtils;
import com.camera.anim.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import milero.activity.AlbumActivity;
import milero.activity.AutoReviewActivity;
import milero.activity.EditActivity;
import milero.activity.R;
import milero.activity.capture.DisplayUtil;
import milero.activity.share.ShareMultiActivity;
import milero.activity.wxapi.WxInstallChecker;
import milero.activity.wxapi.WxShareHelper;
import milero.gallery.NewGalleryActivity;
import milero.share.ShareLinearLayout;
import milero.share.sns.ShareUtils;
import milero.share.sns.SnsFactory;

public class SharePopup implements View.OnClickListener {
	/**
	 * Host used to inflate views, load animations, query the package manager and start share
	 * activities; clearReferences sets it to null.
	 */
	private Activity hostActivity;
	/**
	 * View whose window the popup attaches to in show().
	 */
	private View anchorView;
	/**
	 * Optional view that is hidden while the popup shows and made visible again on dismiss; every
	 * use checks it for null.
	 */
	private ViewGroup dimView;
	private LinearLayout bottomLayout;
	private LinearLayout rootLayout;
	private ParentHidingPopup popupWindow;
	/**
	 * Inflated root of the popup; the alpha of its background gives the dimmed backdrop.
	 */
	private View contentView;
	private ShareLinearLayout shareLayout;
	private LinearLayout socialLayoutWrapper;
	private ShareLinearLayout socialLayout;
	private Button moreButton;
	private Button cancelButton;
	// id of the direct app share buttons
	private final int appButtonId = 100000;
	// id of the social network share buttons
	private final int socialButtonId = 100001;

	/**
	 * Icon for each direct share target, parallel by index to appPackages; populateIcons reads
	 * both arrays with the same index, so they must keep the same length and order.
	 */
	private int[] appIconRes = {
			R.drawable.sns_qq_btn_bg,
			R.drawable.sns_wechatf_btn_bg,
			R.drawable.sns_wechatg_btn_bg,
			R.drawable.sns_instagram_btn_bg,
			R.drawable.sns_whatsapp_btn_bg,
			R.drawable.sns_mail_btn_bg
	};
	/**
	 * Tags for the direct share buttons. Entries 1, 2 and 5 are matched by value in onClick and
	 * performShare to choose the WxShareHelper or mail path, while entries 0, 3 and 4 are passed
	 * to shareToApp as package names.
	 */
	private String[] appPackages = {
			"com.tencent.mobileqq", //QQ
			"com.tencent.mm.friends",//微信好友
			"com.tencent.mm.group", //微信群组
			"com.instagram.android", //instagram
			"com.whatsapp", //whatsapp
			"com.mail" //mail
	};

	/**
	 * The same targets in another order, used when ApplicationUtils.isLocaleSupported() is false
	 * and parallel by index to altAppPackages; their strings equal the appPackages entries, so the
	 * matching in onClick and performShare still works.
	 */
	private int[] altAppIconRes = {
			R.drawable.sns_instagram_btn_bg,
			R.drawable.sns_whatsapp_btn_bg,
			R.drawable.sns_mail_btn_bg,
			R.drawable.sns_qq_btn_bg,
			R.drawable.sns_wechatf_btn_bg,     //微信好友
			R.drawable.sns_wechatg_btn_bg,
	};
	private String[] altAppPackages = {
			"com.instagram.android", //instagram
			"com.whatsapp", //whatsapp
			"com.mail", //mail
			"com.tencent.mobileqq", //QQ
			"com.tencent.mm.friends",  //微信好友
			"com.tencent.mm.group", //微信群组
	};

	/**
	 * Social network icons, parallel by index to socialNames; the supported-locale branch shows
	 * indexes 0 and 1, and the other branch shows indexes 2 and 3.
	 */
	private int[] socialIconRes = {
			R.drawable.popup_sina_bg,
			R.drawable.popup_tencent_bg,
			R.drawable.popup_facebook_bg,
			R.drawable.multi_twitter_bg
	};

	private String[] socialNames={ "sina","tencent","facebook","twitter" };
	/**
	 * Caller's handler, which receives message 9999 when an accepted share choice has finished its
	 * slide-out.
	 */
	private Handler listener;
	private String imagePath;
	/**
	 * View of the last accepted tap, read by dismissHandler after the animation and by
	 * performShare for the chosen target's tag.
	 */
	private View lastClickedView;
	/**
	 * Id of the last tap, including taps that onClick refused; performShare switches on it.
	 */
	private int lastClickedId = 0;
	/**
	 * True while the slide-out runs; the back key and taps are ignored during that time.
	 */
	private boolean animating = false;

	/**
	 * Logs one analytics event per construction naming the host kind; any host that matches none
	 * of the checks is logged as collage.
	 */
	public SharePopup(View anchor, ViewGroup dimView, Activity hostActivity, Handler h) {
		this.listener = h;
		this.anchorView = anchor;
		this.dimView = dimView;
		this.hostActivity = hostActivity;
		if (hostActivity instanceof AlbumActivity) {
			AnalyticsUtil.logAnalyticsGroupEvent("ShareAct", "gallery");
		} else if (hostActivity instanceof AutoReviewActivity) {
			AnalyticsUtil.logAnalyticsGroupEvent("ShareAct", "preview");
		} else if (hostActivity instanceof EditActivity) {
			AnalyticsUtil.logAnalyticsGroupEvent("ShareAct", "edit");
		} else if (hostActivity instanceof NewGalleryActivity) {
			AnalyticsUtil.logAnalyticsGroupEvent("ShareAct", "check");
		} else {
			AnalyticsUtil.logAnalyticsGroupEvent("ShareAct", "collage");
		}

		// initContentView must run first, because initPopupWindow animates bottomLayout and
		// rootLayout and sets contentView, which stay null until the layout is inflated.
		initContentView();
		initPopupWindow();
	}

	/**
	 * After this call, dismissHandler and ParentHidingPopup skip their null-checked steps, but
	 * show() and the share methods still need anchorView and hostActivity.
	 */
	public void clearReferences() {
		this.listener = null;
		this.anchorView = null;
		this.dimView = null;
		this.hostActivity = null;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public void show() {
		// 显示popupwindow
		popupWindow.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
	}

	/**
	 * Only starts the slide-out; dismissHandler dismisses the window later.
	 */
	public void hide() {
		if (popupWindow != null) {
			animateOut();
		}
	}

	/**
	 * Fade out the background and slide the bottom menu out, then dismiss
	 */
	private void animateOut() {
		// Clears the backdrop at once instead of fading it, so only the bottom menu visibly moves.
		contentView.getBackground().setAlpha(0x00);
		Animation anim = AnimationUtils.loadAnimation(hostActivity, R.anim.dismiss_to_bottom );
		bottomLayout.setAnimation(anim);
		// GONE is set right after the animation is attached, so the panel plays the slide-out and
		// then stays hidden.
		bottomLayout.setVisibility(View.GONE);

		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation anim) {
				animating = true;
			}
			@Override
			public void onAnimationRepeat(Animation anim) {}
			@Override
			public void onAnimationEnd(Animation anim) {
				// Dismissal is posted to the handler, so it runs as a separate message after the
				// animation callback returns rather than inside it.
				dismissHandler.sendEmptyMessage(1);
				animating = false;
			}
		});
		anim.start();
	}

	/**
	 * Created with the no-argument Handler constructor, so it binds to the looper of the thread
	 * that constructs SharePopup, and that thread must have a looper.
	 */
	private Handler dismissHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 1 is the only message sent here, and it comes from the end callback in
			// animateOut.
			if(msg.what == 1){
				if(popupWindow != null)
					popupWindow.dismiss();
				if(lastClickedView != null){
					// Backdrop and cancel taps just close the menu, and every other recorded tap
					// notifies the caller with 9999. If lastClickedView is still null, as when the
					// back key closes the menu before any tap, nothing is sent.
					switch(lastClickedView.getId()){
					case R.id.popup_root:
					case R.id.share_cancel:
						break;
					default:
						if(listener != null)
							listener.sendEmptyMessage(9999);
						break;
					}
				}
			}
		};
	};

	/**
	 * 初始化popupwindow
	 */
	private void initPopupWindow() {
		// Focusable so the content view's OnKeyListener receives the back key; the full-screen
		// size makes rootLayout the backdrop that catches taps outside the menu.
		popupWindow = new ParentHidingPopup(anchorView.getContext());
		popupWindow.setBackgroundDrawable(null);
		popupWindow.setFocusable(true);
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

		Animation aniIn = AnimationUtils.loadAnimation(hostActivity, R.anim.show_from_bottom);
		bottomLayout.setAnimation(aniIn);

		//背景渐显
		Animation aniIn2 = AnimationUtils.loadAnimation(hostActivity, R.anim.fade_popup_in);
		rootLayout.setAnimation(aniIn2);
		
		popupWindow.setContentView(contentView);
	}

	/**
	 * 初始化内容视图
	 */
	private void initContentView() {
		contentView = View.inflate(hostActivity, R.layout.popup_share_integration, null);
		// 0xa0 is 160 out of 255, a partly opaque backdrop; animateOut sets it to 0.
		contentView.getBackground().setAlpha(0xa0);
		bottomLayout = (LinearLayout) contentView.findViewById(R.id.popup_bottom);
		// Taps on the menu panel reach onClick, which returns at once for popup_bottom, so tapping
		// the panel itself never closes the menu.
		bottomLayout.setOnClickListener(this);
		rootLayout = (LinearLayout) contentView.findViewById(R.id.popup_root);
		// Focusable in touch mode so the OnKeyListener below receives the back key.
		contentView.setFocusableInTouchMode(true);
		contentView.setFocusable(true);

		shareLayout = (ShareLinearLayout) contentView.findViewById(R.id.share_layout);
		shareLayout.setListener(this);

		socialLayoutWrapper = (LinearLayout) contentView.findViewById(R.id.share_socail_layout);
		// The wrapper around the social icons is clickable as a whole, and performShare treats its
		// id the same as socialButtonId.
		socialLayoutWrapper.setOnClickListener(this);
		socialLayout = (ShareLinearLayout) contentView.findViewById(R.id.share_social_layout);

		// A backdrop tap makes onClick close the menu, and dismissHandler then skips the 9999
		// message.
		rootLayout.setOnClickListener(this);

		contentView.setOnKeyListener(new View.OnKeyListener(){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean ret = false;
				// Back is consumed only when no animation is running, so a second hide() cannot
				// restart the slide-out.
				if (keyCode == KeyEvent.KEYCODE_BACK && !animating){
					hide();
					ret = true;
				}
				return ret;
			}
			
		});

		// 添加分享图标
		populateIcons();

		moreButton = (Button) contentView.findViewById(R.id.share_more);
		cancelButton = (Button) contentView.findViewById(R.id.share_cancel);
		moreButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}


	/**
	 * All direct share icons share the id appButtonId and carry their target string as a tag, and
	 * all social icons share socialButtonId, so onClick and performShare tell direct targets apart
	 * only by tag. A social icon is enabled only when its provider's getOAuthState() returns 1.
	 */
	public void populateIcons(){
		if(ApplicationUtils.isLocaleSupported()){
			for(int i = 0; i < appIconRes.length; i++){
				ImageView icon = new ImageView(hostActivity);
				icon.setImageResource(appIconRes[i]);
				icon.setId(appButtonId);
				icon.setTag(appPackages[i]);
				// A weight of 1 spreads the direct icons evenly across the row.
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DisplayUtil.dipToPx(hostActivity,42.0F), DisplayUtil.dipToPx(hostActivity,42.0F));
				layoutParams.weight = (float) 1.0;
				icon.setLayoutParams(layoutParams);
				shareLayout.addShareItem(icon, true);
			}

			// socialIconRes.length - 2 is 2 here, so only indexes 0 and 1 are added.
			for (int i = 0; i < socialIconRes.length - 2; i++) {
				ImageView icon = new ImageView(hostActivity);
				icon.setImageResource(socialIconRes[i]);
				
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DisplayUtil.dipToPx(hostActivity,27.0F), DisplayUtil.dipToPx(hostActivity,27.0F));
				// Margins are raw pixels and are not converted by dipToPx the way the sizes are.
				layoutParams.leftMargin = 8;
				icon.setId(socialButtonId);
				icon.setLayoutParams(layoutParams);
				
				String name = socialNames[i];
				if (SnsFactory.getProviderByName(hostActivity, name).getOAuthState() == 1) {
					icon.setEnabled(true);
				} else {
					icon.setEnabled(false);
				}
				socialLayout.addShareItem(icon, false);
			}
		}else{
			//Alt local app icons
			for(int i = 0; i < altAppIconRes.length; i++){
				ImageView icon = new ImageView(hostActivity);
				icon.setImageResource(altAppIconRes[i]);
				icon.setId(appButtonId);
				icon.setTag(altAppPackages[i]);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DisplayUtil.dipToPx(hostActivity,42.0F), DisplayUtil.dipToPx(hostActivity,42.0F));
				layoutParams.weight = (float) 1.0;
				icon.setLayoutParams(layoutParams);
				shareLayout.addShareItem(icon, true);
			}

			//Add Facebook & Twitters
			for(int i = 2; i < socialIconRes.length ; i++){
				ImageView icon = new ImageView(hostActivity);
				icon.setImageResource(socialIconRes[i]);
				
				icon.setId(socialButtonId);
				
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DisplayUtil.dipToPx(hostActivity,27.0F), DisplayUtil.dipToPx(hostActivity,27.0F));
				layoutParams.leftMargin = 20;
				icon.setLayoutParams(layoutParams);
				String name = socialNames[i];
				if (SnsFactory.getProviderByName(hostActivity, name).getOAuthState() == 1) {
					icon.setEnabled(true);
				} else {
					icon.setEnabled(false);
				}
				socialLayout.addShareItem(icon, false);
				
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Taps during the slide-out are ignored so the recorded choice stays intact.
		if (animating)
			return;
		// Recorded before the other early returns, so performShare sees the last id even when
		// sharing was refused here.
		int id = v.getId();
		lastClickedId = id;
		if (id == R.id.popup_bottom)
			return;

		//Direct app sharing needs a network connection and an installed target
		if(id == appButtonId){
			// A getNetworkType result of 0 is treated as no connection.
			if(ShareUtils.getNetworkType(hostActivity) == 0){
				ToastUtil.show(hostActivity, R.string.networkError, Toast.LENGTH_SHORT);
				return;
			}

			String app = v.getTag().toString();
			// Entries 1 and 2 are checked through WxInstallChecker rather than by looking up their
			// tag as a package.
			if(app.equals(appPackages[1])||app.equals(appPackages[2])){
				if (!WxInstallChecker.isInstalled(hostActivity)) {
					ToastUtil.show(hostActivity, R.string.app_not_install, Toast.LENGTH_LONG);
					return;
				}
			}else if(app.equals(appPackages[5])){
				// A probe intent with no attachment, used only to check that a mail client
				// resolves; shareViaEmail builds the real intent with the image.
				Intent mailIntent=new Intent(Intent.ACTION_SEND_MULTIPLE);
				mailIntent.setType("message/rfc822");//设置邮件格式
				mailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "MileRo For Android - Feedback");//主题
				mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
				mailIntent.putExtra(Intent.EXTRA_TEXT, buildFeedbackText());
				List<ResolveInfo> resInfo=hostActivity.getPackageManager().queryIntentActivities(mailIntent,PackageManager.MATCH_DEFAULT_ONLY);
				List<Intent> mailClientIntents=new ArrayList<Intent>();
				for(ResolveInfo resolveInfo:resInfo){
					String packageName=resolveInfo.activityInfo.packageName;
					// A client counts only if its package name contains mail or equals the one
					// package named here; all other activities are dropped.
					if(packageName.contains("mail")||packageName.equals("com.google.android.gm")){
						mailClientIntents.add(new Intent(mailIntent).setPackage(packageName));
					}
				}
				if(mailClientIntents.size()==0){
					ToastUtil.show(hostActivity, R.string.setting_no_mail_client, Toast.LENGTH_LONG);
					return;
				}
			}else{
				//检查其他分享
				PackageInfo packageInfo = null;
				// NameNotFoundException leaves packageInfo null, which is then reported as not
				// installed.
				try {
					packageInfo = hostActivity.getPackageManager().getPackageInfo(app, 0);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}

				if (packageInfo == null) {
					ToastUtil.show(hostActivity, R.string.app_not_install, Toast.LENGTH_LONG);
					return;
				}
			}
		}

		// animating is set true before hide() so further taps are dropped even before
		// onAnimationStart fires.
		animating = false;
		if (popupWindow.isShowing()) {
			animating = true;
			hide();
		}

		// Assigned after hide() has only started the animation; dismissHandler reads it when the
		// animation ends, so it sees this view.
		lastClickedView = v;
	}

	/**
	 * Acts on the tap that onClick recorded. In every case, including default, an
	 * AutoReviewActivity host is finished at the end.
	 */
	public void performShare(){
		switch (lastClickedId) {
		case R.id.share_more:
			shareViaChooser();
			AnalyticsUtil.logAnalyticsGroupEvent("MoreShare", null);
			break;
		case appButtonId:
			lastClickedId = appButtonId;
			if (lastClickedView != null) {
				// The two chat entries and mail leave the switch early, while the other tags are
				// logged and then launched through shareToApp; any tag not matched above is logged
				// as whatsapp.
				if(appPackages[1].equals(lastClickedView.getTag().toString())){
					AnalyticsUtil.logAnalyticsGroupEvent("DirectShare", "wechat");
					shareToWeChat();
					break;
				} else if(appPackages[2].equals(lastClickedView.getTag().toString())){
					AnalyticsUtil.logAnalyticsGroupEvent("DirectShare", "friend");
					shareToWeChatMoments();
					break;
				} else if(appPackages[5].equals(lastClickedView.getTag().toString())){
					AnalyticsUtil.logAnalyticsGroupEvent("DirectShare", "email");
					this.shareViaEmail();
					break;
				}else if(appPackages[0].equals(lastClickedView.getTag().toString())){
					AnalyticsUtil.logAnalyticsGroupEvent("DirectShare", "qq");
				} else if(lastClickedView.getTag().toString().equals(appPackages[3])) {

					AnalyticsUtil.logAnalyticsGroupEvent("DirectShare", "instagram");

				} else{
					AnalyticsUtil.logAnalyticsGroupEvent("DirectShare", "whatsapp");
				}
				if (lastClickedView.getTag() != null) {
					shareToApp(lastClickedView.getTag().toString());
				}
			}
			break;
		case socialButtonId:
		case R.id.share_socail_layout:
			// Social taps open ShareMultiActivity with a one-item list under image_paths; when
			// imagePath is null, nothing opens.
			if (imagePath != null) {
				Intent i = new Intent(hostActivity, ShareMultiActivity.class);
				ArrayList<String> images = new ArrayList<String>();
				images.add(imagePath);
				i.putStringArrayListExtra("image_paths", images);
				hostActivity.startActivity(i);
			}
			break;
		default:
			break;
		}

		if(hostActivity instanceof AutoReviewActivity){
			hostActivity.finish();
		}
	}

	private void shareToWeChat() {
		if (imagePath != null) {
			WxShareHelper shareHelper = WxShareHelper.getInstance(hostActivity);
			//Check file size
			long fileSize = new File(imagePath).length();
			// 10*1024*1024 is 10,485,760 bytes, and because the test is >= a file of exactly that
			// size is already refused.
			long maxSize = 10*1024*1024;  	// 10M
			if(fileSize >= maxSize){
				ToastUtil.show(hostActivity, R.string.share_wechat_file_too_large, Toast.LENGTH_LONG);
			}else{
				if (!shareHelper.isWxAppInstalled()) {
					ToastUtil.show(hostActivity, R.string.share_wechat_low_version, Toast.LENGTH_LONG);
				} else {
					// Session sharing closes the menu first; the timeline sharing below does not.
					hide();
					shareHelper.shareImageToSession(imagePath, "");
				}
			}
		}
	}

	private void shareToWeChatMoments() {
		if (imagePath != null) {
			WxShareHelper shareHelper = WxShareHelper.getInstance(hostActivity);
			//Check file size
			long fileSize = new File(imagePath).length();
			long maxSize = 10*1024*1024;  	// 10M
			if(fileSize >= maxSize){
				ToastUtil.show(hostActivity, R.string.share_wechat_file_too_large, Toast.LENGTH_LONG);
			}else{
				// minimum WeChat SDK version accepted for timeline sharing
				if (shareHelper.getSdkVersion() < 553779201) {
					ToastUtil.show(hostActivity, R.string.share_wechat_low_version, Toast.LENGTH_LONG);
				} else {
					shareHelper.shareImageToTimeline(imagePath, "");
				}
			}
		}
	}

	private void shareViaEmail(){
		ArrayList<Uri> sendUris=new ArrayList<Uri>();
		// Unlike the probe in onClick, this intent attaches the image as a one-item EXTRA_STREAM
		// list, which suits ACTION_SEND_MULTIPLE.
		sendUris.add(Uri.fromFile(new File(imagePath)));
		Intent emailIntent=new Intent(Intent.ACTION_SEND_MULTIPLE);
		emailIntent.setType("message/rfc822");//设置邮件格式
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "MileRo For Android - Feedback");//主题
		emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, sendUris);
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});//邮件接收者
		emailIntent.putExtra(Intent.EXTRA_TEXT, buildFeedbackText());//邮件正文

		List<ResolveInfo> resInfo=hostActivity.getPackageManager().queryIntentActivities(emailIntent,PackageManager.MATCH_DEFAULT_ONLY);
		List<Intent> mailClientIntents=new ArrayList<Intent>();
		for(ResolveInfo resolveInfo:resInfo){
			String packageName=resolveInfo.activityInfo.packageName;
			if(packageName.contains("mail")||packageName.equals("com.google.android.gm")){
				mailClientIntents.add(new Intent(emailIntent).setPackage(packageName));
			}
		}
		if(mailClientIntents.size()==0){
			ToastUtil.show(hostActivity, R.string.setting_no_mail_client, Toast.LENGTH_LONG);
		}else{
			// The first client intent becomes the chooser's main target and the rest are offered
			// as EXTRA_INITIAL_INTENTS; remove(0) keeps the first one from being listed twice.
			Intent openInChooser=Intent.createChooser(mailClientIntents.remove(0), hostActivity.getResources().getString(R.string.share_via_mail));//分享标题
			openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS,mailClientIntents.toArray(new Parcelable[]{}));
			hostActivity.startActivity(openInChooser);
		}
	}

	/**
	 * The version line is skipped if looking up the app's own package fails; the model, prompt and
	 * separator lines are always appended.
	 */
	private String buildFeedbackText(){
		StringBuffer sb=new StringBuffer();
		PackageManager pm=hostActivity.getPackageManager();
		String appVersion;
		try {
			appVersion = pm.getPackageInfo(hostActivity.getPackageName(), 0).versionName;
			sb.append("Version:"+appVersion+"\n");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		sb.append("Device Model:"+android.os.Build.MODEL+"\n");	
		sb.append("Please enter your feedback regarding the MileRo Application for Andriod. Thank you!\n");
		sb.append("-------------------------------------------------------------------------------------------\n");
		return sb.toString();
	}

	
	/**
	 * Sends the image to one package with ACTION_SEND; if the package lookup fails, a toast is
	 * shown and no activity starts.
	 */
	public void shareToApp(String packageName) {
		String path = imagePath;
		File file = new File(path);
		Uri uri = Uri.fromFile(file);
		Intent it = new Intent(Intent.ACTION_SEND);
		PackageInfo packageInfo = null;
		try {
			it.setType("image/*");
			it.putExtra(Intent.EXTRA_STREAM, uri);
			packageInfo = hostActivity.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (packageInfo != null) {
			it.setPackage(packageName);
			hostActivity.startActivity(it);

		} else {
			ToastUtil.show(hostActivity, R.string.app_not_install, Toast.LENGTH_LONG);
		}
	}
	
	private void shareViaChooser(){
		if (imagePath != null) {
			File file = new File(imagePath);
			Uri uri = Uri.fromFile(file);
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("image/*");
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, hostActivity.getResources().getString(R.string.share));
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			hostActivity.startActivity(Intent.createChooser(intent, hostActivity.getTitle()));
		}
	}

	/**
	 * Popup that hides dimView while shown and restores it on dismiss; it reads the outer dimView
	 * field, so after clearReferences both steps are skipped.
	 */
	public class ParentHidingPopup extends PopupWindow {

		public ParentHidingPopup(Context context) {
			super(context);
		}

		@Override
		public void dismiss() {
			super.dismiss();
			//after dismiss, show dim view again
			if (dimView != null) {
				dimView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void showAtLocation(View parent, int gravity, int x, int y) {
			super.showAtLocation(parent, gravity, x, y);
			//once show, hide dim view immediately!
			if(dimView != null) {
				// INVISIBLE keeps the view's space in the layout, and the fade_out animation plays
				// as it disappears.
				dimView.setVisibility(View.INVISIBLE);

				Animation dimViewAnim = AnimationUtils.loadAnimation(hostActivity, R.anim.fade_out);
				dimView.setAnimation(dimViewAnim);
			}
		}

		@Override
		public void setOnDismissListener(
				android.widget.PopupWindow.OnDismissListener onDismissListener) {
			dismiss();
		}
	}
}
