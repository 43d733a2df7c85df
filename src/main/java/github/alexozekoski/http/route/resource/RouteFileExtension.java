/*
 * Contract for per-type content handlers. compareTo decides whether a handler accepts a file or a
 * named stream, execute sends it to the client, and isMedia reports whether it is served as media.
 * Each method comes in a File form and in a stream form that takes a name and a length.
 */
package github.alexozekoski.http.route.resource;

import github.alexozekoski.http.route.Route;
import github.alexozekoski.http.server.Client;

import java.io.File;
import java.io.InputStream;

public interface RouteFileExtension {

  boolean compareTo(Route route, Client cliente, File out) throws Exception;

  boolean compareTo(Route route, Client cliente, String name, InputStream inputStream, long length)
      throws Exception;

  void execute(Route route, Client cliente, File out) throws Exception;

  void execute(Route route, Client cliente, String name, InputStream inputStream, long length)
      throws Exception;

  boolean isMedia(Route route, Client client, File file) throws Exception;


  boolean isMedia(Route route, Client client, String name, InputStream inputStream, long length)
      throws Exception;


}
