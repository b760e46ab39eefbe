/*
 * Shows a per-cell edit menu over a collage board and passes the chosen action, with the cell's
 * index, to a CollageCallback. showEditor replaces any open PuzzleEditView with a new one sized to
 * the container. It wires actions to the callback and dismissal to dismissEditor. animateDismiss
 * plays the exit animation, after which the view reports dismissal and lands back in
 * dismissEditor.
 */
package milero.activity.collage;

import android.view.View;
import android.widget.FrameLayout;

public class PuzzleEditController {

	private CollageCallback positionListener;
	private PuzzleEditView editView;
	private FrameLayout container;
	private boolean dismissing;
	private PuzzleLayout2 board;
	private int maxWidth;
	private int maxHeight;
	private boolean addMode = true;
	
	public PuzzleEditController(FrameLayout bigContainer,PuzzleLayout2 board,int maxWidth,int maxHeight) {
		this.container = bigContainer;
		this.board=board;
		this.maxWidth=maxWidth;
		this.maxHeight=maxHeight;
	}

	public void setPositionListener(CollageCallback positionListener) {
		this.positionListener = positionListener;
	}
	/**
	 * Mode 0 turns add mode on; any other value, negative included, turns it off.
	 */
	public void setAddMode(int mode) {
		if(mode==0){
			addMode=true;
		}else{
			addMode=false;
		}
	}

	private int selectedIndex;
	public void showEditor(View cellView, float x, float y,int topOffset) {
		CollageCell cellv = (CollageCell) cellView;
		// If the view is not in the board's list, selectedIndex keeps its value from the previous
		// call, or 0 on the first call.
		for (int i = 0; i < board.getCellViewList().size(); i++) {
			if(cellv==board.getCellViewList().get(i)){
				selectedIndex=i;
				break;
			}
		}

		if (editView != null) {
			dismissEditor();
		}
		dismissing = false;
		editView = new PuzzleEditView(board.getContext(),maxWidth,maxHeight,topOffset);
		if(addMode)
		{
			editView.setHorizontalHidden(false);
		}else{
			editView.setHorizontalHidden(true);
		}
		// With one cell or fewer the delete button is hidden.
		if(board.getCellViewList().size()<=1){
			editView.setDeleteHidden(true);
		}else{
			editView.setDeleteHidden(false);
		}
		// positionAt creates the buttons. setParentView must come before layoutButtons, whose
		// quadrant check reads the parent's size.
		editView.positionAt(cellv, x, y);
		editView.setParentView(board);
		editView.setEditListener(new PuzzleEditView.EditListener() {

			@Override
			public void onAction(int action) {
				if (positionListener != null) {
					positionListener.onAction(action, selectedIndex);
				}
			}

			@Override
			public void onDismiss() {
				dismissEditor();
			}
		});
		container.addView(editView);
		// The editor covers the whole container, so button margins share the board's coordinate
		// space.
		FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) editView.getLayoutParams();
		param.width = container.getWidth();
		param.height = container.getHeight();
		editView.setLayoutParams(param);
		editView.layoutButtons();
	}

	public boolean isEditing() {
		return editView != null;
	}

	public void dismissEditor() {
		if (editView == null)
			return;
		container.removeView(editView);
		editView = null;
	}

	public void animateDismiss() {
		// The dismissing flag keeps a second call from restarting the exit animation; showEditor
		// clears it for the next editor.
		if (editView != null && !dismissing) {
			dismissing = true;
			editView.animateOut(200);
		}
	}

}
