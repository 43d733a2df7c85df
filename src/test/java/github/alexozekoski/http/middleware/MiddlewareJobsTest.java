package github.alexozekoski.http.middleware;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import github.alexozekoski.http.HttpTestClient;
import github.alexozekoski.http.HttpTestClient.Reply;
import github.alexozekoski.http.route.Route;
import github.alexozekoski.http.route.RouteGroup;
import github.alexozekoski.http.route.RouteStatus;
import github.alexozekoski.http.server.Client;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

/**
 * J17: CORS, cache and expire headers, and the order and outcome of middleware.
 */
class MiddlewareJobsTest {

    static final List<String> calls = new ArrayList<>();

    public static class Named implements Middleware {
        static int created;
        private final String name;
        private final boolean pass;

        public Named() {
            this("class", true);
            created++;
        }

        Named(String name, boolean pass) {
            this.name = name;
            this.pass = pass;
        }

        public boolean up(Client client, RouteGroup group) {
            return true;
        }

        public void down(Client client, RouteGroup group) {
        }

        public boolean up(Client client, Route route) {
            calls.add("up " + name);
            return pass;
        }

        public void down(Client client, Route route) {
            calls.add("down " + name);
        }
    }

    public static class Unauthorized extends RouteGroup {
        @RouteStatus(401)
        public void unauthorized(Client client) throws Exception {
            client.getResponse().sendText(401, "denied");
        }
    }

    @Test
    void j17CorsCacheAndExpire() throws Exception {
        RouteGroup group = new RouteGroup();
        RouteGroup api = group.addGroup("api");
        api.enableCors();
        api.addMiddleware(new Expire(60000));
        api.addCallback("x", "GET", (c, req, res) -> res.sendText("x")).addMiddleware(new Cache(30));
        try (HttpTestClient http = new HttpTestClient(group)) {
            Reply preflight = http.send("OPTIONS /api/x HTTP/1.1\r\nAccess-Control-Request-Method: GET\r\n\r\n");
            assertEquals(204, preflight.status);
            assertEquals("*", preflight.headers.get("Access-Control-Allow-Origin"));
            Reply get = http.get("/api/x");
            assertEquals("x", get.text());
            assertEquals("*", get.headers.get("Access-Control-Allow-Methods"));
            assertEquals("max-age=30", get.headers.get("Cache-Control"));
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
            long ahead = format.parse(get.headers.get("Expires")).getTime() - System.currentTimeMillis();
            assertTrue(get.headers.get("Expires").endsWith(" GMT"));
            assertTrue(ahead > 55000 && ahead <= 60000, "ahead " + ahead);
        }
    }

    @Test
    void middlewareOrderStopAndInstancePerRequest() throws Exception {
        RouteGroup group = new Unauthorized();
        group.addCallback("ok", "GET", (c, req, res) -> res.sendText("ok"))
                .addMiddleware(new Named("a", true), new Named("b", true));
        group.addCallback("no", "GET", (c, req, res) -> res.sendText("ran")).addMiddleware(new Named("c", false));
        group.addCallback("cls", "GET", (c, req, res) -> res.sendText("cls")).addMiddleware(Named.class);
        group.addCallback("throws", "GET", (c, req, res) -> res.sendText("ran")).addMiddleware(new Named("d", true), new Named("e", true) {
            public boolean up(Client client, Route route) {
                throw new IllegalStateException("e");
            }
        });
        calls.clear();
        try (HttpTestClient http = new HttpTestClient(group)) {
            assertEquals("ok", http.get("/ok").text());
            assertEquals(List.of("up a", "up b", "down b", "down a"), calls);
            Reply denied = http.get("/no");
            assertEquals(401, denied.status);
            assertEquals("denied", denied.text());
            Named.created = 0;
            http.get("/cls");
            http.get("/cls");
            assertEquals(2, Named.created);
            calls.clear();
            http.get("/throws");
            assertEquals(List.of("up d", "down e", "down d"), calls);
        }
    }
}
