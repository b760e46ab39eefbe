/*
 * Stand-in for the obfuscated HTTP request library (com.a.a.*): the listener types of a request.
 * b_2 receives the parsed response, a_2 the error. Both are called on the main thread.
 */
package com.a.a;

public class o {

	public interface b_2 {
		void a(Object response);
	}

	public interface a_2 {
		void a(t error);
	}
}
