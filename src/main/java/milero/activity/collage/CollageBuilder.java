/*
 * Produces the bitmaps and path lists a collage editor shows: outlined grid previews from pane
 * layouts, rotated slot previews from page rows, aspect-ratio thumbnails, decoded and resized
 * photos, an add-photo placeholder, a cropped photo and asset path lists taken from fixed name
 * tables. Most square outputs use the shorter side of the play size given to the constructor. The
 * AssetManager is fetched lazily into a shared field by either loadBitmaps or getAssetPaths, and
 * the inner classes read the outer activity, width and height. release() clears the activity and
 * assets, so calls that need them must come before it.
 */
package milero.activity.collage;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Environment;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.ui.collage.CollageFrameTool;
import com.camera.anim.ApplicationUtils;
import com.camera.anim.BitmapUtils;
import milero.activity.R;
import milero.frame.LayoutFactory;

public class CollageBuilder 
{
	private Activity activity;
	private AssetManager assets;
	/**
	 * Play area size from the constructor; the smaller of the two sets the side of the square
	 * bitmaps built here.
	 */
	private int width;
	private int height;
	
	/**
	 * Names inside the "side" asset folder; getAssetPaths returns them in this order.
	 */
	private static final String[] sideImageNames = new String[] 
	{
		"side_000_14.png",
		"side_004_14.png",
		"side_012_10.png",
		"side_003_12.png",
		"side_016_10.png",
		"side_014_10.png",
		"side_015_04.png",
		"side_001_06.png",
		"side_002_06.png",
		"side_007_06.png",
		"side_006_06.png",
		"side_009_12.png",
		"side_013_06.png",
		"side_008_10.png",
		"side_019_12.png",
		"side_018_04.png",
		"side_020_04.png",
		"side_005_00.png",
		"side_010_10.png",
		"side_011_02.png",
		"side_022_12.png",
		"side_023_08.png",
		"side_024_06.png",
		"side_021_04.png",
		"side_017_06.png"
	};
	
	/**
	 * Names inside the "freedom" asset folder.
	 */
	private static final String[] freedomImageNames = new String[]
   	{
		"freedom_000.jpg",
		"freedom_001.jpg",
		"freedom_002.jpg",
		"freedom_003.jpg",
		"freedom_004.jpg",
		"freedom_005.jpg",
		"freedom_006.jpg",
		"freedom_007.jpg",
		"freedom_008.jpg",
		"freedom_009.jpg",
 	};
	
	/**
	 * Names inside the "inner" asset folder; on small heaps getInnerImages keeps only the first
	 * 20.
	 */
	private static final String[] innerImageNames = new String[]
     {
		"bg-0121.png",
		"bg-0429.png",
		"zy(101).png",
 		"zy(103).png",
 		"zy(105).png",
 		"zy(109).png",
 		"zy(113).png",
 		"zy(115).png",
 		"zy(118).png",
 		"zy(119).png",
 		"zy(122).png",
 		"zy(123).png",
 		"zy(124).png",
 		"zy(128).png",
 		"zy(2).png",
 		"zy(22).png",
 		"zy(23).png",
 		"zy(46).png",
 		"zy(52).png",
 		"zy(54).png",
 		"zy(58).png",
 		"zy(59).png",
 		"zy(61).png",
 		"zy(63).png",
 		"zy(64).png",
 		"zy(66).png",
 		"zy(69).png",
 		"zy(70).png",
 		"zy(80).png",
 		"zy(87).png",
 		"zy(88).png",
 		"zy(97).png",
 		"zy(98).png"
	};
	
	
	/**
	 * Copies only the dimensions out of playSize; the AssetManager is fetched on first use.
	 */
	public CollageBuilder( Activity activity, BitmapUtils.Size2 playSize )
	{
		this.activity = activity;
		this.width = playSize.width;
		this.height = playSize.height;
	}
	
	/**
	 * Clears the cached references; any later call that reaches the activity, its assets or
	 * resources dereferences null.
	 */
	public void release()
	{
		assets = null;
		activity = null;
	}
	
	/**
	 * Returns one RectGridDrawable per layout variant. Each variant asks the layout for every pane
	 * rect inside a square whose side is the shorter play side, reduced by twice GRID_SPACING when
	 * there is more than one photo. The rects are then snapped, gap-closed and inset before
	 * drawing.
	 */
	public ArrayList createCollageDrawables( int photoCount )
	{
		ArrayList drawables = new ArrayList();
		LayoutFactory.Layout layout = LayoutFactory.create( photoCount );
		int size = (height < width) ? height : width;
		if ( photoCount > 1 )
		{
			size = size - ((int)( EditPanel.GRID_SPACING )) * 2;
		}
		Rect base = new Rect( 0, 0, size, size );
		// The variant count comes from a static table indexed by photoCount, so photoCount must
		// lie within that table.
		for ( int i=0; i<LayoutFactory.paneCounts[photoCount]; i++ )
		{
			ArrayList cellList = new ArrayList();
			int cellCount = layout.getPaneCount();
			for( int c=0; c<cellCount; c++ )
			{
				Rect rect = layout.getRect( c, base, i );
				cellList.add( rect );
	    	}
			// Snap edges lying within 2 pixels of an earlier cell's edge onto that edge.
			for ( int c0=0; c0<cellCount; c0++ )
			{
				Rect rect0 = (Rect) cellList.get( c0 );
				// Only earlier cells are compared, so the earlier edge wins: a left edge at 241
				// beside a right edge at 240 moves to 240. Only left-to-right and top-to-bottom
				// pairs are matched.
				for ( int c1=0; c1<c0; c1++ )
				{
					Rect rect1 = (Rect) cellList.get( c1 );
					if ( Math.abs( rect0.left - rect1.right ) <= 2 )
					{
						rect0.left = rect1.right;
					}
					if ( Math.abs( rect0.top - rect1.bottom ) <= 2 )
					{
						rect0.top = rect1.bottom;
					}
				}
			}
			// Resolve the forward direction gaps.
			for ( int c0=1; c0<cellCount; c0++ )
			{
				Rect rectCurrent = (Rect) cellList.get( c0 );
				Rect rectLast = (Rect) cellList.get( c0 - 1 );
				// Closes gaps of 1 or 2 pixels to the immediately preceding cell only; overlaps
				// stay as they are. With last.right 300 and current.left 302, left becomes 300.
				if ( rectCurrent.left > rectLast.right && rectCurrent.left - rectLast.right <= 2)
				{
					rectCurrent.left = rectLast.right;
				}
				if ( rectCurrent.top > rectLast.bottom && rectCurrent.top - rectLast.bottom <= 2)
				{
					rectCurrent.top = rectLast.bottom;
				}
			}

			// Inset the left and top edges by 1 pixel
			for ( int c=0; c<cellList.size(); c++ )
			{
				Rect rect = (Rect) cellList.get( c );
				// Two cells that share an edge coordinate after snapping end up one pixel apart on
				// that side, since only left and top move.
				rect.left += 1;
				rect.top += 1;
			}
			
			// The drawable keeps this list, so the rects it outlines are the adjusted ones.
			RectGridDrawable drawable = new RectGridDrawable( size, cellList );
			drawables.add( drawable );
		}
		return drawables;
	}
	
	/**
	 * Returns one StickerLayoutDrawable per page row for the given photo count. Unlike the grid
	 * case, the spacing is subtracted whatever the count.
	 */
	public ArrayList  createLayoutDrawables( int photoCount )
	{
		ArrayList drawables = new ArrayList();
		PageLayout pageLayout = new PageLayout();
		int size = (height < width) ? height : width;
		size = size - ((int)( EditPanel.GRID_SPACING )) * 2;
		ArrayList pageRows = pageLayout.getRows( photoCount );
		for ( int i=0; i<pageRows.size(); i++ )
		{
			ArrayList cellList = new ArrayList();
			PageLayout.PageRow row = (PageLayout.PageRow) pageRows.get( i );
			for ( int j=0; j<row.slots.size(); j++ )
			{
				PageLayout.PageSlot slot = row.slots.get( j );
				cellList.add( slot.rect );
			}
			StickerLayoutDrawable drawable = new StickerLayoutDrawable( size, row.slots );
			drawables.add( drawable );
		}
		return drawables;
	}
	
	/**
	 * Five thumbs whose rects carry only proportions: 1:1, 3:4, 4:6, 5:7 and 9:16.
	 * createRatioBitmap identifies each by its width-to-height percentage.
	 */
	public ArrayList createRatioThumbs()
	{
		ArrayList thumbs = new ArrayList();
		Rect r11 = new Rect( 0, 0, 1, 1 );
		Rect r34 = new Rect( 0, 0, 3, 4 );
		Rect r46 = new Rect( 0, 0, 4, 6 );
		Rect r57 = new Rect( 0, 0, 5, 7 );
		Rect r916 = new Rect( 0, 0, 9, 16 );
		thumbs.add( new RatioThumb( r11 ) );
		thumbs.add( new RatioThumb( r34 ) );
		thumbs.add( new RatioThumb( r46 ) );
		thumbs.add( new RatioThumb( r57 ) );
		thumbs.add( new RatioThumb( r916 ) );
		return thumbs;
	}

	/**
	 * Decodes each path into a square of the shorter play side: type 0 scale-fits, type 1 tiles
	 * and rounds corners with radius 4, and type 3 centre-crops. Any other type adds null for that
	 * path. A path whose load throws or runs out of memory adds nothing, so the result can be
	 * shorter than pathList and indices may not line up. It returns null when pathList is null.
	 */
	@SuppressWarnings("rawtypes")
	public List loadBitmaps( int type, ArrayList pathList )
	{
		List bitmapList = null;
		if ( pathList != null )
		{
			// The list is locked while iterating, so other code that locks it cannot change it
			// mid-loop.
			synchronized ( pathList )
			{
				bitmapList = new ArrayList();
				Iterator iterator = pathList.iterator();
				while (iterator.hasNext() )
				{
					String path = (String) iterator.next();
					try {
						Bitmap bitmap = null;
						int size = (height < width) ? height : width;
						// A path that does not contain the external storage root is opened as an
						// asset-relative path.
						if (!path.contains( Environment.getExternalStorageDirectory().getPath() ))
						{
							if (assets == null) {
								assets = this.activity.getAssets();
							}
							InputStream inputStream = assets.open( path );
							try {
							Bitmap image = BitmapFactory.decodeStream(inputStream);
							if(type == 0)
							{
								bitmap = BitmapUtils.scaleFit(image, size, size);
							} else if (type == 1) {
								Bitmap cropped = CollageFrameTool.createScaledTile(size, size, image);
								bitmap = BitmapUtils.roundCorners(cropped, 4);
								// Keeps the rounded copy and recycles the intermediate tile only
								// when roundCorners returned a different, non-null bitmap;
								// otherwise the tile itself is returned.
								if (bitmap != null && bitmap != cropped) {
									cropped.recycle();
								} else {
									bitmap = cropped;
								}
							} else if (type == 3) {
								// The stream is already read, so the crop comes from the decoded image.
								bitmap = BitmapUtils.cropCenterScaled(image, size, size);
							}

							image.recycle();
							} finally {
								// Closes the stream even when decoding or transforming throws.
								inputStream.close();
							}
						} 
						else
						{
							// External files are decoded straight from disk into ARGB_4444 and
							// fitted to the square.
							bitmap = BitmapUtils.decodeFit( path, size, size, Bitmap.Config.ARGB_4444 );
						}
						bitmapList.add( bitmap );
					} catch (Exception e) {
						e.printStackTrace();
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					} 
				}
			}
		}
		return bitmapList;
	}

	/**
	 * The parameters shadow the play-size fields. The placeholder drawable is stretched to fill
	 * width by height without keeping its aspect. It returns null if allocation fails; if a later
	 * step throws, the allocated and possibly blank bitmap is still returned.
	 */
	public Bitmap createAddPhotoBitmap(int width,int height)
	{
		Bitmap bitmap = null;
		try {
			bitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			Bitmap image = BitmapFactory.decodeResource(activity.getResources(), R.drawable.share_photo_add_big);
			Rect region = new Rect(0, 0, width, height);
			canvas.drawBitmap(image, null, region, new Paint());
			image.recycle();
			canvas.save();
		} catch (Exception exception) {
			exception.printStackTrace();
		} catch (OutOfMemoryError error) {
			error.printStackTrace();
		}
		return bitmap;
	}
	
	/**
	 * Returns null when the file is missing. It cuts a centred 3:4 region from the thumbnail and
	 * stretches it onto a width by height bitmap. Cross-multiplying tests whether the image is
	 * wider than the target. For an 800x600 image and a 300x400 target, 320000 > 180000, so the
	 * region is full height (600), 450 wide and starts at x=175. Otherwise the region takes the
	 * full width and a height of 4/3 of it.
	 */
	public Bitmap createCroppedPhoto(String path,int width,int height) {
		Bitmap bitmap = null;
		File file = new File(path);
		if (file.exists()) 
		{
			try 
			{
				bitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				Bitmap image = BitmapHelper.loadThumbnail(activity.getApplicationContext(), path);
				Rect region = null;
				if (image.getWidth() * height > image.getHeight() * width) 
				{
					int regionHeight = image.getHeight();
					int regionWidth = (regionHeight * 3) / 4;
					int regionX = (image.getWidth() - regionWidth) / 2;
					int regionY = (image.getHeight() - regionHeight) / 2;
					region = new Rect(regionX, regionY, regionX + regionWidth, regionY + regionHeight);
				} else {
					int regionWidth = image.getWidth();
					int regionHeight = (regionWidth * 4) / 3;
					int regionX = (image.getWidth() - regionWidth) / 2;
					int regionY = (image.getHeight() - regionHeight) / 2;
					region = new Rect(regionX, regionY, regionX + regionWidth, regionY + regionHeight);
				}
				Rect target = new Rect( 0, 0, width, height );
				canvas.drawBitmap(image, region, target, new Paint());
				image.recycle();
				canvas.save();
			} catch (Exception e) {
				e.printStackTrace();
			} catch (OutOfMemoryError error) {
				error.printStackTrace();
			}
		}
		return bitmap;
	}
	
	public ArrayList getFreedomImages()
	{
		ArrayList paths = new ArrayList();
		paths = getAssetPaths( "freedom", -1 );
		return paths;
	}
	
	public ArrayList getSideImages()
	{
		ArrayList paths = new ArrayList();
		paths = getAssetPaths( "side", -1 );
		return paths;
	}
	
	/**
	 * 16 * 1024 * 1024 is 16 MiB of maximum heap; at or below it, only 20 inner images are listed,
	 * otherwise all.
	 */
	public ArrayList getInnerImages()
	{
		ArrayList paths = new ArrayList();
		int maxCount = -1;
		if ( Runtime.getRuntime().maxMemory() <= 16 * 1024 * 1024 )
		{
			maxCount = 20;
		}
		paths = getAssetPaths( "inner", maxCount );
		return paths;
	}
	
	/**
	 * Lists only the plain files directly inside rootPath, with no recursion and no extension
	 * filter, in whatever order listFiles gives. The list is empty if the folder is missing or
	 * cannot be listed.
	 */
	public ArrayList listImagePaths( String rootPath )
	{
		ArrayList imagePaths = new ArrayList();
		File rootDir = new File( rootPath );
		if ( rootDir.exists() )
		{
			File[] files = rootDir.listFiles();
			if ( files != null )
			{
				for ( int i=0; i<files.length; i++ )
				{
					File file = files[i];
					if ( file.isFile() )
					{
						imagePaths.add( file.getPath() );
					}
				}
			}
		}
		return imagePaths;
	}
	
	/**
	 * Builds asset-relative paths such as "side/side_000_14.png" from the table for "side",
	 * "inner" or "freedom". A maxCount of -1 means no limit.
	 */
	private ArrayList getAssetPaths( String folder, int maxCount )
	{
		// This fills the shared AssetManager field that loadBitmaps also uses.
		if (assets == null) {
			assets = activity.getAssets();
		}
		String[] fileNames = null;
		if ( folder.equals( "side" ) )
		{
			fileNames = sideImageNames;
		}
		else if ( folder.equals( "inner" ) )
		{
			fileNames = innerImageNames;
		}
		else if ( folder.equals( "freedom" ) )
		{
			fileNames = freedomImageNames; 
		}
		ArrayList paths = new ArrayList( fileNames.length );
		if ( fileNames != null )
		{
			int counter = 0;
			for (String fileName : fileNames) {
				if ( maxCount != -1 )
				{
					// The post-increment lets maxCount names through, so a limit of 20 returns
					// 20 paths.
					if ( counter++ >= maxCount )
					{
						return paths;
					}
				}
				String cachePath = folder + File.separator + fileName;
				paths.add( cachePath );
			}
		}
		return paths;
	}

	/**
	 * Shared state for the preview drawables; each renderBitmap call allocates a new size by size
	 * bitmap. RectGridDrawable leaves drawFilter null.
	 */
	abstract class AbstractCollageDrawable 
	{
		protected int size;
		protected PaintFlagsDrawFilter drawFilter;
		protected Paint paint;
		
		public abstract Bitmap renderBitmap();
	}
	
	/**
	 * Outlines each cell rect in light gray on a transparent square; the rects must use the same
	 * pixel space as size.
	 */
	public class RectGridDrawable extends AbstractCollageDrawable
	{
		private ArrayList rects;
		
		public RectGridDrawable( int size, ArrayList rects )
		{
			super();
			this.size = size;
			this.rects = rects;
			paint = new Paint();
			paint.setColor( 0xFFBFBFBF );
			// With the default stroke width of 0, the outline is a one-pixel hairline.
			paint.setStyle( Style.STROKE );
		}
		@Override
		public Bitmap renderBitmap()
		{
			Rect region = new Rect( 0, 0, size, size );
			Bitmap resultBitmap = Bitmap.createBitmap( size, size, Config.ARGB_8888 );
			Canvas canvas = new Canvas( resultBitmap );
			canvas.drawColor( Color.TRANSPARENT );
			for ( int i=0; i<rects.size(); i ++ ) {
				Rect framePos = (Rect) rects.get( i );
				canvas.drawRect( framePos, paint );
			}
			canvas.save();
			return resultBitmap;
		}
		
	}
	
	public class RatioThumb
	{
		/**
		 * Each entry is 100 times width over height, truncated by integer division: 4:6 gives 66,
		 * 5:7 gives 71 and 9:16 gives 56. The label at the same index is shown.
		 */
		private float[] ratioes = new float[] {
				100,
				75,
				66,
				71,
				56,
		};
		private String[] ratioLabels = new String[] {
				"1X1",
				"3X4",
				"4X6",
				"5X7",
				"9X16"
		};
		
		private Rect bounds;
		private PaintFlagsDrawFilter drawFilter;
		private Paint paint;
		public RatioThumb( Rect bounds )
		{
			this.bounds = bounds;
			// Turns on anti-aliasing and bitmap filtering for whatever canvas uses this filter.
			drawFilter = new PaintFlagsDrawFilter( 0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG );
			paint = new Paint();
			paint.setAntiAlias( true );
			paint.setFilterBitmap( true );
			paint.setColor( Color.WHITE );
			paint.setStrokeWidth( 0 );
			paint.setTypeface( Typeface.MONOSPACE );
			// Text is 10 density units by default, 14 on screens over 5 inches and 12 under 4
			// inches.
			int fontSize = (int)( 10 * ApplicationUtils.getDensity() );
			if ( ApplicationUtils.getScreenDiagonalInches() > 5 )
			{
				fontSize = (int)( 14 * ApplicationUtils.getDensity() );
			}
			else if ( ApplicationUtils.getScreenDiagonalInches() < 4 )
			{
				fontSize = (int)( 12 * ApplicationUtils.getDensity() );
			}
			paint.setTextSize( fontSize );
		}
		
		public int getBoundsWidth() {
			return bounds.width();
		}

		public int getBoundsHeight() {
			return bounds.height();
		}
		
		/**
		 * Draws the ratio's rectangle outline, textured, above a centred label on a square of the
		 * shorter play side.
		 */
		public Bitmap createRatioBitmap()
		{
			Rect photoBounds = new Rect( bounds );
			int size = (height < width) ? height : width;
			Bitmap resultBitmap = Bitmap.createBitmap( size, size, Config.ARGB_8888 );
			Canvas canvas = new Canvas( resultBitmap );
			canvas.setDrawFilter( drawFilter );
			int index = 0;
			// The division is integer before the float conversion, so 4x6 gives 66, which matches
			// the table.
			float photoRatio = ( 100 * photoBounds.width() ) / photoBounds.height();
			for ( index=0; index<ratioes.length; index++ )
			{
				if ( photoRatio == ratioes[index] )
				{
					break;
				}
			}
			// Unknown ratios fall back to the first label.
			if ( index >= ratioes.length )
			{
				index = 0;
			}
			String ratioLabel = ratioLabels[index];
			Rect textRect = new Rect();
			paint.getTextBounds( ratioLabel, 0, ratioLabel.length(), textRect );
			// The label is centred horizontally, and its lowest point sits on the bottom edge.
			float textX = ( size - textRect.right ) / 2;
			float textY = size - textRect.bottom;
			float textPad = 2 * ApplicationUtils.getDensity();
			// The height left above the label and its padding. With size 200, text height 20 and
			// padding 4, it is 172.
			int viewHeight = (int)( size - ( textRect.height() + textPad * 2 ) );
			boolean isPortrait = ( photoBounds.width() < photoBounds.height() ) ? true : false;
			if ( isPortrait )
			{
				// Portrait shapes take the full viewHeight; in the example, 3x4 becomes 129 wide.
				// The thumbs start at the origin, so right and bottom equal width and height.
				int viewWidth = photoBounds.width() * viewHeight / photoBounds.height();
				photoBounds.bottom = viewHeight;
				photoBounds.right = viewWidth;
			}
			else
			{
				// Square and landscape shapes take viewHeight as their width, and their height is
				// scaled down.
				int viewWidth = viewHeight;
				photoBounds.bottom = photoBounds.height() * viewWidth / photoBounds.width();
				photoBounds.right = viewWidth;
			}
			// Centres the outline horizontally in the square and vertically in the area above the
			// text; 129 wide gives an x offset of 35.
			int photoX = ( size - photoBounds.right ) / 2;
			int photoY = ( viewHeight - photoBounds.bottom ) / 2;
			photoBounds.left += photoX;
			photoBounds.top += photoY;
			photoBounds.right += photoX;
			photoBounds.bottom += photoY;
			paint.setStyle( Style.STROKE );
			paint.setStrokeWidth( 2 * ApplicationUtils.getDensity() );
			canvas.drawRect( photoBounds, paint );
			paint.setStyle( Style.FILL );
			paint.setStrokeWidth( 0 );
			Bitmap image = BitmapFactory.decodeResource( activity.getResources(), R.drawable.collage_bottom_edit_template_bg );
			// SRC_ATOP paints the texture only where pixels already exist, so it colours just the
			// stroked outline. SRC_OVER is restored before the text is drawn.
			paint.setXfermode( new PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_ATOP));
			Rect region = new Rect( 0, 0, size, viewHeight );
			canvas.drawBitmap( image, null, region, paint );
			image.recycle();
			paint.setXfermode( new PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_OVER));
			canvas.drawText(ratioLabel, textX, textY, paint);
			canvas.save();
			return resultBitmap;
		}
	}
	
	/**
	 * Draws the texture across the square, then draws each slot as a translucent dark square
	 * rotated about its centre.
	 */
	public class StickerLayoutDrawable extends AbstractCollageDrawable
	{
		private ArrayList items;
		public StickerLayoutDrawable( int size, ArrayList items )
		{
			super();
			this.size = size;
			this.items = items;
			drawFilter = new PaintFlagsDrawFilter( 0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG );
			paint = new Paint();
			paint.setAntiAlias( true );
			paint.setColor( 0x80333434 );
		}
		@Override
		public Bitmap renderBitmap()
		{
			Paint rectPaint = new Paint();
			Bitmap resultBitmap = Bitmap.createBitmap( size, size, Config.ARGB_8888 );
			Canvas canvas = new Canvas( resultBitmap );
			// These locals shadow the outer play size with the drawable's own side.
			int width = size;
			int height = size;
			Rect region = new Rect( 0, 0, width, height );
			Bitmap image = BitmapFactory.decodeResource( activity.getResources(), R.drawable.collage_bottom_edit_template_bg );
			canvas.drawBitmap( image, null, region, rectPaint );
			image.recycle();
			canvas.setDrawFilter( drawFilter );
			for ( int i=0; i<items.size(); ++i )
			{
				PageLayout.PageSlot slot = (PageLayout.PageSlot) items.get( i );
				// A PageLayout is built only to read its width and height, which give the
				// coordinate space of the slot rects and centres.
				PageLayout layout = new PageLayout();
				float scaleX = ( size * 1.0f ) / layout.width; 
				float scaleY = ( size * 1.0f ) / layout.height; 
				// Slot width scaled by scaleX sets the square's side, so the slot's height is not
				// used.
				int slotWidth = (int)( slot.rect.width() * scaleX );
				Point center = new Point( slot.center );
				center.x = (int)( scaleX * center.x );
				center.y = (int)( scaleY * center.y );
				Rect frameRect = new Rect( center.x - slotWidth / 2, center.y - slotWidth / 2, center.x + slotWidth / 2, center.y + slotWidth / 2 );
				int rotation = slot.rotation;

				// Each slot goes on its own layer so that the rotation turns only that square; the
				// layer is recycled after compositing.
				Bitmap rectBitmap = Bitmap.createBitmap( size, size, Config.ARGB_4444 );
				Canvas rectCanvas = new Canvas( rectBitmap );
				rectCanvas.drawRect( frameRect, paint );
				rectCanvas.save();
				Matrix matrix = new Matrix();
				// Rotation is in degrees around the scaled slot centre.
				matrix.postRotate( rotation, center.x, center.y );
				canvas.drawBitmap( rectBitmap, matrix, rectPaint );
				rectBitmap.recycle();
			}
			canvas.save();
			return resultBitmap;
		}
		
	}
}
