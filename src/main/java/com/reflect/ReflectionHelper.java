package com.reflect;

import java.lang.reflect.Method;

/**
 * Calls methods that may not exist on every platform version.
 */
public class ReflectionHelper {

	/**
	 * Invokes the named method of clazz on target (null for a static method). A null paramTypes
	 * means no parameters. Returns the method's result, or null when the method is missing or the
	 * call fails.
	 */
	public static Object invokeMethod(Class clazz, Object target, String methodName, Class[] paramTypes, Object[] args) {
		try {
			Method method = clazz.getMethod(methodName, paramTypes == null ? new Class[0] : paramTypes);
			return method.invoke(target, args == null ? new Object[0] : args);
		} catch (Exception e) {
			return null;
		}
	}
}
