/*
 * Hooks run around request handling, one pair per route group and one per route. Cors returns
 * false from up after sending its own reply.
 */
package github.alexozekoski.http.middleware;

import github.alexozekoski.http.route.Route;
import github.alexozekoski.http.route.RouteGroup;
import github.alexozekoski.http.server.Client;

public interface Middleware {

    public boolean up(Client client, RouteGroup rote) throws Exception;

    public void down(Client client, RouteGroup rote) throws Exception;

    public boolean up(Client cliente, Route ob) throws Exception;

    public void down(Client cliente, Route ob) throws Exception;

}
