package milero.share.sns;

/**
 * The social networks the share screens list, in one order. WSApplication fills these from
 * R.array.sns_names (the keys) and R.array.sns_viewNames (what the screens show); snsKeys and
 * snsLabels are the same arrays as firstList and secondList.
 */
public class ShareLists {

	public static String[] firstList;
	public static String[] secondList;

	public static String[] snsKeys;
	public static String[] snsLabels;
}
