/*
 * Tests the server's WebSocket support by speaking the protocol by hand over raw sockets. open()
 * sends an upgrade request and checks the 101 reply and accept header, sendMasked() writes client
 * frames with a fixed mask, and readFrame() decodes the server's unmasked frames into an opcode
 * byte and a payload. The tests use these against the Teste group for ping and close, and against
 * the Echo route for long lengths, binary data, fragments and the listener's timeout hook.
 */
package github.alexozekoski.http.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import github.alexozekoski.http.Http;
import github.alexozekoski.http.HttpTestClient;
import github.alexozekoski.http.route.RouteGroup;
import github.alexozekoski.http.route.RouteMethod;
import github.alexozekoski.http.server.websocket.WebSocketClientListener;
import github.alexozekoski.http.server.websocket.WebSocketResponse;
import github.alexozekoski.http.test.Teste;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * J22: WebSocket handshake and frames, through Teste.web and a route of the test's own.
 */
class WebSocketJobTest {

    /** Echoes text and binary back as text; the first timeout sends "tick", the second closes. */
    public static class Echo {
        /**
         * Handles the upgraded connection on the request's thread: it sends the 101 header, then
         * client.run() reads frames and passes them to the listener.
         */
        @RouteMethod("echo")
        public void echo(WebSocketClient client, WebSocketResponse response) throws Exception {
            // Counter in an array so the anonymous listener can change it.
            int[] timeouts = {0};
            client.setTimeout(300);
            client.setListener(new WebSocketClientListener() {
                public void open(WebSocketClient c) {}
                public void text(WebSocketClient c, String m) throws Exception { c.sendText(m); }
                // Binary data comes back as text followed by its length, so "bin" yields "bin3".
                public void binary(WebSocketClient c, InputStream in, long n) throws Exception { c.sendText(new String(in.readAllBytes()) + n); }
                public void ping(WebSocketClient c) {}
                public void pong(WebSocketClient c) {}
                public void close(WebSocketClient c) {}
                public void error(WebSocketClient c, Exception ex) {}
                // Called after 300 ms without input: the first call returns true (1 < 2) and
                // waiting goes on, the second returns false (2 < 2) and the connection closes.
                public boolean timeout(WebSocketClient c) throws Exception {
                    c.sendText("tick");
                    return ++timeouts[0] < 2;
                }
            });
            response.sendHeader();
            client.run();
        }
    }

    static Socket open(HttpTestClient http, String path) throws Exception {
        Socket socket = http.connect();
        // The Connection header lists two tokens, so the server must find Upgrade inside a list.
        socket.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nConnection: keep-alive, Upgrade\r\nUpgrade: websocket\r\n"
                + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes());
        String head = Http.readHeader(socket, 5000, 4096);
        assertTrue(head.startsWith("HTTP/1.1 101 Switching Protocols\r\n"), head);
        // The expected accept value is the one the WebSocket standard derives from the fixed key
        // sent above.
        assertTrue(head.contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n"), head);
        return socket;
    }

    /** Sends a masked frame; head is the first byte, FIN and opcode. */
    static void sendMasked(Socket socket, int head, byte[] data) throws Exception {
        OutputStream out = socket.getOutputStream();
        out.write(head);
        // Second byte is the mask bit 0x80 plus the length: up to 125 inline, 126 (0xFE) then 2
        // bytes, or 127 (0xFF) then 8 bytes, big-endian; 65536 goes out as 0xFF then 00 00 00 00
        // 00 01 00 00.
        if (data.length < 126) {
            out.write(0x80 | data.length);
        } else if (data.length <= 0xFFFF) {
            out.write(new byte[]{(byte) 0xFE, (byte) (data.length >> 8), (byte) data.length});
        } else {
            out.write(0xFF);
            for (int i = 7; i >= 0; i--) {
                out.write((int) ((long) data.length >> (8 * i)));
            }
        }
        // Client frames must be masked; payload byte i is XORed with mask[i % 4], which the server
        // has to undo.
        byte[] mask = {1, 2, 3, 4};
        out.write(mask);
        byte[] masked = data.clone();
        for (int i = 0; i < masked.length; i++) {
            masked[i] ^= mask[i % 4];
        }
        out.write(masked);
    }

    /** Reads one unmasked server frame: the opcode byte, then the payload. */
    static byte[][] readFrame(Socket socket) throws Exception {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        int b0 = in.readUnsignedByte();
        // Server frames carry no mask, so the second byte is the length itself, with 126 and 127
        // marking 2-byte and 8-byte lengths.
        long length = in.readUnsignedByte();
        if (length == 126) {
            length = in.readUnsignedShort();
        } else if (length == 127) {
            length = in.readLong();
        }
        byte[] data = new byte[(int) length];
        in.readFully(data);
        return new byte[][]{{(byte) b0}, data};
    }

    @Test
    void j22TesteHandshakePingAndClose() throws Exception {
        RouteGroup group = new RouteGroup();
        group.addGroup(Teste.class);
        try (HttpTestClient http = new HttpTestClient(group); Socket socket = open(http, "/api/whatsapp/test/qrcode")) {
            // 0x89 is FIN plus ping; the reply must be a pong (0x8A) with the same payload.
            sendMasked(socket, 0x89, "pp".getBytes());
            byte[][] pong = readFrame(socket);
            assertEquals((byte) 0x8A, pong[0][0]);
            assertArrayEquals("pp".getBytes(), pong[1]);
            // Close frame carrying code 1000 (0x03E8); the server answers with its own close
            // frame.
            sendMasked(socket, 0x88, new byte[]{3, (byte) 0xE8});
            assertEquals((byte) 0x88, readFrame(socket)[0][0]);
        }
    }

    @Test
    void longPayloadsBinaryAndFragmentsAreUnmasked() throws Exception {
        RouteGroup group = new RouteGroup();
        group.addGroup(Echo.class);
        try (HttpTestClient http = new HttpTestClient(group); Socket socket = open(http, "/echo")) {
            // 126 is the smallest size needing the 2-byte length form and 65536 the smallest
            // needing the 8-byte form.
            for (int size : new int[]{126, 65536}) {
                byte[] text = new byte[size];
                Arrays.fill(text, (byte) 'a');
                sendMasked(socket, 0x81, text);
                byte[][] frame = readFrame(socket);
                assertEquals((byte) 0x81, frame[0][0]);
                assertArrayEquals(text, frame[1]);
            }
            sendMasked(socket, 0x82, "bin".getBytes());
            assertEquals("bin3", new String(readFrame(socket)[1]));
            // A text frame without FIN, then a FIN continuation frame; the listener must get the
            // joined text.
            sendMasked(socket, 0x01, "frag".getBytes());
            sendMasked(socket, 0x80, "ment".getBytes());
            assertEquals("fragment", new String(readFrame(socket)[1]));
        }
    }

    @Test
    void timeoutTrueKeepsWaitingAndFalseCloses() throws Exception {
        RouteGroup group = new RouteGroup();
        group.addGroup(Echo.class);
        try (HttpTestClient http = new HttpTestClient(group); Socket socket = open(http, "/echo")) {
            // Nothing is sent at first, so the first timeout fires and sends tick while keeping
            // the connection open.
            assertEquals("tick", new String(readFrame(socket)[1]));
            sendMasked(socket, 0x81, "still".getBytes());
            assertEquals("still", new String(readFrame(socket)[1]));
            // The second timeout sends tick and returns false, so the server closes and read gets
            // -1.
            assertEquals("tick", new String(readFrame(socket)[1]));
            assertEquals(-1, socket.getInputStream().read());
        }
    }
}
