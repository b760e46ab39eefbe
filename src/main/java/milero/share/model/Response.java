/*
 * Base for server replies, with a message, a status and a type name.
 */
package milero.share.model;

/**
 * 
 * 服务端返回数据抽象基类
 * 子类需按一一对应的关系与类型名称相关联，必须定义computeType()的具体实现逻辑，基类构造时调用computeType()以初始化type属性。
 *
 */
public  abstract class Response {

	public void setMessage(String message) {
		this.message = message;
	}

	private String message;
	/**
	 * Defaults to UNKNOWN, which FriendRepository treats as a failed load until set to OK.
	 */
	private Status status = Status.UNKNOWN;
	private String type;
	
	protected abstract String computeType();
	
	public Status getStatus() {
		return status;
	}
	public void setStatus(Status status) {
		this.status = status;
	}
	/**
	 * computeType runs before subclass field initializers, so it must not read subclass fields.
	 */
	public Response() {
		type = computeType();
	}
	public String getType() {
		return type;
	}
	
	public enum Status {
		UNKNOWN, OK, ERROR
	}
}
