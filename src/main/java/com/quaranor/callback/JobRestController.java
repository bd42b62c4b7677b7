/*
 * Exposes POST job/callback/{callbackName}: looks the name up in MethodCache, then runs the
 * matching job method on a shared pool and replies at once. The reply only says whether a method
 * was found; whether the job ran or failed goes only to the log.
 */
package com.quaranor.callback;

import com.quaranor.cache.JobMethod;
import com.quaranor.cache.MethodCache;
import com.quaranor.http.Response;
import com.quaranor.model.ReceiptDto;

import java.lang.reflect.Method;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "job")
public class JobRestController {

	private final static Logger logger = LoggerFactory.getLogger(JobRestController.class);

	/**
	 * Core size is twice the CPU count and the maximum four times; with 4 CPUs that is 8 threads,
	 * growing toward 16 only after 10000 tasks are queued, and past that execute throws
	 * RejectedExecutionException out of the request.
	 */
	private final static ThreadPoolExecutor callbackThreadPool = new ThreadPoolExecutor(
			2 * Runtime.getRuntime().availableProcessors(),
			4 * Runtime.getRuntime().availableProcessors(),
			60L, TimeUnit.SECONDS,
			new LinkedBlockingQueue<>(10000),
			r -> new Thread(r, "job callbackThread_" + r.hashCode()));

	/**
	 * 回调方法
	 * @param callbackName 方法名称
	 * @param receiptDto 任务信息
	 */
	@PostMapping("callback/{callbackName}")
	@ResponseBody
	public Response callback(@PathVariable String callbackName, @RequestBody ReceiptDto receiptDto) {
		final JobMethod jobMethod = MethodCache.get(callbackName);
		if (jobMethod == null) {
			return Response.createError("没有找到作业执行的方法!");
		}
		callbackThreadPool.execute(() -> {
			Object methodInstance = null;
			try {
				// Resolved again by name on every call; the job method must be declared in that
				// class and take exactly one ReceiptDto, otherwise the lookup throws and the error
				// is logged below.
				Method method = jobMethod.getClazz()
						.getDeclaredMethod(jobMethod.getMethod().getName(), ReceiptDto.class);
				if (method == null) {
					logger.warn("没有找到作业方法，请确认方法是否已经取消!");
					return;
				}
				methodInstance = jobMethod.instance();
				if (methodInstance == null) {
					logger.warn("作业方法类实例化失败");
					return;
				}
				long start = System.currentTimeMillis();
				method.invoke(methodInstance, receiptDto);
				logger.info("调用：{} 耗时：{}， 参数：{}", callbackName, System.currentTimeMillis() - start, receiptDto);
			} catch (Exception e) {
				logger.error("通过反射获取作业方法失败，原因：", e);
			}

		});

		return Response.createSuccess("作业调度成功!");
	}
}
