/*
 * Keeps a small table of topics and usage counts in topics.json under the app's internal files
 * directory, stored as a JSON array of objects with "topic" and "count". mergeTopics reads the
 * table, folds in a new topic list, and writes it back; readTopics and writeTopics convert between
 * the file and a HashMap.
 */
package milero.share.cache;

import android.content.Context;

import com.camera.anim.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicStorage {
	private Context context;
	
	private String filePath;
	
	public void mergeTopics(ArrayList topics){
		//1.取出缓存的列表
		HashMap recents = null;
		
		try{
			// Any read or parse failure is swallowed and handled like a missing file.
			recents = readTopics();
		}catch(Exception e){
		}
		
		//2.如果没有数据，插入最前3个主题
		if(recents == null){
			recents = new HashMap();
			
			int size = topics.size();
			int insertSize=3;
			
			// With no cache, up to the first three topics are stored with count 1. An empty list
			// yields an empty map, which writeTopics skips.
			if(size<=3){
				insertSize = size;
			}
			
			for(int i = 0;i < insertSize;i++){
				recents.put((String)topics.get(i),1);
			}
			
		}else{
			//3.如果有数据
			//3.1增加出现频率到缓存列表,将其余的条目加入到单独列表
			ArrayList orphanRecents = (ArrayList) topics.clone();
			for(Object item:topics){
				String topic = (String)item;
				if(recents.containsKey(topic)){
					orphanRecents.remove(topic);
					recents.put(topic, (Integer)recents.get(topic)+1);
				}
			}
			//3.2删除出现频率为1的条目，重新加入列表
			ArrayList cacheRecents = new ArrayList(recents.keySet());
			for(Object item:cacheRecents){
				String topic = (String)item;
				if(((Integer)recents.get(topic)).intValue() == 1){
					recents.remove(topic);
					orphanRecents.add(topic);
				}
			}
			//3.3条目不超过3条时，依次从单独列表补充
			while(recents.size() <= 3 && orphanRecents.size()>0){
				String topic = (String) orphanRecents.remove(0);
				recents.put(topic, 1);
			}
		}
		
		//4.写入数据
		if(recents != null){
			writeTopics(recents);
		}
	}
	
	public TopicStorage(Context context){
		this.context = context;
		
		initFilePath();
	}
	
	private void initFilePath(){
		filePath = context.getFilesDir()+File.separator+"topics.json";
	}
	
	private void writeTopics(HashMap topics){
		// An empty table never overwrites the file.
		if(topics == null || topics.isEmpty()){
			return;
		}
		
		// Entries are written in HashMap iteration order, not by count.
		Iterator keys = topics.keySet().iterator();
		JSONArray data = new JSONArray();
		
		while(keys.hasNext()){
			String topic = (String) keys.next();
			int count = ((Integer)topics.get(topic)).intValue();
			
			JSONObject obj = new JSONObject();
			try {
				obj.put("topic", topic);
				obj.put("count", count);
				
				data.put(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		try {
			FileUtils.writeFileText(new File(filePath),data.toString()); 
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null when FileUtils yields no text. Malformed JSON, or an entry missing "topic" or
	 * "count", throws instead.
	 */
	private HashMap readTopics() throws IOException, JSONException{
		String jsonStr = FileUtils.readFileText(new File(filePath));
		HashMap topics = null;
		
		if(jsonStr != null){
			JSONArray data = new JSONArray(jsonStr);
			topics = new HashMap();
			for(int i = 0,size = data.length();i<size;i++){
				JSONObject obj = data.getJSONObject(i);
				String topic = obj.getString("topic");
				int count = obj.getInt("count");
				
				topics.put(topic, count);
			}
		}

		return topics;
	}

}
