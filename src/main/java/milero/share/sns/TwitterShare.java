/*
 * Posts tweets with one photo, reads the accounts the user follows page by page, and follows the
 * account FOLLOW_NAME, all sent through SnsShareBase. Friend paging starts from the cursor "-1".
 * Each page's parse appends users to the given list and returns next_cursor_str, the next cursor.
 * It returns null on "0" or when the cursor is missing, and that ends the list.
 */
package milero.share.sns;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import milero.share.user.ShareUser;

import wshz.share.ShareParameters;
import wshz.share.sns.TwitterHelper;
import wshz.share.utils.ShareTask;

/**
 * Twitter: tweets with a photo, friends read by cursor, follow.
 */
public class TwitterShare extends SnsShareBase {

	public TwitterShare(Context context, TwitterHelper helper) {
		super(context, helper, 3 * 1024);
	}

	@Override
	protected String getUploadUrl() {
		return "https://api.twitter.com/1.1/statuses/update_with_media.json";
	}

	@Override
	protected ShareParameters getUploadParams(String text, String path, ShareTask task) {
		ShareParameters params = new ShareParameters();
		params.add("status", text);
		params.add("media[]", path);
		// The location goes out under the keys "lat" and "long".
		addLocation(params, task, "lat", "long");
		return params;
	}

	@Override
	protected String getFollowUrl() {
		return "https://api.twitter.com/1.1/friendships/create.json";
	}

	@Override
	protected ShareParameters getFollowParams() {
		ShareParameters params = new ShareParameters();
		params.add("screen_name", FOLLOW_NAME);
		params.add("follow", "true");
		return params;
	}

	@Override
	protected String getFriendsUrl() {
		return "https://api.twitter.com/1.1/friends/list.json";
	}

	@Override
	protected String getFirstCursor() {
		// "-1" asks for the first page; later cursors come from parseFriendPage.
		return "-1";
	}

	@Override
	protected ShareParameters getFriendPageParams(String cursor) {
		ShareParameters params = new ShareParameters();
		params.add("cursor", cursor);
		// Asks for up to 200 users per page; skip_status leaves each user's latest tweet out of
		// the response.
		params.add("count", "200");
		params.add("skip_status", "true");
		return params;
	}

	/**
	 * {users:[{id_str, screen_name, name, profile_image_url}], next_cursor_str}; "0" ends the
	 * list.
	 */
	@Override
	protected String parseFriendPage(String page, ArrayList users) throws JSONException {
		JSONObject json = new JSONObject(page);
		JSONArray array = json.getJSONArray("users");
		for (int i = 0; i < array.length(); i++) {
			JSONObject user = array.getJSONObject(i);
			// screen_name is required, since getString throws JSONException when it is absent. The
			// other fields fall back to "" through optString, so a user without id_str gets an
			// empty key.
			users.add(new ShareUser(user.optString("id_str"), user.getString("screen_name"),
					user.optString("name"), user.optString("profile_image_url")));
		}
		// A missing next_cursor_str defaults to "0", so a response without it also ends paging.
		String next = json.optString("next_cursor_str", "0");
		return "0".equals(next) ? null : next;
	}
}
