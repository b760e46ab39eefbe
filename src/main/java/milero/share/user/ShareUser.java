package milero.share.user;

import milero.share.model.Friend;

/**
 * A friend on a social network that can be mentioned. The key is the network's user id; users
 * mentioned more often sort first.
 */
public class ShareUser extends Friend {

	public ShareUser(String key, String name, String nickname, String avatarUrl) {
		super(key);
		setName(name);
		setNickname(nickname);
		setAvatar(avatarUrl);
	}

	public String getAvatarUrl() {
		return getAvatar();
	}

	public void markMentioned() {
		incrementCount();
	}
}
