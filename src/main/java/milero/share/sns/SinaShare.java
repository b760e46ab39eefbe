/*
 * Sina Weibo's provider: posts a photo with status text and optional coordinates, follows the
 * app's account by screen name, and reads the signed-in account's friends page by page for
 * getFriendList.
 */
package milero.share.sns;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import milero.share.weibo.WeiboUser;

import wshz.share.ShareParameters;
import wshz.share.sns.SinaHelper;
import wshz.share.utils.ShareTask;

/**
 * Sina Weibo: photo posts, friends read by cursor, follow.
 */
public class SinaShare extends SnsShareBase {

	public SinaShare(Context context, SinaHelper helper) {
		// A 5 MB limit on Wi-Fi; getMaxSize lowers it to 1 MB elsewhere.
		super(context, helper, 5 * 1024);
	}

	@Override
	protected String getUploadUrl() {
		return "https://api.weibo.com/2/statuses/upload.json";
	}

	@Override
	protected ShareParameters getUploadParams(String text, String path, ShareTask task) {
		ShareParameters params = new ShareParameters();
		params.add("status", text);
		params.add("pic", path);
		// Adds "lat" and "long" only when the task carries both coordinates.
		addLocation(params, task, "lat", "long");
		return params;
	}

	@Override
	protected String getFollowUrl() {
		return "https://api.weibo.com/2/friendships/create.json";
	}

	@Override
	protected ShareParameters getFollowParams() {
		ShareParameters params = new ShareParameters();
		params.add("screen_name", FOLLOW_NAME);
		return params;
	}

	@Override
	protected String getFriendsUrl() {
		return "https://api.weibo.com/2/friendships/friends.json";
	}

	@Override
	protected ShareParameters getFriendPageParams(String cursor) {
		ShareParameters params = new ShareParameters();
		// Asks for 200 friends per page; the first cursor is "0", from getFirstCursor.
		params.add("screen_name", getAccount());
		params.add("count", "200");
		params.add("cursor", cursor);
		return params;
	}

	/**
	 * {users:[{idstr, screen_name, name, profile_image_url, remark}], next_cursor}; next_cursor 0
	 * ends the list.
	 */
	@Override
	protected String parseFriendPage(String page, ArrayList users) throws JSONException {
		JSONObject json = new JSONObject(page);
		JSONArray array = json.getJSONArray("users");
		for (int i = 0; i < array.length(); i++) {
			JSONObject user = array.getJSONObject(i);
			// screen_name is required, and its absence throws a JSONException that getFriendList
			// turns into ERROR. The other fields default to empty strings.
			users.add(new WeiboUser(user.optString("idstr"), user.getString("screen_name"),
					user.optString("name"), user.optString("profile_image_url"),
					user.optString("remark")));
		}
		// A missing next_cursor counts as 0 and ends the paging; next_cursor 400 yields "400" for
		// the next request.
		long next = json.optLong("next_cursor", 0);
		return next == 0 ? null : String.valueOf(next);
	}
}
