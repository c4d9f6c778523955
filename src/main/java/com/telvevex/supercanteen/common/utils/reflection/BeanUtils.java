/*
 * Copies field values from one object to another by reflection, walking the source's class chain
 * up to Object.
 */
package com.telvevex.supercanteen.common.utils.reflection;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Bean工具
 */
public class BeanUtils {

	/**
	 * 将源对象的全部字段值（包括父类中声明的字段，静态字段除外）复制到目标对象<br>
	 * Every field is overwritten, nulls included. Only fields declared by classes that the
	 * destination is an instance of are copied.
	 * 
	 * @param src
	 * @param dest
	 */
	public static void copyBeanInfo(Object src, Object dest) {
		if (src == null || dest == null) {
			return;
		}
		for (Class<?> c = src.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			// Skips source classes the destination is not an instance of, so copying a subclass
			// object into a parent object copies only the parent's fields, and unrelated types
			// copy nothing.
			if (!c.isInstance(dest)) {
				continue;
			}
			for (Field field : c.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers())) {
					continue;
				}
				try {
					// Opens private fields for both the read and the write.
					field.setAccessible(true);
					field.set(dest, field.get(src));
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}
}
