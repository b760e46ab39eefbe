/*
 * Image view that paints a caller-supplied overlay drawable on top of its image while checked.
 * setChecked only stores the flag, so the overlay shows or hides on the next draw, and the
 * overlay's own bounds decide where it lands.
 */
package milero.activity.gallery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

@SuppressLint("ViewConstructor")
public class CheckableImageView extends ImageView {

	private boolean checked;
	private Drawable overlay;

	public CheckableImageView(Context context, Drawable overlay) {
		super(context);
		this.overlay = overlay;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (checked) {
			this.overlay.draw(canvas);
		}
	}

}
