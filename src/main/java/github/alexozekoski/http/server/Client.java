package github.alexozekoski.http.server;

import github.alexozekoski.http.LogHttpServer;
import github.alexozekoski.http.route.Route;
import github.alexozekoski.http.route.RouteGroup;
import github.alexozekoski.http.route.RouteUtil;
import github.alexozekoski.http.server.exception.BodySizeException;
import github.alexozekoski.http.server.exception.BodyTimeoutException;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.Map;

/**
 * Classe do cliente
 */
public class Client {

    /**
     * Uma requisicao
     */
    private Request request;
    /**
     * Uma resposta
     */
    private Response response;
    /**
     * Socket do cliente
     */
    protected Socket socket;
    /**
     * O grupo raiz do servidor
     */
    private RouteGroup routeGroup;
    /**
     * Sessao do cliente
     */
    private Session session = new Session(this);
    /**
     * Servidor do cliente
     */
    private Server server;
    /**
     * When true, ClientThread closes the socket after execute returns; set it false to keep the
     * connection open.
     */
    private boolean closeOnExit = true;
    /**
     * Rota do cliente
     */
    private Route route;
    /**
     * Filled only by setRoute; null until a route is set.
     */
    private Map<String, String> pathParameters;
    /**
     * Indica que e websocket
     */
    private boolean websocket;

    /**
     * Cliente do socket
     *
     * @param websocket
     */
    protected Client(boolean websocket) {
        this.websocket = websocket;
    }

    public Client(Socket socket, Server server, RouteGroup routeGroup, boolean websocket) {
        this.socket = socket;
        this.routeGroup = routeGroup;
        this.server = server;
        this.websocket = websocket;
    }

    /**
     * Runs the root group's track and turns failures into a status: 413 for a body that is too
     * large, 408 for a body timeout, and 500 otherwise. Each caught exception is stored in the
     * session under "exception" so status handlers can read it.
     */
    protected int execute() {
        int res = 0;
        try {
            res = routeGroup.executeTrack(this);
        } catch (BodySizeException se) {
            LogHttpServer.printError(se);
            session.addItem("exception", se);
            res = 413;
        } catch (BodyTimeoutException se) {
            LogHttpServer.printError(se);
            session.addItem("exception", se);
            res = 408;
        } catch (SocketException se) {
            LogHttpServer.printSocketError(se);
            session.addItem("exception", se);
            res = 500;
        } catch (Exception ex) {
            LogHttpServer.printError(ex);
            session.addItem("exception", ex);
            res = 500;
        }

        // Every non-200 result goes to the status handlers, including the 404 for an empty track
        // and a 401 from a middleware. Errors raised there are only logged, and the original
        // status is still returned.
        if (res != 200) {
            try {
                routeGroup.executeStatus(res, this);
            } catch (SocketException se) {
                LogHttpServer.printSocketError(se);
            } catch (Exception ex) {
                LogHttpServer.printError(ex);
            }
        }

        return res;
    }

    /**
     * Fecha a conexao
     *
     * @throws IOException
     */
    public void close() throws IOException {
        if (!this.isClosed()) {
            socket.close();
        }
    }

    /**
     * Verifica se o socket do cliente esta fechado
     *
     * @return
     */
    public boolean isClosed() {
        return socket.isClosed();
    }

    /**
     * Retorna a requisicao do cliente
     *
     * @return a requisicao
     */
    public Request getRequest() {
        return request;
    }

    /**
     * Retorna a resposta do cliente
     *
     * @return a resposta do cliente
     */
    public Response getResponse() {
        return response;
    }

    /**
     * Retorna o socket do cliente
     *
     * @return o socket do cliente
     */
    public Socket getSocket() {
        return socket;
    }

    /**
     * Retorna a session do cliente
     *
     * @return a session do cliente
     */
    public Session getSession() {
        return session;
    }

    /**
     * Defini uma session para o cliente
     *
     * @param session a session se deseja
     */
    public void setSession(Session session) {
        this.session = session;
    }

    /**
     * Retorna o servidor do cliente
     *
     * @return o servidor do cliente
     */
    public Server getServer() {
        return server;
    }

    /**
     * Retorna a o grupo raiz do servidor
     *
     * @return
     */
    public RouteGroup getRouteGroup() {
        return routeGroup;
    }

    /**
     * Definir outro grupo raiz para os proximos usos
     *
     * @param routeGroup
     */
    public void setRouteGroup(RouteGroup routeGroup) {
        this.routeGroup = routeGroup;
    }

    /**
     * Se o cliente tera que fechar a conexao depois
     *
     * @return se o cliente tera que fechar a conexao depois
     */
    public boolean isCloseOnExit() {
        return closeOnExit;
    }

    /**
     * Define se o cliente tera que fechar a conexao depois
     *
     * @param closeOnExit
     */
    public void setCloseOnExit(boolean closeOnExit) {
        this.closeOnExit = closeOnExit;
    }

    protected void setRequest(Request request) {
        this.request = request;
    }

    protected void setResponse(Response response) {
        this.response = response;
    }

    /**
     * Retorna a rota que a request bate
     *
     * @return a rota que a request bate
     */
    public Route getRoute() {
        return route;
    }

    /**
     * Define a Route do cliente
     *
     * @param route
     */
    public void setRoute(Route route) {
        this.route = route;
        // Needs the request to be set already, since the path parameters are taken from the
        // request path.
        pathParameters = RouteUtil.getPathParameters(route, this.getRequest().getPath());
    }

    /**
     * Retorna os valors das variavels de path
     *
     * @return
     */
    public Map<String, String> getPathParameters() {
        return pathParameters;
    }

    protected void setSocket(Socket socket) {
        this.socket = socket;
    }

    /**
     * @return the websocket
     */
    public boolean isWebsocket() {
        return websocket;
    }

    /**
     * The result may be the raw X-Forwarded-For header; see Request.getIp.
     */
    public String getIp() {
        return this.getRequest().getIp();
    }

}
