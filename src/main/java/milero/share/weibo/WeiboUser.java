package milero.share.weibo;

import milero.share.user.ShareUser;

/**
 * A Sina Weibo friend, with the remark the account holder gave him.
 */
public class WeiboUser extends ShareUser {

	private String remarkName;

	public WeiboUser(String key, String name, String nickname, String avatarUrl, String remarkName) {
		super(key, name, nickname, avatarUrl);
		this.remarkName = remarkName;
	}

	public String getRemarkName() {
		return remarkName;
	}
}
