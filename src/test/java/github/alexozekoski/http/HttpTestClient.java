package github.alexozekoski.http;

import github.alexozekoski.http.route.RouteGroup;
import github.alexozekoski.http.server.Server;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Test helper: a Server on a loopback port with the given route group, and raw HTTP requests to it.
 */
public class HttpTestClient implements AutoCloseable {

    public final Server server;

    public HttpTestClient(RouteGroup group) throws IOException {
        this(new Server(0), group);
    }

    public HttpTestClient(Server server, RouteGroup group) throws IOException {
        this.server = server;
        server.setRouteGroup(group);
        server.start();
    }

    public Socket connect() throws IOException {
        Socket socket = new Socket("127.0.0.1", server.getServer().getLocalPort());
        socket.setSoTimeout(5000);
        return socket;
    }

    /**
     * Sends the raw request and reads until the server closes the connection.
     */
    public Reply send(String request) throws IOException {
        try (Socket socket = connect()) {
            socket.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
            return new Reply(socket.getInputStream().readAllBytes());
        }
    }

    public Reply get(String path, String... headers) throws IOException {
        return send("GET " + path + " HTTP/1.1\r\nHost: localhost\r\n" + String.join("", headers) + "\r\n");
    }

    @Override
    public void close() throws IOException {
        server.stop();
    }

    public static class Reply {
        public final int status;
        public final Header headers;
        public final byte[] body;

        /**
         * The status line is parsed by Http.getHeaders like a request line, so the code is under
         * "path".
         */
        public Reply(byte[] raw) {
            String text = new String(raw, StandardCharsets.ISO_8859_1);
            int end = text.indexOf("\r\n\r\n");
            headers = Http.getHeaders(end < 0 ? text : text.substring(0, end));
            String code = headers.remove("path");
            status = code == null ? -1 : Integer.parseInt(code);
            body = end < 0 ? new byte[0] : Arrays.copyOfRange(raw, end + 4, raw.length);
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }
}
