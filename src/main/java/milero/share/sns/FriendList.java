package milero.share.sns;

import milero.share.model.PagedListBase;

/**
 * The friends of the signed-in account on one network, all pages read.
 */
public class FriendList extends PagedListBase {

	@Override
	protected String computeType() {
		return "friends";
	}
}
