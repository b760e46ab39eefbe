/*
 * Posts photos to Tencent Weibo, pages through the account's followed users and follows the
 * account named by FOLLOW_NAME, each as an endpoint plus form fields that SnsShareBase sends. For
 * friends, the base class asks getFriendPageParams for each page by cursor and hands each response
 * to parseFriendPage. Here the cursor is a start index. Each parse appends users to the given list
 * and returns the next start index, or null to stop.
 */
package milero.share.sns;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import milero.share.user.ShareUser;

import wshz.share.ShareParameters;
import wshz.share.sns.TencentHelper;
import wshz.share.utils.ShareTask;

/**
 * Tencent Weibo: photo posts, friends read by start index, follow.
 */
public class TencentShare extends SnsShareBase {

	/**
	 * Sent as reqnum, the number of users asked for per page.
	 */
	private static final int PAGE_SIZE = 30;

	public TencentShare(Context context, TencentHelper helper) {
		super(context, helper, 4 * 1024);
	}

	@Override
	protected String getUploadUrl() {
		return "https://open.t.qq.com/api/t/add_pic";
	}

	@Override
	protected ShareParameters getUploadParams(String text, String path, ShareTask task) {
		ShareParameters params = new ShareParameters();
		params.add("content", text);
		params.add("pic", path);
		// The network's own key names for the task's location are passed in; Twitter passes "lat"
		// and "long" instead.
		addLocation(params, task, "latitude", "longitude");
		return params;
	}

	@Override
	protected String getFollowUrl() {
		return "https://open.t.qq.com/api/friends/add";
	}

	@Override
	protected ShareParameters getFollowParams() {
		ShareParameters params = new ShareParameters();
		params.add("name", FOLLOW_NAME);
		return params;
	}

	@Override
	protected String getFriendsUrl() {
		return "https://open.t.qq.com/api/friends/idollist";
	}

	@Override
	protected ShareParameters getFriendPageParams(String cursor) {
		ShareParameters params = new ShareParameters();
		params.add("reqnum", String.valueOf(PAGE_SIZE));
		// The cursor is the start index that parseFriendPage returned for the previous page.
		params.add("startindex", cursor);
		return params;
	}

	/**
	 * {errcode:0, data:{info:[{name, nick, head}], hasnext}}; hasnext 0 means more pages follow.
	 */
	@Override
	protected String parseFriendPage(String page, ArrayList users) throws JSONException {
		JSONObject data = new JSONObject(page).optJSONObject("data");
		// A response with no data object gives null, the same result as a last page.
		if (data == null) {
			return null;
		}
		JSONArray array = data.getJSONArray("info");
		for (int i = 0; i < array.length(); i++) {
			JSONObject user = array.getJSONObject(i);
			// The name serves as both the user's key and name, so two entries with the same name
			// share a key.
			users.add(new ShareUser(user.getString("name"), user.getString("name"),
					user.optString("nick"), user.optString("head")));
		}
		// Any hasnext other than 0 ends paging, and so does a missing hasnext, which defaults to
		// 1. Otherwise the next start index is the list size after this page: for an empty list
		// and a full page of 30 it is "30".
		return data.optInt("hasnext", 1) == 0 ? String.valueOf(users.size()) : null;
	}
}
