/*
 * Base for routable nodes such as RouteGroup. It keeps an ordered list of middlewares, given as
 * instances or as classes, and offers lookup and execute hooks whose defaults here return null or
 * 200. Every adder returns this cast to T for chaining.
 */
package github.alexozekoski.http.route;

import github.alexozekoski.http.middleware.Middleware;
import github.alexozekoski.http.route.track.RouteTrack;
import github.alexozekoski.http.server.Client;

import java.util.ArrayList;
import java.util.List;

public abstract class RouteMiddleware<T extends RouteMiddleware> {

    /**
     * Mixes Middleware objects and Middleware classes; getMiddleware turns either into an
     * instance.
     */
    private final List<Object> middlwares;

    public RouteMiddleware(){
        middlwares = new ArrayList<>();
    }

    public RouteGroup getGroup(Client client){
        return null;
    }

    public Route getRoute(Client client){
        return null;
    }

    public RouteTrack track(Client client){
        return null;
    }

    public List<Object> getMiddlwares(){
        return this.middlwares;
    }

    /**
     * A class entry yields a new instance on each call through its no-argument constructor; any
     * other non-Middleware value fails the Class cast.
     */
    public Middleware getMiddleware(Object middleware) throws InstantiationException, IllegalAccessException{
        if(middleware instanceof Middleware)
            return (Middleware) middleware;
        else
            return (Middleware) ((Class)middleware).newInstance();
    }

    public int execute(Client client) throws InstantiationException, IllegalAccessException, Exception{
        return 200;
    }

    public T addMiddleware(Class<? extends Middleware> middleware){
        middlwares.add(middleware);
        // The unchecked cast holds when a subclass passes itself as T, as RouteGroup does.
        return (T) this;
    }

    public T addMiddleware(Class<? extends Middleware>... middlwares){
        for (Class<? extends Middleware> middle : middlwares) {
            addMiddleware(middle);
        }
        return (T) this;
    }

    public T addMiddleware(Middleware middleware){
        middlwares.add(middleware);
        return (T) this;
    }

    public T addMiddleware(Middleware... middlwares){
        for (Middleware mid : middlwares) {
            addMiddleware(mid);
        }
        return (T) this;
    }

}
