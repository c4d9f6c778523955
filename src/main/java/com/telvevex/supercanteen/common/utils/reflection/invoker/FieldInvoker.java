/*
 * Wraps a reflected Field as an Invoker that either reads or writes it. The mode lives in one
 * static ThreadLocal that starts as GET, so a caller sets it with threadInvokeType before invoke.
 * The mode stays set for that thread across later calls on every FieldInvoker.
 */
package com.telvevex.supercanteen.common.utils.reflection.invoker;

import java.lang.reflect.Field;

/**
 * 字段调用器
 */
public class FieldInvoker implements Invoker {

	public static enum InvokeType {
		GET, SET;
	}
	
	private static final ThreadLocal<InvokeType> mThreadInvokeType = new ThreadLocal<InvokeType>() {
		protected InvokeType initialValue() {
			return InvokeType.GET;
		};
	};
	
	// 字段对象
	private final Field mField;
	// 字段类型
	private final Class<?> mFieldType;
	
	/**
	 * The field must be non-null because its type is read here.
	 */
	public FieldInvoker(Field field) {
		mField = field;
		mFieldType = field.getType();
	}
	
	/**
	 * 设置当前线程的调用类型<br>
	 * 
	 * @param type
	 * @return
	 */
	public final FieldInvoker threadInvokeType(InvokeType type){
		mThreadInvokeType.set(type);
		return this;
	}

	@Override
	public Object invoke(Object object, Object... args) {
		try {
			switch (mThreadInvokeType.get()) {
			case GET:
				return mField.get(object);
			case SET:
				// SET with no value writes null. For a primitive field this throws
				// IllegalArgumentException, which is caught.
				if(args == null || args.length <= 0){
					mField.set(object, null);
				} else {
					mField.set(object, args[0]);
				}
				break;
			default:
				break;
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		
		// SET, and any caught access or argument failure, return null.
		return null;
	}

	@Override
	public Class<?> getType() {
		return mFieldType;
	}

}
