/*
 * The strategy a Route delegates to for running, for matching a client's request, and for text
 * output.
 */
package github.alexozekoski.http.route;

import github.alexozekoski.http.server.Client;

public interface RouteAction {
    
    public int execute(Route rota, Client cliente) throws Exception;
    
    public boolean compareTo(Route rota, Client cliente);
    
    public String toString(Route rota);
    
}
