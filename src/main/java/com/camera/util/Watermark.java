/*
 * Draws the current date, as yyyy-MM-dd white text with a black shadow, onto photos. stampDate
 * builds a new bitmap with a text strip below the original, or holding the date alone when the
 * original is null. stampLogo draws the date and an optional scaled logo straight into the given
 * bitmap. Both size the text by raising it one step at a time until the date no longer fits the
 * width, then stepping back one.
 */
package com.camera.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Watermark {
	/**
	 * add date stamp
	 * @param dateStampWidth the width for date stamp
	 * @param original the original bitmap
	 * @return the result with date stamp
	 */
	public static Bitmap stampDate(int dateStampWidth, Bitmap original)
	{
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		String text = df.format(c.getTime());
		Paint textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(0xffffffff);
		textPaint.setShadowLayer(3, 0, 0, 0xff000000);
		// Must scale into the allocated width.
		int textScale = 1;
		while (true)
		{
			textPaint.setTextSize(textScale);
			// Stops at the first size whose width is not below dateStampWidth. The decrement below
			// then keeps the largest size that fits, which is 0 when even size 1 is too wide.
			if (!(textPaint.measureText(text) < dateStampWidth))
				break;
			textScale += 1;
		}
		textScale -= 1;
		// Metrics are read before the size is set back, so textHeight comes from the
		// one-step-larger size that overflowed.
		Paint.FontMetrics metrics = textPaint.getFontMetrics();
		int textHeight = (int)Math.ceil(metrics.descent - metrics.ascent);
		textPaint.setTextSize(textScale);
		Bitmap result;
		int areaWidth;
		if( original != null )
		{
			// The canvas takes the wider of the stamp and the photo, and the photo is
			// right-aligned in it.
			areaWidth = dateStampWidth > original.getWidth() ? dateStampWidth : original.getWidth();
			result = Bitmap.createBitmap( areaWidth, original.getHeight() + textHeight, Bitmap.Config.ARGB_8888);
		}
		else
		{
			result = Bitmap.createBitmap( dateStampWidth, textHeight, Bitmap.Config.ARGB_8888);
			areaWidth = dateStampWidth;
		}
		Canvas canvas = new Canvas(result);
		if( original != null )
		{
			canvas.drawBitmap(original, areaWidth - original.getWidth(), 0f, textPaint);
			// A baseline at 0.8 of the text height below the photo keeps the text within the added
			// strip.
			canvas.drawText(text, areaWidth - dateStampWidth, original.getHeight() + textHeight * 0.8f, textPaint);
		}
		else
		{
			canvas.drawText(text, areaWidth - dateStampWidth, textHeight * 0.8f, textPaint);
		}

		return result;
	}

	/**
	 * stamp date and logo
	 * @param path Photo path, used to read the photo's full width
	 * @param original Original bitmap, drawn onto
	 * @param logo A logo image (can be Null); it is recycled
	 * @param logoPosition 0/right bottom above the date, 1/left bottom, 2/left top, 3/right top, 4/center
	 * @return The original bitmap with the date and logo drawn onto it
	 */
	public static Bitmap stampLogo(String path, Bitmap original, Bitmap logo, int logoPosition)
	{
		int original_width = original.getWidth();
		int original_height = original.getHeight();
		// The stamp width is 0.618 of a quarter of the mean side. A 4000x3000 bitmap gives
		// 3500*0.25*0.618 = 540 pixels.
		int dateStampWidth = (int)(( ( original_width + original_height )/2 )*0.25*0.618);

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds=true;
		// Only the bounds are decoded, so opts.outWidth gives the stored photo's width without
		// loading its pixels.
		BitmapFactory.decodeFile(path, opts);

		float scaleRatio = (float)original_width / opts.outWidth;
		// The minimum stamp width is 80 pixels of the full-size photo, scaled to this bitmap.
		int printSize = (int)(80.0f*scaleRatio);

		if( dateStampWidth < printSize )
			dateStampWidth = printSize;

		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		String text = df.format(c.getTime());
		Paint textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(0xffffffff);
		textPaint.setShadowLayer(3, 0, 0, 0xff000000);
		int textScale = 1;
		while (true)
		{
			textPaint.setTextSize(textScale);
			if (!(textPaint.measureText(text) < dateStampWidth))
				break;
			textScale += 1;
		}
		textScale -= 1;
		Paint.FontMetrics metrics = textPaint.getFontMetrics();
		int textHeight = (int)Math.ceil(metrics.descent - metrics.ascent);
		textPaint.setTextSize(textScale);

		Canvas canvas = new Canvas(original);

		// The margin is a thirtieth of the shorter side, but at least 5 pixels. A short side of
		// 3000 gives 100.
		int space = 0;
		if( original_height < original_width )
			space = original_height/30;
		else
			space = original_width/30;
		if(space < 5)
			space = 5;

		// The date ends up right-aligned, inset by the margin, with its baseline 0.8 text heights
		// above the bottom edge.
		canvas.drawText(text, original.getWidth() - dateStampWidth - space, original.getHeight() - textHeight * 0.8f, textPaint);

		if( logo != null )
		{
			int logo_width = logo.getWidth();
			int logo_height = logo.getHeight();
			Matrix matrix = new Matrix();
			float scale;
			// The logo width becomes a quarter of the shorter side. For 4000x3000 and a 200-pixel
			// logo, scale = 750/200 = 3.75.
			if(original_width > original_height)
				scale = (original_height * 0.25f) / logo_width;
			else
				scale = (original_width * 0.25f) / logo_width;
			matrix.postScale(scale, scale);
			Bitmap resizeLogo = Bitmap.createBitmap(logo, 0, 0, logo_width, logo_height, matrix, true);
			// createBitmap can return the source itself, so the source is recycled only when a
			// separate scaled copy exists.
			if (logo != resizeLogo )
			{
				logo.recycle();
				logo = resizeLogo;
			}
			float logoLeft=0;
			float logoTop=0;
			switch(logoPosition)
			{
				case 0:
					// Position 0 lifts the logo 1.1 text heights above the margin so it sits over
					// the date.
					logoTop = original.getHeight() - logo.getHeight() - textHeight*1.1f - space;
					logoLeft = original.getWidth() - logo.getWidth() - space;
					break;
				case 1:
					logoTop = original.getHeight() - logo.getHeight() - space;
					logoLeft = space;
					break;
				case 2:
					logoTop = space;
					logoLeft = space;
					break;
				case 3:
					logoTop=space;
					logoLeft = original.getWidth() - logo.getWidth() - space;
					break;
				case 4:
					logoTop=(original.getHeight() - logo.getHeight() - space)/2f;
					logoLeft=(original.getWidth() - logo.getWidth() - space)/2f;
					break;
			}

			canvas.drawBitmap(logo, logoLeft, logoTop, textPaint);
		}

		if( logo != null )
		{
			// The bitmap drawn is recycled here, whether it is the passed logo or its scaled copy,
			// so callers must not reuse the logo they passed in.
			logo.recycle();
		}

		return original;
	}	
}
