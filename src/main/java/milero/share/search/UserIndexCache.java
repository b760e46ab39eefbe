package milero.share.search;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import milero.share.user.ShareUser;
import milero.share.weibo.WeiboUser;

/**
 * Keeps the friends of each network searchable by name (and by remark for Weibo friends).
 */
public class UserIndexCache {

	private final HashMap<String, ArrayList<ShareUser>> users = new HashMap<String, ArrayList<ShareUser>>();
	private final HashMap<String, ArrayList<String>> keys = new HashMap<String, ArrayList<String>>();

	/**
	 * Replaces the index of the topic with the ShareUsers in the list.
	 */
	public synchronized void addIndex(String topic, ArrayList friends) {
		ArrayList<ShareUser> topicUsers = new ArrayList<ShareUser>();
		ArrayList<String> topicKeys = new ArrayList<String>();
		if (friends != null) {
			for (Object obj : friends) {
				if (obj instanceof ShareUser) {
					ShareUser user = (ShareUser) obj;
					StringBuilder key = new StringBuilder();
					if (user.getName() != null) {
						key.append(user.getName());
					}
					if (user instanceof WeiboUser && ((WeiboUser) user).getRemarkName() != null) {
						key.append('\n').append(((WeiboUser) user).getRemarkName());
					}
					topicUsers.add(user);
					topicKeys.add(key.toString().toLowerCase(Locale.getDefault()));
				}
			}
		}
		users.put(topic, topicUsers);
		keys.put(topic, topicKeys);
	}

	/**
	 * The indexed users of the topic whose name or remark contains the keyword, ignoring case.
	 */
	public synchronized ArrayList searchUsers(String topic, String keyword) {
		ArrayList<ShareUser> result = new ArrayList<ShareUser>();
		ArrayList<ShareUser> topicUsers = users.get(topic);
		if (topicUsers == null || keyword == null) {
			return result;
		}
		String needle = keyword.toLowerCase(Locale.getDefault());
		ArrayList<String> topicKeys = keys.get(topic);
		for (int i = 0; i < topicUsers.size(); i++) {
			if (topicKeys.get(i).contains(needle)) {
				result.add(topicUsers.get(i));
			}
		}
		return result;
	}
}
