/*
 * Reads a named field's value from an object, searching the object's class first and then each
 * superclass, and makes the field accessible.
 */
package com.telvevex.supercanteen.common.utils.reflection;

import java.lang.reflect.Field;

/**
 * 反射工具，用于读取对象（包括父类中声明的）私有字段
 */
public class ReflectionUtils {

	/**
	 * 读取对象的字段值，从对象的类开始逐级向父类查找该字段<br>
	 * Returns null when no class in the hierarchy declares the field.
	 * 
	 * @param object
	 * @param fieldName
	 * @return
	 */
	public static Object getFieldValue(Object object, String fieldName) {
		// object must not be null, since getClass would throw.
		Field field = findField(object.getClass(), fieldName);
		if (field == null) {
			return null;
		}
		try {
			return field.get(object);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	// 逐级向父类查找字段
	private static Field findField(Class<?> clazz, String fieldName) {
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			try {
				// The first match wins, so when a subclass field has the same name as a superclass
				// field, the subclass's field is read.
				Field field = c.getDeclaredField(fieldName);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				// 继续查找父类
			}
		}
		// Fields declared by Object itself are never searched.
		return null;
	}
}
