package milero.activity.collage;

import android.graphics.Rect;

/*--------------------------------------
 * Collage Config object
 *--------------------------------------*/
public class CollageBounds{
	//Used to clip the canvas
	public Rect clipRect;
	/**
	 * Output size in pixels. originalWidth and originalHeight are the layout size that cell rects
	 * use, and they serve as divisors.
	 */
	public int width;
	public int height;
	public int originalWidth;
	public int originalHeight;
}
