package com.quaranor.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 定时任务标记
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Job {

    /**
     * 是否自动注册到Job平台
     */
    boolean isAutoRegister() default true;

    /**
     * 回调名称，不设置时默认为作业名称
     */
    String callback() default "";

    /**
     * 任务名称
     */
    String jobName() default "";

    /**
     * 任务调度的cron表达式
     */
    String cron() default "";

    /**
     * 分片数
     */
    int shardingTotalCount() default 0;

    /**
     * 参数
     */
    String parameter() default "";

    /**
     * 内容
     */
    String content() default "";



}
