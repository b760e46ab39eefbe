/*
 * Value holder for one listed application: the constructor sets name, description, logo path and
 * URL, and the class has only getters, so the fields never change after construction.
 */
package milero.activity.applist;

public final class AppItem {
	private String appName;
	private String appDesc;
	private String logoPath;
	private String appUrl;
	
	public AppItem(String name, String desc, String logo, String url) {
		appName = name;
		appDesc = desc;
		logoPath = logo;
		appUrl = url;
	}
	
	public String getAppName() {
		return appName;
	}
	
	public String getAppDesc() {
		return appDesc;
	}
	
	public String getLogoPath() {
		return logoPath;
	}
	
	public String getAppUrl() {
		return appUrl;
	}

	@Override
	public String toString() {
		return "AppItem [mAppName=" + appName + ", mAppDesc=" + appDesc + ", mLogoPath=" + logoPath + ", mAppUrl=" + appUrl
				+ "]";
	}
}
