/*
 * Sends Gson JsonElement route results, JsonNull included, through the response's sendJson; any
 * other result returns false.
 */
package github.alexozekoski.http.route.response;

import com.google.gson.JsonElement;

import github.alexozekoski.http.route.Route;
import github.alexozekoski.http.server.Client;

import java.io.IOException;

public class ResponseJson implements RouteResponse {

  @Override
  public boolean send(Client client, Route route, Object ob) throws IOException, Exception {

    if (ob instanceof JsonElement) {
      client.getResponse().sendJson((JsonElement) ob);
      return true;
    }
    
    return false;
  }

}
