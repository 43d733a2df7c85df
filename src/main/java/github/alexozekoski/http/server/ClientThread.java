package github.alexozekoski.http.server;

import com.google.gson.JsonObject;

import github.alexozekoski.http.Header;
import github.alexozekoski.http.Http;
import github.alexozekoski.http.LogHttpServer;
import github.alexozekoski.http.server.exception.ClientCloseException;
import github.alexozekoski.http.server.exception.HeaderInvalidException;
import github.alexozekoski.http.server.exception.HeaderSizeException;
import github.alexozekoski.http.server.exception.HeaderTimeoutException;
import github.alexozekoski.http.server.websocket.WebSocketResponse;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.net.Socket;
import java.net.SocketException;
import java.util.Date;

/**
 * Thread do cliente
 */
public class ClientThread extends Thread {

    /**
     * o client
     */
    private Client client;
    /**
     * o socket do client
     */
    private Socket socket;
    /**
     * o server do client
     */
    private Server server;
    private Date start;
    private Date end;
    /**
     * Request number given by the server, distinct from the JVM thread id returned by getId.
     */
    private long id;
    private boolean webSocket = false;

    /**
     * cria uma nova thread do cliente http
     *
     * @param id o id do pedido
     * @param socket o socket do cliente
     * @param server o servidor http do cliente
     */
    public ClientThread(Long id, Socket socket, Server server) {
        // Temporary name; run renames the thread once the request path is known.
        super("New HTTP client " + id);
        this.socket = socket;
        this.server = server;
        this.id = id;
    }

    /**
     * Retorna o cliente
     *
     * @return o cliente
     */
    public Client getClient() {
        return this.client;
    }

    /**
     * Se e um websocket
     *
     * @param connection
     * @return
     */
    private boolean isWebSocket(String connection) {
        // The Connection header may list several tokens, e.g. "keep-alive, Upgrade" returns true.
        // Tokens are matched case-insensitively after trimming, and the Upgrade header itself is
        // not inspected.
        String[] tipos = connection.split(",");
        for (String val : tipos) {
            if ("upgrade".equals(val.toLowerCase().trim())) {
                return true;
            }
        }
        return false;
    }

    private Client createClient() throws HeaderInvalidException, HeaderSizeException, IOException, SocketException, ClientCloseException, HeaderTimeoutException {
        // Reads the header within the server's header timeout and length limit; null means no
        // usable header.
        String header = Http.readHeader(socket, server.getHeaderTimeout(), server.getMaxHeaderLength());
        if (header == null) {
            throw new HeaderInvalidException("No header present or invalid in request " + id);
        }
        Header requestHeaders = Http.getHeaders(header);
        Request request;
        Response response;
        String connection = requestHeaders.get("connection");
        // From here on, socket reads use the body timeout instead of the header timeout, so body
        // reads throw SocketTimeoutException after that many milliseconds.
        socket.setSoTimeout(server.getBodyTimeout());
        Client client;
        // A Connection header with an upgrade token selects the websocket client and response;
        // otherwise a plain HTTP client is built.
        if (connection != null && isWebSocket(connection)) {
            client = new WebSocketClient(socket, server, server.getRouteGroup());
            request = new Request(client, socket.getInputStream(), requestHeaders, socket);
            response = new WebSocketResponse(client, socket.getOutputStream());
            client.setRequest(request);
            client.setResponse(response);
            webSocket = true;
        } else {
            client = new Client(socket, server, server.getRouteGroup(), false);
            request = new Request(client, socket.getInputStream(), requestHeaders, socket);
            response = new Response(client, socket.getOutputStream());
            client.setRequest(request);
            client.setResponse(response);
        }
        return client;
    }

    /**
     * Metodo executado na thread
     */
    @Override
    public void run() {
        start = new Date();
        client = null;
        try {
            client = createClient();
            if (client instanceof WebSocketClient) {
                setName("WS " + id + " " + client.getRequest().getPath());
            } else {
                setName("HTTP " + id + " " + client.getRequest().getPath());
            }
        } catch (HeaderTimeoutException | HeaderInvalidException | HeaderSizeException ex) {
            LogHttpServer.printHeaderError(ex);
            closeSocket();
            return;
        } catch (IOException | ClientCloseException ex) {
            LogHttpServer.printHeaderError(ex);
            closeSocket();
        }
        // A false result ends the thread before execute, and onClientEnd is not called.
        if (!server.onClientStart(this)) {
            return;
        }
        int res = 0;
        if (client != null) {
            res = client.execute();
            // With closeOnExit false, the socket is left open after the request, e.g. for a
            // websocket.
            if (client.isCloseOnExit()) {
                try {
                    client.close();
                } catch (SocketException ex) {
                    LogHttpServer.printSocketError(ex);
                } catch (IOException ex) {
                    LogHttpServer.printError(ex);
                }
            }
        }
        end = new Date();
        server.onClientEnd(this, res);
    }

    /**
     * Fecha o socket quando o cabecalho nao pode ser lido
     */
    private void closeSocket() {
        try {
            socket.close();
        } catch (IOException ex) {
            LogHttpServer.printSocketError(ex);
        }
    }

    /**
     * Retorna o socket do cliente
     *
     * @return o socket do cliente
     */
    public Socket getSocket() {
        return this.socket;
    }

    /**
     * Defini um socket para o cliente
     *
     * @param socket o socket novo para o cliente
     */
    public void setSocket(Socket socket) {
        this.socket = socket;
    }

    /**
     * Retorna a inistancia do servidor
     *
     * @return o servidor
     */
    public Server getServer() {
        return this.server;
    }

    /**
     * Defini um Server para este cliente
     *
     * @param server o novo servidor para este clinte
     */
    public void setServer(Server server) {
        this.server = server;
    }

    /**
     * @return the id
     */
    public long getRequestId() {
        return id;
    }

    /**
     * @return the webSocket
     */
    public boolean isWebSocket() {
        return webSocket;
    }

    /**
     * Monitoring snapshot of this thread. "cpu" is ThreadMXBean CPU time in nanoseconds, which is
     * -1 when CPU time is unsupported or disabled, or when the thread is not alive.
     */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();

        json.addProperty("name", this.getName());
        json.addProperty("id", this.getRequestId());
        json.addProperty("priority", this.getPriority());

        // Obtém o bean de gerenciamento de threads
        ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();

        // Obtém o tempo de CPU da thread com o ID fornecido em nanossegundos
        long cpuTime = threadMXBean.getThreadCpuTime(this.getId());
        json.addProperty("cpu", cpuTime);

        // Integer division truncates, e.g. 2,500,000 ns gives 2 ms.
        long milisegundos = cpuTime / 1000000;
        json.addProperty("cpu_ms", milisegundos);

        // Obtém informações sobre a thread (opcional)
        ThreadInfo info = threadMXBean.getThreadInfo(this.getId());
        String status = null;
        // getThreadInfo returns null for a thread that is no longer alive, so "status" is null
        // then.
        if (info != null) {
            status = info.getThreadState().toString();
        }

        json.addProperty("status", status);
        json.addProperty("thread_id", this.getId());

        return json;
    }

    /**
     * @return the start
     */
    public Date getStart() {
        return start;
    }

    /**
     * @return the end
     */
    public Date getEnd() {
        return end;
    }

}
