/*
 * Builds a full-width share menu in a focusable PopupWindow and reports the chosen target to a
 * ShareListener as an integer type code. Most targets dismiss the menu. Two of them report only
 * after a package check, and show a dialog when the check fails. The instant-share entries close
 * the menu and open an InstantAccountPopup. When that panel is dismissed, the label is refreshed
 * and a delayed message to this Handler.Callback shows the menu again at the last gravity. After
 * release drops the anchor, activity and window, a pending message does nothing.
 */
package milero.popup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.camera.anim.MediaFiles;
import com.camera.anim.PrefsUtil;
import com.camera.util.WeakCallbackHandler;
import com.downloader.DownloadItem;
import com.downloader.DownloadManager;

import java.util.ArrayList;

import milero.activity.R;
import milero.activity.wxapi.WxInstallChecker;
import milero.activity.wxapi.WxShareHelper;
import milero.dialog.BaseDialog;
import milero.dialog.MessageDialog;
import milero.share.sns.ShareLists;
import milero.share.sns.ShareUtils;
import milero.share.sns.SnsFactory;

public class SharePopup2 implements Handler.Callback ,View.OnClickListener{
    private PopupWindow mPopupWindow;
    private View mPopupView;
    private int gravity;
    private View mAnchorView;
    private Activity mActivity;
    private ArrayList<CharSequence> items = new ArrayList<>();
    
    private TextView instantShareName;
    /**
     * Sns name of the saved instant-share account when that account is authorized, otherwise null.
     * It decides whether tapping instant share reports type 1 or opens the panel.
     */
    private String instantShareTarget;
    private ShareListener listener;
    /**
     * WeakCallbackHandler that delivers the delayed re-show message back to handleMessage.
     */
    private Handler handler;
    /**
     * Created on first use and then reused; its dismiss listener brings this menu back.
     */
    private InstantAccountPopup installPrompt;


    private View mailShare;
    private View mWxShareView;
    private View moliaoShare;
    /**
     * The anchor is used both to build the PopupWindow and as the parent for showAtLocation, so it
     * must be non-null when constructed.
     */
    public SharePopup2(View anchor,Activity activity){
    	
        this.mAnchorView = anchor;
        this.mActivity = activity;
        init();
    }
    
    /**
     * Applied directly to the wrapped window, and it takes effect on the next show.
     */
    public void setAnimationStyle(int animStyle){
    	mPopupWindow.setAnimationStyle(animStyle);
    	
    }
    
    public void setListener(ShareListener listener){
    	this.listener = listener;
    }
    
    /**
     * The content must exist before the window that wraps it, and the label update needs the
     * instantShareName view bound in createContentView.
     */
    private void init(){
    	handler = new WeakCallbackHandler(this);
        createContentView();
        createPopup();
        updateInstantShareLabel();
    }

    /**
     * Clearing the dismiss listener stops a later panel dismissal from queueing a re-show.
     * handleMessage already ignores messages once the window or anchor is null.
     */
    public void release() {
        this.mAnchorView = null;
        this.mActivity = null;
        this.mPopupWindow = null;
        if (installPrompt != null) {
            installPrompt.setDismissListener(null);
        }
        installPrompt = null;
    }

    /**
     * Shows the menu at the given gravity of the anchor's window; it shows there again after the
     * instant-share panel closes.
     */
    public void show(int gravity) {
        this.gravity = gravity;
        // Refreshed on every show so that the label matches the currently stored selection.
        updateInstantShareLabel();
        mPopupWindow.showAtLocation(mAnchorView, gravity, 0, 0);
    }

    @Override
	public boolean handleMessage(Message msg) {
    	// Returns without showing after release. Returning true marks the message handled in both
    	// cases.
    	if (mPopupWindow == null || mAnchorView == null) {
    		return true;
    	}
    	mPopupWindow.showAtLocation(mAnchorView, gravity, 0, 0);
		return true;
	}


    private void createPopup() {
        // The window takes its context from the anchor, while the content view is inflated from
        // the application context.
        mPopupWindow = new PopupWindow(mAnchorView.getContext());
        // With no background drawable, dismissal on back and on outside taps is handled by the
        // listeners on the content view.
        mPopupWindow.setBackgroundDrawable(null);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        mPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        mPopupWindow.setContentView(mPopupView);
    }

    private void createContentView() {
        mPopupView =  View.inflate(mActivity.getApplicationContext(), R.layout.popup_share, null);
        // Focus in touch mode lets the content view receive the back key through its
        // OnKeyListener.
        mPopupView.setFocusableInTouchMode(true);
        mPopupView.setFocusable(true);
        mPopupView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean releaseKey = false;
                // Both the down and up events of the back key are consumed. The first dismisses
                // the window, and the isShowing check makes the second do nothing.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (mPopupWindow.isShowing()) {
                        mPopupWindow.dismiss();
                    }
                    releaseKey = true;
                }

                return releaseKey;
            }
        });
        mPopupView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Coordinates are relative to the content view, so a down event outside 0..width-1
                // by 0..height-1 lies beyond the menu. Example: with a 720x400 view, a down at y =
                // -15 dismisses and is consumed.
                int x = (int) event.getX();
                int y = (int) event.getY();
                if (MotionEvent.ACTION_DOWN == event.getAction()
                        && (x < 0 || x >= mPopupView.getWidth() || y < 0 || y >= mPopupView.getHeight())) {
                    mPopupWindow.dismiss();
                    return true;
                }

                return false;
            }
        });

        mPopupView.findViewById(R.id.friends_share).setOnClickListener(this);
        mPopupView.findViewById(R.id.instant_share).setOnClickListener(this);
        instantShareName = (TextView) mPopupView.findViewById(R.id.instant_share_name);
        mPopupView.findViewById(R.id.instant_share_setting).setOnClickListener(this);

        mWxShareView = mPopupView.findViewById(R.id.wechat_group_share);
        mWxShareView.setOnClickListener(this);

        mailShare = mPopupView.findViewById(R.id.mail_share);
        mailShare.setOnClickListener(this);

        moliaoShare = mPopupView.findViewById(R.id.miliao_share);
        moliaoShare.setOnClickListener(this);
        
        mPopupView.findViewById(R.id.popup_cancel).setOnClickListener(this);
    }

    private void updateInstantShareLabel() {
        // -1 means nothing is saved. A saved id is used only if its provider reports authorized;
        // the label then comes from secondList at that sns name's index.
        int currentId = PrefsUtil.getInt("instant_current_selection",-1);
        if(currentId != -1) {
            boolean authorized = SnsFactory.getProviderById(mActivity.getApplicationContext(),currentId).isAuthorized();
            if(authorized) {
                instantShareTarget = ShareUtils.getSnsName(currentId);
                instantShareName.setText(ShareLists.secondList[ShareUtils.getSnsIndex(instantShareTarget)]);
                return;
            }
        }
        // Fallback when nothing is saved or the account is not authorized. Clearing the target
        // makes the next instant-share tap open the panel.
        instantShareName.setText(R.string.share_instant);
        instantShareTarget = null;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // With an authorized target this reports type 1 and does not dismiss. Otherwise it
            // opens the instant-share panel, as the setting entry does.
            case R.id.instant_share:
                if(instantShareTarget != null) {
                    if(listener != null) {
                        listener.onShareSelected(1);
                    }
                } else {
                    showInstantSharePanel();
                }
                break;
            case R.id.instant_share_setting:
                showInstantSharePanel();
                break;
            // Reports type 0 before dismissing, whereas the other reporting targets dismiss first.
            case R.id.friends_share:
            	if(listener != null){
            		listener.onShareSelected(0);
            	}
            	mPopupWindow.dismiss();
                break;
            case R.id.wechat_group_share:
                // Dismisses first. Type 3 is reported only when both checks in isWeChatAvailable
                // pass; otherwise that method has already shown a dialog.
                mPopupWindow.dismiss();
                if (isWeChatAvailable()) {
                    listener.onShareSelected(3);
                }
                break;
            case R.id.mail_share:
                mPopupWindow.dismiss();
                // Type 5 is reported without any availability check.
                listener.onShareSelected(5);
                break;
            case R.id.miliao_share:
                mPopupWindow.dismiss();
                // Type 4 is reported only when the package is found; otherwise isMiliaoInstalled
                // has already shown the download dialog.
                if (isMiliaoInstalled()) {
                    listener.onShareSelected(4);
                }
                break;
            case R.id.popup_cancel:
                if (listener != null) {
                    listener.onCancel();
                }
                mPopupWindow.dismiss();
                break;
        }
    }

    private boolean isMiliaoInstalled() {
        PackageInfo packageInfo = null;
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, which leaves
            // packageInfo null.
            packageInfo = mActivity.getPackageManager().getPackageInfo("com.xiaomi.channel", 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        boolean available = (packageInfo != null);

        if (!available) {
            // Shows the download prompt as a side effect before the method returns false.
            showMiliaoDownloadDialog();
        }

        return available;
    }

    private void showMiliaoDownloadDialog() {
        MessageDialog dlg = new MessageDialog(mActivity, R.style.DialogStyle);
        dlg.setMessage(R.string.share_miliao_unavailable_msg);
        dlg.setOnButtonClickListener(new BaseDialog.OnButtonClickListener() {
            @Override
            public void onClick(int which, Dialog dialog) {
                // Button 0 queues a download of the package file into the media image directory
                // through DownloadManager. Either button closes the dialog.
                if (which == 0) {//0 OK    1 CANCEL
                    String url = "http://mi1.cc/down302?c=4051_2_android";
                    DownloadManager.getInstance(mActivity.getApplicationContext()).enqueue(new DownloadItem(url, MediaFiles.getImageDir() + "MiLiao.apk",
                            mActivity.getString(R.string.share_miliao), "popularize/icons/icon_miliao.png"));
                }
                dialog.dismiss();
            }
        });

        dlg.show();
    }

    /**
     * Dismisses this menu and shows the panel at the same gravity. The listener attached when the
     * panel is first created refreshes the label and, 300 ms later, asks handleMessage to show
     * this menu again.
     */
    private void showInstantSharePanel() {
        mPopupWindow.dismiss();
        if(installPrompt == null) {
            
            installPrompt = new InstantAccountPopup(mAnchorView,mActivity);
            // The panel copies this window's animation style only when it is created, so later
            // setAnimationStyle calls do not reach it.
            installPrompt.setAnimStyle(mPopupWindow.getAnimationStyle());
            installPrompt.setDismissListener(new InstantAccountPopup.DismissListener() {
                @Override
                public void onDismissed() {
                    updateInstantShareLabel();
                    SharePopup2.this.handler.sendEmptyMessageDelayed(0,300);
                }
            });
        }
        installPrompt.showAt(gravity);
    }

    /**
     * onShareSelected receives the codes 0, 1, 3, 4 and 5 from onClick. onCancel comes only from
     * the cancel entry.
     */
    public interface ShareListener {
        public void onCancel();
        public void onShareSelected(int type);
    }
    
    
    /**
     * Runs two checks in order: WxInstallChecker first, then the share helper's own installed
     * check. Each failure shows its own message dialog and returns false.
     */
    private boolean isWeChatAvailable() {
        WxShareHelper helper = WxShareHelper.getInstance(mActivity.getApplicationContext());
        boolean ret;
        if(!WxInstallChecker.isInstalled(mActivity.getApplicationContext())) {
            ret = false;
            showWeChatMessage(R.string.share_wechat_unavailable);
        } else if(!helper.isWxAppInstalled()) {
            ret = false;
            showWeChatMessage(R.string.share_wechat_low_version);
        } else {
            ret = true;
        }
        return ret;
    }

    private void showWeChatMessage(int resId) {
        MessageDialog dlg = new MessageDialog(mActivity,R.style.DialogStyle);
        dlg.setMessage(resId);
        dlg.setOnButtonClickListener(new BaseDialog.OnButtonClickListener() {
            @Override
            public void onClick(int buttonIndex , Dialog dialog ) {
                // Button 0 opens a fixed web address through an ACTION_VIEW intent. Either button
                // closes the dialog.
                if (buttonIndex == 0 )
                {
                    Uri uri = Uri.parse("http://hk.qq.com/r/288");
                    Intent intent=new Intent (Intent.ACTION_VIEW,uri);
                    mActivity.startActivity(intent);
                }
                dialog.dismiss();
            }
        });

        dlg.show();
    }
}
