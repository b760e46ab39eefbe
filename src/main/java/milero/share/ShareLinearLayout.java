/*
 * Lays share item images out in a row; items added as selectable send their clicks to the single
 * listener set through setListener.
 */
package milero.share;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Layout for showing and selecting share items.
 */
public class ShareLinearLayout extends LinearLayout implements View.OnClickListener {
    private OnClickListener clickListener;

    public ShareLinearLayout(Context context, AttributeSet attrs){
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }
    public ShareLinearLayout(Context context){
        super(context);
        setOrientation(HORIZONTAL);
    }

    public void setListener(OnClickListener listener){
        this.clickListener = listener;
    }

    /**
     * Items added with canSelect false get no click listener and so never reach the listener.
     */
    public void addShareItem(ImageView item, boolean canSelect){
        if(canSelect){
            item.setOnClickListener(this);
        }
        addView(item);
    }

    /**
     * Passes on the clicked item view; clicks are ignored while no listener is set.
     */
    public void onClick(View view){
        if(clickListener != null){
            clickListener.onClick(view);
        }
    }
}
