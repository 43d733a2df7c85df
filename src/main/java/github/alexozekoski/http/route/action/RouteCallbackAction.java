package github.alexozekoski.http.route.action;

import github.alexozekoski.http.server.Client;
import github.alexozekoski.http.server.Request;
import github.alexozekoski.http.server.Response;

/**
 * Functional interface for route callbacks used by the
 * default implementation {@link RouteCallback} of {@link RouteAction}.
 * 
 * <p>Allows executing custom logic (lambda expressions) in response
 * to a matched route, with direct access to the client, request, and response.</p>
 * 
 * <p>Useful for simple, dynamic, or inline routes
 * without the need for a full controller.</p>
 * 
 * @see RouteCallback
 * @see RouteAction
 */
public interface RouteCallbackAction {

    /**
     * Executes the action when the route is accessed.
     * 
     * @param client the current HTTP client (can be used for sessions, headers, etc.)
     * @param request the current HTTP request (parameters, body, headers)
     * @param response the HTTP response to be sent (text, JSON, file, etc.)
     * @throws Exception for any error during execution
     */
    void run(Client client, Request request, Response response) throws Exception;

}
