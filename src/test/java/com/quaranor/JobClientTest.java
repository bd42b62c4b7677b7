/*
 * Boots the Spring context with app id test-app, port 18080 and context path /ctx, and points
 * job.server-addresses at an unreachable address plus a local HttpServer that records every
 * request and always answers success. The tests expect the @Job methods on this class to be
 * handled at startup, then read the recorded requests to check registration, heartbeat and removal
 * bodies, drive the callback endpoint through MockMvc, and check ArrayUtil.randomSort. The
 * requests list and receipts queue are static and shared by all tests, so checks look at the
 * latest matching request instead of counting.
 */
package com.quaranor;

import com.alibaba.fastjson.JSONObject;
import com.quaranor.annotation.Job;
import com.quaranor.cache.MethodCache;
import com.quaranor.http.Response;
import com.quaranor.model.ReceiptDto;
import com.quaranor.service.JobService;
import com.quaranor.util.ArrayUtil;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * 用本机假作业平台测试作业注册、心跳、回调与删除
 */
@SpringBootTest(properties = {"app.id=test-app", "server.port=18080", "server.servlet.context-path=/ctx",
        "test.cron=0/5 * * * * ?"})
@AutoConfigureMockMvc
public class JobClientTest {

    // Nothing normally listens on loopback port 1, so posts here fail to connect; listed next to
    // the working server it makes calls cope with one bad address, and used alone it makes
    // registration fail.
    private static final String DEAD = "http://127.0.0.1:1";
    /** 假平台收到的请求：路径?参数、token请求头、请求体 */
    private static final List<String[]> requests = new CopyOnWriteArrayList<>();
    // Filled by testJob so callbackRunsTheJobMethod can wait for the job to run.
    private static final BlockingQueue<ReceiptDto> receipts = new LinkedBlockingQueue<>();
    // Started during class initialisation, before the Spring context exists, so its port is known
    // when platformAddresses runs.
    private static final HttpServer platform = startPlatform();

    @Autowired
    private JobService jobService;
    @Autowired
    private MockMvc mockMvc;

    // A nested configuration in package com.quaranor, so component scanning covers the library's
    // packages.
    @SpringBootApplication
    static class App {
    }

    private static HttpServer startPlatform() {
        try {
            // Port 0 takes any free port; backlog 0 leaves the system default.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // Context "/" matches every path, so register, heartbeat and remove calls all reach
            // this one handler.
            server.createContext("/", exchange -> {
                requests.add(new String[] {exchange.getRequestURI().toString(),
                        exchange.getRequestHeaders().getFirst("token"),
                        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)});
                // Every request gets the same success reply, so these tests check only what the
                // client sends.
                byte[] body = "{\"success\":true,\"msg\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            return server;
        } catch (Exception e) {
            // Rethrown unchecked so it can run from a static initializer; a failure stops the test
            // class from loading.
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void platformAddresses(DynamicPropertyRegistry registry) {
        registry.add("job.server-addresses", () -> DEAD + ",http://127.0.0.1:" + platform.getAddress().getPort());
    }

    // Resolves from test.cron in the test properties, so registration should carry "0/5 * * * *
    // ?".
    @Job(jobName = "testJob", cron = "${test.cron}")
    public void testJob(ReceiptDto receiptDto) {
        receipts.add(receiptDto);
    }

    // missing.cron is not defined, so the default after the colon should be registered.
    @Job(jobName = "defaultCron", cron = "${missing.cron:0 0 1 * * ?}")
    public void defaultCron(ReceiptDto receiptDto) {
    }

    // Expected to be cached under its callback name but never sent to the platform.
    @Job(callback = "manualCallback", isAutoRegister = false)
    public void manual(ReceiptDto receiptDto) {
    }

    // Has no jobName; the test expects it neither cached nor registered.
    @Job(callback = "noName")
    public void noName(ReceiptDto receiptDto) {
    }

    /** 等待并返回假平台最后收到的 path 请求，callback 不为空时只看该回调的 */
    private static String[] last(String path, String callback) throws InterruptedException {
        // Up to 100 tries 50 ms apart, about five seconds, since startup registrations and
        // heartbeats may arrive after the context is ready.
        for (int i = 0; i < 100; i++) {
            // The path is checked first, so only bodies sent to that path are parsed, and only
            // when a callback is given; reduce keeps the last match.
            Optional<String[]> request = requests.stream().filter(r -> r[0].startsWith(path)
                    && (callback == null || callback.equals(JSONObject.parseObject(r[2]).getString("callback"))))
                    .reduce((a, b) -> b);
            if (request.isPresent()) {
                return request.get();
            }
            TimeUnit.MILLISECONDS.sleep(50);
        }
        // fail always throws; its generic return type just lets it stand as the return value.
        return fail("没有收到 " + path);
    }

    private static JSONObject lastBody(String path, String callback) throws InterruptedException {
        return JSONObject.parseObject(last(path, callback)[2]);
    }

    @Test
    void registersAutoJobsAtStartUp() throws Exception {
        // Filtered by callback because other jobs post to /register too.
        JSONObject body = lastBody("/register", "testJob");
        assertEquals("testJob", body.getString("jobName"));
        assertEquals("testJob", body.getString("callback"));
        assertEquals("0/5 * * * * ?", body.getString("cron"));
        assertEquals("0 0 1 * * ?", lastBody("/register", "defaultCron").getString("cron"));
        assertEquals("test-app", body.getString("appName"));
        // The registered address has no context path, unlike the heartbeat address checked below.
        assertTrue(body.getString("address").endsWith(":18080"));
        // Checks every request recorded so far, not only registrations.
        assertTrue(requests.stream().noneMatch(r -> r[2].contains("manualCallback") || r[2].contains("noName")));
        assertNotNull(MethodCache.get("manualCallback"));
        assertNull(MethodCache.get("noName"));
    }

    @Test
    void sendsHeartbeatWithCallbacksAndContextPath() throws Exception {
        assertTrue(lastBody("/heart", null).getString("address").endsWith(":18080/ctx"));
        // heart is private, so it is called by reflection to force one beat, which should return
        // TRUE; the latest beat must then list manualCallback even though that job is not
        // auto-registered.
        assertEquals(Boolean.TRUE, ReflectionTestUtils.invokeMethod(jobService, "heart"));
        assertTrue(lastBody("/heart", null).getJSONArray("callbacks").containsAll(Arrays.asList("testJob", "manualCallback")));
    }

    @Test
    void callbackRunsTheJobMethod() throws Exception {
        // Posts a task as the platform would; shardingItem and parameter must reach the job method
        // unchanged.
        mockMvc.perform(post("/job/callback/testJob").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"jobName\":\"testJob\",\"shardingItem\":1,\"parameter\":\"p1\"}"))
                .andExpect(jsonPath("$.success").value(true)).andExpect(jsonPath("$.msg").value("作业调度成功!"));
        // Waits up to five seconds; if the job never ran, receipt is null and the next line
        // throws.
        ReceiptDto receipt = receipts.poll(5, TimeUnit.SECONDS);
        assertEquals("p1", receipt.getParameter());
        assertEquals(1, receipt.getShardingItem());
        // An unknown callback name should give success false in the body, not an HTTP error.
        mockMvc.perform(post("/job/callback/unknown").contentType(MediaType.APPLICATION_JSON).content("{}"))
                .andExpect(jsonPath("$.success").value(false)).andExpect(jsonPath("$.msg").value("没有找到作业执行的方法!"));
    }

    @Test
    void manualRegisterSendsHeadersAndFailsWithoutServer() throws Exception {
        // This overload takes extra headers, and the token must arrive as a request header.
        Response response = jobService.register("manual", "manualJob", "0 0 * * * ?",
                Collections.singletonMap("token", "t1"), 2, "p", "c");
        assertTrue(response.isSuccess());
        String[] request = last("/register", null);
        assertEquals("t1", request[1]);
        assertEquals(2, JSONObject.parseObject(request[2]).getIntValue("shardingTotalCount"));
        // Swapped to the unreachable address only, and restored in finally so later tests still
        // reach the server.
        String addresses = (String) ReflectionTestUtils.getField(jobService, "serverAddresses");
        ReflectionTestUtils.setField(jobService, "serverAddresses", DEAD);
        try {
            response = jobService.register("manual", "manualJob", "0 0 * * * ?", 0, "p", "c");
        } finally {
            ReflectionTestUtils.setField(jobService, "serverAddresses", addresses);
        }
        assertFalse(response.isSuccess());
        assertEquals("注册作业失败", response.getMsg());
    }

    @Test
    void removePostsJobId() throws Exception {
        // The id travels in the query string, so the recorded URI holds it.
        assertTrue(jobService.remove(7L).isSuccess());
        assertEquals("/remove?jobId=7", last("/remove", null)[0]);
    }

    @Test
    void randomSortKeepsEveryAddress() {
        String[] addresses = {"a", "b", "c", "d"};
        // With four items a uniform shuffle keeps "a" first a quarter of the time, so all 50 tries
        // keeping it has odds of (1/4)^50; clone keeps the original array untouched.
        assertTrue(IntStream.range(0, 50).anyMatch(i -> !ArrayUtil.randomSort(addresses.clone())[0].equals("a")));
        String[] sorted = ArrayUtil.randomSort(addresses.clone());
        // Sorting the shuffled copy must give back the original, so no address is lost or
        // duplicated.
        Arrays.sort(sorted);
        assertArrayEquals(addresses, sorted);
        // A null array should come back as null rather than throw.
        assertNull(ArrayUtil.randomSort(null));
    }
}
