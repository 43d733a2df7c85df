package github.alexozekoski.http.route.action;

import github.alexozekoski.http.route.Route;
import github.alexozekoski.http.route.RouteAction;
import github.alexozekoski.http.server.Client;

import java.io.File;
import java.io.IOException;

/**
 * Implementation of {@link RouteAction} that allows serving static files
 * from a directory through a registered route.
 * 
 * <p>Handles paths for subdirectories and serves the requested file if it exists.</p>
 */
public class RouteFile implements RouteAction {

    private File file;

    /**
     * Creates an action that serves files from the specified directory.
     * 
     * @param file the root directory from which the files will be served
     */
    public RouteFile(File file) {
        this.file = file;
    }

    /**
     * Checks whether this route (prefix) and the requested path correspond,
     * and whether the target file exists.
     * 
     * @param route the route being compared (prefix, ex: "/static")
     * @param cliente the current HTTP client
     * @return {@code true} if the file considering the rest of the path exists
     */
    @Override
    public boolean compareTo(Route route, Client cliente) {
        if (!route.getMethod().equals(cliente.getRequest().getMethod())) {
            return false;
        }
        String path = cliente.getRequest().getPath();
        // The prefix must end at a "/", so route "/static" does not accept "/staticfoo/x".
        if (path.startsWith(route.getPath().endsWith("/") ? route.getPath() : route.getPath() + "/")) {
            String name = path.substring(route.getPath().length());
            File file = new File(this.file, name);
            // isInside rejects names such as "../" that resolve outside the root directory.
            return file.exists() && file.isFile() && isInside(file);
        }
        return false;
    }

    /**
     * Serves the requested file.
     * 
     * @param rota the registered route (prefix)
     * @param cliente the current HTTP client
     * @return 200 if sent successfully, 404 otherwise
     */
    @Override
    public int execute(Route rota, Client cliente) throws IOException, Exception {
        String path = cliente.getRequest().getPath();
        String name = path.substring(rota.getPath().length());
        File file = new File(this.file, name);
        // Checked again here because execute recomputes the file from the path instead of reusing
        // the compareTo result.
        if (!isInside(file)) {
            return 404;
        }
        return cliente.getResponse().sendFile(file) ? 200 : 404;
    }

    private boolean isInside(File target) {
        try {
            String base = this.file.getCanonicalPath();
            String path = target.getCanonicalPath();
            // Appending the separator stops "/base2" from passing as inside "/base".
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.equals(base) || path.startsWith(prefix);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Generates a textual representation of all files that will be served
     * from this route, including in subdirectories.
     * 
     * @param rota the route used as prefix
     * @return list of "/path/file - METHOD" joined by newlines
     */
    @Override
    public String toString(Route rota) {
        return this.toString(file, file.getName(), rota, false);
    }

    private String toString(File file, String pasta, Route route, boolean nested) {
        File[] arquivos = file.listFiles();
        if (arquivos == null) {
            // Reached when the root is not a readable directory.
            return "/" + pasta + "/*";
        }
        String dir = "";
        for (File arq : arquivos) {
            if (arq.isDirectory()) {
                String buscado = this.toString(arq, nested ? pasta + "/" + arq.getName() : arq.getName(), route, true);
                if (buscado != null) {
                    dir += buscado;
                }
            } else {
                String nomeArquivo = nested ? pasta + "/" + arq.getName() : arq.getName();
                dir += (route.getPath().equals("/") ? route.getPath() : route.getPath() + "/") + nomeArquivo + " - " + route.getMethod() + "\n";
            }
        }
        return dir;
    }

}
