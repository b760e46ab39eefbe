/*
 * Serializable holder for one promotion: its image URL, an id and the path of the downloaded image
 * file, which stays null until AdvertisementLoader has saved the image.
 */
package review;

import java.io.Serializable;

public class Advertisement implements Serializable {
	private String url;
	private String id;
	private String localPath;
	
	public Advertisement() {
		this(null, null);
	}

	public Advertisement(String url, String id) {
		this.url = url;
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getId() {
		return id;
	}

	public String getLocalPath() {
		return localPath;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}
	
}
