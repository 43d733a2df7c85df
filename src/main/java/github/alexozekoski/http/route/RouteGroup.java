/*
 * Keeps a tree of routes and nested groups, fills it from annotated controller classes or
 * instances, folders, class resources and callbacks, and finds the route for a client request.
 * Lookup is depth-first: a group checks its own routes in list order before its subgroups, and the
 * first route whose compareTo(client) returns true wins. Each group stores its own prefix and
 * derives its full path from its ancestors. It recomputes that path for itself and everything
 * below whenever the prefix or the parent changes. The List<Route> methods act only on the group's
 * direct routes, and those that insert set each route's group link.
 */
package github.alexozekoski.http.route;

import github.alexozekoski.http.LogHttpServer;
import github.alexozekoski.http.middleware.Cors;
import github.alexozekoski.http.route.action.RouteAnnotation;
import github.alexozekoski.http.route.action.RouteCallback;
import github.alexozekoski.http.route.action.RouteCallbackAction;
import github.alexozekoski.http.route.action.RouteClassMethod;
import github.alexozekoski.http.route.action.RouteFile;
import github.alexozekoski.http.route.action.RouteResource;
import github.alexozekoski.http.route.track.RouteTrack;
import github.alexozekoski.http.server.Client;
import github.alexozekoski.http.util.PathUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class RouteGroup extends RouteMiddleware<RouteGroup> implements List<Route> {

    /**
     * Direct routes of this group, checked before any subgroup; size, get and the other List
     * methods see only these.
     */
    private final List<Route> routes;
    /**
     * Child groups, searched in the order added, after this group's routes.
     */
    private final List<RouteGroup> groups;
    /**
     * Full prefix derived by createPath from this group and its ancestors; null when no group in
     * the chain has a prefix.
     */
    private String path;
    /**
     * This group's own prefix as "/" followed by the removeTab result, or null when the group adds
     * no segment.
     */
    private String originalPath;
    /**
     * Parent group, null for a root; setGroup changes it and recomputes paths.
     */
    private RouteGroup group;

    public RouteGroup(String path){
        this.routes = new ArrayList<>();
        this.groups = new ArrayList<>();
        // At construction there is no parent and no route, so createPath sets path to this group's
        // own prefix alone.
        setPrefixo(path);
    }

    public RouteGroup(){
        this.routes = new ArrayList<>();
        this.groups = new ArrayList<>();
        setPrefixo(null);
    }

    public void addGroup(RouteGroup group) {
        this.groups.add(group);
        // Linking the parent after adding makes the child recompute its path with this group's
        // prefix in front.
        group.setGroup(this);
    }

    public RouteGroup addGroup(String path){
        RouteGroup grupo = new RouteGroup(path);
        addGroup(grupo);
        return grupo;
    } 

    /**
     * Pushes this group onto the track and returns on the first matching route after pushing that
     * route too. If nothing matches, it pops its own entry; failed subgroups have already popped
     * theirs. For a root with subgroup "api" whose second route matches, the list ends as [root,
     * api, route]; with no match it ends empty.
     */
    private boolean track(Client client, RouteTrack track){
        track.getRoutes().add(this);
        for (Route rota : routes) {
            if(rota.compareTo(client)){
                track.getRoutes().add(rota);
                return true;
            }
        }
        for (RouteGroup grupo : groups) {
            if(grupo.track(client, track))
                return true;
        }
        track.getRoutes().remove(track.getRoutes().size()-1);
        return false;
    }

    /**
     * A non-empty track always ends with the matched Route, which is stored on the client before
     * the track runs and returns its int result; 404 when nothing matched.
     */
    public int executeTrack(Client client)  throws Exception{
        RouteTrack track = track(client);
        if(!track.getRoutes().isEmpty()){
            Route route = (Route) track.getRoutes().get(track.getRoutes().size()-1);
            client.setRoute(route);
            return track.execute(client);            
        }else
            return 404;
    }

    /**
     * Overrides the base version, which returns null, with a fresh track filled by the depth-first
     * search.
     */
    public RouteTrack track(Client cliente) {
        RouteTrack track = new RouteTrack();
        track(cliente, track);
        return track;
    }

    public RouteGroup addGroup(Object controller){
        return addGroup(null, controller);
    }

    public RouteGroup addGroup(String path, Object controller){
        return (RouteGroup) addRoute(path, null, null, controller);
    }

    public RouteGroup addGroup(Class controller){
        return addGroup(null, controller);
    }

    public RouteGroup addGroup(String path, Class controller){
        return (RouteGroup) addRoute(path, null, null, controller);
    }

    /**
     * Reorders the arguments into addRoute's (path, method, function, controller) form, which
     * registers one route for the named method.
     */
    public Route addRoute(String path, String method, Class controller, String function){
        return (Route) addRoute(path, method, function, controller);
    }

    public Route addGet(String path, Object controller, String function){
        return (Route) addRoute(path, "GET", function, controller);
    }

    public Route addGet(Object controller, String function){
        return addGet(null, controller, function);
    }

    public Route addGet(String path, Class controller, String function){
        return (Route) addRoute(path, "GET", function, controller);
    }

    /**
     * Passes "" rather than null as path, which the Class branch of addRoute hands straight to the
     * Route.
     */
    public Route addGet(Class controller, String function){
        return (Route) addRoute("", "GET", function, controller);
    }

    public Route addPost(String path, Class controller, String function){
        return (Route) addRoute(path, "POST", function, controller);
    }

    public Route addPost(String path, Object controller, String function){
        return (Route) addRoute(path, "POST", function, controller);
    }

    public Route addPost(Class controller, String funcao){
        return (Route) addRoute("", "POST", funcao, controller);
    }

    public Route addFolder(File dir){
        return addFolder(dir, "", "GET");
    }
    public Route addFolder(String dir){
        return addFolder(new File(dir));
    }
    public Route addFolder(String path, String dir){
        return addFolder(new File(dir), path, "GET");
    }
    public Route addFolder(String path, File dir){
        return addFolder(dir, path, "GET");
    }

    /**
     * The prefix goes through removeTab in addRoute; a null prefix stays null.
     */
    public Route addFolder(File dir, String prefix, String method){
        return (Route) addRoute(prefix, method, null, dir);
    }

    public Route addResource(Class classe){
        return addResource(classe, "");
    }

    /**
     * The file name doubles as the route path, served by GET.
     */
    public Route addResource(Class classe, String file){
        Route rota = new Route(file, "GET", new RouteResource(classe, file));
        add(rota);
        return rota;    
    }

    public Route addroute(String path, String metodo, Object controler) throws Exception {
        return (Route) addRoute(path, metodo, null, controler);
    }

    /**
     * Wraps the action in a RouteCallback and adds the resulting route to this group.
     */
    public Route addCallback(String path, String method, RouteCallbackAction action){
        Route route = new Route(path, method, new RouteCallback(action));
        add(route);
        return route;
    }

    public RouteMiddleware addRoute(String path, String method, String function, Object controler) {
        if(controler == null) return null;
        if(controler instanceof Class){
            if(function!=null){
                try{
                    Route rota = new Route(path, method, new RouteClassMethod((Class) controler, function), this);
                    add(rota);
                    return rota;
                }catch(Exception ex){
                    LogHttpServer.printError(ex);
                }   
                return null;
            }else{
                RouteGroup grupo = this;
                // A non-null path puts the scanned routes in a new subgroup under that prefix;
                // null adds them here.
                if(path != null)
                    grupo = addGroup(path);                
                RoutePath pref = (RoutePath) ((Class)controler).getAnnotation(RoutePath.class);
                // When the class @RoutePath is present and not empty, it and the method value are
                // joined with "/" after removeTab; otherwise the method value is used as written.
                String prefix = pref==null?null:PathUtil.removeTab(pref.value());                
                // getMethods lists public methods, inherited ones included, in no set order, so
                // the order of these routes, which decides which one matches first, is not fixed.
                for (Method meth : ((Class)controler).getMethods()) {
                    RouteMethod pathMeth = meth.getAnnotation(RouteMethod.class);
                    if(pathMeth != null)
                        grupo.add(new Route((prefix!=null && !prefix.isEmpty())?(prefix+"/"+PathUtil.removeTab(pathMeth.value())):pathMeth.value(), pathMeth.method(), new RouteClassMethod((Class)controler, meth), this));
                }
                return grupo;
            }
        }else if(controler instanceof File){
            // A null path stays null rather than being cleaned.
            String prefix = path==null ? null : PathUtil.removeTab(path);
            Route rota = new Route(prefix, method, new RouteFile((File) controler), this);
            add(rota);
            return rota;
        }else{
            // Same scan as for a Class, but the routes call the methods on this controller
            // instance.
            if(function==null){
                RouteGroup grupo = this;
                if(path != null)
                    grupo = addGroup(path);                
                RoutePath pref = controler.getClass().getAnnotation(RoutePath.class);
                String prefix = pref==null?null:PathUtil.removeTab(pref.value());                
                for (Method met : controler.getClass().getMethods()) {
                    RouteMethod pathMeth = met.getAnnotation(RouteMethod.class);
                    if(pathMeth != null)
                        grupo.add(new Route((prefix!=null && !prefix.isEmpty())?(prefix+"/"+PathUtil.removeTab(pathMeth.value())):pathMeth.value(), pathMeth.method(), new RouteAnnotation(controler, met), this));
                }
                return grupo;
            }else{
                RoutePath pref = controler.getClass().getAnnotation(RoutePath.class);
                // Path, class @RoutePath and method value are joined with slashes. For path "a",
                // class "b" and method "c" the result is "a/b/c".
                String prefix = path==null?"":PathUtil.removeTab(path);
                prefix = pref==null?prefix:(prefix+(prefix.isEmpty()?"":"/")+PathUtil.removeTab(pref.value()));
                Route rota = null;
                // Every public method with this name is registered, so overloads each add a route,
                // each under the shared prefix and its own value. The last route added is returned,
                // or null if none matched.
                for (Method met : controler.getClass().getMethods()) {
                    if(met.getName().equals(function)) {
                        RouteMethod pathMeth = met.getAnnotation(RouteMethod.class);
                        // A method without @RouteMethod, or with an empty value, is reached at the
                        // prefix alone; the annotation's own method() is not read here, so the
                        // method argument, or GET when null, sets the verb.
                        String caminho = prefix;
                        if(pathMeth!=null)
                            caminho = prefix + ((pathMeth.value()!=null && !pathMeth.value().isEmpty())?((prefix.isEmpty()?"":"/")+PathUtil.removeTab(pathMeth.value())):"");
                            
                        rota = new Route(caminho, method==null?"GET":method, new RouteAnnotation(controler, met), this);                        
                        add(rota);
                    }
                }
                return rota;
            }
        }        
    }
    
    /**
     * The List methods from here on delegate to routes, so they ignore subgroups.
     */
    @Override
    public int size() {
        return routes.size();
    }

    @Override
    public boolean isEmpty() {
        return routes.isEmpty();
    }

    @Override
    public boolean contains(Object o) {
        return routes.contains(o);
    }

    @Override
    public Iterator<Route> iterator() {
        return routes.iterator();
    }

    @Override
    public Object[] toArray() {
        return routes.toArray();
    }

    @Override
    public <T> T[] toArray(T[] a) {
        return routes.toArray(a);
    }

    /**
     * Every add and set keeps the route's group link.
     */
    @Override
    public boolean add(Route e) {
        e.setGroup(this);
        return routes.add(e);
    }

    @Override
    public boolean remove(Object o) {
        // Removal leaves the removed route's group link as it was.
        return routes.remove(o);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return routes.containsAll(c);
    }

    @Override
    public boolean addAll(Collection<? extends Route> c) {
        // Each route is linked before the batch is added.
        c.forEach(e -> e.setGroup(this));
        return routes.addAll(c);
    }

    @Override
    public boolean addAll(int index, Collection<? extends Route> c) {
        c.forEach(e -> e.setGroup(this));
        return routes.addAll(index, c);
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        return routes.removeAll(c);
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        return routes.retainAll(c);
    }

    @Override
    public void clear() {
        routes.clear();
    }

    @Override
    public Route get(int index) {
        return routes.get(index);
    }

    @Override
    public Route set(int index, Route element) {
        element.setGroup(this);
        return routes.set(index, element);        
    }

    @Override
    public void add(int index, Route element) {
        element.setGroup(this);
        routes.add(index, element);
    }

    @Override
    public Route remove(int index) {
        return routes.remove(index);
    }

    @Override
    public int indexOf(Object o) {
        return routes.indexOf(o);
    }

    @Override
    public int lastIndexOf(Object o) {
        return routes.lastIndexOf(o);
    }

    @Override
    public ListIterator<Route> listIterator() {
        return routes.listIterator();
    }

    @Override
    public ListIterator<Route> listIterator(int index) {
        return routes.listIterator(index);
    }

    @Override
    public List<Route> subList(int fromIndex, int toIndex) {
        return routes.subList(fromIndex, toIndex);
    }

    /**
     * Same depth-first order as track, but only reports whether some route here or below matches,
     * recording nothing.
     */
    public boolean compareTo(Client cliente) {
        for (Route r : routes) {
            if(r.compareTo(cliente))
                return true;
        }
        for (RouteGroup grupo : groups) {
            if(grupo.compareTo(cliente)){
                return true;
            }
        }
        return false;
    }

    public String getPath(){
        return this.path;
    }

    /**
     * Concatenates the originalPath of each ancestor from the root down, skipping groups whose
     * prefix is null. With "/api" on the root, null on the middle group and "/v1" on the child,
     * the child gets "/api/v1"; with no prefix anywhere the result is null.
     */
    protected String getPrefixDeep(){
        String path = originalPath;
        if(path==null){
            if(group!=null){
                return group.getPrefixDeep();
            }else{
                return null;
            }
        }else{
            if(group!=null){
                String gp = group.getPrefixDeep();
                return (gp!=null)?(gp+path):path;
            }else{
                return path;
            }
        }
    }

    /**
     * Recomputes top-down so each route and subgroup sees this group's new path; needed after any
     * prefix or parent change.
     */
    protected void createPath(){
        this.path = getPrefixDeep();
        for (Route rota : routes) {
            rota.createPath();
        }
        for (RouteGroup grupo : groups) {
            grupo.createPath();
        }
    }

	/**
	 * Null clears this group's own segment, so its path comes from its ancestors only.
	 */
	public void setPrefixo(String prefixo) {
        this.originalPath=null;
        if(prefixo!=null){
            this.originalPath = "/"+PathUtil.removeTab(prefixo);
        }
        createPath();
    }
    
    /**
     * Lists this group's routes one per line, then each subgroup's text in turn.
     */
    @Override
    public String toString() {
        String res = "";
        for (Route rota : routes) {
            res += rota.toString()+"\n";
        }        
        for (RouteGroup grupo : groups) {
            res += grupo.toString();
        }
        return res;
    }

    public RouteGroup getGroup() {
        return group;
    }

    /**
     * Called by addGroup; recomputing here keeps this group and all its descendants in line with
     * the new parent's path.
     */
    public void setGroup(RouteGroup group) {
        this.group = group;
        createPath();
    }

    public Cors enableCors(){
        // All three CORS values default to "*".
        return enableCors("*", "*", "*");
    }

    public Cors enableCors(String accessControlAllowOrigin,
                                String accessControlAllowHeaders,
                                String accessControlAllowMethods){
        Cors cors = new Cors(accessControlAllowOrigin, accessControlAllowHeaders, accessControlAllowMethods);
        // Appended to this group's middleware list; the Cors object is returned to the caller.
        addMiddleware(cors);
        return cors;
    }

    public List<RouteGroup> getGroups() {
        return groups;
    }



    public void executeStatus(int status, Client client) throws Exception {
        Method[] methods = getClass().getMethods();
        for (Method method : methods) {
            RouteStatus rs = method.getAnnotation(RouteStatus.class);
            if(rs!=null){
                if(status == rs.value()){
                    RouteUtil.executeMethod(client,client.getRoute() ,method, this, method);
                }
            }
        }
    }
}
