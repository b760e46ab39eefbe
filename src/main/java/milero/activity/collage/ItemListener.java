/*
 * Base listener for thumbnail clicks; each callback does nothing unless overridden.
 */
package milero.activity.collage;

import android.view.View;

public class ItemListener{
	public void onItemClick(int index, View view) {};
	public void onItemReclick(int index, View view){};
	public void onItemLongClick(int index, View view){};
}
