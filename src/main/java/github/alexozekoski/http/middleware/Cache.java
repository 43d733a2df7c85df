/*
 * Middleware that adds a Cache-Control max-age header, using the value given at construction, to a
 * route's response. Its group hooks pass requests through unchanged.
 */
package github.alexozekoski.http.middleware;

import github.alexozekoski.http.route.Route;
import github.alexozekoski.http.route.RouteGroup;
import github.alexozekoski.http.server.Client;

public class Cache implements Middleware {

    long time;

    public Cache(long time) {
        this.time = time;
    }

    @Override
    public boolean up(Client clnt, RouteGroup rg) throws Exception{
        return true;
    }

    @Override
    public void down(Client clnt, RouteGroup rg) throws Exception {
    }

    /**
     * Sets the header only when the request sent no Cache-Control or sent exactly "no-cache". Any
     * other request value leaves the response header unset.
     */
    @Override
    public boolean up(Client clnt, Route rt) throws Exception {
        String cache = clnt.getRequest().getHeaders().get("Cache-Control");
        if (cache == null || cache.equals("no-cache")) {
            clnt.getResponse().getHeaders().put("Cache-Control", "max-age=" + time);
        }
        return true;
    }

    @Override
    public void down(Client clnt, Route rt) throws Exception {
    }

}
