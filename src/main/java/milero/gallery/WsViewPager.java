/*
 * ViewPager whose touch handlers catch any exception from the base class and report the event as
 * neither consumed nor intercepted.
 */
package milero.gallery;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class WsViewPager extends ViewPager{
	public WsViewPager(Context context) {
		super(context);
	}
	
	public WsViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		try 
		{
			return super.onTouchEvent(ev);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		// Returning false after a failure leaves the event for other views to handle.
		return false;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		try 
		{
			return super.onInterceptTouchEvent(ev);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return false;
	}
}
