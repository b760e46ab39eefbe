package milero.dialog;

import android.app.Dialog;
import android.content.Context;

/**
 * Dialog基类
 *
 *
 */
public class BaseDialog extends Dialog {
	public interface OnButtonClickListener {
		
		/**
		 * 按钮点击事件
		 * @param which 按钮标识
		 */
		void onClick(int which, Dialog d);
	}
	
	private OnButtonClickListener buttonListener;

	public BaseDialog(Context context, int theme) {
		super(context, theme);
		// This runs inside the superclass constructor, before subclass field initializers and
		// constructor bodies, so subclass initViews must not depend on its own fields.
		initViews();
	}
	
	public void setOnButtonClickListener(OnButtonClickListener l) {
		buttonListener = l;
	}

	@Override
	public void cancel() {
		super.cancel();
		// Cancelling reports which = 3 to the listener after the dialog is cancelled.
		dispatchButtonClick(3);
	}

	protected void dispatchButtonClick(int which) {
		if (buttonListener != null) {
			buttonListener.onClick(which, this);
		}
	}

	/**
	 * 初始化对话框View　
	 * A plain BaseDialog has no views of its own: its user sets the content.
	 */
	protected void initViews() {
	}
}
