/*
 * Reads a raw HTTP request head from a socket, parses it into a Header map, and builds response
 * head text. readHeader pulls bytes into a fixed buffer until endHead finds the blank line that
 * ends the head, and getHeaders then splits that text into request-line fields and header pairs.
 * Response heads take their reason phrase from the shared TYPES table and their version from
 * HTTP_VERSION, so changing either static affects every later response.
 */
package github.alexozekoski.http;

import github.alexozekoski.http.server.exception.ClientCloseException;
import github.alexozekoski.http.server.exception.HeaderSizeException;
import github.alexozekoski.http.server.exception.HeaderTimeoutException;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.TreeMap;

public class Http {

    public static String HTTP_VERSION = "1.1";

    /**
     * Maps status codes to reason phrases. The TreeMap keeps entries ordered by code, and callers
     * can replace or extend the map at runtime.
     */
    public static Map<Integer, String> TYPES = defaultTypes();

    public static Map<Integer, String> defaultTypes() {
        Map<Integer, String> types = new TreeMap<>();

        // Informational 1xx
       types.put(0,"Unknown");
        types.put(100, "Continue");
        types.put(101, "Switching Protocols");
        types.put(103, "Early Hints");

        // Successful 2xx
        types.put(200, "OK");
        types.put(201, "Created");
        types.put(202, "Accepted");
        types.put(203, "Non-Authoritative Information");
        types.put(204, "No Content");
        types.put(205, "Reset Content");
        types.put(206, "Partial Content");

        // Redirection 3xx
        types.put(300, "Multiple Choices");
        types.put(301, "Moved Permanently");
        types.put(302, "Found");
        types.put(303, "See Other");
        types.put(304, "Not Modified");
        types.put(307, "Temporary Redirect");
        types.put(308, "Permanent Redirect");

        // Client Error 4xx
        types.put(400, "Bad Request");
        types.put(401, "Unauthorized");
        types.put(402, "Payment Required");
        types.put(403, "Forbidden");
        types.put(404, "Not Found");
        types.put(405, "Method Not Allowed");
        types.put(406, "Not Acceptable");
        types.put(407, "Proxy Authentication Required");
        types.put(408, "Request Timeout");
        types.put(409, "Conflict");
        types.put(410, "Gone");
        types.put(411, "Length Required");
        types.put(412, "Precondition Failed");
        types.put(413, "Payload Too Large");
        types.put(414, "URI Too Long");
        types.put(415, "Unsupported Media Type");
        types.put(416, "Range Not Satisfiable");
        types.put(417, "Expectation Failed");
        types.put(418, "I'm a teapot");
        types.put(422, "Unprocessable Entity");
        types.put(425, "Too Early");
        types.put(426, "Upgrade Required");
        types.put(428, "Precondition Required");
        types.put(429, "Too Many Requests");
        types.put(431, "Request Header Fields Too Large");
        types.put(451, "Unavailable For Legal Reasons");

        // Server Error 5xx
        types.put(500, "Internal Server Error");
        types.put(501, "Not Implemented");
        types.put(502, "Bad Gateway");
        types.put(503, "Service Unavailable");
        types.put(504, "Gateway Timeout");
        types.put(505, "HTTP Version Not Supported");
        types.put(506, "Variant Also Negotiates");
        types.put(507, "Insufficient Storage");
        types.put(508, "Loop Detected");
        types.put(510, "Not Extended");
        types.put(511, "Network Authentication Required");

        return types;
    }

    /**
     * Reads one byte per call, so nothing past the terminating blank line is taken from the
     * stream. The timeout is set on the socket and stays in effect after return. A timeout inside
     * the loop throws HeaderTimeoutException, a read that yields no byte throws
     * ClientCloseException, and a full buffer with no terminator throws HeaderSizeException. The
     * text is decoded with the platform default charset.
     */
    public static String readHeader(Socket socket, int timeout, int bufferSize) throws SocketException, IOException, HeaderSizeException, ClientCloseException, HeaderTimeoutException {
        byte[] buffer = new byte[bufferSize];
        int total = 0;
        InputStream entrada = socket.getInputStream();
        socket.setSoTimeout(timeout);

        int lidos = entrada.read(buffer, total, 1);
        if (lidos >= 0) {
            total++;
        }

        // endHead looks only at the window that starts four bytes back from the end of the data
        // read so far, so each new byte is checked once.
        int posicao = endHead(buffer, total - 4);
        while (posicao == -1 && total < buffer.length) {
            try {
                lidos = entrada.read(buffer, total, 1);
            } catch (SocketTimeoutException ex) {
                throw new HeaderTimeoutException("Body timeout exception " + timeout);
            }
            // Only a positive count advances total. The check below stops the read on a zero or
            // negative count.
            if (lidos > 0) {
                total++;
            }
            posicao = endHead(buffer, total - 4);
            if (lidos <= 0) {
                throw new ClientCloseException("Client closed the connection while reading the header");
            }
        }
        if (posicao != -1) {
            return new String(buffer, 0, total);
        } else {
            // The loop stops on a full buffer when no terminator was found.
            if (bufferSize == total) {
                throw new HeaderSizeException("Header too large than " + bufferSize);
            }
            return null;
        }
    }

    /**
     * Returns the offset just past a CR LF CR LF run at p, or -1. For example, after 18 bytes of
     * "GET / HTTP/1.1\r\n\r\n", p is 14, bytes 14 to 17 match, and 18 is returned, which equals
     * total. Any p below 4 gives -1.
     */
    private static int endHead(byte[] buffer, int p) {
        if (p < 4) {
            return -1;
        }
        for (int i = p; i < (p + 4) && i < buffer.length - 3; i++) {
            if (buffer[i] == 13 && buffer[i + 1] == 10 && buffer[i + 2] == 13 && buffer[i + 3] == 10) {
                return i + 4;
            }
        }
        return -1;
    }

    /**
     * Create bytes headers
     */
    public static byte[] createHttpHeader(int status, Map<String, String> headers) {
        return createHttpHeaderBasic(status, headers, true).getBytes();
    }

    /**
     * Writes the status line, then one "key: value" line per entry in map order. Example: status
     * 204 with {Content-Length=0} and full true gives "HTTP/1.1 204 No Content\r\nContent-Length:
     * 0\r\n\r\n". With full false, the text ends after a single CRLF so more lines can follow.
     */
    public static String createHttpHeaderBasic(int status, Map<String, String> headers, boolean full) {
        String code = TYPES.get(status);
        StringBuilder build = new StringBuilder();
        build.append("HTTP/").append(Http.HTTP_VERSION).append(" ").append(status).append(" ").append(code);
        for (String key : headers.keySet()) {
            build.append("\r\n");
            String value = headers.get(key);
            build.append(key).append(": ").append(value);
        }
        if (full) {
            build.append("\r\n\r\n");
        } else {
            build.append("\r\n");
        }
        return build.toString();
    }

    /**
     * Stores the request line under the keys method, path, query and protocol, next to the real
     * headers. Example: "GET /a?x=1 HTTP/1.1" gives method GET, path /a, query x=1 and protocol
     * HTTP/1.1. With no "?", no query key is stored.
     */
    public static Header getHeaders(String head) {
        Header headers = new Header();
        try {
            String[] parameters = head.split("\r\n");
            if (parameters.length > 0) {
                String[] tipos = parameters[0].split(" ");
                if (tipos.length > 0) {
                    headers.put("method", tipos[0]);
                }
                if (tipos.length > 1) {
                    String[] parts = tipos[1].split("\\?");
                    headers.put("path", parts[0]);
                    if (parts.length > 1) {
                        headers.put("query", parts[1]);
                    }
                }
                if (tipos.length > 2) {
                    headers.put("protocol", tipos[2]);
                }
            }

            for (int i = 1; i < parameters.length; i++) {
                String param = parameters[i];
                // Split only at the first colon so values like "host:8080" stay whole
                String[] par = param.split(":\\s*", 2);
                String key = par[0];
                // A line with no colon is kept with a null value rather than skipped.
                String val = par.length > 1 ? par[1] : null;
                headers.put(key, val);
            }
        } catch (Exception ex) {
            LogHttpServer.printWarning(ex);
        }
        return headers;
    }

}
