/*
 * Matches a file or a named stream by a fixed name suffix and answers it with a fixed
 * Content-Type. The compareTo methods decide whether this handler applies, and the execute methods
 * then send the content. Media goes through RouteStreamResponse.sendMedia, which honours a Range
 * header. Other types are written whole in one response. The three fields can be changed through
 * setters, so a change affects every later match and send made by the same instance.
 */
package github.alexozekoski.http.route.resource;

import github.alexozekoski.http.route.Route;
import github.alexozekoski.http.route.response.ResponseInputStream;
import github.alexozekoski.http.server.Client;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class BasicExtension implements RouteFileExtension {

  private String extension;
  private String mimetype;
  private boolean isMedia;

  public BasicExtension(String extension, String mimetype, boolean isMedia) {
    this.extension = extension;
    this.mimetype = mimetype;
    this.isMedia = isMedia;
  }

  @Override
  public void execute(Route route, Client client, File file) throws IOException, Exception {
    // The Content-Type is put before any send, because both paths below write the headers from
    // this map.
    client.getResponse().getHeaders().put("Content-Type", mimetype);
    if (this.isMedia) {
      RouteStreamResponse.sendMedia(client, file);
    } else {
      // Headers go out first because sendFile copies raw bytes straight to the output stream and
      // writes no headers itself.
      client.getResponse().sendHeader();
      RouteStreamResponse.sendFile(file, client);
    }
  }

  @Override
  public boolean compareTo(Route route, Client cliente, File file) {
    // The match is case-sensitive, as endsWith is, so "clip.MP4" does not match ".mp4". The route
    // and the client are not consulted.
    if (file.getName().endsWith(extension)) {
      return true;
    }
    return false;
  }

  @Override
  public boolean compareTo(Route route, Client cliente, String name, InputStream inputStream,
      long length) throws Exception {
    return name.endsWith(this.extension);
  }

  @Override
  public void execute(Route route, Client client, String name, InputStream inputStream, long length)
      throws Exception {

    client.getResponse().getHeaders().put("Content-Type", this.mimetype);

    if (isMedia) {
      // A negative length means the size is unknown, so the stream is read fully into memory first
      // to learn its size for the Content-Range header.
      if (length >= 0) {
        RouteStreamResponse.sendMedia(client, length, inputStream);
      } else {
        RouteStreamResponse.sendMedia(client, inputStream);
      }
    } else {
      // A non-media stream is buffered whole and sent in one sendData call, without range
      // handling.
      byte[] bytesInput = ResponseInputStream.readInput(inputStream);
      client.getResponse().sendData(bytesInput);
    }

  }

  @Override
  public boolean isMedia(Route route, Client client, File file) throws Exception {
    // Returns the configured flag regardless of the route, client or file passed in.
    return isMedia;
  }
  
  @Override
  public boolean isMedia(Route route, Client client, String name, InputStream inputStream,
      long length) throws Exception {
    return isMedia;
  }

  public String getExtension() {
    return extension;
  }

  public void setExtension(String extension) {
    this.extension = extension;
  }

  public String getMimetype() {
    return mimetype;
  }

  public void setMimetype(String mimetype) {
    this.mimetype = mimetype;
  }

  public void setIsMedia(boolean isMedia) {
    this.isMedia = isMedia;
  }

}
