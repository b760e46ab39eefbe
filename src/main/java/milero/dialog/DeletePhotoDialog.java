/*
 * Shows a progress dialog while a background thread deletes a list of photos one by one and
 * removes each one from the album adapter. The thread is built in initViews, which runs during the
 * superclass constructor, and is started only after this constructor has stored the list, count,
 * adapter and handler. After each photo the thread posts a progress message, and when it stops it
 * posts a finished message. handleMessage, passed as the handler's callback, updates the bar and
 * texts and dismisses the dialog once every photo is done or the user has cancelled. release and
 * the per-photo block lock the dialog, so release never clears state halfway through one deletion.
 */
package milero.dialog;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.camera.util.WeakCallbackHandler;
import com.alletro.ImageManager;

import java.util.List;

import milero.activity.R;
import milero.activity.gallery.AlbumAdapter;
import milero.activity.gallery.PhotoItem;

public class DeletePhotoDialog extends BaseDialog implements Handler.Callback, View.OnClickListener {
	
	/**
	 * Set on the UI thread by the cancel button and read by the worker loop; volatile so the
	 * worker sees the change without taking the lock.
	 */
	private volatile boolean cancelled = false;
	private ProgressBar progressBar;
	private TextView rateText;
	private TextView countText;
	private Button cancelButton;
	private final int MSG_PROGRESS = 0;
	private final int MSG_FINISHED = 1;
	private List photos;
	private AlbumAdapter callback;
	/**
	 * Fixed at the list size when the dialog is made; the percentage and the finished check
	 * compare against it even after release clears the list.
	 */
	private int total;
	private Context context;
	private Handler handler;
	/**
	 * Made in initViews, which runs inside the BaseDialog constructor; started at the end of this
	 * class's constructor, once the photos, total, callback and handler are set.
	 */
	private Thread worker;
	
	public DeletePhotoDialog(Context context, List photos, AlbumAdapter cb) {
		super(context, R.style.PhotoDeleteStyle);
		this.photos = photos;
		this.callback = cb;
		this.total = photos.size();
		this.context = context;
		// The handler is set before the worker starts, so the first progress message has a target.
		handler = new WeakCallbackHandler(this);
		// Starting here and not in initViews matters: initViews runs inside super(), before photos
		// and total are assigned, so a loop started there would see total 0 and end at once.
		worker.start();
	}
	
	/**
	 * Holds the same lock as the worker's per-photo block, so it runs between deletions; with
	 * photos or callback null the worker breaks on its next pass, and a null handler stops further
	 * messages.
	 */
	public synchronized void release() {
		cancelButton.setOnClickListener(null);
		if(callback != null) {
			callback.deselectAll();
			callback = null;
		}
		if(photos != null) {
			photos.clear();
			photos = null;
		}
		context = null;
		handler = null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.progress_cancel:
			cancelled = true;
			break;

		default:
			break;
		}
	}

	@Override
	protected void initViews() {
		setContentView(R.layout.dialog_delete_photo);
		progressBar = (ProgressBar) findViewById(R.id.progress_horizontal);
		rateText = (TextView) findViewById(R.id.progress_rate);
		countText = (TextView) findViewById(R.id.progress_count);
		cancelButton = (Button) findViewById(R.id.progress_cancel);
		cancelButton.setOnClickListener(this);
		
		worker = new Thread(){
			public void run() {
				int i = 0;
				// i counts the photos handled so far; the loop ends at total, on cancel, or when
				// release has cleared the state.
				while(!cancelled && i < total){
					synchronized (DeletePhotoDialog.this) {
						if(photos == null || callback == null)
							break;
						ImageManager.deleteImage(context, ((PhotoItem) photos.get(i)).getImagePath(), false);
						callback.removeItem((PhotoItem) photos.get(i));
					}
					i++;
					
					// Read once into a local, so a release that nulls the field between the check
					// and the send does not matter.
					Handler h = handler;
					if(h != null){
						Message m = h.obtainMessage(MSG_PROGRESS);
						m.arg1 = i;
						h.sendMessage(m);
					}
				}
				
				Handler h = handler;
				if(h != null){
					Message m = h.obtainMessage(MSG_FINISHED);
					m.arg1 = i;
					h.sendMessage(m);
				}
			};
		};
	}

	@Override
	public boolean handleMessage(Message msg) {

		switch(msg.what){
			case MSG_PROGRESS:
				updateProgress(msg);
				break;
			case MSG_FINISHED:
				updateProgress(msg);
				// Closes only when every photo was handled or the user cancelled; e.g. total 5 and
				// arg1 5 dismisses.
				if(msg.arg1 == total || cancelled)
					dismiss();
				break;
		}
		
		return true;
	}
	
	private void updateProgress(Message msg){
		// Integer percentage: 2 of 3 photos gives 200 / 3 = 66.
		int progress = msg.arg1 * 100 / total;
		rateText.setText(progress + "%");
		countText.setText(msg.arg1 + "/" + total);
		progressBar.setProgress(progress);
	}
}
