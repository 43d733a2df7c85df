package github.alexozekoski.http.route;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import github.alexozekoski.http.Cookie;
import github.alexozekoski.http.HttpTestClient;
import github.alexozekoski.http.HttpTestClient.Reply;
import github.alexozekoski.http.route.annotation.Body;
import github.alexozekoski.http.route.annotation.Parameter;
import github.alexozekoski.http.route.annotation.Path;
import github.alexozekoski.http.route.response.RouteResponse;
import github.alexozekoski.http.server.Request;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J7 to J13: routes registered by annotation, class, name and callback; matching; request data;
 * return values and response calls.
 */
class RouteJobsTest {

    @TempDir
    File dir;

    @RoutePath("v1")
    public static class Items {
        @RouteMethod("/items/{id}")
        public String item(@Path("id") int id) {
            return "item " + id;
        }

        @RouteMethod(value = "items", method = "POST")
        public String add() {
            return "added";
        }

        public String hello(@Parameter("name") String name) {
            return "hello " + name;
        }

        @RouteMethod("a")
        public String over() {
            return "a";
        }

        @RouteMethod("b")
        public String over(Request request) {
            return "b";
        }
    }

    public static class PerRequest {
        static int instances;
        private final Request request;

        public PerRequest(Request request) {
            this.request = request;
            instances++;
        }

        @RouteMethod("who")
        public String who() {
            return request.getPath() + " " + instances;
        }
    }

    public static class Data {
        @RouteMethod("conv/{n}/{d}")
        public String conv(@Path("n") long n, @Path("d") Double d, @Parameter("q") String q, @Parameter Map<String, String> query) {
            return (n + 1) + " " + (d * 2) + " " + q + " " + query.get("r");
        }

        @RouteMethod(value = "json", method = "POST")
        public String json(@Body JsonObject body) {
            return String.valueOf(body.get("a").getAsInt() + 1);
        }

        @RouteMethod(value = "form", method = "POST")
        public String form(@Body Map<String, String> form) {
            return form.get("a") + form.get("b");
        }

        @RouteMethod(value = "bytes", method = "POST")
        public byte[] bytes(@Body byte[] body) {
            return new byte[]{(byte) body.length};
        }

        @RouteMethod("req")
        public String req(Request request) {
            Cookie[] cookies = request.getCookies();
            return request.getHeaders().get("x-custom") + " " + cookies[1].getName() + "=" + cookies[1].getValue() + " " + request.getIp();
        }
    }

    public static class Returns {
        public static File file;

        @RouteMethod("r/{t}")
        public Object give(@Path("t") String type) {
            switch (type) {
                case "json": return JsonParser.parseString("{\"a\":1}");
                case "bytes": return new byte[]{1, 2, 3};
                case "file": return file;
                case "missing": return new File(file, "none");
                case "number": return 202;
                case "stream": return new ByteArrayInputStream("streamed".getBytes());
                case "custom": return (RouteResponse) (client, route, ob) -> {
                    client.getResponse().sendText(201, "custom");
                    return true;
                };
                default: return "text";
            }
        }
    }

    @Test
    void j7AnnotatedObjectRoutesUnderGroupAndClassPrefixes() throws Exception {
        RouteGroup group = new RouteGroup();
        group.addGroup(new Items());
        group.addGroup("api", new Items());
        try (HttpTestClient http = new HttpTestClient(group)) {
            assertEquals("item 3", http.get("/v1/items/3").text());
            assertEquals("item 4", http.get("/api/v1/items/4").text());
            assertEquals("added", http.send("POST /api/v1/items HTTP/1.1\r\n\r\n").text());
        }
    }

    @Test
    void j8ClassRoutesGetANewInstancePerRequest() throws Exception {
        RouteGroup group = new RouteGroup();
        group.addGroup(PerRequest.class);
        group.addGroup("c", PerRequest.class);
        PerRequest.instances = 0;
        try (HttpTestClient http = new HttpTestClient(group)) {
            assertEquals("/who 1", http.get("/who").text());
            assertEquals("/c/who 2", http.get("/c/who").text());
        }
    }

    @Test
    void j9RoutesByNameAndCallbacks() throws Exception {
        RouteGroup group = new RouteGroup();
        group.addGet("hi", new Items(), "hello");
        group.addPost("hi", new Items(), "add");
        group.addGet("o", new Items(), "over");
        group.addRoute("cls", "PUT", Items.class, "hello");
        group.addCallback("cb", "DELETE", (client, request, response) -> response.sendText("callback"));
        Files.writeString(new File(dir, "f.txt").toPath(), "file");
        group.addroute("files", "GET", dir);
        try (HttpTestClient http = new HttpTestClient(group)) {
            assertEquals("hello ana", http.get("/hi/v1?name=ana").text());
            assertEquals("added", http.send("POST /hi/v1/items HTTP/1.1\r\n\r\n").text());
            assertEquals("a", http.get("/o/v1/a").text());
            assertEquals("b", http.get("/o/v1/b").text());
            assertEquals("hello bia", http.send("PUT /cls?name=bia HTTP/1.1\r\n\r\n").text());
            assertEquals("callback", http.send("DELETE /cb HTTP/1.1\r\n\r\n").text());
            assertEquals("file", http.get("/files/f.txt").text());
            assertEquals(-1, http.get("/cb").status);
        }
    }

    @Test
    void j10MatchingRules() throws Exception {
        Route param = new Route("u/{id}/", "GET", null);
        assertTrue(RouteUtil.compareTo(param, "/u/7", "GET", null));
        assertTrue(RouteUtil.compareTo(param, "u/7/", "GET", null));
        assertFalse(RouteUtil.compareTo(param, "/u/7/x", "GET", null));
        assertFalse(RouteUtil.compareTo(param, "/v/7", "GET", null));
        assertFalse(RouteUtil.compareTo(param, "/u/7", "POST", null));
        assertEquals(Map.of("id", "7"), RouteUtil.getPathParameters(param, "/u/7"));
        Route tail = new Route("/f/*", "GET", null);
        assertTrue(RouteUtil.compareTo(tail, "/f/a/b", "GET", null));
        assertFalse(RouteUtil.compareTo(tail, "/f", "GET", null));

        RouteGroup root = new RouteGroup();
        root.addGroup("api").addGroup("/v2/").addCallback("x/{name}", "GET",
                (client, request, response) -> response.sendText(client.getPathParameters().get("name")));
        try (HttpTestClient http = new HttpTestClient(root)) {
            assertEquals("ok", http.get("/api/v2/x/ok").text());
            assertEquals("pre", http.send("OPTIONS /api/v2/x/pre HTTP/1.1\r\nAccess-Control-Request-Method: GET\r\n\r\n").text());
            assertEquals(-1, http.send("OPTIONS /api/v2/x/pre HTTP/1.1\r\n\r\n").status);
        }
    }

    @Test
    void j11RequestData() throws Exception {
        RouteGroup group = new RouteGroup();
        group.addGroup(new Data());
        try (HttpTestClient http = new HttpTestClient(group)) {
            assertEquals("42 3.0 a b c", http.get("/conv/41/1.5?q=a%20b&r=c").text());
            assertEquals("2", http.send("POST /json HTTP/1.1\r\nContent-Type: application/json\r\nContent-Length: 7\r\n\r\n{\"a\":1}").text());
            assertEquals("x y", http.send("POST /form HTTP/1.1\r\nContent-Type: application/x-www-form-urlencoded\r\nContent-Length: 8\r\n\r\na=x+&b=y").text());
            assertEquals(5, http.send("POST /bytes HTTP/1.1\r\nContent-Length: 5\r\n\r\nabcde").body[0]);
            assertEquals("v k=v2 127.0.0.1", http.get("/req", "X-CUSTOM: v\r\n", "Cookie: a=1; k=v2\r\n").text());
            assertEquals("v k=v2== 10.1.2.3", http.get("/req", "x-custom: v\r\n", "Cookie: a=1; k=v2==\r\n", "X-Forwarded-For: 10.1.2.3\r\n").text());
        }
    }

    @Test
    void j12ReturnValues() throws Exception {
        Returns.file = new File(dir, "r.txt");
        Files.writeString(Returns.file.toPath(), "from file");
        RouteGroup group = new RouteGroup();
        group.addGroup(new Returns());
        try (HttpTestClient http = new HttpTestClient(group)) {
            Reply text = http.get("/r/text");
            assertEquals("text/plain", text.headers.get("content-type"));
            assertEquals("text", text.text());
            Reply json = http.get("/r/json");
            assertEquals("application/json", json.headers.get("content-type"));
            assertEquals("{\"a\":1}", json.text());
            assertEquals(3, http.get("/r/bytes").body.length);
            assertEquals("from file", http.get("/r/file").text());
            assertEquals(404, http.get("/r/missing").status);
            Reply number = http.get("/r/number");
            assertEquals(202, number.status);
            assertEquals(0, number.body.length);
            assertEquals("streamed", http.get("/r/stream").text());
            Reply custom = http.get("/r/custom");
            assertEquals(201, custom.status);
            assertEquals("custom", custom.text());
        }
    }

    @Test
    void j13ResponseCalls() throws Exception {
        RouteGroup group = new RouteGroup();
        group.addCallback("html", "GET", (c, req, res) -> res.sendHtml("<b>"));
        group.addCallback("json", "GET", (c, req, res) -> res.sendJson(new JsonObject()));
        group.addCallback("css", "GET", (c, req, res) -> res.sendCss("a{}"));
        group.addCallback("js", "GET", (c, req, res) -> res.sendJavaScript("f()"));
        group.addCallback("image", "GET", (c, req, res) -> res.sendImage(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB)));
        group.addCallback("redirect", "GET", (c, req, res) -> res.sendRedirect("/html"));
        group.addCallback("download", "GET", (c, req, res) -> res.download("a.bin", new byte[]{1}));
        group.addCallback("stream", "GET", (c, req, res) -> res.sendInputStream(201, req.getQuery(), new ByteArrayInputStream("s".getBytes()), 1));
        group.addCallback("cookie", "GET", (c, req, res) -> {
            res.addCookie(new Cookie("id", "9"));
            res.accessControlAllowAll();
            res.sendData(null);
        });
        try (HttpTestClient http = new HttpTestClient(group)) {
            assertEquals("text/html", http.get("/html").headers.get("content-type"));
            assertEquals("application/json", http.get("/json").headers.get("content-type"));
            assertEquals("text/css", http.get("/css").headers.get("content-type"));
            assertEquals("application/javascript", http.get("/js").headers.get("content-type"));
            Reply image = http.get("/image");
            assertEquals("image/png", image.headers.get("content-type"));
            assertEquals("PNG", new String(image.body, 1, 3));
            Reply redirect = http.get("/redirect");
            assertEquals(302, redirect.status);
            assertEquals("/html", redirect.headers.get("location"));
            Reply download = http.get("/download");
            assertEquals("attachment; filename=\"a.bin\"", download.headers.get("content-disposition"));
            assertEquals(1, download.body.length);
            assertEquals(201, http.get("/stream?s.bin").status);
            assertEquals(201, http.get("/stream?s.html").status);
            Reply cookie = http.get("/cookie");
            assertEquals(204, cookie.status);
            assertEquals("id=9", cookie.headers.get("set-cookie"));
            assertEquals("*", cookie.headers.get("Access-Control-Allow-Origin"));
        }
    }
}
