/*
 * Wraps one parsed HTTP request. The constructor takes the request-line fields out of the header
 * map, and the body stays on the input stream until a body method reads it. Every body accessor
 * goes through getBody, which reads exactly content-length bytes from the stream, so the body
 * should be read once per request and the parsed result reused. Query and form values are decoded
 * into maps that can be merged with the body or turned into Gson objects.
 */
package github.alexozekoski.http.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import github.alexozekoski.http.Cookie;
import github.alexozekoski.http.Header;
import github.alexozekoski.http.server.exception.BodySizeException;
import github.alexozekoski.http.server.exception.BodyTimeoutException;
import github.alexozekoski.http.server.exception.ClientCloseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class Request {

    private final InputStream input;
    private final Map<String, String> headers;
    private String method = null;
    private String protocol = null;
    private String path = null;
    private String query = null;
    private Socket socket;
    private long maxBodyLegth;
    private int bodyTimeout = 1000;
    private Client client;

    /**
     * The client must already have its server, since the body size limit and the timeout are
     * copied from it before fill runs.
     */
    public Request(Client client, InputStream input, Header headers, Socket socket) throws UnsupportedEncodingException, SocketException {
        this.input = input;
        this.headers = headers;
        this.socket = socket;
        this.client = client;
        this.maxBodyLegth = client.getServer().getMaxBodyLength();
        this.bodyTimeout = client.getServer().getBodyTimeout();
        this.fill();
    }

    protected void fill() throws UnsupportedEncodingException {
        method = this.headers.remove("method");
        // The path is percent-decoded as ISO-8859-1, so "/a%20b" becomes "/a b"; the query stays
        // raw and is decoded per value in getParameters.
        path = URLDecoder.decode(this.headers.remove("path"), "ISO-8859-1");
        query = this.headers.remove("query");
        protocol = this.headers.remove("protocol");
    }

    public String getHost() {
        return this.headers.get("host");
    }

    public String getConnection() {
        return this.headers.get("connection");
    }

    public String getPath() {
        return path;
    }

    public String getQuery() {
        return query;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getUserAgent() {
        return this.headers.get("user-agent");
    }

    public String getCookieAsString() {
        return this.headers.get("cookie");
    }

    public Cookie[] getCookies() {
        String cookie = this.getCookieAsString();
        if (cookie != null && !cookie.isEmpty()) {
            // Pairs are split on ";" plus any spaces, and each pair at its first "=", so "a=1;
            // b=x=y; c" gives (a,1), (b,x=y) and (c,null). Returns null, not an empty array, when
            // the header is absent or empty.
            String[] values = cookie.split(";\\s*");
            Cookie cookies[] = new Cookie[values.length];
            int p = 0;
            for (String ck : values) {
                String[] ckp = ck.split("=", 2);
                String ckk = ckp[0];
                String ckv = ckp.length > 1 ? ckp[1] : null;
                cookies[p++] = new Cookie(ckk, ckv);
            }
            return cookies;
        }

        return null;
    }

    public Cookie getCookie() {
        Cookie[] cookies = this.getCookies();
        if (cookies != null && cookies.length > 0) {
            return cookies[0];
        }

        return null;

    }

    public String getContentType() {
        return this.headers.get("content-type");
    }

    public long getContentLength() {
        // A missing header yields -1, meaning no body; a non-numeric value makes parseLong throw
        // NumberFormatException.
        return Long.parseLong(this.headers.getOrDefault("content-length", "-1"));
    }

    public String getMethod() {
        return method;
    }

    public JsonObject getAllAsJson() throws IOException, Exception {
        return this.getAllAsJson(null);
    }

    public JsonObject getAllAsJson(String encode) throws IOException, Exception {

        Map<String, String> valores = this.getParameters();

        // getAsJsonObject throws IllegalStateException when the body is a JSON array or primitive.
        // Query values are added after the body, so they override body keys of the same name.
        JsonObject json = this.getBodyAsJson(encode).getAsJsonObject();

        valores.keySet().forEach((chave) -> {
            json.addProperty(chave, valores.get(chave));
        });

        return json;
    }

    public Map<String, String> getAll() throws IOException, Exception {
        return this.getAll(null);
    }

    public Map<String, String> getAll(String encode) throws IOException, Exception {

        Map<String, String> mapa = this.getParameters();
        // Here body values are put last and override query values, the opposite of getAllAsJson.
        Map<String, String> body = this.getBodyAsMap(encode);
        for (String chave : body.keySet()) {
            mapa.put(chave, body.get(chave));
        }

        return mapa;
    }

    public JsonObject getParametersAsJson() {
        Map<String, String> valores = this.getParameters();

        JsonObject json = new JsonObject();

        for (String chave : valores.keySet()) {
            json.addProperty(chave, valores.get(chave));
        }
        return json;
    }

    public Map<String, String> getParameters() {
        // A new map is built on each call. For example, "a=1&b&c=x%20y" gives a=1, b=null and c="x
        // y", decoded with the platform default charset; a repeated key keeps its last value.
        Map<String, String> mapa = new HashMap<>();
        if (this.getQuery() != null && !this.getQuery().isEmpty()) {
            String chave;
            String valor;
            String[] partes = this.getQuery().split("&");
            for (String parte : partes) {
                String[] sub = parte.split("=", 2);
                chave = URLDecoder.decode(sub[0]);
                valor = null;
                if (sub.length > 1) {
                    valor = URLDecoder.decode(sub[1]);
                }

                mapa.put(chave, valor);
            }
            return mapa;
        }

        return mapa;
    }

    public JsonElement getBodyAsJson() throws IOException, Exception {
        return this.getBodyAsJson(null);
    }

    public JsonElement getBodyAsJson(String encode) throws IOException, Exception {
        String contentType = this.getContentType();

        if (contentType != null && contentType.contains("application/x-www-form-urlencoded")) {
            Map<String, String> valores = this.getBodyAsMap(encode);
            JsonObject json = new JsonObject();
            for (String chave : valores.keySet()) {
                json.addProperty(chave, valores.get(chave));
            }
            return json;

        } else {

            String value = this.getBodyAsString(encode);

            // The body is read before this check, so a zero length still touches the stream. With
            // -1, getBody returns null and the result is an empty object, just as it is for a zero
            // length.
            if (this.getContentLength() < 1) {
                return new JsonObject();
            }

            // Malformed JSON makes JsonParser throw JsonSyntaxException.
            return value != null && !value.isEmpty() ? JsonParser.parseString(value) : new JsonObject();
        }

    }

    public Map<String, String> getBodyAsMap() throws IOException, Exception {
        return this.getBodyAsMap(null);
    }

    public Map<String, String> getBodyAsMap(String encode) throws IOException, Exception {

        // A TreeMap keeps the keys sorted. Any content type other than form-urlencoded gives an
        // empty map without reading the stream.
        Map<String, String> mapa = new TreeMap<>();
        String contentType = this.getContentType();
        if (contentType != null && contentType.contains("application/x-www-form-urlencoded")) {
            String chave;
            String valor;
            String[] partes = this.getBodyAsString(encode).split("&");
            for (String parte : partes) {
                String[] sub = parte.split("=", 2);
                // With a charset name, the same name both builds the body string and decodes each
                // key and value; with null, the platform default is used for both.
                chave = encode == null ? URLDecoder.decode(sub[0]) : URLDecoder.decode(sub[0], encode);
                valor = null;
                if (sub.length > 1) {
                    valor = encode == null ? URLDecoder.decode(sub[1]) : URLDecoder.decode(sub[1], encode);
                }

                mapa.put(chave, valor);
            }
            return mapa;
        }

        return mapa;
    }

    public String getBodyAsString() throws IOException, Exception {
        byte[] data = this.getBody();
        if (data != null) {
            return new String(data);
        }

        return null;
    }

    public String getBodyAsString(String encode) throws IOException, Exception {
        byte[] data = this.getBody();
        if (data != null) {
            return encode == null ? new String(data) : new String(data, encode);
        }

        return null;
    }

    public byte[] getBody() throws BodySizeException, BodyTimeoutException, ClientCloseException, IOException {
        long length = this.getContentLength();

        // The limit is checked before the buffer is allocated, so an oversized declared length
        // fails without reading any bytes.
        if (length > maxBodyLegth) {
            throw new BodySizeException("Body too larger " + length + " max " + this.maxBodyLegth);
        }

        // No content-length means no body, so this returns null rather than an empty array.
        if (length < 0) {
            return null;
        }

        byte[] buffer = new byte[(int) length];
        int total = 0;
        int lidos = 0;

        // read may return fewer bytes than requested, so this loops until the buffer is full: a
        // length of 10 read as 6 then 4 ends with total 10. A zero length requests 0 bytes, gets 0
        // and exits at once.
        do {
            try {
                lidos = this.getInputStream().read(buffer, total, buffer.length - total);
            } catch (SocketTimeoutException ex) {
                throw new BodyTimeoutException("Body timeout exception " + this.getBodyTimeout());
            }

            // A result of -1 means end of stream: the client closed the connection before sending
            // the declared length.
            if (lidos < 0) {
                throw new ClientCloseException("Client closed the connection while reading the body");
            }

            total += lidos;

        } while (total < buffer.length);

        return buffer;
    }

    /**
     * Retorna o inputBuffer
     *
     * @return um buffering da entrada
     */
    public InputStream getInputStream() {
        return input;
    }

    public Socket getSocket() {
        return socket;
    }

    public void setSocket(Socket socket) {
        this.socket = socket;
    }

    /**
     * The request-line fields are absent here because fill removed them, and the map returned is
     * the same instance the getters read.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    public JsonObject getHeadersAsJson() {
        JsonObject json = new JsonObject();

        for (String key : headers.keySet()) {
            json.addProperty(key, headers.get(key));
        }

        return json;
    }

    public String getIp() {
        // The forwarded header is returned as sent, possibly as a comma-separated list, before
        // falling back to the socket's remote address. A socket address that is not an IP address
        // gives null.
        String ip = this.getHeaders().get("x-forwarded-for");
        if (ip != null) {
            return ip;
        }

        SocketAddress socketAddress = socket.getRemoteSocketAddress();
        if (socketAddress instanceof InetSocketAddress) {
            InetAddress inetAddress = ((InetSocketAddress) socketAddress).getAddress();
            return inetAddress.getHostAddress();
        } else {
            System.err.println("Not an internet protocol socket.");
        }
        return null;
    }

    public long getMaxBodyLegth() {
        return maxBodyLegth;
    }

    /**
     * Only getBody reads this limit, so a change applies only to body reads made afterwards.
     */
    public void setMaxBodyLegth(long maxBodyLegth) {
        this.maxBodyLegth = maxBodyLegth;
    }

    public long getBodyTimeout() {
        return bodyTimeout;
    }

    public void setBodyTimeout(int bodyTimeout) throws SocketException {
        // The socket timeout is set first, so if it throws, the stored value stays unchanged.
        // Within this class, the stored value only feeds the timeout message.
        socket.setSoTimeout(bodyTimeout);
        this.bodyTimeout = bodyTimeout;
    }

}
