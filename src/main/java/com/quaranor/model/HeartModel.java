/*
 * Heartbeat body naming the app, its address and callbacks.
 */
package com.quaranor.model;

import java.util.List;

import lombok.Data;

/**
 * 发送到作业平台的心跳信息
 */
@Data
public class HeartModel {

    private List<String> callbacks;

    private String appName;

    private String address;
}
