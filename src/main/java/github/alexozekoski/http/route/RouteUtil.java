package github.alexozekoski.http.route;

import com.google.gson.JsonElement;

import github.alexozekoski.http.LogHttpServer;
import github.alexozekoski.http.route.annotation.Body;
import github.alexozekoski.http.route.annotation.Path;
import github.alexozekoski.http.route.response.RouteResponse;
import github.alexozekoski.http.server.Client;
import github.alexozekoski.http.server.ClientThread;
import github.alexozekoski.http.server.Request;
import github.alexozekoski.http.server.Response;
import github.alexozekoski.http.server.Server;
import github.alexozekoski.http.server.Session;
import github.alexozekoski.http.server.WebSocketClient;
import github.alexozekoski.http.server.websocket.WebSocketResponse;
import github.alexozekoski.http.util.PathUtil;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility class for route handling by the HTTP server.
 * 
 * <p>Provides static methods for reflective instantiation of classes,
 * execution of annotated methods, extraction and conversion of method/constructor
 * parameters, path comparison, and automatic response sending
 * according to the defined {@link RouteResponse} list.</p>
 * 
 * <p>The class is used internally by the default implementations of
 * {@link github.alexozekoski.http.route.action.RouteAnnotation} and
 * {@link github.alexozekoski.http.route.action.RouteClassMethod}.</p>
 * 
 * @see Route
 * @see RouteAction
 * @see RouteResponse
 */
public class RouteUtil {

    /**
     * Creates a new instance of the specified class using its first public constructor,
     * resolving parameters via the available parameter providers.
     *
     * <p>The first constructor of the class is used. Parameters are filled using
     * {@code @Path}, {@code @Parameter}, {@code @Body} annotations, or known request/session types.</p>
     *
     * @param <A> the class type
     * @param classe the class to be instantiated
     * @param client the current HTTP client
     * @param route the route being processed
     * @return an instance of the specified class
     * @throws InstantiationException if the class is abstract
     * @throws IllegalAccessException if the constructor is inaccessible
     * @throws IllegalArgumentException if initialization arguments are invalid
     * @throws InvocationTargetException if the constructor throws an exception
     * @throws IOException if there is an I/O error while accessing the connection
     * @throws Exception for any other error during instantiation
     */
    public static <A> A newInstance(Class<A> classe, Client client, Route route) throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, IOException, Exception {
        // getConstructors() returns only public constructors, in no guaranteed order, so with
        // several public constructors which one is used is not fixed; a class with none throws
        // ArrayIndexOutOfBoundsException here.
        Constructor construtor = classe.getConstructors()[0];
        // A null controller means no RouteParameter fallback applies, so unresolved constructor
        // parameters come from the session by type.
        Object[] parameters = parameters(client, route, construtor, null);
        return (A) construtor.newInstance(parameters);
    }

    /**
     * Executes an annotated method of a controller using parameters extracted from the request.
     *
     * <p>The method return (if not {@code null}) is automatically sent back
     * to the client via {@link #send(Client, Object, Route)}.</p>
     *
     * @param client the HTTP client
     * @param route the current route
     * @param executable not used; parameters are resolved from {@code method}
     * @param controller the instance of the object that owns the method
     * @param method the {@link Method} to be invoked
     * @throws Exception in case of error during invocation or parameter resolution
     */
    public static void executeMethod(Client client, Route route, Executable executable, Object controller, Method method) throws Exception {
        Object[] parameters = parameters(client, route, method, controller);
        // Exceptions thrown inside the method arrive wrapped in InvocationTargetException; a void
        // method returns null and so sends nothing here.
        Object reponse = method.invoke(controller, parameters);
        if(reponse != null) {
            send(client, reponse, route);
        }
    }

    /**
     * Sends the return of a method to the client, trying each {@link RouteResponse}
     * registered in {@link Route#RESPONSES} until one accepts and sends (returns {@code true}).
     *
     * <p>If no response manager accepts, the value is converted to text
     * using {@code toString()} and sent via {@link Response#sendText(String)}.</p>
     *
     * @param client the HTTP client
     * @param object the object to be sent (response of the executed method)
     * @param route the current route
     * @throws IOException if there is an I/O error
     * @throws Exception for other errors in response managers
     */
    public static void send(Client client, Object object, Route route) throws IOException, Exception {
        if (object != null) {
            // A returned RouteResponse gets the first chance to send itself before the registered
            // managers are tried.
            if(object instanceof RouteResponse) {
                RouteResponse resposta = (RouteResponse) object;
                if(resposta.send(client, route, object)) {
                    return;
                }
            }
            // Managers are tried in list order and the first that returns true wins, so
            // registration order decides which one handles a type.
            for (RouteResponse respostas : Route.RESPONSES) {
                if(respostas.send(client, route, object)) {
                    return;
                }
            }
            // Fallback for values no manager accepted, such as strings and numbers.
            client.getResponse().sendText(object.toString());
        }
    }

    /**
     * Extracts and converts the parameters of a method or constructor based on
     * the available parameter providers.
     *
     * @param client the HTTP client
     * @param route the route being processed
     * @param method the executable (method or constructor)
     * @param controller the associated controller instance
     * @return an array with the resolved parameters
     * @throws IOException if there is an I/O error
     * @throws Exception for other error during resolution
     * @see #getRequestParameter(Parameter, Client, RouteMiddleware, Class)
     */
    public static Object[] parameters(Client client, Route route, Executable method, Object controller) throws IOException, Exception {
        RouteParameter parameter = null;
        Parameter[] dp = method.getParameters();
        Object[] parameters = new Object[dp.length];

        // Setting closeOnExit here means it also applies when a constructor carries the
        // annotation.
        RouteMethod met = method.getAnnotation(RouteMethod.class);
        if (met != null) {
            client.setCloseOnExit(met.closeOnExit());
        }

        for (int i = 0; i < dp.length; i++) {
            Parameter parametro = dp[i];
            Class classe = parametro.getType();
            Path pathAnnotation = parametro.getAnnotation(Path.class);
            github.alexozekoski.http.route.annotation.Parameter paramAnnotation = parametro.getAnnotation(github.alexozekoski.http.route.annotation.Parameter.class);
            Object value = null;
            // A @Path value takes precedence over @Parameter; a failed conversion is logged and
            // leaves the argument null, which a primitive parameter then rejects at invoke time.
            if (pathAnnotation != null) {
                try {
                    value = castPathParameter(client.getPathParameters().get(pathAnnotation.value()), classe);
                } catch (Exception ex) {
                    LogHttpServer.printError(ex);
                }
            } else if (paramAnnotation != null && !paramAnnotation.value().isEmpty()) {
                try {
                    value = castPathParameter(client.getRequest().getParameters().get(paramAnnotation.value()), classe);
                } catch (Exception ex) {
                    LogHttpServer.printError(ex);
                }
            } else {
                value = getRequestParameter(parametro, client, route, classe);
                if (value == null) {
                    // The controller is consulted only for values the built-in types could not
                    // supply; outside a controller the session is looked up by the parameter's
                    // class.
                    if (RouteParameter.class.isInstance(controller)) {
                        if (parameter == null) {
                            parameter = (RouteParameter) controller;
                        }
                        value = parameter.getValue(parametro, i, classe, client, route, method, controller);
                    } else {
                        value = client.getSession().get(classe);
                    }
                }
            }
            parameters[i] = value;
        }
        return parameters;
    }

    /**
     * Compares a route with a requested path and method.
     *
     * <p>Supports:</p>
     * - {@code OPTIONS} with preflight (access-control-request-method)
     * - wildcard {@code *} in the path
     * - dynamic segments {@code {param}}
     *
     * @param route the route being compared
     * @param path the requested path
     * @param method the requested HTTP method
     * @param client the HTTP client (optional, for preflight)
     * @return {@code true} if the route matches the request
     */
    public static boolean compareTo(Route route, String path, String method, Client client) {
        if (route.getMethod() != null && method != null) {
            // A CORS preflight is matched against the method it announces, so an OPTIONS request
            // matches the GET or POST route it precedes; without that header it matches nothing.
            if (method.equals("OPTIONS") && client != null) {
                method = client.getRequest().getHeaders().get("access-control-request-method");
                if (method == null) {
                    return false;
                }
            }
            if (!route.getMethod().equals(method)) {
                return false;
            }
            String[] partesPath = PathUtil.removeTab(path).split("/");
            String[] partesRota = PathUtil.removeTab(route.getPath()).split("/");
            if (partesPath.length != partesRota.length) {
                if (partesPath.length < partesRota.length) {
                    return false;
                }
                if (partesRota.length > 0) {
                    if (!partesRota[partesRota.length - 1].equals("*")) {
                        return false;
                    }
                }
            }
            // "*" and "{name}" segments match any single segment; all other segments must be
            // equal.
            for (int i = 0; i < partesPath.length && i < partesRota.length; i++) {
                String p = partesRota[i];
                if (!p.equals("*")) {
                    if (!(p.startsWith("{") && p.endsWith("}"))) {
                        if (!p.equals(partesPath[i])) {
                            return false;
                        }
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Resolves the value of a parameter based on its annotations and type.
     *
     * <p>Supported automatic types:</p>
     * <ul>
     * <li>{@link Client}, {@link WebSocketClient}</li>
     * <li>{@link Request}, {@link Response}, {@link WebSocketResponse}</li>
     * <li>{@link RouteMiddleware}, {@link Session}</li>
     * <li>{@link Socket}, {@link Server}, {@link ClientThread}</li>
     * <li>{@link JsonElement}, {@link Map}, {@code byte[]} with {@link Body}</li>
     * </ul>
     *
     * @param parametro the parameter being resolved
     * @param client the HTTP client
     * @param routeMiddleware the route middleware
     * @param classe the parameter class
     * @return the found value or {@code null} if not recognized
     * @throws IOException if there is an I/O error
     * @throws Exception for casting or reading errors
     */
    public static Object getRequestParameter(Parameter parametro, Client client, RouteMiddleware routeMiddleware, Class classe) throws IOException, Exception {
        if (Client.class.isAssignableFrom(classe)) {
            // A WebSocketClient parameter gets null on a plain HTTP client instead of a failing
            // cast.
            if (classe.equals(WebSocketClient.class)) {
                if (client instanceof WebSocketClient) {
                    return client;
                } else {
                    return null;
                }
            }
            return client;
        }
        if (Request.class.isAssignableFrom(classe)) {
            return client.getRequest();
        } else if (Response.class.isAssignableFrom(classe)) {
            Response response = client.getResponse();
            if (classe.equals(WebSocketResponse.class)) {
                if (response instanceof WebSocketResponse) {
                    return response;
                } else {
                    return null;
                }
            } else {
                return response;
            }
        } else if (RouteMiddleware.class.isAssignableFrom(classe)) {
            return routeMiddleware;
        } else if (Session.class.isAssignableFrom(classe)) {
            return client.getSession();
        } else if (Socket.class.isAssignableFrom(classe)) {
            return client.getRequest().getSocket();
        } else if (byte[].class.isAssignableFrom(classe)) {
            Body bodyAnnotation = parametro.getAnnotation(Body.class);
            if (bodyAnnotation != null) {
                return client.getRequest().getBody();
            }
        }
        if (JsonElement.class.isAssignableFrom(classe)) {
            Body bodyAnnotation = parametro.getAnnotation(Body.class);
            github.alexozekoski.http.route.annotation.Parameter paramAnnotation = parametro.getAnnotation(github.alexozekoski.http.route.annotation.Parameter.class);
            // Only @Parameter selects query parameters and only @Body selects the body; neither or
            // both yields the merged view.
            if (bodyAnnotation == null && paramAnnotation != null) {
                return client.getRequest().getParametersAsJson();
            } else if (bodyAnnotation != null && paramAnnotation == null) {
                return client.getRequest().getBodyAsJson();
            } else {
                return client.getRequest().getAllAsJson();
            }
        } else if (Map.class.isAssignableFrom(classe)) {
            Body bodyAnnotation = parametro.getAnnotation(Body.class);
            github.alexozekoski.http.route.annotation.Parameter paramAnnotation = parametro.getAnnotation(github.alexozekoski.http.route.annotation.Parameter.class);
            if (bodyAnnotation == null && paramAnnotation != null) {
                return client.getRequest().getParameters();
            } else if (bodyAnnotation != null && paramAnnotation == null) {
                return client.getRequest().getBodyAsMap();
            } else {
                return client.getRequest().getAll();
            }
        }
        if (Server.class.isAssignableFrom(classe)) {
            return client.getServer();
        } else if (ClientThread.class.isAssignableFrom(classe)) {
            return ClientThread.currentThread();
        } else {
            return null;
        }
    }

    /**
     * Extracts parameters of type {@code {name}} from the requested path
     * compared to the defined route.
     *
     * @param route the defined route
     * @param path the requested path
     * @return a map with the found parameters
     */
    public static Map<String, String> getPathParameters(Route route, String path) {
        String[] partesPath = PathUtil.removeTab(path).split("/");
        String[] partesRota = PathUtil.removeTab(route.getPath()).split("/");
        // Pairs only up to the shorter length, so trailing "*" parts of a request are not
        // captured; e.g. route "/u/{id}" with "/u/7" gives {id=7}.
        int min = Math.min(partesPath.length, partesRota.length);
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < min; i++) {
            if (partesRota[i].startsWith("{") && partesRota[i].endsWith("}")) {
                String value = partesPath[i];
                String nome = partesRota[i].substring(1, partesRota[i].length() - 1);
                map.put(nome, value);
            }
        }
        return map;
    }

    /**
     * Converts a string value from the path to the specified type of the parameter.
     *
     * <p>Supported types: {@code String}, {@code Integer}, {@code Long}, {@code Double},
     * {@code Character}, {@code Float}, {@code Byte}, {@code Short}, and their
     * primitives ({@code int}, {@code long}, etc.).</p>
     *
     * @param value the string value extracted from the URL
     * @param classe the target parameter class
     * @return the converted object or {@code null} if not possible/null
     */
    public static Object castPathParameter(String value, Class classe) {
        if (value == null) {
            return null;
        }
        if (classe.equals(String.class)) {
            return value;
        }
        // Boxed types propagate NumberFormatException, which the caller in parameters() logs,
        // leaving null.
        if (classe.equals(Integer.class)) {
            return Integer.parseInt(value);
        }
        if (classe.equals(Long.class)) {
            return Long.parseLong(value);
        }
        if (classe.equals(Double.class)) {
            return Double.parseDouble(value);
        }
        if (classe.equals(Character.class)) {
            return value.length() > 0 ? value.charAt(0) : null;
        }
        if (classe.equals(Float.class)) {
            return Float.parseFloat(value);
        }
        if (classe.equals(Byte.class)) {
            return Byte.parseByte(value);
        }
        if (classe.equals(Short.class)) {
            return Short.parseShort(value);
        }
        // Primitive types cannot be null, so a parse failure is logged and 0 is returned instead.
        if (classe.equals(int.class)) {
            try {
                return Integer.parseInt(value);
            } catch (Exception ex) {
                LogHttpServer.printError(ex);
            }
            return 0;
        }
        if (classe.equals(long.class)) {
            try {
                return Long.parseLong(value);
            } catch (Exception ex) {
                LogHttpServer.printError(ex);
            }
            return 0l;
        }
        if (classe.equals(double.class)) {
            try {
                return Double.parseDouble(value);
            } catch (Exception ex) {
                LogHttpServer.printError(ex);
            }
            return 0d;
        }
        if (classe.equals(short.class)) {
            try {
                return Short.parseShort(value);
            } catch (Exception ex) {
                LogHttpServer.printError(ex);
            }
            return (short) 0;
        }
        if (classe.equals(float.class)) {
            try {
                return Float.parseFloat(value);
            } catch (Exception ex) {
                LogHttpServer.printError(ex);
            }
            return 0f;
        }
        if (classe.equals(char.class)) {
            return value.length() > 0 ? value.charAt(0) : '\0';
        }
        if (classe.equals(byte.class)) {
            try {
                return Byte.parseByte(value);
            } catch (Exception ex) {
                LogHttpServer.printError(ex);
            }
            return (byte) 0;
        }
        // Unsupported target types yield null.
        return null;
    }
}
