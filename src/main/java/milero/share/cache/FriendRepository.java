/*
 * Keeps one shared instance that loads friend lists and runs friend searches on background
 * AsyncTasks, then posts each result list to a Handler. fetchFriends asks the account for its
 * friend list and posts it with what 1 and the account's type code in arg1. syncFriends indexes a
 * topic's friends in a UserIndexCache, searches them by keyword, and posts the hits with what 2
 * and ShareUtils.getSnsId(topic) in arg1. A failure on either path posts null. The handler is
 * static and is replaced on every getInstance call, so a result goes to whichever handler is set
 * when the task finishes.
 */
package milero.share.cache;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import milero.share.search.UserIndexCache;
import milero.share.model.PagedListBase;
import milero.share.model.Response;
import milero.share.sns.ShareUtils;
import milero.share.sns.SnsFactory;
import milero.share.sns.SnsShareBase;

public class FriendRepository {
	private static FriendRepository instance;

	private FriendStorage friendStorage;
	private UserIndexCache remote;
	private static Handler handler;
	private Context context;
	
	/**
	 * The first call builds the instance with this context. Later calls keep the first context and
	 * only swap the handler, so only the newest caller receives messages.
	 */
	public static FriendRepository getInstance(Handler handler,Context context){
		if(instance == null){
			instance = new FriendRepository(handler,context);
		}else{
			FriendRepository.handler = handler;
		}
		
		return instance;
	}
	

	/**
	 * The application context is kept rather than the passed one, so the long-lived singleton does
	 * not hold an activity.
	 */
	private FriendRepository(Handler handler,Context context){
		FriendRepository.handler = handler;
		this.context = context.getApplicationContext();
		this.remote = new UserIndexCache();
		this.friendStorage = new FriendStorage(context.getApplicationContext());
	}
	
	public void fetchFriends(SnsShareBase account,ArrayList feed,boolean fromRemote){
		LoadFriendsTask task = new LoadFriendsTask(account, feed);
		task.execute(fromRemote);
	}
	
	public void syncFriends(String topic,ArrayList friends,String keyword){
		SyncFriendsTask task = new SyncFriendsTask(topic, friends);
		task.execute(keyword);
	}
	
	/**
	 * Keys are topic names, which SnsFactory turns into providers. This runs file writes on the
	 * calling thread. Each topic is saved on its own, so an exception for one topic is logged and
	 * the rest are still written.
	 */
	public void saveFriendsByTopic(HashMap friendsToTopicMap){
		for(String topic:(Set<String>)friendsToTopicMap.keySet()){
			SnsShareBase account = SnsFactory.getProviderByName(context, topic);
			ArrayList friends = (ArrayList)friendsToTopicMap.get(topic);
			try {
				friendStorage.saveFriends(topic,account.getAccount(),friends);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private class SyncFriendsTask extends AsyncTask{
		private ArrayList friends;
		private String topic;
		
		public SyncFriendsTask(String topic,ArrayList friends){
			this.topic = topic;
			this.friends = friends;
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			
			return syncTopic((String)params[0]);
		}

		@Override
		protected void onPostExecute(Object result) {
			deliverResult((ArrayList) result);
		}
		
		/**
		 * The friends are added to the index before the search, so the keyword search covers them.
		 * Any exception leaves the result null, and deliverResult still posts that null.
		 */
		protected ArrayList syncTopic(String keyword){
            ArrayList tempHits = null;
            try {
				remote.addIndex(topic,friends);
				tempHits = remote.searchUsers(topic, keyword);
			} catch (Exception e) {
				e.printStackTrace();
			}
            
            return tempHits;			
		}
		
		protected void deliverResult(ArrayList result){
			// With no handler registered, the result is dropped.
			if(FriendRepository.handler != null){
				Message msg = FriendRepository.handler.obtainMessage(2);
				msg.arg1=ShareUtils.getSnsId(topic);
				msg.obj = result;
				msg.sendToTarget();
			}
		}
		
	}
	
	private class LoadFriendsTask extends AsyncTask{
		private SnsShareBase account;
		private ArrayList friends;

		@Override
		protected Object doInBackground(Object... params) {
			return loadFriends(params);
		}

		@Override
		protected void onPostExecute(Object result) {
			deliverResult((ArrayList) result);
		}

		public LoadFriendsTask(SnsShareBase account,ArrayList feed){
			this.account = account;
			this.friends = feed;
		}
		
		/**
		 * Items are returned only when a list came back with status OK. Otherwise the result is
		 * null.
		 */
		protected ArrayList loadFriends(Object... params){
			boolean fromRemote = Boolean.valueOf(params[0].toString()).booleanValue();
    	    PagedListBase list = account.getFriendList();
    	    return (list != null && list.getStatus() == Response.Status.OK)?list.getItems():null;
		}
		
		protected void deliverResult(ArrayList result){
			if(FriendRepository.handler != null){
				Message msg = FriendRepository.handler.obtainMessage(1);
				msg.obj = result;
				msg.arg1=account.getTypeCode();
				msg.sendToTarget(); 
			}
			super.onPostExecute(result);
		}
		
	}

}
