/*
 * Middleware that puts the three CORS allow headers on responses at group level and answers
 * OPTIONS requests itself. The values default to "*" through the chained constructors. The setters
 * change the values for requests handled afterwards. The route-level hooks do nothing and return
 * true.
 */
package github.alexozekoski.http.middleware;

import github.alexozekoski.http.route.Route;
import github.alexozekoski.http.route.RouteGroup;
import github.alexozekoski.http.server.Client;

import java.io.IOException;

public class Cors implements Middleware{

    private String accessControlAllowOrigin;

    private String accessControlAllowHeaders;

    private String accessControlAllowMethods;

    public Cors() {
        this("*");
    }

    /**
     * Only the origin is given here; the allowed headers and methods both become "*".
     */
    public Cors(String accessControlAllowOrigin) {
        this(accessControlAllowOrigin, "*", "*");
    }

    public Cors(String accessControlAllowOrigin, String accessControlAllowHeaders) {
        this(accessControlAllowOrigin, accessControlAllowHeaders, "*");
    }

    /**
     * The only constructor that assigns the fields; every other constructor chains to it.
     */
    public Cors(String accessControlAllowOrigin, String accessControlAllowHeaders, String accessControlAllowMethods) {
        this.accessControlAllowOrigin = accessControlAllowOrigin;
        this.accessControlAllowHeaders = accessControlAllowHeaders;
        this.accessControlAllowMethods = accessControlAllowMethods;
    }

    public String getAccessControlAllowOrigin() {
        return accessControlAllowOrigin;
    }

    public void setAccessControlAllowOrigin(String accessControlAllowOrigin) {
        this.accessControlAllowOrigin = accessControlAllowOrigin;
    }

    public String getAccessControlAllowHeaders() {
        return accessControlAllowHeaders;
    }

    public void setAccessControlAllowHeaders(String accessControlAllowHeaders) {
        this.accessControlAllowHeaders = accessControlAllowHeaders;
    }

    public String getAccessControlAllowMethods() {
        return accessControlAllowMethods;
    }

    public void setAccessControlAllowMethods(String accessControlAllowMethods) {
        this.accessControlAllowMethods = accessControlAllowMethods;
    }
    
    @Override
    public boolean up(Client clnt, RouteGroup rote) throws IOException, Exception {
        clnt.getResponse().getHeaders().put("Access-Control-Allow-Origin", accessControlAllowOrigin);
        clnt.getResponse().getHeaders().put("Access-Control-Allow-Headers", accessControlAllowHeaders);
        clnt.getResponse().getHeaders().put("Access-Control-Allow-Methods", accessControlAllowMethods);
        if ("OPTIONS".equals(clnt.getRequest().getMethod())) {
            clnt.getResponse().sendHeader(204);
            return false;
        } else {
            return true;
        }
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
