/*
 * Runs a request through an ordered list of routes and groups. Going forward, each element's
 * middlewares run up and then the element executes. Afterwards, every step that was started runs
 * its middlewares down in reverse. A route's step also replays the middlewares of earlier steps
 * against that route. A caught exception is rethrown only after the down phase.
 */
package github.alexozekoski.http.route.track;

import github.alexozekoski.http.route.Route;
import github.alexozekoski.http.route.RouteGroup;
import github.alexozekoski.http.route.RouteMiddleware;
import github.alexozekoski.http.server.Client;

import java.util.ArrayList;
import java.util.List;

public class RouteTrack {

    private List<RouteMiddleware> routes = new ArrayList<>();

    /**
     * Returns 404 when the list is empty. Example with [group G, route R]: G's middlewares go up
     * and G executes. R then replays G's middlewares up against R before its own, and R executes.
     * Down then runs R's step first, then G's.
     */
    public int execute(Client client) throws Exception {
        if (routes.isEmpty()) {
            return 404;
        }

        int status = 200;
        Exception ex = null;
        List<RouteTrackStep> steps = new ArrayList<>(routes.size());
        RouteTrackStep step;
        RouteMiddleware route;
        for (int i = 0; i < routes.size(); i++) {
            route = routes.get(i);
            step = new RouteTrackStep(route);
            try {
                if (route instanceof Route) {
                    status = step.executeUp(client, (Route) route, steps);
                } else {
                    status = step.executeUp(client, (RouteGroup) route);
                }
            } catch (Exception e) {
                // The steps already up still run down below.
                ex = e;
                status = 500;
            }

            // The step is added even when its up failed, so the middlewares that already went up
            // inside it still go down.
            steps.add(step);
            if (status != 200) {
                break;
            } else {
                try {
                    status = step.execute(client);
                } catch (Exception e) {
                    ex = e;
                    status = 500;
                    break;
                }
            }
        }

        for (int i = steps.size() - 1; i >= 0; i--) {
            step = steps.get(i);
            route = step.getRouteMiddleware();
            if (route instanceof Route) {
                step.executeDown(client, (Route) route);
            } else {
                step.executeDown(client, (RouteGroup) route);
            }
        }

        if (ex != null) {
            throw ex;
        }

        return status;
    }

    public List<RouteMiddleware> getRoutes() {
        return routes;
    }

    @Override
    public String toString() {
        return "total " + routes.size();
    }
}
