/*
 * Wraps a reflected Method behind the Invoker interface, so callers can call it and learn its
 * return type without handling checked reflection exceptions.
 */
package com.telvevex.supercanteen.common.utils.reflection.invoker;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 方法调用器
 */
public class MethodInvoker implements Invoker {

	// 方法对象
	private final Method mMethod;

	public MethodInvoker(Method method) {
		mMethod = method;
	}

	/**
	 * 调用失败时抛出RuntimeException，被调用方法抛出的RuntimeException原样抛出
	 */
	@Override
	public Object invoke(Object object, Object[] args) {
		try {
			// Access failures, checked exceptions and Errors come back wrapped in
			// RuntimeException. A RuntimeException thrown by the method itself is rethrown
			// unwrapped, so callers can catch its own type. Wrong argument counts or types raise
			// IllegalArgumentException, which is not caught here.
			return mMethod.invoke(object, args);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			throw new RuntimeException(cause);
		}
	}

	@Override
	public Class<?> getType() {
		// For a void method this is void.class.
		return mMethod.getReturnType();
	}

}
