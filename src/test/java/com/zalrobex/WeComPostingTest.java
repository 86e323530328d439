/*
 * Points the tool at a webhook served by the JDK's HttpServer on a free localhost port and checks
 * both the JSON bodies it posts and what it prints. Each test calls startWebhook, which starts the
 * server, records every request body in arrival order and returns the run arguments with that URL
 * in the config; stop shuts the server after each test. The repository is built once and shared by
 * both tests.
 */
package com.zalrobex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Posting the reports to a webhook served on localhost.
 */
class WeComPostingTest {

    @TempDir
    static Path temp;

    static TestRepo repo;

    /**
     * Filled by the server thread; with JUnit's default of one instance per test method, each test
     * starts with an empty list.
     */
    private final List<String> bodies = new ArrayList<>();
    private HttpServer server;

    @BeforeAll
    static void setUp() throws Exception {
        repo = new TestRepo(Files.createDirectory(temp.resolve("repo")));
    }

    @AfterEach
    void stop() {
        // Zero means the server stops at once, without waiting for open exchanges.
        server.stop(0);
    }

    /** Serves the webhook: the i-th POST gets the i-th answer as "status body", the rest errcode 0. */
    private String[] startWebhook(String... answers) throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/cgi-bin/webhook/send", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // bodies already holds this request, so the first POST gets answers[0]; past the given
            // answers the reply is errcode 0.
            String answer = bodies.size() <= answers.length ? answers[bodies.size() - 1] : "200 {\"errcode\":0,\"errmsg\":\"ok\"}";
            // "500 boom" splits into status 500 from the first three characters and body "boom"
            // from the fifth on.
            byte[] out = answer.substring(4).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(Integer.parseInt(answer.substring(0, 3)), out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        String url = "http://localhost:" + server.getAddress().getPort() + "/cgi-bin/webhook/send?key=test";
        return repo.args(true, "{enabled: true, webhook_url: '" + url + "'}");
    }

    @Test
    void postsOneMarkdownMessagePerReport() throws Exception {
        String out = TestRepo.run(startWebhook()).output();
        List<String> classes = List.of("ItemViewVo", "PurchaseDto", "UserDto", "UserVo", "BasketDto", "AddressDto");
        assertEquals(classes.size(), bodies.size(), out);
        for (int i = 0; i < classes.size(); i++) {
            // The report text is inside a JSON string, so its newlines appear as \n and its quotes
            // are escaped.
            assertTrue(bodies.get(i).startsWith("{\"msgtype\":\"markdown\",\"markdown\":{\"content\":\"# 类变更通知\\n\\n"
                    + "> 变更对象:<font color=\\\"info\\\">" + classes.get(i) + "</font>"), bodies.get(i));
            assertTrue(out.contains("已发送类变更通知: " + classes.get(i)), out);
        }
        assertTrue(out.contains("总共发送 6 条类变更通知到企业微信"), out);
    }

    @Test
    void failedPostsAreNotCountedAndTheRestStillGo() throws Exception {
        // The first POST gets HTTP 200 with a non-zero errcode and the second gets HTTP 500; both
        // count as failed, so 6 − 2 = 4 are counted as sent, while all six are still posted.
        String out = TestRepo.run(startWebhook("200 {\"errcode\":93000,\"errmsg\":\"invalid\"}", "500 boom")).output();
        assertEquals(6, bodies.size(), out);
        assertTrue(out.contains("[错误] 企微返回异常: 500 boom"), out);
        assertTrue(!out.contains("已发送类变更通知: ItemViewVo") && !out.contains("已发送类变更通知: PurchaseDto"), out);
        assertTrue(out.contains("已发送类变更通知: AddressDto"), out);
        assertTrue(out.contains("总共发送 4 条类变更通知到企业微信"), out);
    }
}
