/*
 * Every hook here is empty, so a subclass overrides only the collage events it handles and the
 * rest do nothing.
 */
package milero.activity.collage;

import android.view.View;

public class CollageCallback
{
	public void onToggle( boolean singleStrip )
	{
		
	}

	public void onTouch( int index, View view, float x, float y )
	{
	}

	public void onSwap( int indexFrom, int indexTo )
	{
		
	}

	public void onAction( int action, int index )
	{
	}

	public void onDragStart( int width, int height )
	{
	}

	public void onDragEnd( int width, int height )
	{
	}
}
