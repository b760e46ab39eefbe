package com.camera.util;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/// \brief A size-limited cache of bitmaps.
/// When the cache grows too large, the oldest bitmaps are dropped from it.
///
public final class BitmapCache
{
	/**
	 * Running total of bytes held, as summed from height times row bytes of each cached bitmap.
	 */
	private long size = 0;
	private long maxSize = Math.min( 8 * 1024 * 1024, // No more than 8MB, and
						             Runtime.getRuntime().maxMemory()/8 ); // no more than 12.5% of memory.
	private List bitmaps = new ArrayList(40);

	/// Adds a bitmap to this cache.
	public void add(Bitmap bitmap)
	{
		if (bitmap!=null && !bitmap.isRecycled())
		{
			// A bitmap already held is moved to the end, making it the newest; its bytes are
			// already counted, so size stays unchanged.
			if (bitmaps.contains(bitmap))
			{
				bitmaps.remove(bitmap);
				bitmaps.add(bitmap);
			}
			else
			{
				int height = bitmap.getHeight();
				int bytesPerRow = bitmap.getRowBytes();
				// For example, 480 rows of 2560 bytes give 1228800 bytes.
				int byteSize = height * bytesPerRow;
				while (size + byteSize > maxSize && bitmaps.size()>0)
				{
					// Index 0 holds the oldest bitmap, since new ones are always appended at the
					// end.
					Bitmap b = (Bitmap)bitmaps.remove(0);
					if (b != null)
					{
						int removedHeight = b.getHeight();
						int removedBytesPerRow = b.getRowBytes();
						size = size - removedHeight * removedBytesPerRow;
					}
				}
				// Dropped bitmaps are not recycled here.
				bitmaps.add(bitmap);
				size = size + byteSize;
			}
		}
	}

	/// Recycle the cached bitmaps and clear this cache.
	public synchronized void clear()
	{
		if (bitmaps!=null && bitmaps.size()>0)
		{
			for (int i=0; i!=bitmaps.size(); ++i)
			{
				Bitmap b = (Bitmap)bitmaps.get(i);
				if (b != null && !b.isRecycled())
				{
					b.recycle();
					bitmaps.set(i, null);
				}
			}
		}
		bitmaps.clear();
		size = 0;
	}
}
