/*
 * Turns a route's returned object into a response; true means handled.
 */
package github.alexozekoski.http.route.response;

import github.alexozekoski.http.route.Route;
import github.alexozekoski.http.server.Client;

public interface RouteResponse {

    boolean send(Client client, Route route, Object ob) throws Exception;
}
