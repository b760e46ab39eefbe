package milero.share.sns;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONException;

import milero.activity.setting.InstantSettingActivity;
import milero.activity.share.OauthDialog;
import milero.activity.share.OauthLoginPanel;
import milero.activity.share.ShareMultiActivity;
import milero.share.model.PagedListBase;
import milero.share.model.Response;

import wshz.share.ShareHelper;
import wshz.share.ShareParameters;
import wshz.share.oauth.OAuthHelper;
import wshz.share.utils.ShareTask;

/**
 * One social network as the share screens see it: sign-in state (kept by the network's
 * ShareHelper through OAuthHelper), login and logout, photo upload, the friend list and following
 * the app's own account. Subclasses give the network's helper and its API calls.
 */
public abstract class SnsShareBase {

	/**
	 * The account that follow() follows on each network.
	 */
	protected static final String FOLLOW_NAME = "MileRo";

	protected Context context;
	protected ShareHelper helper;
	private int maxSizeKB;

	protected SnsShareBase(Context context, ShareHelper helper, int maxSizeKB) {
		this.context = context;
		this.helper = helper;
		this.maxSizeKB = maxSizeKB;
	}

	/**
	 * Opens the network's sign-in page: inside the screen for the multi-share and instant-share
	 * settings screens, in a dialog elsewhere. The result goes to callback.
	 */
	public void login(OauthDialog.OauthCallback callback, Activity activity) {
		if (activity instanceof ShareMultiActivity || activity instanceof InstantSettingActivity) {
			new OauthLoginPanel(activity, helper, callback);
		} else {
			new OauthDialog(activity, helper, callback).show();
		}
	}

	public void logout() {
		helper.removeTokenInfo();
	}

	public ShareHelper getHelper() {
		return helper;
	}

	public String getSnsName() {
		return helper.getShareName();
	}

	public int getTypeCode() {
		return helper.getShareId();
	}

	public String getAccount() {
		return helper.getAccount();
	}

	/**
	 * -1 not signed in, 0 expired (refreshable), 1 signed in.
	 */
	public int getOAuthState() {
		return helper.getOAuthState();
	}

	/**
	 * Signed in, or expired with a token the helper can refresh.
	 */
	public boolean isAuthorized() {
		return getOAuthState() != OAuthHelper.STATE_UNAVAILABLE;
	}

	public void cancelUpload() {
		helper.cancelFilePost();
	}

	/**
	 * The largest photo, in KB, sent on this network type: the network's own limit on Wi-Fi (2),
	 * at most 1 MB on other connections.
	 */
	public int getMaxSize(int netType) {
		return netType == 2 ? maxSizeKB : Math.min(maxSizeKB, 1024);
	}

	/**
	 * Posts the photo with its text; true when the network accepted it.
	 */
	public boolean upload(String text, String path, ShareTask task,
			ShareHelper.ShareTaskListener listener) {
		ShareParameters params = getUploadParams(text, path, task);
		return helper.invokeOpenApi(getUploadUrl(), "POST", params, listener, task) != null;
	}

	protected abstract String getUploadUrl();

	protected abstract ShareParameters getUploadParams(String text, String path, ShareTask task);

	public boolean isFollowSupported() {
		return getFollowUrl() != null;
	}

	/**
	 * Follows the app's account; true when the network accepted it.
	 */
	public boolean follow() {
		if (!isFollowSupported()) {
			return false;
		}
		return helper.invokeOpenApi(getFollowUrl(), "POST", getFollowParams(), null, null) != null;
	}

	/**
	 * Null on networks where the app's account cannot be followed.
	 */
	protected String getFollowUrl() {
		return null;
	}

	protected ShareParameters getFollowParams() {
		return new ShareParameters();
	}

	/**
	 * Reads every page of the account's friends. Null on networks without a friend list; the
	 * status is ERROR when a page could not be read.
	 */
	public PagedListBase getFriendList() {
		String url = getFriendsUrl();
		if (url == null) {
			return null;
		}
		FriendList list = new FriendList();
		String cursor = getFirstCursor();
		try {
			while (cursor != null) {
				String page = helper.invokeOpenApi(url, "GET", getFriendPageParams(cursor), null, null);
				if (page == null) {
					list.setStatus(Response.Status.ERROR);
					return list;
				}
				int before = list.getItems().size();
				cursor = parseFriendPage(page, list.getItems());
				if (list.getItems().size() == before) {
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			list.setStatus(Response.Status.ERROR);
			return list;
		}
		list.setTimestamp(System.currentTimeMillis());
		list.setStatus(Response.Status.OK);
		return list;
	}

	/**
	 * Null on networks without a friend list.
	 */
	protected String getFriendsUrl() {
		return null;
	}

	protected String getFirstCursor() {
		return "0";
	}

	protected ShareParameters getFriendPageParams(String cursor) {
		return new ShareParameters();
	}

	/**
	 * Adds the page's users to the list and returns the cursor of the next page, or null after the
	 * last one.
	 */
	protected String parseFriendPage(String page, ArrayList users) throws JSONException {
		return null;
	}

	/**
	 * Adds the task's coordinates under the network's parameter names when the task has both.
	 */
	protected static void addLocation(ShareParameters params, ShareTask task, String latName,
			String longName) {
		if (!TextUtils.isEmpty(task.getLatitude()) && !TextUtils.isEmpty(task.getLongitude())) {
			params.add(latName, task.getLatitude());
			params.add(longName, task.getLongitude());
		}
	}
}
