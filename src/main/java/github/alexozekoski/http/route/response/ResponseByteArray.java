/*
 * Sends a byte-array route result as the response body; other results return false.
 */
package github.alexozekoski.http.route.response;

import github.alexozekoski.http.route.Route;
import github.alexozekoski.http.server.Client;

public class ResponseByteArray implements RouteResponse {

  @Override
  public boolean send(Client client, Route route, Object ob) throws Exception {

    if (ob instanceof byte[] data) {
      client.getResponse().sendData(data);
      return true;
    }

    return false;
  }

}
