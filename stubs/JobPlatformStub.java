// 作业平台服务端的替身（stand-in），不是真实的作业平台：只监听127.0.0.1，
// 打印收到的 /register、/heart、/remove 请求并回答成功，从不调度作业，也从不回调客户端。
// 启动：java stubs/JobPlatformStub.java [端口，默认8090]

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class JobPlatformStub {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        for (String path : new String[] {"/register", "/heart", "/remove"}) {
            server.createContext(path, exchange -> {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                System.out.println(exchange.getRequestURI().getPath() + " " + exchange.getRequestURI().getQuery() + " " + body);
                byte[] reply = "{\"success\":true,\"msg\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, reply.length);
                exchange.getResponseBody().write(reply);
                exchange.close();
            });
        }
        server.start();
        System.out.println("作业平台替身已启动：http://127.0.0.1:" + port);
    }
}
