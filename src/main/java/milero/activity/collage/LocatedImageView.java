/*
 * ImageView that carries a public grid location and a change direction, both settable after
 * construction.
 */
package milero.activity.collage;

import android.content.Context;
import android.widget.ImageView;

import com.camera.anim.IntPair;

public class LocatedImageView extends ImageView{

    /**
     * Public and mutable; readers see the latest value set through setLocation.
     */
    public IntPair location;
    public int changeDirection;
    
public LocatedImageView(Context context,IntPair location, int changeDirection) {
        super(context);
        this.location = location;
        this.changeDirection = changeDirection;
    }
public void setLocation(IntPair location)
{
    this.location = location;
}
public void setChangeDirection(int changeDirection)
{
    this.changeDirection = changeDirection;
}

}
