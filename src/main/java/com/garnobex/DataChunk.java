package com.garnobex;

/**
 * Public fields with no checks; offset and length are kept exactly as set.
 */
public class DataChunk {
	public byte[] data = null;
	/** offset of the data*/
	public int offset = 0;
	/** length of the data*/
	public int length = 0;

	public int flags = 0;

}
