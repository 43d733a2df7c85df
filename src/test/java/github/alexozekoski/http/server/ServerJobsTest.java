/*
 * Drives a live server through an HTTP test client to check status handlers, body and header
 * limits, per-thread sessions, restart with connection hooks, TLS, JSON status and multipart
 * streaming. Each test builds a RouteGroup, hands it to HttpTestClient, and talks to the server
 * either through the client's helpers or through raw sockets from http.connect() when the exact
 * bytes or the closing of the connection matter. The Statuses group supplies @RouteStatus
 * handlers, and routes() adds two callbacks to them, one echoing the body and one throwing, so
 * failures come back as plain text replies the asserts can read.
 */
package github.alexozekoski.http.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import github.alexozekoski.http.HttpTestClient;
import github.alexozekoski.http.HttpTestClient.Reply;
import github.alexozekoski.http.route.RouteGroup;
import github.alexozekoski.http.route.RouteStatus;
import github.alexozekoski.http.route.response.Multipart;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J18 to J21 and J23: status handlers, limits, session, server control and multipart streams.
 */
class ServerJobsTest {

    /**
     * JUnit fills this with a fresh temporary directory for each test; the multipart test writes
     * its file here.
     */
    @TempDir
    File dir;

    /**
     * Status handlers chosen by code when a request fails; each answers with its own code and a
     * short text, so a test can tell which handler ran.
     */
    public static class Statuses extends RouteGroup {
        @RouteStatus(404)
        public void notFound(Response response) throws Exception {
            response.sendText(404, "not found");
        }

        @RouteStatus(408)
        public void slow(Response response) throws Exception {
            response.sendText(408, "slow");
        }

        @RouteStatus(413)
        public void large(Response response) throws Exception {
            response.sendText(413, "large");
        }

        @RouteStatus(500)
        public void error(Response response, Session session) throws Exception {
            // The failing callback's exception is read from the session under the key "exception",
            // so /boom answers 500 with the text boom.
            response.sendText(500, ((Exception) session.get("exception")).getMessage());
        }
    }

    static Statuses routes() {
        Statuses group = new Statuses();
        // Echoes the request body, so a body that passes the limits comes back unchanged.
        group.addCallback("body", "POST", (c, req, res) -> res.sendData(req.getBody()));
        group.addCallback("boom", "GET", (c, req, res) -> {
            throw new IllegalStateException("boom");
        });
        return group;
    }

    /**
     * Passes only when the server closes the connection without writing a byte, since read returns
     * -1 at end of stream; no socket timeout is set, so it waits for the server to close on its
     * own.
     */
    static void assertClosedWithoutAnswer(HttpTestClient http, String request) throws Exception {
        try (Socket socket = http.connect()) {
            socket.getOutputStream().write(request.getBytes());
            assertEquals(-1, socket.getInputStream().read());
        }
    }

    @Test
    void j18StatusHandlerAnswersNoRoute() throws Exception {
        try (HttpTestClient http = new HttpTestClient(routes())) {
            Reply reply = http.get("/nothing");
            assertEquals(404, reply.status);
            assertEquals("not found", reply.text());
        }
    }

    @Test
    void j19LimitsAndErrors() throws Exception {
        try (HttpTestClient http = new HttpTestClient(routes())) {
            // Body of at most 4 bytes and header of at most 64, each with a 300 ms wait.
            http.server.setMaxBodyLength(4);
            http.server.setBodyTimeout(300);
            http.server.setMaxHeaderLength(64);
            http.server.setHeaderTimeout(300);
            assertEquals("abc", http.send("POST /body HTTP/1.1\r\nContent-Length: 3\r\n\r\nabc").text());
            // 10 bytes exceed the 4-byte limit, so the 413 handler answers.
            assertEquals(413, http.send("POST /body HTTP/1.1\r\nContent-Length: 10\r\n\r\n0123456789").status);
            // Only 1 of the 3 announced bytes arrives and the connection stays open, so the 300 ms
            // body wait runs out and the 408 handler answers.
            assertEquals(408, http.send("POST /body HTTP/1.1\r\nContent-Length: 3\r\n\r\na").status);
            // 4294967297 is 2^32 + 1; cut to 32 bits it would read as 1 and fit the limit, so 413
            // here shows the length is kept whole.
            assertEquals(413, http.send("POST /body HTTP/1.1\r\nContent-Length: 4294967297\r\n\r\na").status);
            // Same short body, but output is shut, so the body ends early instead of timing out,
            // and that failure reaches the 500 handler.
            try (Socket early = http.connect()) {
                early.getOutputStream().write("POST /body HTTP/1.1\r\nContent-Length: 3\r\n\r\na".getBytes());
                early.shutdownOutput();
                assertEquals(500, new Reply(early.getInputStream().readAllBytes()).status);
            }
            Reply error = http.get("/boom");
            assertEquals(500, error.status);
            assertEquals("boom", error.text());
            // 20 bytes of request line, 3 of "X: " and 40 of padding make 63 bytes with no ending
            // blank line; a failed header must close the connection with no reply instead of
            // reaching a status handler.
            assertClosedWithoutAnswer(http, "GET /boom HTTP/1.1\r\nX: " + "a".repeat(64 - 24));
            assertClosedWithoutAnswer(http, "GET /boom HTTP/1.1\r\n");
            // Connect and send nothing at all.
            assertClosedWithoutAnswer(http, "");
        }
    }

    @Test
    void j20SessionInsideTheHandlerThread() throws Exception {
        RouteGroup group = new RouteGroup();
        group.addCallback("s", "GET", (c, req, res) -> {
            // Session.get() is static; the test checks it gives the handler thread's session, the
            // same object c.getSession() returns, and that get(String.class) finds the item by its
            // type.
            Session session = Session.get();
            session.addItem("user", "ana");
            res.sendText((session == c.getSession()) + " " + session.get("user") + " " + session.get(String.class));
        });
        try (HttpTestClient http = new HttpTestClient(group)) {
            assertEquals("true ana ana", http.get("/s").text());
        }
        // The test thread never ran a handler, so no session is bound to it.
        assertEquals(null, Session.get());
    }

    @Test
    void j21RestartTlsActionAndJson() throws Exception {
        int port;
        // Port 0 lets the system pick a free port; the socket is closed at once so the server can
        // bind that number, which the restart checks rely on.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        RouteGroup group = new RouteGroup();
        group.addCallback("ok", "GET", (c, req, res) -> res.sendText("ok"));
        try (HttpTestClient http = new HttpTestClient(new Server(port), group)) {
            BlockingQueue<Integer> closed = new LinkedBlockingQueue<>();
            // One-element array so the anonymous action can read a flag the test changes later.
            boolean[] refuseSocket = {false};
            http.server.setAction(new ServerAction() {
                public boolean connect(Server server, Socket socket) {
                    // Decides per accepted socket: false drops it before any request is read.
                    return !refuseSocket[0];
                }
                public boolean start(Server server, ClientThread thread) {
                    // Decides per parsed request: /refused gets no answer at all.
                    return !thread.getClient().getRequest().getPath().equals("/refused");
                }
                public void close(Server server, ClientThread thread, int status) {
                    // Collects the status of each finished exchange; refused sockets and requests
                    // add nothing, as the isEmpty check later shows.
                    closed.add(status);
                }
            });
            http.server.start();
            assertEquals("ok", http.get("/ok").text());
            assertEquals(200, closed.poll(5, TimeUnit.SECONDS));
            http.server.stop();
            // After stop, the server restarts through startWihtCert and must bind the same port
            // and serve /ok again.
            http.server.startWihtCert("localhost");
            assertEquals(port, http.server.getServer().getLocalPort());
            assertEquals("ok", http.get("/ok").text());
            assertEquals(200, closed.poll(5, TimeUnit.SECONDS));
            assertNoAnswer(http, "/refused");
            // From here each new socket is refused by connect.
            refuseSocket[0] = true;
            assertNoAnswer(http, "/ok");
            assertTrue(closed.isEmpty());

            // Without the flag the JSON holds the port and client list but no system figures; with
            // it, memory, disk and a cpu object appear.
            JsonObject json = http.server.toJson(false);
            assertEquals(port, json.get("port").getAsInt());
            assertTrue(json.get("http_clients").isJsonArray());
            assertFalse(json.has("memory"));
            JsonObject os = http.server.toJson(true);
            assertTrue(os.has("memory") && os.has("disk") && os.get("cpu").isJsonObject());

            // The same PKCS12 test keystore feeds both key and trust managers, so this client
            // context trusts the certificate the server presents.
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = ServerJobsTest.class.getResourceAsStream("/test.p12")) {
                keys.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, "changeit".toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keys);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            // Reset first, or connect would drop the TLS socket too.
            refuseSocket[0] = false;
            http.server.start(tls);
            // readAllBytes reads until the server closes; the 5 s timeout keeps a stalled server
            // from blocking the test.
            try (Socket socket = tls.getSocketFactory().createSocket("127.0.0.1", port)) {
                socket.setSoTimeout(5000);
                socket.getOutputStream().write("GET /ok HTTP/1.1\r\n\r\n".getBytes());
                assertEquals("ok", new Reply(socket.getInputStream().readAllBytes()).text());
            }
            http.server.close();
        }
    }

    /**
     * Passes when the server keeps the socket open without replying for 300 ms, as happens when
     * the ServerAction refuses the socket or the request.
     */
    static void assertNoAnswer(HttpTestClient http, String path) throws Exception {
        try (Socket socket = http.connect()) {
            socket.setSoTimeout(300);
            socket.getOutputStream().write(("GET " + path + " HTTP/1.1\r\n\r\n").getBytes());
            assertThrows(SocketTimeoutException.class, () -> socket.getInputStream().read());
        }
    }

    @Test
    void j23MultipartWritesPartsBetweenBoundaries() throws Exception {
        File file = new File(dir, "p.png");
        Files.writeString(file.toPath(), "png");
        // An array cell lets the handler lambda hand the generated boundary back to the test.
        String[] boundary = {null};
        RouteGroup group = new RouteGroup();
        group.addCallback("mp", "GET", (c, req, res) -> {
            Multipart multipart = new Multipart(c);
            boundary[0] = multipart.getBoundary();
            multipart.sendHeaders();
            multipart.send("ab".getBytes(), "text/plain");
            multipart.send2(file, "image/png");
        });
        try (HttpTestClient http = new HttpTestClient(group)) {
            Reply reply = http.get("/mp");
            // Each part is followed by CRLF, two dashes, the boundary and CRLF.
            String b = "\r\n--" + boundary[0] + "\r\n";
            String png = "Content-Type: image/png\r\nContent-Length: 3\r\n\r\npng" + b;
            assertEquals("multipart/x-mixed-replace;boundary=" + boundary[0], reply.headers.get("Content-Type"));
            // The stream opens with the boundary line; the file part appears twice after the text
            // part, so send2 is expected to write the file's part two times.
            assertEquals("--" + boundary[0] + "\r\nContent-Type: text/plain\r\nContent-Length: 2\r\n\r\nab" + b + png + png, reply.text());
        }
    }
}
