/*
 * Binds a URL path and HTTP method to a RouteAction, optionally under a RouteGroup whose path
 * prefixes the route's own. The effective path is rebuilt from the stored original whenever the
 * path or group changes. Running, request matching and text output are all passed to the action,
 * while equality compares path and method through RouteUtil. EXTENSIONS and RESPONSES are lists of
 * file-extension and response handlers shared by every route.
 */
package github.alexozekoski.http.route;

import github.alexozekoski.http.route.action.RouteAnnotation;
import github.alexozekoski.http.route.action.RouteClassMethod;
import github.alexozekoski.http.route.resource.Aac;
import github.alexozekoski.http.route.resource.Avi;
import github.alexozekoski.http.route.resource.Css;
import github.alexozekoski.http.route.resource.Flac;
import github.alexozekoski.http.route.resource.Flv;
import github.alexozekoski.http.route.resource.Html;
import github.alexozekoski.http.route.resource.Js;
import github.alexozekoski.http.route.resource.Midi;
import github.alexozekoski.http.route.resource.Mkv;
import github.alexozekoski.http.route.resource.Mov;
import github.alexozekoski.http.route.resource.Mp3;
import github.alexozekoski.http.route.resource.Mp4;
import github.alexozekoski.http.route.resource.Ogg;
import github.alexozekoski.http.route.resource.RouteFileExtension;
import github.alexozekoski.http.route.resource.Wav;
import github.alexozekoski.http.route.resource.Webm;
import github.alexozekoski.http.route.response.ResponseByteArray;
import github.alexozekoski.http.route.response.ResponseFile;
import github.alexozekoski.http.route.response.ResponseInputStream;
import github.alexozekoski.http.route.response.ResponseJson;
import github.alexozekoski.http.route.response.ResponseNumber;
import github.alexozekoski.http.route.response.RouteResponse;
import github.alexozekoski.http.server.Client;
import github.alexozekoski.http.util.PathUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class Route extends RouteMiddleware<Route> {

    /**
     * Used by the constructors that take no method; changing it affects routes built afterwards.
     */
    public static String METODO_DEFAULT = "GET";

    private String path;

    /**
     * The given path with a leading slash added, kept so the group prefix can be reapplied when
     * the group changes.
     */
    private String originalPath;

    private String method;

    private RouteAction action;

    private RouteGroup group;

    /**
     * Public mutable lists built once at class load; changes to them are seen across the whole
     * process.
     */
    public static List<RouteFileExtension> EXTENSIONS = defaultExtension();
    public static List<RouteResponse> RESPONSES = defaultResponses();

    private static List<RouteResponse> defaultResponses() {
        List<RouteResponse> list = new ArrayList<>();
        list.add(new ResponseByteArray());
        list.add(new ResponseJson());
        list.add(new ResponseFile());
        list.add(new ResponseNumber());
        list.add(new ResponseInputStream());
        return list;
    }

    private static List<RouteFileExtension> defaultExtension() {
        List<RouteFileExtension> list = new ArrayList<>();
        list.add(new Html());
        list.add(new Css());
        list.add(new Js());
        list.add(new Mp3());
        list.add(new Mp4());
        list.add(new Aac());
        list.add(new Avi());
        list.add(new Flac());
        list.add(new Flv());
        list.add(new Midi());
        list.add(new Mkv());
        list.add(new Mov());
        list.add(new Ogg());
        list.add(new Wav());
        list.add(new Webm());
        return list;
    }

    public Route(String path, RouteAction action, RouteGroup group) {
        this(path, METODO_DEFAULT, action, group);
    }

    public Route(String path, RouteAction action) {
        this(path, METODO_DEFAULT, action);
    }

    public Route(String path, String method, RouteAction action) {
        this(path, method, action, null);
    }

    /**
     * The group is assigned before setPath because createPath reads it to build the prefixed path.
     */
    public Route(String path, String method, RouteAction action, RouteGroup group) {
        this.group = group;
        setPath(path);
        setMethod(method);
        this.action = action;
    }

    public String getPath() {
        return path;
    }

    /**
     * Example: group path "/api" with original "/users" gives "/api/users", and with original "/"
     * gives "/api". A group path that is null, empty or "/" leaves the original unchanged.
     */
    protected void createPath() {
        String path = originalPath;
        if (group != null) {
            String prefixo = group.getPath();
            if (prefixo != null && !prefixo.isEmpty() && !prefixo.equals("/")) {
                if (!path.isEmpty() && !path.equals("/")) {
                    path = (prefixo + path);
                } else {
                    path = prefixo;
                }
            }
        }
        this.path = path;
    }

    public void setPath(String path) {
        // A leading slash is always added after PathUtil.removeTab, so "users" becomes "/users".
        this.originalPath = "/" + PathUtil.removeTab(path);
        createPath();
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        // Stored in upper case so "get" and "GET" are treated alike. A null method throws
        // NullPointerException here.
        this.method = method.toUpperCase();
    }

    public RouteAction getAction() {
        return action;
    }

    public void setAction(RouteAction action) {
        this.action = action;
    }

    @Override
    public int execute(Client client) throws InstantiationException, IllegalAccessException, Exception {
        // Needs a non-null action and returns whatever int that action produces.
        return action.execute(this, client);
    }

    public boolean compareTo(Client cliente) {
        return action.compareTo(this, cliente);
    }

    public RouteGroup getGroup() {
        return group;
    }

    public void setGroup(RouteGroup grupo) {
        this.group = grupo;
        createPath();
    }

    @Override
    public String toString() {
        if (action != null) {
            return action.toString(this);
        }
        return getPath() + " - " + getMethod();
    }

    @Override
    public boolean equals(Object obj) {
        // Compares only path and method, and passes no client.
        return obj != null && obj instanceof Route && this.equals(((Route) obj).getPath(), ((Route) obj).getMethod(), null);
    }

    public boolean equals(String path, String method, Client client) {
        return RouteUtil.compareTo(this, path, method, client);
    }

    /**
     * Only RouteAnnotation and RouteClassMethod actions give a reflective method; any other
     * action, or none, gives null.
     */
    public Method getControllerMethod() {
        RouteAction acao = getAction();
        if (acao != null) {
            if (acao instanceof RouteAnnotation) {
                return ((RouteAnnotation) acao).getMethod();
            } else if (acao instanceof RouteClassMethod) {
                return ((RouteClassMethod) acao).getMethod();
            }
        }
        return null;
    }

    /**
     * Only RouteAnnotation actions carry a controller object.
     */
    public Object getController() {
        RouteAction acao = getAction();
        if (acao != null) {
            if (acao instanceof RouteAnnotation) {
                return ((RouteAnnotation) acao).getController();
            }
        }
        return null;
    }

}
