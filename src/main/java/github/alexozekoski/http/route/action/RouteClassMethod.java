package github.alexozekoski.http.route.action;

import github.alexozekoski.http.route.Route;
import github.alexozekoski.http.route.RouteAction;
import github.alexozekoski.http.route.RouteMethod;
import github.alexozekoski.http.route.RoutePath;
import github.alexozekoski.http.route.RouteUtil;
import github.alexozekoski.http.server.Client;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Implementation of {@link RouteAction} that allows invoking a specific method
 * of a class as a route destination.
 * 
 * <p>A new instance of the class is created for each execution, with its
 * constructor parameters resolved from the request.</p>
 * 
 * @see RouteAction
 * @see RoutePath
 */
public class RouteClassMethod implements RouteAction {

    private Class classe;
    private Method method;

    /**
     * Creates an action for a class and a specific method by name.
     * 
     * <p>The class must have a public method with the specified name.</p>
     * 
     * @param classe the class containing the target method
     * @param function the name of the method to be invoked
     * @throws Exception if the method is not found
     */
    public RouteClassMethod(Class classe, String function) throws Exception {
        this.classe = classe;
        this.findMethod(function);
    }

    /**
     * Creates an action directly with a class and a reflected method.
     * 
     * @param classe the class containing the method
     * @param metodo the target method (already obtained via reflection)
     */
    public RouteClassMethod(Class classe, Method metodo) {
        this.classe = classe;
        this.method = metodo;
    }

    /**
     * Searches the public methods of the class for the first one with the given name.
     * 
     * @param function the name of the method to be found
     * @throws Exception if the method is not found
     */
    private void findMethod(String function) throws Exception {
        // The class and method paths assembled below are built but never read; only the method
        // name decides the match.
        RoutePath ano = (RoutePath) classe.getAnnotation(RoutePath.class);
        String pre = "";
        if (ano != null) {
            pre += removeTab(ano.value());
        }
        Method[] metodos = classe.getMethods();
        for (Method met : metodos) {
            RouteMethod rm = met.getAnnotation(RouteMethod.class);
            String path = pre;
            if (rm != null) {
                if (!path.isEmpty()) {
                    path += "/";
                }
                path += removeTab(rm.value());
            }
            // The first public method with that name wins, including inherited ones, so overloads
            // are picked by getMethods() order.
            if (function.equals(met.getName())) {
                this.method = met;
                break;
            }
        }
        if (method == null) {
            throw new Exception("Method " + function + " not found in " + classe.toString());
        }
    }

    /**
     * Compares the route with the requested route.
     * 
     * @param rota the route being compared
     * @param client the HTTP client
     * @return {@code true} if the path and method match
     */
    @Override
    public boolean compareTo(Route rota, Client client) {
        return rota.equals(client.getRequest().getPath(), client.getRequest().getMethod(), client);
    }

    private String removeTab(String path) {
        if (path.startsWith("/")) {
            // Strips only one leading slash, so "//x" becomes "/x".
            return path.replaceFirst("/", "");
        }
        return path;
    }

    public Class getClasse() {
        return classe;
    }

    public void setClasse(Class classe) {
        this.classe = classe;
    }

    /**
     * Instantiates the class via reflection and invokes the specified method,
     * resolving and injecting all parameters (client, session, route, etc.).
     * 
     * @param route the current route (passed to the method)
     * @param client the current HTTP client
     * @return the response code after execution
     * @throws Exception in case of error during instantiation or invocation
     */
    @Override
    public int execute(Route route, Client client) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, IOException, Exception {
        // A fresh instance is built on every request, with constructor arguments resolved from
        // that request.
        Object instance = RouteUtil.newInstance(classe, client, route);
        // The new instance is not a RouteParameter provider unless its class implements it, so
        // that decides the fallback for method parameters.
        RouteUtil.executeMethod(client, route, method, instance, method);
        return client.getResponse().getResponseCode();
    }

    @Override
    public String toString(Route rota) {
        return rota.getPath() + " - " + rota.getMethod();
    }

    public Method getMethod() {
        return method;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

}
