/*
 * Contract that returns the argument value for parameter i of a route's executable, given the
 * client, the route and a supplied value.
 */
package github.alexozekoski.http.route;

import github.alexozekoski.http.server.Client;

import java.lang.reflect.Executable;
import java.lang.reflect.Parameter;

public interface RouteParameter {
    public Object getValue(Parameter parameter, int i, Class type, Client client, Route route, Executable executable, Object value);
}
