package github.alexozekoski.http.route.action;

import github.alexozekoski.http.route.Route;
import github.alexozekoski.http.route.RouteAction;
import github.alexozekoski.http.route.RouteMethod;
import github.alexozekoski.http.route.RouteUtil;
import github.alexozekoski.http.server.Client;

import java.io.IOException;
import java.lang.reflect.Method;

/**
 * Implementation of {@link RouteAction} that executes methods
 * annotated with {@link RouteMethod} in a controller.
 * 
 * <p>Compares requested routes with the HTTP method and
 * defined path, invoking the corresponding method with
 * injected parameters (via {@link RouteUtil#executeMethod}).</p>
 * 
 * @see RouteMethod
 * @see RouteUtil#executeMethod
 */
public class RouteAnnotation implements RouteAction {

    private Object controller;
    private Method method;
    private RouteMethod annotation;

    /**
     * Creates an action that invokes a controller method annotated with {@code @RouteMethod}.
     * 
     * @param controller the object containing the annotated method (may be a singleton or instance)
     * @param method the method to be invoked (must have {@code @RouteMethod})
     */
    public RouteAnnotation(Object controller, Method method) {
        this.controller = controller;
        this.method = method;
        // Null when the method lacks @RouteMethod.
        this.annotation = method.getAnnotation(RouteMethod.class);
    }

    /**
     * Compares the route with the requested path and method.
     * 
     * @param rota the route being compared
     * @param client the client
     * @return {@code true} if the path and method match
     */
    @Override
    public boolean compareTo(Route rota, Client client) {
        // Matching is delegated to Route.equals with the client, so OPTIONS preflight is handled
        // the same way as in other actions.
        return rota.equals(client.getRequest().getPath(), client.getRequest().getMethod(), client);
    }

    /**
     * Executes the annotated method via reflection, passing all resolved
     * parameters (objects from request, session, path, etc.).
     * 
     * @param route the route (passed to the method)
     * @param client the current client
     * @return the response code
     */
    @Override
    public int execute(Route route, Client client) throws IOException, Exception {
        // The controller instance is shared across every request this action serves, unlike
        // RouteClassMethod.
        RouteUtil.executeMethod(client, route, method, controller, method);
        // Returns whatever code the invoked method or the response managers set.
        return client.getResponse().getResponseCode();
    }

    @Override
    public String toString(Route rota) {
        return rota.getPath() + " - " + rota.getMethod();
    }

    public Object getController() {
        return controller;
    }

    public void setController(Object controller) {
        this.controller = controller;
    }

    public Method getMethod() {
        return method;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    public RouteMethod getAnnotation() {
        return annotation;
    }

    public void setAnnotation(RouteMethod annotation) {
        this.annotation = annotation;
    }

}
