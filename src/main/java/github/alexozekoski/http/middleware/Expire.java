/*
 * Middleware that sets an Expires header at group level to the current time plus a fixed offset.
 * The route-level hooks do nothing.
 */
package github.alexozekoski.http.middleware;

import github.alexozekoski.http.route.Route;
import github.alexozekoski.http.route.RouteGroup;
import github.alexozekoski.http.server.Client;
import github.alexozekoski.http.util.PathUtil;

import java.util.Date;

public class Expire implements Middleware{
    
    long time;

    public Expire(long time) {
        this.time = time;
    }
    
    @Override
    public boolean up(Client client, RouteGroup rg) throws Exception {
        long expires = new Date().getTime() + time;
        client.getResponse().getHeaders().put("Expires", PathUtil.dataGMT(new Date(expires)));
        return true;
    }

    @Override
    public void down(Client cliente, RouteGroup ob) throws Exception {
    }

    @Override
    public boolean up(Client cliente, Route ob) throws Exception {
        return true;
    }

    @Override
    public void down(Client cliente, Route ob) throws Exception {
    }
}
