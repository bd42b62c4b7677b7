/*
 * Scans the configured packages at startup for methods marked with Job, stores each in MethodCache
 * under its callback name, and sends the job definition of auto-registered ones to the job servers
 * through JobService. If any registration fails, a background thread waits 60 seconds and runs the
 * whole scan again, up to maxRetryTimes extra passes. The bean exists only when
 * job.server-addresses is set, the same condition JobService uses.
 */
package com.quaranor.processor;

import com.alibaba.fastjson.JSONObject;
import com.quaranor.annotation.Job;
import com.quaranor.cache.JobMethod;
import com.quaranor.cache.MethodCache;
import com.quaranor.http.Response;
import com.quaranor.service.JobService;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.env.Environment;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.core.type.classreading.CachingMetadataReaderFactory;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.classreading.MetadataReaderFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

@Component
@ConditionalOnProperty(name = "job.server-addresses")
public class JobListener {

    private final static Logger logger = LoggerFactory.getLogger(JobListener.class);

    /**
     * Comma-separated list of packages; entries are split but not trimmed, so a space after a
     * comma stays in the resource path.
     */
    @Value("${job.base-package:com.quaranor}")
    private String basePackage;

    /**
     * 最大重试次数
     */
    @Value("${job.maxRetryTimes:3}")
    private int maxRetryTimes;
    /**
     * 已重试次数
     */
    private int retryTimes = 0;

    @Autowired
    private JobService jobService;
    /**
     * 注册标志
     */
    private static boolean registryFlag = true;
    @Autowired
    private Environment environment;
    /*
     * 自动扫描包路径下注解的方法
     */
    @PostConstruct
    public void autoRegistry() {
        ResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
        String sourcePattern = "/**/*.class";
        try {
            if (StringUtils.isEmpty(basePackage)) {
                logger.error("你没有配置base-package，请先配置！");
                return;
            }
            List<Resource> resourcesList = new ArrayList<>();
            String[] basePackages = basePackage.split(",");
            for (String pack : basePackages) {
                String pattern = ResourcePatternResolver.CLASSPATH_ALL_URL_PREFIX + ClassUtils.convertClassNameToResourcePath(pack) + sourcePattern;
                Resource[] resources = resolver.getResources(pattern);
                if (null != resources && 0 != resources.length) {
                    for (Resource res : resources) {
                        resourcesList.add(res);
                    }
                }
            }

            MetadataReaderFactory factory = new CachingMetadataReaderFactory(resolver);
            MetadataReader reader;
            for (Resource resource : resourcesList) {
                reader = factory.getMetadataReader(resource);
                String className = reader.getClassMetadata().getClassName();
                // Loads and initializes every scanned class, not just the ones with jobs; a class
                // that cannot be found throws ClassNotFoundException, which ends the whole pass at
                // the catch below.
                Class<?> clazz = Class.forName(className);
                Method[] methods = clazz.getDeclaredMethods();
                for (Method method : methods) {
                    Job jobAnnotation = method.getAnnotation(Job.class);
                    if (null != jobAnnotation) {
                        String jobName = jobAnnotation.jobName();
                        // Only auto-registered jobs need a name; a method with isAutoRegister
                        // false and an empty jobName is still cached.
                        if (jobAnnotation.isAutoRegister() && StringUtils.isEmpty(jobName)) {
                            logger.error("作业名称不能为空!");
                            continue;
                        }
                        JobMethod jobMethod = new JobMethod();
                        jobMethod.setClazz(clazz);
                        jobMethod.setMethod(method);
                        // Callback wins over jobName: jobName "syncOrder" with callback "" gives
                        // the key "syncOrder", and with callback "orderCb" gives "orderCb"; a
                        // later method with the same key replaces the earlier one.
                        String cacheKey =
                                StringUtils.isEmpty(jobAnnotation.callback()) ? jobAnnotation.jobName() : jobAnnotation.callback();
                        MethodCache.put(cacheKey, jobMethod);

                        // 注册作业
                        if (jobAnnotation.isAutoRegister()) {

                            // Used only for the log line; the registration call below passes the
                            // same values directly.
                            Map<String, Object> jobInfo = new HashMap<>();
                            jobInfo.put("jobName", jobAnnotation.jobName());
                            jobInfo.put("callback", cacheKey);
                            String cron = jobAnnotation.cron();
                            // A cron such as "${order.cron}" is resolved from the Spring
                            // environment; placeholders with no matching property are left
                            // unchanged in the string.
                            if (StringUtils.isNotEmpty(cron) && cron.startsWith("$")) {
                                cron = environment.resolvePlaceholders(cron);
                            }
                            jobInfo.put("cron", cron);
                            jobInfo.put("shardingTotalCount", jobAnnotation.shardingTotalCount());
                            jobInfo.put("parameter", jobAnnotation.parameter());
                            jobInfo.put("content", jobAnnotation.content());

                            Response response = jobService.register(cacheKey, jobAnnotation.jobName(), cron,
                                    jobAnnotation.shardingTotalCount(), jobAnnotation.parameter(),
                                    jobAnnotation.content());
                            logger.info("作业方法所在类：{}，回调方法名：{}，注册作业信息：{}，注册结果:{}", jobMethod.getClazz().getName(),
                                    jobMethod.getMethod().getName(), JSONObject.toJSONString(jobInfo),
                                    JSONObject.toJSONString(response));
                            if (!response.isSuccess()) {
                                registryFlag = false;
                            }
                        }
                    }
                }
            }
            // 当有未注册的，尝试重新注册
            if (!registryFlag && (retryTimes++ < maxRetryTimes)) {
                retryRegistry();
            }
        } catch (IOException | ClassNotFoundException e) {
            logger.error("注册作业回调信息失败，原因：", e);
        }
    }

    /**
     * 注册失败后，等待60秒再重试
     */
    private void retryRegistry() {
        // Reset before the wait so that the next pass reports only its own failures.
        registryFlag = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An interrupted sleep is only logged, and the retry then runs at once.
                    TimeUnit.SECONDS.sleep(60);
                } catch (Exception e) {
                    logger.error("自动注册休眠时间失败，原因：", e);
                }
                logger.info("重试自动注册作业信息至作业平台!");
                autoRegistry();
            }
        }).start();
    }

}
