/*
 * Stand-in for the Baidu feedback SDK (the feedback chat): the answer to a request to the feedback
 * server. code 0 with the response body on success, else an error code and null.
 */
package com.baidu.android.feedback.net;

public interface ResponseCallback {
	void onResult(int code, String response);
}
