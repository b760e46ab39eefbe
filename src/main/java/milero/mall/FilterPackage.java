package milero.mall;

/**
 * One filter package of the mall, as listed by the server and cached in the filterpackage table.
 * Type 1 is a personal package (PersonalFiltersActivity), any other type a detail package
 * (DetailFiltersActivity).
 */
public class FilterPackage {
	private int id;
	private String demoPic;
	private String filtersPicUrl;
	private int type;
	private String title;
	private String descript;

	public FilterPackage(int id, String picUrl, String filtersPicUrl, int type, int version, String title, String descript) {
		this.id = id;
		this.demoPic = picUrl;
		this.filtersPicUrl = filtersPicUrl;
		this.type = type;
		this.title = title;
		this.descript = descript;
	}

	public int getId() {
		return id;
	}

	public String getDemoPic() {
		return demoPic;
	}

	public String getFiltersPicUrl() {
		return filtersPicUrl;
	}

	public int getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getDescript() {
		return descript;
	}
}
