/*
 * Handles File route results: a missing file gets a bare 404 and still counts as handled, and an
 * existing file goes to the response's sendFile.
 */
package github.alexozekoski.http.route.response;

import github.alexozekoski.http.route.Route;
import github.alexozekoski.http.server.Client;

import java.io.File;

public class ResponseFile implements RouteResponse {

  @Override
  public boolean send(Client client, Route route, Object ob) throws Exception {

    if (ob instanceof File file) {
      if (!file.exists()) {
        client.getResponse().sendHeader(404);
        return true;
      }
      client.getResponse().sendFile(file);
      return true;
    }

    return false;
  }
}
