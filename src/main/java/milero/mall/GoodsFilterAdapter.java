/*
 * Shows the cached filter packages as a list of rows, one per package, with its demo picture,
 * title and description. Rows come either from the local MediaCache through loadFilters, or from a
 * server JSON array through parseFilters, which also writes each parsed package back to the cache.
 * Both paths add type 1 packages only when the stored "viplevel" preference is above 1. Tapping a
 * row opens PersonalFiltersActivity for type 1 packages and DetailFiltersActivity for every other
 * type, passing the package id and type.
 */
package milero.mall;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.database.MediaCache;
import com.camera.anim.PrefsUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import milero.activity.R;
import milero.activity.WSApplication;

public class GoodsFilterAdapter extends BaseAdapter {
	private Context context;
	private Handler handler;
	private LayoutInflater inflater;
	
	/**
	 * FilterPackage objects in display order, shared by the two loaders, getView, getCount and
	 * getLastPackageId.
	 */
	private List filterItems = new ArrayList();
	
	public GoodsFilterAdapter(Context context,Handler handler) {
		super();
		this.context = context;
		this.handler = handler;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Returns the id of the last listed package, or -1 when the list is empty; for rows with ids
	 * 5, 8 and 12 it returns 12.
	 */
	public int getLastPackageId(){
		int lastindex = filterItems.size();
		if(lastindex > 0){
			return ((FilterPackage)filterItems.get(lastindex - 1)).getId();
		}else{
			return -1;
		}
	}
	
	/**
	 * Rebuilds the list from the cache and returns how many packages were added, which can be
	 * fewer than the cache holds once type 1 packages are filtered out.
	 */
	public int loadFilters(){
		List list = MediaCache.getInstance().getFilterPackages();
		int len = 0;
		// When the cache is empty the current rows are kept and 0 is returned.
		if(list.size() > 0){
			filterItems.clear();
			for (Iterator iterator = list.iterator(); iterator.hasNext();) {
				FilterPackage filterPackage = (FilterPackage)iterator.next();
				// "viplevel" defaults to 1, so with no stored level every type 1 package is left
				// out.
				if(filterPackage.getType() == 1){
					if(PrefsUtil.getInt("viplevel", 1) > 1){
						filterItems.add(filterPackage);
						len++;
					}
				}else{
					filterItems.add(filterPackage);
					len++;
				}
			}
		}
		return len;
	}
	
	public void clear(){
		this.filterItems.clear();
	}
	
	@SuppressWarnings("unchecked")
	public void parseFilters(JSONArray jsonArray,int len){
		for (int i = 0; i < len; i++) {
			try{
				JSONObject jsonObject = jsonArray.getJSONObject(i);

				int id = jsonObject.getInt("id");
				String demoPic = jsonObject.getString("DemoPic");
				String downloadUrl = jsonObject.getString("DownloadUrl");
				int type = jsonObject.getInt("type");
				int version = jsonObject.getInt("version");
				String title = jsonObject.getString("title");
				String descript = jsonObject.getString("Descript");
				FilterPackage filterPackage = new FilterPackage(id, demoPic, downloadUrl, type, version, 
						title, descript);
				if(type == 1){
					if(PrefsUtil.getInt("viplevel", 1) > 1){
						filterItems.add(filterPackage);
					}
				}else{
					filterItems.add(filterPackage);
				}

				// The two detail values already cached for this id are read before the row is
				// deleted, then written back with the fresh server fields, so a refresh does not
				// lose them; a null becomes an empty string.
				String localpicUrl = MediaCache.getInstance().getPackageDetailDescript(id);
				String localdemoPics = MediaCache.getInstance().getPackageDetailPicUrl(id);
				MediaCache.getInstance().deleteFilterPackage(id);
				if(localpicUrl == null){
					localpicUrl = "";
				}
				if(localdemoPics == null){
					localdemoPics = "";
				}
				MediaCache.getInstance().insertFilterPackage(id, demoPic, downloadUrl, type, version, 
						title, descript,localdemoPics,localpicUrl);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public int getCount() {
		return filterItems.size();
	}
	@Override
	public Object getItem(int position) {
		return filterItems.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		GoodsFilterHolder goodsFeedsHolder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.mall_goods_filters_item, parent,false);
			goodsFeedsHolder = new GoodsFilterHolder();
			goodsFeedsHolder.filterIcon = (ImageView) convertView.findViewById(R.id.filters_iv);
			goodsFeedsHolder.titleView = (TextView)convertView.findViewById(R.id.title_tv);
			goodsFeedsHolder.descriptView = (TextView)convertView.findViewById(R.id.descrpt_tv);
			
			convertView.setTag(goodsFeedsHolder);
		} else {
			goodsFeedsHolder = (GoodsFilterHolder) convertView.getTag();
		}
		
		WSApplication.getInstance().mallManager.display(((FilterPackage)filterItems.get(position)).getDemoPic(),
				goodsFeedsHolder.filterIcon);
		goodsFeedsHolder.titleView.setText(((FilterPackage)filterItems.get(position)).getTitle());
		goodsFeedsHolder.descriptView.setText(((FilterPackage)filterItems.get(position)).getDescript());
		
		// A new listener is set on every bind, so a recycled row opens the package now at its
		// position and not the one it showed before.
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only the type 1 route also passes the package title.
				if(((FilterPackage)filterItems.get(position)).getType() == 1){
					//Personal Filters
					Intent intent = new Intent(context,PersonalFiltersActivity.class);
					intent.putExtra("packageid",((FilterPackage)filterItems.get(position)).getId());
					intent.putExtra("type",((FilterPackage)filterItems.get(position)).getType());
					intent.putExtra("packagefilterspicurl",((FilterPackage)filterItems.get(position)).getFiltersPicUrl());
					intent.putExtra("packageTitle",((FilterPackage)filterItems.get(position)).getTitle());
					context.startActivity(intent);
				}else{
					Intent intent = new Intent(context,DetailFiltersActivity.class);
					intent.putExtra("packageid",((FilterPackage)filterItems.get(position)).getId());
					intent.putExtra("type",((FilterPackage)filterItems.get(position)).getType());
					intent.putExtra("packagefilterspicurl",((FilterPackage)filterItems.get(position)).getFiltersPicUrl());
					context.startActivity(intent);
				}
			}
		});
		
		return convertView;
	}

	static class GoodsFilterHolder {
		ImageView filterIcon;
		TextView titleView;
		TextView descriptView;
	}
}
