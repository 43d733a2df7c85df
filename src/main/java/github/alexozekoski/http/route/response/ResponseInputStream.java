/*
 * Handles route results that are InputStreams by passing them to the response's sendInputStream
 * with the current response code, the route path and a length of -1. Also provides readInput,
 * which the resource handlers use to buffer a whole stream into memory before sending it.
 */
package github.alexozekoski.http.route.response;

import github.alexozekoski.http.LogHttpServer;
import github.alexozekoski.http.route.Route;
import github.alexozekoski.http.server.Client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ResponseInputStream implements RouteResponse {

  @Override
  public boolean send(Client client, Route route, Object object) throws Exception {
    if (object instanceof InputStream) {
      client.getResponse().sendInputStream(client.getResponse().getResponseCode(), route.getPath(),
          (InputStream) object, -1);
      return true;
    }
    return false;
  }

  /**
   * Reads until a read returns 0 or -1 and closes the input, also on failure. Returns null on
   * IOException, which callers must handle.
   */
  public static byte[] readInput(InputStream inputStream) {
    try (inputStream) {
      // Reads in 1 KiB chunks, so 2500 bytes take reads of 1024, 1024 and 452.
      int bufferSize = 1024;
      byte[] buffer = new byte[bufferSize];
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

      int length;
      while ((length = inputStream.read(buffer)) > 0) {
        byteArrayOutputStream.write(buffer, 0, length);
      }
      byte[] byteArray = byteArrayOutputStream.toByteArray();
      byteArrayOutputStream.close();
      return byteArray;
    } catch (IOException e) {
      LogHttpServer.printError(e);
      return null;
    }
  }

}
