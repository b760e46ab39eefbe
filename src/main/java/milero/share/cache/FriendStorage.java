/*
 * Persists friend lists as JSON, one file per topic, in a "friends" folder under the app's
 * internal files directory, which the constructor creates. Each file holds an object with "admin"
 * set to the account and "users" set to an array of serialized friends.
 */
package milero.share.cache;

import android.content.Context;

import com.camera.anim.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import milero.share.model.Friend;
import milero.share.serialization.ObjectSerializer;

public class FriendStorage {
	
	private String dirPath;
	private Context context;
	
	public FriendStorage(Context context){
		this.context = context;
		
		initDirectory();
	}
	
	/**
	 * Every element must be a Friend, or the cast throws ClassCastException. The file is named by
	 * the topic alone, so saving the same topic again targets the same file.
	 */
	public void saveFriends(String topic,String account,ArrayList friends) throws IOException, JSONException{
		File file = new File(dirPath + File.separator + topic);
		JSONArray data = new JSONArray();
		
		for(Object obj:friends){
			Friend friend = (Friend)obj;
			data.put(ObjectSerializer.serialize(friend));
		}
		
		// An empty list writes nothing and leaves any earlier file in place.
		if(data.length() > 0){
			JSONObject fileData = new JSONObject();
			fileData.put("admin", account);
			fileData.put("users", data);
			
			FileUtils.writeFileText(file, fileData.toString());
		}
	}
	
	private void initDirectory(){
		dirPath = context.getFilesDir()+File.separator+"friends";
		File dir = new File(dirPath);
		if(!dir.exists()){
			dir.mkdirs();
		}
	}
	
	/**
	 * Takes a full path. A path that does not exist is ignored.
	 */
	public static void deleteFile(String path){
		File file = new File(path);
		if(file.exists()){
			file.delete();
		}
	}
}
