package github.alexozekoski.http.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import github.alexozekoski.http.Cookie;
import github.alexozekoski.http.Header;
import github.alexozekoski.http.Http;
import github.alexozekoski.http.route.Route;
import github.alexozekoski.http.route.resource.RouteFileExtension;
import github.alexozekoski.http.route.resource.RouteStreamResponse;
import github.alexozekoski.http.route.response.ResponseInputStream;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The Class Response.
 */
public class Response {
    
    /** The headers. */
    private Map<String, String> headers = new Header();
    
    /** The response code. */
    private int responseCode = 200;
    
    /** The client. */
    private Client client;
    
    /** The output. */
    private OutputStream output;
    
    /** The sent header. */
    private boolean sentHeader = false; 
    
    /**
     * Instantiates a new response.
     *
     * @param client the client
     * @param output the output
     */
    public Response(Client client, OutputStream output) {
        this.output = output;
        this.client = client;
    }
    
    /**
     * Send header length.
     *
     * @param length the length
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws Exception the exception
     */
    public void sendHeaderLength(long length) throws IOException, Exception {
        sendHeader(responseCode, length);
    }
    
    /**
     * Send header.
     *
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws Exception the exception
     */
    public void sendHeader() throws IOException, Exception {
        sendHeader(responseCode);
    }
    
    /**
     * Send header.
     *
     * @param status the responseCode
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws Exception the exception
     */
    public void sendHeader(int status) throws IOException, Exception {
        // The status is also stored, so later calls that default to responseCode reuse it.
        responseCode = status;
        sendHeader(status, -1);
    }
    
    /**
     * Send header.
     *
     * @param status the responseCode
     * @param length the length
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws Exception the exception
     */
    public void sendHeader(int status, long length) throws IOException, Exception {
        // Only one non-100 header block can go out per response; a second call after that throws
        // instead of writing a duplicate status line.
        if (!sentHeader) {
            // A negative length means the size is not known, so no content-length is set. Zero is
            // still written, as "content-length: 0".
            if (length >= 0) {
                headers.put("content-length", Long.toString(length));
            }
            // The header bytes are built from the map as it stands now, so headers added after
            // this call never reach the client.
            byte[] header = Http.createHttpHeader(status, headers);
            write(header);
            // A 100 Continue is an interim status: it leaves sentHeader false so the final status
            // and headers can still be sent afterwards.
            if(status != 100) {
                sentHeader = true;
            }
        } else {
            throw new Exception("Header already sent");
        }

    }

    /**
     * Adds the cookie.
     *
     * @param cookie the cookie
     */
    public void addCookie(Cookie cookie) {
        // The headers map keeps one value per key, so a second cookie replaces the first rather
        // than adding a second set-cookie line.
        this.headers.put("set-cookie", cookie.toString());
    }
    
    /**
     * Access control allow all.
     */
    public void accessControlAllowAll() {
        headers.put("Access-Control-Allow-Origin", "*");
        headers.put("Access-Control-Allow-Headers", "*");
        headers.put("Access-Control-Allow-Methods", "*");
    }

    /**
     * Send redirect.
     *
     * @param path the path
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws Exception the exception
     */
    public void sendRedirect(String path) throws IOException, Exception {
        headers.put("Location", path);
        sendHeader(302);
    }
    
    /**
     * Gets the response code.
     *
     * @return the response code
     */
    public int getResponseCode() {
        return responseCode;
    }
    
    /**
     * Sets the response code.
     *
     * @param responseCode the new response code
     */
    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }
    
    /**
     * Gets the headers.
     *
     * @return the headers
     */
    public Map<String, String> getHeaders() {
        return headers;
    }
    
    /**
     * Gets the output stream.
     *
     * @return the output stream
     */
    public OutputStream getOutputStream() {
        return output;
    }
    
    /**
     * Send data.
     *
     * @param status   the status
     * @param data the data
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws Exception the exception
     */
    public void sendData(int status, byte[] data) throws IOException, Exception {
        if (data == null) {
            // A null body with the default 200 becomes 204 No Content; any other status is kept
            // and sent without a length.
            sendHeader(status == 200 ? 204 : status);
        } else {
            sendHeader(status, data.length);
            write(data);
        }
    }

    /**
     * Send data.
     *
     * @param data the data
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws Exception the exception
     */
    public void sendData(byte[] data) throws IOException, Exception {
        sendData(responseCode, data);
    }

    /**
     * Send data.
     *
     * @param data   the data
     * @param init   the init
     * @param length the length
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws Exception the exception
     */
    public void sendData(byte[] data, int init, int length) throws IOException, Exception {
        // The declared length is the slice length, not data.length; for data of 10 bytes with init
        // 2 and length 5, content-length is 5.
        sendHeader(responseCode, length);
        write(data, init, length);
    }
    
    /**
     * Send data.
     *
     * @param status   the status
     * @param data the data
     * @param init   the init
     * @param length the length
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws Exception the exception
     */
    public void sendData(int status, byte[] data, int init, int length) throws IOException, Exception {
        if (data == null) {
            sendHeader(status == 200 ? 204 : status);
        } else {
            sendHeader(status, length);
            write(data, init, length);
        }
    }

    /**
     * Send text.
     *
     * @param value the value
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws Exception the exception
     */
    public void sendText(String value) throws IOException, Exception {
        sendText(responseCode, value);
    }
    
    /**
     * Send text.
     *
     * @param status the status
     * @param value the value
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws Exception the exception
     */
    public void sendText(int status, String value) throws IOException, Exception {
        // A content-type set earlier by the caller wins; the plain-text type is only a default.
        if (!headers.containsKey("content-type")) {
            headers.put("content-type", "text/plain");
        }
        // getBytes() uses the platform default charset, so the byte count and encoding follow the
        // JVM setting; content-type carries no charset.
        byte[] data = value.getBytes();
        sendData(status, data);
    }

    /**
     * Send html.
     *
     * @param html the html
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws Exception the exception
     */
    public void sendHtml(String html) throws IOException, Exception {
        sendHtml(responseCode, html);
    }
    
    /**
     * Send html.
     *
     * @param status the status
     * @param html the html
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws Exception the exception
     */
    public void sendHtml(int status, String html) throws IOException, Exception {
        if (!headers.containsKey("content-type")) {
            headers.put("content-type", "text/html");
        }
        sendData(status, html.getBytes());
    }
    
    /**
     * Send image.
     *
     * @param imagem the imagem
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws Exception      the Exception
     */
    public void sendImage(BufferedImage imagem) throws IOException, Exception{
        if (!headers.containsKey("content-type")) {
            headers.put("content-type", "image/png");
        }
        // No length is given because the PNG size is unknown until encoding, so the body runs
        // without content-length.
        sendHeader(responseCode);
        ImageIO.write(imagem, "PNG", output);
    }

    
    /**
     * Send json.
     *
     * @param json the json
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws Exception the exception
     */
    public void sendJson(JsonElement json) throws IOException, Exception {
        sendJson(responseCode, json);
    }
    
    /**
     * Send json.
     *
     * @param status the status
     * @param json the json
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws Exception the exception
     */
    public void sendJson(int status, JsonElement json) throws IOException, Exception {
        if (!headers.containsKey("content-type")) {
            headers.put("content-type", "application/json");
        }
        byte[] dados = json.toString().getBytes();
        sendData(status, dados);
    }
    
    /**
     * Send file.
     *
     * @param file the file
     * @return true, if successful
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws Exception the exception
     */
    public boolean sendFile(File file) throws IOException, Exception {
        return sendFile(responseCode, file);
    }

    /**
     * Send file.
     *
     * @param status the status
     * @param file   the file
     * @return true, if successful
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws Exception the exception
     */
    public boolean sendFile(int status, File file) throws IOException, Exception {
        // A missing file sends a bare 404 header with no body and returns false; the given status
        // is ignored.
        if (!file.exists()) {
            sendHeader(404);
            return false;
        } else {
            Route route   = client.getRoute();
            // The first registered extension handler that accepts the file takes over the whole
            // response, including writing the header; the status is stored first so it can use it.
            for(RouteFileExtension rotaFile : Route.EXTENSIONS) {
                if(rotaFile.compareTo(route, client, file)) {
                    setResponseCode(status);
                    rotaFile.execute(route, client, file);
                    return true;
                }
            }
            
            // Without a matching handler, the file length becomes content-length before the raw
            // bytes are streamed.
            sendHeader(status, file.length());
            RouteStreamResponse.sendFile(file, client);
            return true;
        }
    }

    /**
     * Send css.
     *
     * @param css the css
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws Exception the exception
     */
    public void sendCss(String css) throws IOException, Exception {
        byte[] data = css.getBytes();
        if (!headers.containsKey("content-type")) {
            headers.put("content-type", "text/css");
        }
        sendData(responseCode, data);
    }
    

    /**
     * Send java script.
     *
     * @param js the js
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws Exception the exception
     */
    public void sendJavaScript(String js) throws IOException, Exception {
        byte[] data = js.getBytes();
        if (!headers.containsKey("content-type")) {
            headers.put("content-type", "application/javascript");
        }
        sendData(responseCode, data);
    }
    
    /**
     * Send input stream.
     *
     * @param status      the status
     * @param name   the name
     * @param input    the input
     * @param length   the length
     * @throws Exception the exception
     */
    public void sendInputStream(int status, String name, InputStream input, long length) throws Exception {
        Route route   = client.getRoute();
        for (RouteFileExtension rotaFile : Route.EXTENSIONS) {
            // Same first-match rule as sendFile, with the status stored first so it can use it.
            if (rotaFile.compareTo(route, client, name, input, length)) {
                setResponseCode(status);
                rotaFile.execute(route, client, name, input, length);
                return;
            }
        }
        
        // The fallback reads the whole stream into memory before sending, so its size is bounded
        // by heap.
        byte[] data = ResponseInputStream.readInput(input);
        sendData(status, data);
    }
    

    /**
     * Send resource.
     *
     * @param status   the status
     * @param classe     the classe
     * @param resource the resource
     * @param length   the length
     * @return true, if successful
     * @throws Exception the exception
     */
    public boolean sendResource(int status, Class classe, String resource, long length) throws Exception {
        // getResource returns null for an unknown resource, which leads to the 404 at the end.
        // Inside a jar the path does not exist as a file, so the stream branch runs.
        URL url = classe.getResource(resource);
        File file = url == null ? null : new File(url.getFile());
        if (file != null && file.exists()) {
            return sendFile(status, file);
        } else {
            InputStream input = classe.getResourceAsStream(resource);
            if (input != null) {
                sendInputStream(status, resource, input, length);
                return true;
            }

        }
        sendHeader(404);
        return false;
    }

    /**
     * Download.
     *
     * @param fileName the file name
     * @param data     the data
     * @throws Exception the exception
     */
    public void download(String fileName, byte[] data) throws Exception {
        download(fileName,responseCode, data);
    }

    /**
     * Download.
     *
     * @param fileName the file name
     * @param code     the status
     * @param data     the data
     * @throws Exception the exception
     */
    public void download(String fileName, int code, byte[] data) throws Exception {
        // The file name is put into the quoted value as given, with no escaping.
        getHeaders().put("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
        getHeaders().put("Content-Type", "application/force-download");
        getHeaders().put("Content-Transfer-Encoding", "binary");
        sendData(code,data);
    }

    /**
     * The close connetion.
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public void close() throws IOException {
        client.close();
    }
    
    /**
     * The is closed.
     *
     * @return the boolean
     */
    public boolean isClosed() {
       return client.isClosed();
    }
    
    /**
     * Write.
     *
     * @param data the data
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public void write(byte[] data) throws IOException {
       // Every write is flushed at once so partial output reaches the client without waiting for
       // the stream buffer.
       getOutputStream().write(data);
       getOutputStream().flush();
    }
    
    /**
     * Write.
     *
     * @param data the data
     * @param init the init
     * @param length the length
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public void write(byte[] data, int init, int length) throws IOException {
       getOutputStream().write(data, init, length);
       getOutputStream().flush();
    }
    
        /**
         * The headers map becomes a JSON object with one string property per header.
         */
        public JsonObject getHeaderAsJson() {
            JsonObject json = new JsonObject();
            for (String key : getHeaders().keySet()) { 
                json.addProperty(key, getHeaders().get(key));
            }
            return json;
        }
        
        
    /**
     * A plain HTTP response always reports false here.
     */
    public boolean isWebSocket() {
        return false;
    }
    public Client getClient() {
        return client;
    }
    
    public boolean isSentHeader() {
        return sentHeader;
    }
    
}
