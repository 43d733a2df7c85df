/*
 * Streams a multipart/x-mixed-replace response to one client, using a random 32-character
 * boundary. sendHeaders must run first: it sets no-cache headers, sends status 200 and writes the
 * opening boundary line. Each send then writes one part's Content-Type, an optional
 * Content-Length, the body and the next boundary. As a RouteResponse it only sends the headers of
 * a returned Multipart, so parts are written later by whoever holds that instance. close closes
 * the whole client connection.
 */
package github.alexozekoski.http.route.response;

import github.alexozekoski.http.route.Route;
import github.alexozekoski.http.server.Client;
import github.alexozekoski.http.server.Response;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;

public class Multipart implements RouteResponse {

  private String boundary;
  private Client client;
  Thread timeout;

  public Multipart(Client client) {
    boundary = UUID.randomUUID().toString().replace("-", "");
    this.client = client;
  }

  /**
   * Writes the same file as two consecutive parts.
   */
  public void send2(File file, String type) throws IOException {
    send(file, type);
    send(file, type);
  }

  public void send(File file, String type) throws IOException {
    // The whole file is read into memory before the part is written.
    byte[] datas = Files.readAllBytes(file.toPath());
    send(datas, type);
  }

  public void send(byte[] data, String type) throws IOException {
    // For type "image/jpeg" and 2048 bytes, the head is "Content-Type:
    // image/jpeg\r\nContent-Length: 2048\r\n\r\n". Null data gives no length and no body.
    String head = "Content-Type: " + type + "\r\n"
        + ((data != null) ? ("Content-Length: " + data.length + "\r\n\r\n") : ("\r\n"));

    client.getResponse().write(head.getBytes());
    if (data != null) {
      client.getResponse().write(data);
    }
    // Each part ends with a boundary line, so after sendHeaders the output always sits just past a
    // boundary, ready for the next part.
    client.getResponse().write(("\r\n--" + boundary + "\r\n").getBytes());
  }

  @Override
  public boolean send(Client client, Route route, Object object) throws Exception {
    // Any Multipart result is accepted, and it is that object's boundary that goes out, not this
    // instance's.
    if (object instanceof Multipart) {
      System.out.println("asdasd");
      ((Multipart) object).sendHeaders(client.getResponse());
      return true;
    }
    return false;
  }

  public void sendHeaders() throws IOException, Exception {
    sendHeaders(client.getResponse());
  }

  public void sendHeaders(Response response) throws IOException, Exception {
    response.getHeaders().put("Expire", "-1");
    response.getHeaders().put("Content-Type", "multipart/x-mixed-replace;boundary=" + boundary);
    response.getHeaders().put("Cache-Control",
        "no-store, no-cache, must-revalidate, pre-check=0, post-check=0, max-age=0");

    // Headers must be in the map before sendHeader(200) writes them; the opening boundary follows
    // right after.
    response.sendHeader(200);

    response.write(("--" + boundary + "\r\n").getBytes());
  }


  public String getBoundary() {
    return boundary;
  }

  /**
   * The boundary must be set before sendHeaders, because it appears both in Content-Type and in
   * every delimiter line.
   */
  public void setBoundary(String boundary) {
    this.boundary = boundary;
  }

  public void close() throws IOException {
    client.close();
  }

  public Client getClient() {
    return client;
  }

  public void setClient(Client client) {
    this.client = client;
  }
}
