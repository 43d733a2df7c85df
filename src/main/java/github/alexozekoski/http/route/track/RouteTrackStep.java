/*
 * Holds one element of a route track together with the middlewares that went up for it, so they
 * can later go down against the same route or group in reverse order. Up methods return 200 when
 * every middleware agrees and 401 when one returns false; exceptions pass to the caller. For a
 * route, the middlewares recorded by earlier steps are replayed first and appended to this step's
 * list.
 */
package github.alexozekoski.http.route.track;

import github.alexozekoski.http.middleware.Middleware;
import github.alexozekoski.http.route.Route;
import github.alexozekoski.http.route.RouteGroup;
import github.alexozekoski.http.route.RouteMiddleware;
import github.alexozekoski.http.server.Client;

import java.util.ArrayList;
import java.util.List;

public class RouteTrackStep {

    /**
     * Camada atual
     */
    private RouteMiddleware routeMiddleware;
    /**
     * Middware atuais
     */
    private List<Middleware> exec = new ArrayList<>();

    public RouteTrackStep(RouteMiddleware routeMiddleware) {
        this.routeMiddleware = routeMiddleware;
    }

    /**
     * Executa levando em conta o grupo atual
     *
     * @param client o clinte atual
     * @return o status
     * @throws Exception se der erro
     */
    public int executeUp(Client client, RouteGroup group) throws Exception {
        Middleware mid;
        int status = 200;
        // A middleware is recorded before its up call, so the one that refused or threw is also
        // sent down.
        for (Object mb : routeMiddleware.getMiddlwares()) {
            mid = routeMiddleware.getMiddleware(mb);
            exec.add(mid);
            if (!mid.up(client, group)) {
                status = 401;
                break;
            }
        }

        return status;
    }

    public void executeDown(Client client, RouteGroup group) throws Exception {
        Middleware mid;
        for (int i = exec.size() - 1; i >= 0; i--) {
            mid = exec.get(i);
            mid.down(client, group);
        }
    }

    /**
     * Executa levando em conta a rota atual
     *
     * @param client o cliente atual
     * @return o status
     * @throws Exception se der erro
     */
    public int executeUp(Client client, Route route, List<RouteTrackStep> steps) throws Exception {
        int status = 200;
        // Earlier steps are replayed in track order, and the first non-200 result returns before
        // this route's own middlewares run.
        for (RouteTrackStep step : steps) {
            status = step.executeUpExe(client, route, this);
            if (status != 200) {
                return status;
            }
        }

        return executeUp(client, route);
    }

    public int executeUpExe(Client client, Route route, RouteTrackStep step) throws Exception {
        int status = 200;
        for (Middleware mid : exec) {
            if (!mid.up(client, route)) {
                status = 401;
                break;
            }

            // Unlike the own-middleware loops, an inherited middleware is recorded here only after
            // its up succeeds, so a refusing one gets no down call with the route. It still goes
            // down with its group through the earlier step's list.
            step.exec.add(mid);
        }

        return status;
    }

    public int executeUp(Client client, Route route) throws Exception {
        Middleware mid;
        int status = 200;
        for (Object mb : routeMiddleware.getMiddlwares()) {
            mid = routeMiddleware.getMiddleware(mb);
            exec.add(mid);
            if (!mid.up(client, route)) {
                status = 401;
                break;
            }
        }

        return status;
    }

    public void executeDown(Client client, Route route) throws Exception {
        Middleware mid;
        // Reverse order, so the last middleware to go up is the first to go down.
        for (int i = exec.size() - 1; i >= 0; i--) {
            mid = exec.get(i);
            mid.down(client, route);
        }
    }

    /**
     * Delegates to the wrapped route or group; its status becomes the track's status unless a
     * later step replaces it.
     */
    public int execute(Client client) throws Exception {
        return routeMiddleware.execute(client);
    }

    public List<Middleware> getExec() {
        return exec;
    }

    public void setExec(List<Middleware> exec) {
        this.exec = exec;
    }

    public RouteMiddleware getRouteMiddleware() {
        return routeMiddleware;
    }

    public void setRouteMiddleware(RouteMiddleware routeMiddleware) {
        this.routeMiddleware = routeMiddleware;
    }

}
