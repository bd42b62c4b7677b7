/*
 * Sends this application's job registrations and periodic heartbeats to the job servers listed in
 * job.server-addresses. Each request tries the servers in a random order and moves to the next one
 * only when sending throws; a heartbeat also treats any non-200 status as a failure. A daemon
 * thread, started once properties are set, posts a heartbeat every 30 seconds listing every
 * callback name currently in MethodCache, so jobs cached after startup are reported on the next
 * beat.
 */
package com.quaranor.service;

import com.alibaba.fastjson.JSONObject;
import com.quaranor.cache.JobMethod;
import com.quaranor.cache.MethodCache;
import com.quaranor.http.PostJsonUtil;
import com.quaranor.http.Response;
import com.quaranor.model.HeartModel;
import com.quaranor.model.JobModel;
import com.quaranor.util.ArrayUtil;
import com.quaranor.util.IpUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "job.server-addresses")
public class JobService implements InitializingBean {

    private final static Logger logger = LoggerFactory.getLogger(JobService.class);

    private static final String MAPPING_REGISTER = "/register";
    private static final String MAPPING_REMOVE = "/remove";
    private static final String MAPPING_HEART = "/heart";

    @Value("${job.server-addresses}")
    private String serverAddresses;
    /**
     * Has no default, so startup fails if app.id is missing.
     */
    @Value("${app.id}")
    private String appName;

    @Value("${server.port}")
    private int appServerPort;

    @Value("${server.servlet.context-path:}")
    private String context_path;

    /**
     * Checked by the heartbeat loop before each beat; volatile so that a change made by another
     * thread is seen.
     */
    private volatile boolean isStop = false;

    public Response register(String callback, String jobName, String cron, int shardingTotalCount, String parameter, String content) {
        JobModel jobModel = new JobModel();
        jobModel.setCallback(callback);
        jobModel.setAppName(appName);
        jobModel.setAddress(getIpAndPort());
        jobModel.setJobName(jobName);
        jobModel.setCron(cron);
        jobModel.setShardingTotalCount(shardingTotalCount);
        jobModel.setParameter(parameter);
        jobModel.setContent(content);
        String[] serverAddrs = serverAddresses.split(",");
        // 随机排序
        serverAddrs = ArrayUtil.randomSort(serverAddrs);
        for (String serverAddr : serverAddrs) {
            try {
                // The first server that answers without an exception decides the result, even if
                // its Response reports an error; only thrown exceptions move on to the next
                // server.
                return PostJsonUtil.doPostJson(serverAddr + MAPPING_REGISTER, JSONObject.toJSONString(jobModel));
            } catch (Exception e) {
                logger.error("注册作业失败,原因;", e);
            }
        }
        return Response.createError("注册作业失败");
    }

    /**
     * Same as the other overload, except that a non-empty requestParam is passed to
     * doPostJsonWithHead; null or empty falls back to the plain post.
     */
    public Response register(String callback, String jobName, String cron, Map<String, String> requestParam, final int shardingTotalCount, String parameter, String content) {
        JobModel jobModel = new JobModel();
        jobModel.setCallback(callback);
        jobModel.setAppName(appName);
        jobModel.setAddress(getIpAndPort());
        jobModel.setJobName(jobName);
        jobModel.setCron(cron);
        jobModel.setShardingTotalCount(shardingTotalCount);
        jobModel.setParameter(parameter);
        jobModel.setContent(content);
        String[] serverAddrs = serverAddresses.split(",");
        // 随机排序
        serverAddrs = ArrayUtil.randomSort(serverAddrs);
        for (String serverAddr : serverAddrs) {
            try {
                Response response;
                if (null != requestParam && 0 != requestParam.size()) {
                    response = PostJsonUtil.doPostJsonWithHead(serverAddr + MAPPING_REGISTER, JSONObject.toJSONString(jobModel), requestParam);

                } else {
                    response = PostJsonUtil.doPostJson(serverAddr + MAPPING_REGISTER, JSONObject.toJSONString(jobModel));
                }
                return response;
            } catch (Exception e) {
                logger.error("注册作业失败,原因;", e);
            }
        }
        return Response.createError("注册作业失败");
    }

    @Deprecated
    public Response remove(Long jobId) {
        String[] serverAddrs = serverAddresses.split(",");
        // 随机排序
        serverAddrs = ArrayUtil.randomSort(serverAddrs);
        for (String serverAddr : serverAddrs) {
            try {
                // The job id travels in the query string with an empty body; a null jobId is
                // concatenated as the text "null".
                return PostJsonUtil.doPostJson(serverAddr + MAPPING_REMOVE + "?jobId=" + jobId, "");
            } catch (Exception e) {
                logger.error("删除作业失败,原因;", e);
            }
        }
        return Response.createError("删除作业失败");
    }

    private boolean heart() {
        String[] serverAddrs = serverAddresses.split(",");

        // Reads the live cache, so the callbacks list reflects whatever the scan has stored so
        // far; the map is concurrent, so iterating during puts does not throw.
        Map<String, JobMethod> methodCache = MethodCache.getAll();
        List<String> callbacks = new ArrayList<>();
        for (Map.Entry<String, JobMethod> entry : methodCache.entrySet()) {
            callbacks.add(entry.getKey());
        }

        HeartModel heartModel = new HeartModel();
        heartModel.setCallbacks(callbacks);
        heartModel.setAppName(appName);
        // Joins the context path with exactly one slash: "api" and "/api" both give ip:port/api,
        // and a blank path gives ip:port alone.
        heartModel.setAddress(StringUtils.isBlank(context_path)
                ? getIpAndPort()
                : (context_path.startsWith("/") ? getIpAndPort() + context_path
                                                : getIpAndPort() + "/" + context_path));

        // 随机排序
        serverAddrs = ArrayUtil.randomSort(serverAddrs);
        for (String serverAddr : serverAddrs) {
            try {
                int code = PostJsonUtil.doPostJsonForStatusCode(serverAddr + MAPPING_HEART,
                        JSONObject.toJSONString(heartModel));
                // Only 200 counts as delivered; any other status is logged and the next server is
                // tried, and false is returned if none accepts.
                if (code == HttpStatus.OK.value()) {
                    return true;
                } else {
                    logger.error("更新心跳信息失败，{} {}, code：{}", serverAddr, heartModel, code);
                }
            } catch (Exception e) {
                logger.error("发送心跳信息失败，{} {}, 原因：", serverAddr, heartModel, e);
            }
        }
        return false;
    }

    private String getIpAndPort() {
        return IpUtil.getIpPort(appServerPort);
    }

    /**
     * JobListener injects this bean, so Spring runs this before the startup scan; the first
     * heartbeat may go out with an empty or partial callback list.
     */
    public void afterPropertiesSet() throws Exception {
        // 添加心跳线程
        startHeartbeat();
    }

    private void startHeartbeat() {
        Thread heartBeatThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!isStop) {
                    try {
                        heart();
                        // If heart throws, this sleep is skipped and the next beat starts
                        // immediately; an interrupted sleep is logged and the loop continues.
                        TimeUnit.MILLISECONDS.sleep(30 * 1000);
                    } catch (Exception e) {
                        logger.error("作业定时发送服务器心跳失败，原因:", e);
                    }
                }
            }
        });
        // Daemon, so this endless loop does not keep the JVM alive at shutdown.
        heartBeatThread.setDaemon(true);
        heartBeatThread.setName("job, admin heartBeatThread");
        heartBeatThread.start();
    }
}
