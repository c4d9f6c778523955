package com.telvevex.supercanteen.common.utils.reflection;

import com.telvevex.supercanteen.common.utils.reflection.invoker.FieldInvoker;
import com.telvevex.supercanteen.common.utils.reflection.invoker.MethodInvoker;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * 反射调用类，用于缓存反射调用方法，提高调用效率
 */
public class Reflector {

	// 方法映射,key = classType_method
	private static final Map<String, MethodInvoker> sMethodMapping = new HashMap<String, MethodInvoker>();
	/**
	 * Kept apart from method invokers because both use the same "class_name" key form.
	 */
	private static final Map<String, FieldInvoker> sFieldMapping = new HashMap<String, FieldInvoker>();

	// ---------------------------------- start method invoking
	// interface----------------------------------
	/**
	 * 根据方法名称、调用的类对象及方法参数获取方法的缓存调用器<br>
	 * 
	 * @param method
	 * @param clazz
	 * @param parameterTypes
	 * @return
	 * @throws NoSuchMethodException
	 */
	public static final MethodInvoker getMethodInvoker(String method,
			Class<?> clazz, Class<?>[] parameterTypes)
			throws NoSuchMethodException {
		// 从缓存中查找是否存在当前方法的调用对象
		String hashKey = toMethodHashKey(clazz, method).concat("(");
		if (parameterTypes != null) {
			for (Class<?> type : parameterTypes) {
				hashKey = hashKey.concat(getVmStyleSignature(type)).concat(",");
			}
		}
		hashKey = hashKey.concat(")");
		// The key holds class, name and parameter types, so each overload gets its own cached
		// invoker.
		MethodInvoker invoker = sMethodMapping.get(hashKey);

		// 如果不存在，通过反射获取方法对象并缓存
		if (invoker == null) {
			// The second lookup under the lock keeps two threads from both building and storing an
			// invoker for one key.
			synchronized (sMethodMapping) {
				invoker = sMethodMapping.get(hashKey);
				// 防止重复加载同一个方法
				if (invoker == null) {
					// A lookup failure throws before anything is stored, so the next call tries
					// again.
					invoker = new MethodInvoker(getMethod(method, clazz, parameterTypes));
					sMethodMapping.put(hashKey, invoker);
				}
			}
		}
		return invoker;
	}
	// ---------------------------------- end method invoking interface
	// ----------------------------------

	// ---------------------------------- start field access
	// interface----------------------------------
	/**
	 * 根据字段名称、调用的类对象及字段类型获取字段的缓存调用器<br>
	 * 
	 * @param field
	 * @param clazz
	 * @param fieldType
	 * @return
	 * @throws NoSuchFieldException
	 */
	public static final FieldInvoker getFieldInvoker(String field,
			Class<?> clazz, Class<?> fieldType) throws NoSuchFieldException {
		// 从缓存中查找是否存在当前字段的调用对象
		String hashKey = toMethodHashKey(clazz, field).concat(":").concat(getVmStyleSignature(fieldType));
		// The key holds class, name and field type, so a call with another fieldType is checked
		// again instead of getting the cached invoker.
		FieldInvoker invoker = sFieldMapping.get(hashKey);

		// 如果不存在，通过反射获取字段对象并缓存
		if (invoker == null) {
			synchronized (sFieldMapping) {
				invoker = sFieldMapping.get(hashKey);
				// 防止重复加载同一个字段
				if (invoker == null) {
					invoker = new FieldInvoker(getField(field, clazz, fieldType));
					sFieldMapping.put(hashKey, invoker);
				}
			}
		}
		return invoker;
	}
	// ---------------------------------- end field access interface
	// ----------------------------------

	// ---------------------------------- start internal method and field
	// ----------------------------------
	// 获取方法与类型或成员的唯一hash字符串,以便作为HashMap的key
	private static String toMethodHashKey(Class<?> clazz, String method) {
		StringBuilder sb = new StringBuilder();
		// Example key for String's "length": "Ljava/lang/String;_length".
		sb.append(getVmStyleSignature(clazz)).append("_").append(method);
		return sb.toString();
	}

	// 获取类或数组的全路径名称
	private static String getVmStyleSignature(Class<?> clazz) {
		String signature = "";

		// 原型、数组及自定义类型处理
		if (clazz.isPrimitive()) {
			if (clazz == int.class) {
				signature = "I";
			} else if (clazz == short.class) {
				signature = "S";
			} else if (clazz == byte.class) {
				signature = "B";
			} else if (clazz == char.class) {
				signature = "C";
			} else if (clazz == boolean.class) {
				signature = "Z";
			} else if (clazz == long.class) {
				signature = "L";
			} else if (clazz == double.class) {
				signature = "D";
			} else if (clazz == float.class) {
				signature = "F";
			}
		} else if (clazz.isArray()) { // 数组
			// Arrays append "[]" per level, e.g. int[][] gives "I[][]".
			signature = getVmStyleSignature(clazz.getComponentType()).concat(
					"[]");
		} else { // 其他类型
			// The regex matches a literal dot and the replacement yields "/", e.g.
			// java.lang.String gives "Ljava/lang/String;".
			signature = "L".concat(clazz.getName().replaceAll("\\.", "\\/"))
					.concat(";");
		}

		return signature;
	}

	// 获取方法
	private static Method getMethod(String method, Class<?> clazz,
			Class<?>[] parameterTypes) throws NoSuchMethodException {
		Method targetMethod = null;

		try {
			// 优先获取声明方法
			targetMethod = clazz.getDeclaredMethod(method, parameterTypes);
		} catch (NoSuchMethodException e) {
			// 不报错，继续查找公共方法
		}

		if (targetMethod == null) {
			targetMethod = clazz.getMethod(method, parameterTypes);
		}

		if (targetMethod != null) {
			// Lets private and protected methods be called through the cached invoker.
			targetMethod.setAccessible(true);
		}

		return targetMethod;
	}

	// 获取字段
	private static Field getField(String field, Class<?> clazz,
			Class<?> fieldType) throws NoSuchFieldException {
		Field targetField = null;

		try {
			// 优先获取声明字段
			targetField = clazz.getDeclaredField(field);
		} catch (NoSuchFieldException e) {
			// 不报错，继续查找公共字段
		}

		if (targetField == null) {
			targetField = clazz.getField(field);
		}

		// 检查字段类型是否匹配
		if (targetField != null) {
			// Types must be the identical Class, so Integer.class does not match an int field.
			if (fieldType != targetField.getType()) {
				throw new NoSuchFieldException(String.format(
						"field %s with type %s not found int class %s", field,
						fieldType.getName(), clazz.getName()));
			}

			targetField.setAccessible(true);
		}

		return targetField;
	}
	// ---------------------------------- end internal method and field
	// ----------------------------------
}
