/*
 * Feeds a grid for choosing the watermark logo from the fixed logoIds list. The constructor starts
 * a thread that decodes a small thumbnail for each logo in list order and, after each one, posts
 * to refreshHandler so the grid redraws. getView shows the thumbnails that exist so far and marks
 * the logo chosen by the water_mark_position preference, which getSelectedLogo also reads for
 * ReviewEditor.
 */
package milero.activity.autoreview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.camera.anim.PrefsUtil;

import java.util.ArrayList;

import milero.activity.R;

public class WaterMarkAdapter extends BaseAdapter {

    /**
     * The stored preference is an index into this array, and thumbnail i in bitmaps belongs to
     * entry i.
     */
    public static int[] logoIds = new int[] {
		R.drawable.water_mark_default,
		R.drawable.water_mark_logo_1,
		R.drawable.water_mark_logo_2,
		R.drawable.water_mark_logo_3,
		R.drawable.water_mark_logo_4,
		R.drawable.water_mark_logo_5,
		R.drawable.water_mark_logo_6,
		R.drawable.water_mark_logo_7,
		R.drawable.water_mark_logo_8,
		R.drawable.water_mark_logo_9,
		R.drawable.water_mark_logo_10,
		R.drawable.water_mark_logo_11,
		R.drawable.water_mark_logo_12,
		R.drawable.water_mark_logo_13,
		R.drawable.water_mark_logo_14,
		R.drawable.water_mark_logo_15,
		R.drawable.water_mark_logo_16,
		R.drawable.water_mark_logo_17,
		R.drawable.water_mark_logo_18,
		R.drawable.water_mark_logo_19,
		R.drawable.water_mark_logo_20,
	};
    
    private Context context;
    private int selectedLogo = 0;
    /**
     * Built without a looper argument, so it binds to the looper of the constructing thread;
     * creating the adapter on the UI thread keeps notifyDataSetChanged there.
     */
    private Handler refreshHandler = new Handler(){
        public void handleMessage(Message msg) {
            //refresh the grid after each logo has been decoded.
            notifyDataSetChanged();
        }
    };
    private ArrayList bitmaps;

    public WaterMarkAdapter(Context ctx) {
        this.context = ctx;
        bitmaps = new ArrayList();
        int position = PrefsUtil.getInt("water_mark_position", 0);
        selectedLogo = logoIds[position];
        new Thread(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < logoIds.length; i++) {
					Options  opt =new Options();
					opt.inJustDecodeBounds=true;
					BitmapFactory.decodeResource(context.getResources(), logoIds[i],opt);
					
					// The sample size comes from the width: a 600-pixel logo gives 4, for a
					// thumbnail near 150 pixels. Logos narrower than 290 pixels give 0 or 1, and
					// both decode at full size.
					int ratio=opt.outWidth/145;
					opt.inJustDecodeBounds=false;
					opt.inSampleSize=ratio;
					Bitmap bm = BitmapFactory.decodeResource(context.getResources(), logoIds[i],opt);
			        // A failed decode still adds null, which keeps list indexes in line with
			        // logoIds. getView reads the list under the same lock.
			        synchronized (bitmaps) {
			            bitmaps.add(bm);
			        }
			        refreshHandler.sendEmptyMessage(0);
				}
			
			}
		}).start();
    }

    /**
     * Re-reads the preference; the grid shows the change on its next redraw.
     */
    public void refreshSelection() {
    	int position = PrefsUtil.getInt("water_mark_position", 0);
    	selectedLogo = logoIds[position];
    }

    @Override
    public int getCount() {
        return logoIds.length;
    }

    @Override
    public Object getItem(int position) {
        return (Object)logoIds[position];
    }

    @Override
    public long getItemId(int id) {
        return (long)id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder v;

        if(convertView == null) {
            v = new ViewHolder();
            convertView = View.inflate(context, R.layout.capture_water_mark_grid_item, null);

            v.thumbnail = (ImageView) convertView.findViewById(R.id.image_view);
            convertView.setTag(v);
        }
        else {
            v = (ViewHolder)convertView.getTag();
        }
        
        if (selectedLogo == logoIds[position]) {
        	v.thumbnail.setSelected(true);
		} else {
			v.thumbnail.setSelected(false);
		} 

        // Thumbnails still decoding are skipped here; refreshHandler redraws the grid as each one
        // arrives.
        synchronized (bitmaps) {
        if (bitmaps.size() > position && ((Bitmap) bitmaps.get(position)) != null) {
           v.thumbnail.setImageBitmap((Bitmap) bitmaps.get(position));
		}
        }
       
        return convertView;
    }

	/**
	 * Throws for a stored index outside logoIds.
	 */
	public static int getSelectedLogo() {
		int position = PrefsUtil.getInt("water_mark_position", 0);
		return logoIds[position];
	}

    class ViewHolder {
        public ImageView thumbnail;
    }
}
