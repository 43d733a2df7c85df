/*
 * Treats an Integer route result as a status code and sends only headers, so returning 404 gives a
 * bare 404. Long and other number types return false.
 */
package github.alexozekoski.http.route.response;

import github.alexozekoski.http.route.Route;
import github.alexozekoski.http.server.Client;

public class ResponseNumber implements RouteResponse {

  @Override
  public boolean send(Client client, Route route, Object object) throws Exception {
    if (Integer.class.isInstance(object)) {
      client.getResponse().sendHeader(((Integer) object).intValue());
      return true;
    }
    
    return false;
  }

}
