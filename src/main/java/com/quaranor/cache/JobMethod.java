/*
 * Pairs a job method with its declaring class and can build a fresh instance of that class through
 * its no-argument constructor.
 */
package com.quaranor.cache;

import java.lang.reflect.Method;

import lombok.Data;

/**
 * @Description 作业方法
 */
@Data
public class JobMethod {

	private Class<?> clazz;

	private Method method;

	/**
	 * 通过无参构造方法实例化作业方法所在类，失败时返回null
	 */
	public Object instance() {
		try {
			return clazz.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			// Any failure, including a null clazz or no such constructor, yields null.
			return null;
		}
	}
}
