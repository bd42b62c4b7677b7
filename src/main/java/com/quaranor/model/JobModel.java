/*
 * Registration body: where to call back, and the schedule, sharding and parameters.
 */
package com.quaranor.model;

import lombok.Data;

/**
 * 注册到作业平台的作业信息
 */
@Data
public class JobModel {

    private String callback;

    private String appName;

    private String address;

    private String jobName;

    private String cron;

    private int shardingTotalCount;

    private String parameter;

    private String content;
}
