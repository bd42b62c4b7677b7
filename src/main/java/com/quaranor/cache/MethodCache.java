/*
 * One static, thread-safe map from callback name to JobMethod, filled by the startup scan and read
 * by the callback endpoint and heartbeat; putting an existing name replaces it.
 */
package com.quaranor.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @Description 方法缓存
 */
public class MethodCache {

	private static final Map<String, JobMethod> JOB_METHODS_CACHE = new ConcurrentHashMap<String, JobMethod>();

	public static void put(String callback, JobMethod jobMethod) {
		JOB_METHODS_CACHE.put(callback, jobMethod);
	}

	public static JobMethod get(String callback) {
		return JOB_METHODS_CACHE.get(callback);
	}

	public static Map<String, JobMethod> getAll() {
		return JOB_METHODS_CACHE;
	}
}
