package github.alexozekoski.http.route.action;

import github.alexozekoski.http.route.Route;
import github.alexozekoski.http.route.RouteAction;
import github.alexozekoski.http.server.Client;

import java.io.IOException;

/**
 * Implementation of {@link RouteAction} that serves a resource
 * located relative to a class.
 * 
 * <p>Useful for distributing static resources (HTML, CSS, JS, images) with the application.</p>
 */
public class RouteResource implements RouteAction {

    private Class classe;
    private String resourse;

    /**
     * Creates an action that serves a resource associated with the specified class.
     * 
     * @param classe the class relative to which the resource is located
     * @param resourse the name (or relative path) of the resource
     */
    public RouteResource(Class classe, String resourse) {
        this.classe = classe;
        this.resourse = resourse;
    }

    /**
     * Compares the route with the requested route.
     * 
     * @param route the route being compared
     * @param client the HTTP client
     * @return {@code true} if the path and method match
     */
    @Override
    public boolean compareTo(Route route, Client client) {
        return route.equals(client.getRequest().getPath(), client.getRequest().getMethod(), client);
    }

    /**
     * Sends the specified resource to the client.
     * 
     * @param route the current route (not used directly)
     * @param client the current HTTP client
     * @return 200 if sent successfully, 404 otherwise
     */
    @Override
    public int execute(Route route, Client client) throws IOException, Exception {
        // Always reports status 200 to sendResource; -1L is passed through unchanged.
        return client.getResponse().sendResource(200, classe, resourse, -1L) ? 200 : 404;
    }

    @Override
    public String toString(Route route) {
        return route.getPath() + " - " + route.getMethod();
    }

}
