/*
 * Shows the about screen: the app version, a description, and buttons for feedback and rating.
 * onCreate shows the version as "V" plus the version name cut at its last dot, and converts the
 * description to half-width characters. onWindowFocusChanged resizes the name image once layout is
 * done. Leaving by the back button or the back key goes through finishWithTransition, and rating
 * goes through openAppMarket. openAppMarket launches one fixed store app when it is installed and
 * otherwise offers every app that handles the market link.
 */
package milero.activity.setting;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.analytics.AnalyticsUtil;
import com.baidu.android.feedback.FeedbackApi;
import com.camera.anim.ApplicationUtils;
import com.camera.anim.IntPair;
import com.camera.anim.TransitionPresets;

import java.util.ArrayList;
import java.util.List;

import milero.activity.BaseActivity;
import milero.activity.R;

public class ProductIntroductionActivity extends BaseActivity implements View.OnClickListener {

    private ImageButton backButton;
    private Button feedbackButton, ratingButton;
    private ImageView logoView, nameView;
    private TextView versionText, descText;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.activity_product_introduction);
        super.onCreate(savedInstanceState);
        ApplicationUtils.tileBackground(findViewById(R.id.activity_root));

        initViews();

        String versionName = getVersionName();
        // getVersionName returns null on failure, and the text is built from it as is.
        versionText.setText("V" + versionName);

        String desc = getString(R.string.setting_ws_desc);
        descText.setText(toHalfWidth(desc));

    }

    @Override
    protected void onResume() {

        super.onResume();

    }

    public static String toHalfWidth(String inStr) {
        char[] c = inStr.toCharArray();
        for (int i = 0; i < c.length; i++) {
            // Char 12288 becomes 32. Chars 65281 through 65374 move down by 65248 into 33 through
            // 126; for example, 65281 becomes 33. All other chars are kept.
            if (c[i] == 12288) {
                c[i] = (char) 32;
                continue;
            } else if (c[i] > 65280 && c[i] < 65375) {
                c[i] = (char) (c[i] - 65248);
            }
        }
        return new String(c);
    }


    private void initViews() {

        backButton = (ImageButton) findViewById(R.id.back_butn);
        backButton.setOnClickListener(this);

        feedbackButton = (Button) findViewById(R.id.feedback_butn);
        feedbackButton.setOnClickListener(this);

        ratingButton = (Button) findViewById(R.id.rating_butn);
        ratingButton.setOnClickListener(this);

        versionText = (TextView) findViewById(R.id.app_version);
        TextView wsDesc = (TextView) findViewById(R.id.ws_desc);
        // Makes links inside the description text clickable.
        wsDesc.setMovementMethod(LinkMovementMethod.getInstance());

        logoView = (ImageView) findViewById(R.id.app_logo);
        nameView = (ImageView) findViewById(R.id.app_name);
        // ws_desc is the same view that got the link movement method above.
        descText = (TextView) findViewById(R.id.ws_desc);

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.back_butn:
                finishWithTransition();
                break;
            case R.id.feedback_butn:
                AnalyticsUtil.logAnalyticsGroupEvent("FeedBackAct", "feedback(product)");
                // Opens the feedback library's own screen, after logging an analytics event.
                FeedbackApi.getInstance(this).startFeedbackActivity(this);
                break;
            case R.id.rating_butn:
                openAppMarket(this, "market://details?id=milero.activity");
                break;
            default:
                break;
        }

    }

    @TargetApi(8)
    private void finishWithTransition() {

        // The transition is overridden right after finish. It needs API 8 or higher and a
        // "activity_transition" Screen extra in the launching intent; without either, the default
        // animation plays.
        this.finish();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            TransitionPresets.Screen targetScreen = (TransitionPresets.Screen) getIntent()
                    .getSerializableExtra("activity_transition");
            if (targetScreen != null) {
                IntPair transition = TransitionPresets.getTransition(targetScreen,
                        true);
                // The pair's members are cast to Integer and used as the enter and exit animation
                // resources.
                overridePendingTransition((Integer) transition.first, (Integer) transition.second);
            }
        }

    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithTransition();
            // Back is handled on key up and consumed, so super never sees it.
            return true;
        }

        return super.onKeyUp(keyCode, event);

    }

    public static void openAppMarket(final Activity activity, String value) {

        // This intent is used only to find which apps can open the link.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(value));
        PackageManager pm = activity.getPackageManager();
        PackageInfo pi = null;

        try {
            // A missing package is logged and leaves pi null, which selects the chooser path.
            pi = pm.getPackageInfo("com.skt.skaf.A000Z00040", 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // check whether the store app is installed
        if (pi != null) {
            try {
                // The installed store app is launched by explicit class, with its own action and
                // the extras it reads: a product URI as bytes and a requester id.
                Intent ezGoogleIntent = new Intent();
                ezGoogleIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                ezGoogleIntent.setClassName("com.skt.skaf.A000Z00040",
                        "com.skt.skaf.A000Z00040.A000Z00040");
                ezGoogleIntent.setAction("COLLAB_ACTION");
                // product uri passed to the store application
                byte[] uri = "PRODUCT_VIEW/YOUR_PRODUCT_ID/0".getBytes();
                ezGoogleIntent.putExtra("com.skt.skaf.COL.URI", uri);
                ezGoogleIntent.putExtra("com.skt.skaf.COL.REQUESTER",
                        "A000Z00040");
                activity.startActivity(ezGoogleIntent);
            } catch (final Exception e) {
                e.printStackTrace();
            }
        } else {
            final List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(
                    intent, PackageManager.MATCH_DEFAULT_ONLY);

            int appsSize = pkgAppsList.size();
            // With no app able to open the link, nothing happens.
            if (appsSize > 0) {
                final List<Intent> targetShareIntents = new ArrayList<Intent>();
                // One intent per matching package, each tied to that package, so the chooser lists
                // them all.
                for (final ResolveInfo resolveInfo : pkgAppsList) {
                    final Intent targetedShare = new Intent(Intent.ACTION_VIEW);
                    targetedShare.setData(Uri.parse(value));
                    targetedShare.setPackage(resolveInfo.activityInfo.packageName);
                    targetShareIntents.add(targetedShare);
                }

                Intent chooserIntent = null;
                try {
                    // The first intent becomes the chooser's main target; the rest are added as
                    // initial intents.
                    chooserIntent = Intent.createChooser(
                            targetShareIntents.remove(0),
                            activity.getString(R.string.app_name));
                    if (chooserIntent != null) {
                        chooserIntent.putExtra(
                                Intent.EXTRA_INITIAL_INTENTS,
                                targetShareIntents
                                        .toArray(new Parcelable[]{}));
                    }
                    activity.startActivity(chooserIntent);
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        // Scales the name image to fill the logo height left over by the version text, keeping its
        // aspect ratio: logo 120, version 20 gives height 100; a 200x50 image then gets width
        // 200*100/50 = 400.
        // Before layout the name image has no height yet, so there is nothing to scale.
        if (nameView.getHeight() > 0) {
            RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) nameView.getLayoutParams();
            layout.height = logoView.getHeight() - versionText.getHeight();
            layout.width = nameView.getWidth() * layout.height / nameView.getHeight();
            nameView.setLayoutParams(layout);
        }

        super.onWindowFocusChanged(hasFocus);

    }

    private String getVersionName() {

        try {
            PackageManager pm = getPackageManager();
            PackageInfo pinfo = pm.getPackageInfo(getPackageName(), 0);
            String version = pinfo.versionName;
            // Drops the text after the last dot: "2.3.1" gives "2.3". A name with no dot throws,
            // and the catch returns null.
            return version.substring(0, version.lastIndexOf("."));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

}
