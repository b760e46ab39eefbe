/*
 * Base for server list replies: items holds the entries, and timestamp starts at zero.
 */
package milero.share.model;

import java.util.ArrayList;

/**
 * 
 * 服务端列表数据抽象基类
 *
 */
public abstract class PagedListBase extends Response{
	
	protected int count;
	/**
	 * 公共时间戳属性。
	 */
	protected long timestamp = 0;
	
	protected long expiry = 0;
	
	/**
	 * Starts empty rather than null.
	 */
	protected ArrayList items = new ArrayList();

	public ArrayList getItems() {
		return items;
	}
	
	
	@Override
	protected abstract String computeType();
	
	public long getTimestamp(){
		return timestamp;
	}
	
	public void setTimestamp(long ts){
		timestamp = ts;
	}
	

	
}
