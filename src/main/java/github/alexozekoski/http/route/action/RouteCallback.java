package github.alexozekoski.http.route.action;

import github.alexozekoski.http.route.Route;
import github.alexozekoski.http.route.RouteAction;
import github.alexozekoski.http.server.Client;

/**
 * Implementation of {@link RouteAction} that executes a
 * {@link RouteCallbackAction} (lambda or functional object provided by the user).
 * 
 * <p>Useful for simple, dynamic, or inline routes
 * where it is not necessary to create full controller classes.</p>
 * 
 * @see RouteCallbackAction
 * @see RouteAction
 */
public class RouteCallback implements RouteAction {

    private RouteCallbackAction action;

    /**
     * Creates an action based on a callback (functional interface).
     * 
     * @param action the {@link RouteCallbackAction} to be executed when the route is accessed
     */
    public RouteCallback(RouteCallbackAction action) {
        this.action = action;
    }

    /**
     * Executes the callback with the given parameters and
     * returns the response code.
     * 
     * @param route the requested route (ignored)
     * @param client the current HTTP client
     * @return the response code ({@code client.getResponse().getResponseCode()})
     */
    @Override
    public int execute(Route route, Client client) throws Exception {
        // The Route argument is not passed to the callback.
        this.action.run(client, client.getRequest(), client.getResponse());
        return client.getResponse().getResponseCode();
    }

    /**
     * Compares the route with the requested route using the method and path.
     * 
     * @param route the route being compared
     * @param client the HTTP client
     * @return {@code true} if the path and method match
     */
    @Override
    public boolean compareTo(Route route, Client client) {
        return route.equals(client.getRequest().getPath(), client.getRequest().getMethod(), client);
    }

    @Override
    public String toString(Route route) {
        return route.getPath() + " - " + route.getMethod();
    }

    public RouteCallbackAction getAction() {
        return action;
    }

    public void setAction(RouteCallbackAction action) {
        this.action = action;
    }

}
