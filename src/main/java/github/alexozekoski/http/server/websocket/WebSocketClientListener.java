package github.alexozekoski.http.server.websocket;

import github.alexozekoski.http.server.WebSocketClient;

import java.io.InputStream;

/**
 * Eventos de um cliente websocket, chamados por {@link WebSocketClient#run()}.
 */
public interface WebSocketClientListener {

    public void open(WebSocketClient client) throws Exception;

    public void text(WebSocketClient client, String mensagem) throws Exception;

    /**
     * A entrada tem o conteudo ja sem a mascara.
     */
    public void binary(WebSocketClient client, InputStream entrada, long tamanho) throws Exception;

    /**
     * Chamado depois que o pong com o mesmo conteudo foi enviado.
     */
    public void ping(WebSocketClient client) throws Exception;

    public void pong(WebSocketClient client) throws Exception;

    public void close(WebSocketClient client) throws Exception;

    public void error(WebSocketClient client, Exception ex) throws Exception;

    /**
     * Chamado quando nada chega dentro do timeout; true continua esperando, false fecha a conexao.
     */
    public boolean timeout(WebSocketClient client) throws Exception;

}
