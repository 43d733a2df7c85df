package github.alexozekoski.http.server.websocket;

import github.alexozekoski.http.server.Client;
import github.alexozekoski.http.server.Response;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

/**
 * Resposta de um pedido de upgrade para websocket (RFC 6455).
 */
public class WebSocketResponse extends Response {

    /**
     * GUID que a RFC 6455 junta a chave do cliente.
     */
    private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    public WebSocketResponse(Client client, OutputStream output) {
        super(client, output);
    }

    /**
     * Envia o 101 Switching Protocols; a chave e lida do pedido agora, pois o pedido e definido no
     * cliente depois da resposta.
     */
    @Override
    public void sendHeader() throws IOException, Exception {
        String key = getClient().getRequest().getHeaders().get("Sec-WebSocket-Key");
        byte[] hash = MessageDigest.getInstance("SHA-1").digest((key + GUID).getBytes(StandardCharsets.ISO_8859_1));
        getHeaders().put("Upgrade", "websocket");
        getHeaders().put("Connection", "Upgrade");
        getHeaders().put("Sec-WebSocket-Accept", Base64.getEncoder().encodeToString(hash));
        sendHeader(101);
    }

    @Override
    public boolean isWebSocket() {
        return true;
    }

}
