/*
 * Draws one anti-aliased circle whose size comes from a drawable resource and whose color is set
 * at runtime. The constructors read that drawable's intrinsic width and height, and onMeasure
 * forces the view to exactly that size. onDraw then fills a circle centred in the view, and
 * setColor swaps the paint color and asks for a redraw.
 */
package com.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import milero.activity.R;

public class DecolorCircleView extends View {

    private int width, height;
    
    private Paint paint;
    
    private Context context;
    
	public DecolorCircleView(Context context) {
	    super(context);
	    this.context = context;
        initDrawable();
	}
	
	public DecolorCircleView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    this.context = context;
	    initDrawable();
	}
	
	private void initDrawable() {
	    Drawable d = context.getResources().getDrawable(R.drawable.capture_color_size);
	    width = d.getIntrinsicWidth();
	    height = d.getIntrinsicHeight();
	    
	    paint = new Paint();
	    paint.setAntiAlias(true);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    // The parent's measure specs are ignored, so layout attributes cannot resize the view.
	    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
	    super.onDraw(canvas);
	    // Integer division sets both the centre and the radius, and the radius follows the width
	    // only. For a width of 31, the centre x and the radius are both 15.
	    canvas.drawCircle(width / 2, height / 2, width / 2, paint);
	}
	
	public void setColor(int color) {
	    paint.setColor(color);
	    // postInvalidate lets this be called from a thread other than the UI thread.
	    postInvalidate();
	}

}
