package milero.activity.homepage;

/**
 * One tile of the home grid or of the capture mode grid: an id (the capture mode for mode tiles),
 * the icon for the normal and the selected state, and the title. Home reads the first name of
 * each pair, the capture mode grid the second: both name the same value.
 */
public class HomeEntry {
	public final int id;
	public final int normalRes;
	public final int selectedRes;
	public final int titleRes;

	public final int mode;
	public final int iconUpRes;
	public final int iconDownRes;
	public final int nameRes;

	/**
	 * Text shown instead of titleRes on the ad tile once it is known.
	 */
	public String adTitle;

	public HomeEntry(int id, int normalRes, int selectedRes, int titleRes) {
		this.id = id;
		this.normalRes = normalRes;
		this.selectedRes = selectedRes;
		this.titleRes = titleRes;
		this.mode = id;
		this.iconUpRes = normalRes;
		this.iconDownRes = selectedRes;
		this.nameRes = titleRes;
	}
}
