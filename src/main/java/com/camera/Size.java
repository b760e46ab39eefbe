package com.camera;

/**
 * An alternative class for android.hardware.Camera.Size.
 */
public final class Size implements Comparable<Size> {
    /**
     * Separator used by both parsing and formatting, so "640x480" round-trips through setSize and
     * getSize.
     */
    public static final String KSeparator = "x"; //$NON-NLS-1$
    public int width, height;

    /**
     * Constructor.
     */
    public Size() {
    }

    /**
     * Constructor.
     * 
     * @param width - width of the frame
     * @param height - height of the frame
     */
    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Constructor.
     * 
     * @param size - source size
     */
    public Size(Size size) {
        if (size != null) {
            this.width = size.width;
            this.height = size.height;
        }
    }

    /**
     * Constructor.
     * 
     * @param size - string in format WxH
     */
    public Size(String size) {
        setSize(size);
    }

    /**
     * Sets frame size.
     * 
     * @param size - source size
     */
    public void setSize(Size size) {
        if (size != null) {
            this.width = size.width;
            this.height = size.height;
        }
    }

    /**
     * Sets frame size.
     * 
     * @param size - source size in format WxH
     */
    public void setSize(String size) {
        if (size != null) {
            // Reset first, so a string without a usable separator gives 0x0 instead of keeping the
            // old size. A null string leaves the size unchanged.
            this.width = 0;
            this.height = 0;
            int i, indexMark = size.indexOf(KSeparator);
            // The separator must have at least one character before it. A string like "x480"
            // leaves both values at 0.
            if (indexMark > 0) {
                int digit;
                for (i = 0; i < indexMark; i++) {
                    // Subtracting 48 maps '0'..'9' to 0..9. Every other character is skipped, so
                    // "640px480" still parses as 640 and 480.
                    digit = size.codePointAt(i) - 48;
                    if (digit > -1 && digit < 10) {
                        this.width = this.width * 10 + digit;
                    }
                }
                for (i = indexMark + 1; i < size.length(); i++) {
                    digit = size.codePointAt(i) - 48;
                    if (digit > -1 && digit < 10) {
                        this.height = this.height * 10 + digit;
                    }
                }
            }
        }
    }

    /**
     * Gets frame size.
     * 
     * @return size - string in format WxH
     */
    public String getSize() {
        return new StringBuilder().append(this.width).append(KSeparator).append(this.height).toString();
    }

    /**
     * Sets frame resolution (width and height in one value)
     * 
     * @param resolution - 16 bits width, 16 bits high.
     */
    public void setResolution(int resolution) {
        // The width sits in the upper 16 bits and the height in the lower 16. For example,
        // 0x028001E0 gives 640 and 480.
        this.width = resolution >> 16;
        this.height = resolution & 0xFFFF;
    }

    /**
     * Gets frame resolution (width and height in one value)
     * 
     * @return resolution - 16 bits width, 16 bits high.
     */
    public int getResolution() {
        // This round-trips only while the width is below 32768 and the height below 65536. A
        // larger height spills into the width bits.
        return ((this.width << 16) | this.height);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Size && this.width == ((Size) obj).width && this.height == ((Size) obj).height;
    }
    
    @Override
    public int hashCode() {
        // This uses the same fields as equals, so equal sizes always hash alike.
        return this.width * 32713 + this.height;
    }

    @Override
    public String toString() {
        return new StringBuilder().append(this.width).append(KSeparator).append(this.height).toString();
    }

    @Override
	public int compareTo(Size size) {
        // Sizes are ordered by pixel area only. 640x480 and 480x640 compare as 0 while equals
        // returns false.
        return this.width * this.height > size.width * size.height ? 1 : this.width * this.height < size.width
                * size.height ? -1 : 0;
    }
}
