package com.telvevex.supercanteen.common.utils.reflection.invoker;

import java.lang.reflect.InvocationTargetException;

/**
 * 调用接口，定义调用方法
 */
public interface Invoker {
	
	/**
	 * 获取调用的返回值类型
	 * <br>
	 * @return
	 */
	Class<?> getType();
	
	/**
	 * 调用方法<br>
	 * @return
	 */
	Object invoke(Object object, Object[] args) throws IllegalAccessException, InvocationTargetException;
}
