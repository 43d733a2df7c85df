/*
 * Runs the demo route groups Teste and MultpartTest on a test server and checks what clients see.
 * The JSON POST must answer with a fixed text, and the WebSocket path must not answer a plain GET.
 * The multipart stream is read by hand from a raw socket up to the end of its first part, which
 * must match t1.png byte for byte.
 */
package github.alexozekoski.http.test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import github.alexozekoski.http.Header;
import github.alexozekoski.http.Http;
import github.alexozekoski.http.HttpTestClient;
import github.alexozekoski.http.route.RouteGroup;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * J2 and J4: the demos' own route groups, as their main methods build them.
 */
class DemoJobsTest {

	@Test
	void j2TestePostAnswersAndPlainQrcodeIs404() throws Exception {
		RouteGroup group = new RouteGroup();
		group.addGroup(Teste.class);
		try (HttpTestClient http = new HttpTestClient(group)) {
			String body = "{\"key\":\"value\"}";
			HttpTestClient.Reply reply = http.send("POST /test HTTP/1.1\r\nContent-Type: application/json\r\nContent-Length: "
					+ body.length() + "\r\n\r\n" + body);
			assertEquals(200, reply.status);
			assertEquals("Minha resposta", reply.text());
			// Without upgrade headers this WebSocket path gives a 404.
			assertEquals(404, http.get("/api/whatsapp/test/qrcode").status);
		}
	}

	@Test
	void j4MultpartStreamsT1() throws Exception {
		RouteGroup group = new RouteGroup();
		group.addGroup(MultpartTest.class);
		try (HttpTestClient http = new HttpTestClient(group); Socket socket = http.connect()) {
			socket.getOutputStream().write("GET /teste HTTP/1.1\r\n\r\n".getBytes());
			InputStream in = socket.getInputStream();
			Header head = Http.getHeaders(Http.readHeader(socket, 5000, 4096));
			assertTrue(head.get("Content-Type").startsWith("multipart/x-mixed-replace;boundary="));
			String boundary = head.get("Content-Type").split("boundary=")[1];
			// The stream starts with two dashes, the boundary and CRLF: boundary length plus 4
			// bytes.
			assertEquals("--" + boundary + "\r\n", new String(in.readNBytes(boundary.length() + 4)));
			// The part header has no start line, so "part" is put in that place before parsing, as
			// the status line is in the outer header.
			Header part = Http.getHeaders("part\r\n" + Http.readHeader(socket, 5000, 4096));
			// Read relative to the working directory; the first part must carry exactly its length
			// and bytes.
			byte[] t1 = Files.readAllBytes(Path.of("t1.png"));
			assertEquals("image/png", part.get("Content-Type"));
			assertEquals(String.valueOf(t1.length), part.get("Content-Length"));
			byte[] data = new byte[t1.length];
			new DataInputStream(in).readFully(data);
			assertArrayEquals(t1, data);
		}
	}
}
