/*
 * Holds one share job: the photo, the network, the text and the location are fixed at
 * construction. Upload progress changes as the job runs, through realFilePath, taskState, realSize
 * and currentSize. Nothing here checks the state values or the sizes; callers set them. toString
 * puts them all on one line in the form currentSize/realSize.
 */
package wshz.share.utils;

/**
 * One photo to be shared to one network, with its text and optional location. The task state is 2
 * while waiting, 0 while uploading, 1 when shared and -1 when it failed.
 */
public class ShareTask {

	private String sourceFilePath;
	private String snsName;
	private String status;
	private String locationName;
	private String latitude;
	private String longitude;
	private String id;

	private String realFilePath;
	/**
	 * Each new task starts in state 2, waiting.
	 */
	private int taskState = 2;
	private int realSize;
	/**
	 * A long, unlike realSize, which is an int; toString prints the two as currentSize/realSize.
	 */
	private long currentSize;

	public ShareTask(String sourceFilePath, String snsName, String status,
			String locationName, String latitude, String longitude, String id) {
		this.sourceFilePath = sourceFilePath;
		this.snsName = snsName;
		this.status = status;
		this.locationName = locationName;
		this.latitude = latitude;
		this.longitude = longitude;
		this.id = id;
	}

	public String getSourceFilePath() {
		return sourceFilePath;
	}

	public String getSnsName() {
		return snsName;
	}

	public String getStatus() {
		return status;
	}

	public String getLocationName() {
		return locationName;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public String getId() {
		return id;
	}

	/**
	 * The scaled copy that is actually uploaded.
	 */
	public void setRealFilePath(String realFilePath) {
		this.realFilePath = realFilePath;
	}

	public int getTaskState() {
		return taskState;
	}

	public void setTaskState(int taskState) {
		this.taskState = taskState;
	}

	public int getRealSize() {
		return realSize;
	}

	public void setRealSize(int realSize) {
		this.realSize = realSize;
	}

	public long getCurrentSize() {
		return currentSize;
	}

	public void setCurrentSize(long currentSize) {
		this.currentSize = currentSize;
	}

	@Override
	public String toString() {
		// realFilePath stays null until setRealFilePath is called, and it prints as "null" before
		// then.
		return "ShareTask [" + snsName + ", " + sourceFilePath + " -> " + realFilePath
				+ ", state=" + taskState + ", " + currentSize + "/" + realSize + "]";
	}
}
