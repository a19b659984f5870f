// Stand-in for the game's report server, which is not part of this project: a plain local
// replacement so that ReqConfig's reports have somewhere to go. It prints each POST to
// /index/<action> with the JSON body it got and answers 200 with a small JSON naming the action.
// No sign check, no storage. Start: java stubs/ReportServer.java [port]   (default 12123, on 127.0.0.1)

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ReportServer {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 12123;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/index/", exchange -> {
            String action = exchange.getRequestURI().getPath().substring("/index/".length());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(exchange.getRequestMethod() + " " + action + " " + body);
            byte[] answer = ("{\"code\":0,\"action\":\"" + action + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("ReportServer listening on http://127.0.0.1:" + port + "/index/");
    }
}
