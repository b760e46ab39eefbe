/*
 * Holds one photo's path, capture time, album name and id, and selection flag. Setting the time
 * also derives dayTime, the same instant truncated to local midnight, which serves as a per-day
 * key.
 */
package milero.activity.gallery;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class PhotoItem {

	private String imagePath;
	private long time;
	private long dayTime;
	private String albumName;
	private String albumId;
	private boolean selected = false;

	/**
	 * One formatter is shared by every instance, so its default time zone sets where each day
	 * begins.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd");

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public long getTime() {
		return time ;
	}

	public void setTime(long time) {
		this.time = time;
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		// Round down to the start of the day for grouping by date
		String d = dateFormat.format(calendar.getTime());
		// A time of 15:30 yields the millis of 00:00 on that same day; if parsing fails, dayTime
		// keeps its previous value.
		try {
			this.dayTime = dateFormat.parse(d).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	public long getDayTime() {
		return dayTime;
	}

	public String getAlbumName() {
		return albumName;
	}

	public void setAlbumName(String albumName) {
		this.albumName = albumName;
	}

	public void setAlbumId(String albumId) {
		this.albumId = albumId;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public String toString() {
		return "imagePath===>" + imagePath + "===time===>" + time
				+ "===dayTime===>" + dayTime + "===albumName===>" + albumName
				+ "===albumId===>" + albumId + "===isSelect===>" + selected;
	}

}
