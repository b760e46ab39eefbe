/*
 * A PopupWindow subclass whose constructor only calls the no-argument superclass constructor.
 */
package milero.popup;

import android.widget.PopupWindow;

public class BasePopupWindow extends PopupWindow {
	public BasePopupWindow(){
		super();
	}
}
