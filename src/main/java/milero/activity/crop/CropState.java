/*
 * Holds a crop shape in percentages of the image: x and y locate the shape, width gives its size,
 * and angle or ratio hold its orientation depending on mode. rotate and mirror change it in place
 * for quarter turns and flips.
 */
package milero.activity.crop;

public class CropState {
	byte type;
	float originX;
	float originY;
	float x;
	float y;
	int width;
	byte mode;
	int angle;
	/**
	 * NaN marks no ratio; equals treats two NaNs as equal.
	 */
	float ratio = Float.NaN;

	public CropState(byte type) {
		this.type = type;
	}

	public CropState(CropState state) {
		type = state.type;
		originX = state.originX;
		originY = state.originY;
		x = state.x;
		y = state.y;
		width = state.width;
		mode = state.mode;
		angle = state.angle;
		ratio = state.ratio;
	}

	/**
	 * Truncates x and y to whole percents.
	 */
	public int[] toArray() {
		return new int[] { (int) x, (int) y, width, angle, mode };
	}

	/**
	 * Negative angles are mapped to their positive match. With x 30 and y 80, a 90 turn gives x 20
	 * and y 30.
	 */
	public void rotate(int degrees) {
		float swap;
		switch (degrees) {
		case 90:
		case -270:
			degrees = 90;
			// X and Y axis swap
			swap = y;
			y = x;
			x = 100 - swap;
			flipType();
			break;
		case 180:
		case -180:
			degrees = 180;
			x = 100 - x;
			y = 100 - y;
			break;
		case 270:
		case -90:
			degrees = 270;
			// X and Y axis swap
			swap = y;
			y = 100 - x;
			x = swap;
			flipType();
			break;
		}
		// Mode 0 angles turn by 90 on a quarter turn, so 30 becomes 120 and 135 becomes 45; mode 2
		// ratios are inverted instead.
		switch (mode) {
		case 0:
			// For long edge to short edge as well as the opposite
			if (degrees == 90 || degrees == 270)
				angle = angle < 90 ? angle + 90 : angle - 90;
			break;
		case 2:
			if ((degrees == 90 || degrees == 270) && !Float.isNaN(ratio))
				ratio = 1 / ratio;
			break;
		}
	}

	private void flipType() {
		// Types 4 and 5 swap into each other; type 2 swaps its origin coordinates.
		switch (type) {
		case 4:
			type = 5;
			break;
		case 5:
			type = 4;
			break;
		case 2:
			float originswap = originX;
			originX = originY;
			originY = originswap;
			break;
		}

	}

	public void mirror(int axis) {
		switch (axis) {
		case 1: // Y
			x = 100 - x;
			if (mode == 0) {
				// A flip on one axis reflects the angle, so 30 becomes 150. Flipping both axes
				// leaves the angle alone, as the two reflections cancel.
				angle = 180 - angle;
			}
			break;
		case 2: // X
			y = 100 - y;
			if (mode == 0) {
				angle = 180 - angle;
			}
			break;
		case 3: // Both
			x = 100 - x;
			y = 100 - y;
			break;
		}

	}

	public byte getType() {
		return type;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public int getWidth() {
		return width;
	}

	public int getAngle() {
		return angle;
	}

	public byte getMode() {
		return mode;
	}

	public float getRatio() {
		return ratio;
	}

	/**
	 * Type and origin are not compared.
	 */
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof CropState) {
			CropState that = (CropState) o;
			result = this == o
					|| (that.x == x && that.y == y && that.width == width
							&& that.angle == angle && that.mode == mode && ((Float
							.isNaN(ratio) && Float.isNaN(that.ratio)) || that.ratio == ratio));
		} else {
			result = super.equals(o);
		}
		return result;
	}

}
