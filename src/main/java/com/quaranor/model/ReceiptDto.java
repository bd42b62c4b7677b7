/*
 * Task handed to a job method, including its shard index and total.
 */
package com.quaranor.model;

import lombok.Data;

/**
 * 作业平台回调时传入的任务信息
 */
@Data
public class ReceiptDto {

    private String jobName;

    private int shardingItem;

    private int shardingTotalCount;

    private String parameter;

    private String content;
}
