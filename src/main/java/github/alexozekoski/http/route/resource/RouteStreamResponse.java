/*
 * Static helpers that copy files and streams to a client's response output. sendFile and
 * sendInputStream copy raw bytes and write no headers. The sendMedia variants set keep-alive and
 * Accept-Ranges headers and read the request's Range header through rangeStart. They answer 416
 * when the start lies past the end, 206 with the tail from the requested start, or the whole body
 * otherwise. The byte-array form slices data already in memory. The stream form skips to the start
 * and sends headers with the length before copying.
 */
package github.alexozekoski.http.route.resource;

import github.alexozekoski.http.LogHttpServer;
import github.alexozekoski.http.route.response.ResponseInputStream;
import github.alexozekoski.http.server.Client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class RouteStreamResponse {

  /**
   * The cap is 5 MiB (5,242,880 bytes). It is public and mutable, so changing it affects every
   * later copy.
   */
  public static int INPUT_STREAM_BUFFER_SIZE = 1024 * 1024 * 5;

  public static void sendFile(File file, Client client) throws FileNotFoundException, IOException {
    sendFile(file, client.getResponse().getOutputStream());
  }

  public static void sendFile(File file, OutputStream outputStream)
      throws FileNotFoundException, IOException {
    final FileInputStream input = new FileInputStream(file);
    sendInputStream(file.length(), input, outputStream);
    input.close();
  }

  public static void sendInputStream(long length, InputStream input, OutputStream outputStream)
      throws IOException {
    try {
      // The buffer holds at most INPUT_STREAM_BUFFER_SIZE bytes; longer streams are copied in
      // several reads.
      final byte[] buffer = new byte[(int) Math.min(length, INPUT_STREAM_BUFFER_SIZE)];
      int lidos = 0;
      // The loop copies until a read returns 0 or -1, so length only sizes the buffer and does not
      // limit the copy. A 12 MiB file is copied in reads of up to 5 MiB. With length 0 the buffer
      // is empty, read returns 0 at once and nothing is written.
      do {
        lidos = input.read(buffer);
        if (lidos > 0) {
          outputStream.write(buffer, 0, lidos);
        }
      } while (lidos > 0);
    } catch (Exception ex) {
      // On failure the input is closed, the error is logged as a warning and rethrown; the output
      // is not flushed.
      input.close();
      LogHttpServer.printWarning(ex);
      throw ex;
    }
    outputStream.flush();
    input.close();
  }

  public static byte[] inputStream(long length, InputStream input) throws IOException {
    // Fills exactly length bytes, or fewer if the stream ends first. With length 10 and a 6-byte
    // stream, the last 4 bytes stay zero.
    final byte[] buffer = new byte[(int) length];
    try {
      int position = 0;
      int lidos = 0;
      do {
        lidos = input.read(buffer, position, (buffer.length - position));
        if (lidos > 0) {
          position += lidos;
        }
      } while (lidos >= 0 && position < buffer.length);
    } catch (Exception ex) {
      input.close();
      LogHttpServer.printWarning(ex);
      throw ex;
    }
    input.close();
    return buffer;
  }

  public static void sendMedia(Client client, File file) throws IOException, Exception {
    final FileInputStream input = new FileInputStream(file);
    try {
      // The finally block closes the file even if sending fails partway.
      sendMedia(client, file.length(), input);
    } finally {
      input.close();
    }
  }


  public static void sendMedia(Client client, InputStream inputStream)
      throws IOException, Exception {
    // The whole stream is held in memory so its size is known for the Content-Range header.
    byte[] data = ResponseInputStream.readInput(inputStream);
    sendMedia(client, data);
  }

  public static void sendMedia(Client client, byte[] data) throws IOException, Exception {
    client.getResponse().getHeaders().put("Connection", "keep-alive");
    client.getResponse().getHeaders().put("Accept-Ranges", "bytes");
    client.getResponse().getHeaders().put("Keep-Alive", "timeout=5");

    String rang = client.getRequest().getHeaders().get("Range");

    long length = data.length;
    // -1 means no Range header or an unparseable one, which gives the full body.
    long init = (rang != null) ? rangeStart(rang, data.length) : -1;

    if (init >= data.length) {
      client.getResponse().getHeaders().put("Content-Range", "bytes */" + data.length);
      client.getResponse().sendHeader(416);
      return;
    }

    // Only the start is used and any end position is ignored. With 100 bytes and "bytes=40-", the
    // reply is 206 with "bytes 40-99/100" and 60 bytes.
    if (init >= 0) {
      client.getResponse().setResponseCode(206);

      client.getResponse().getHeaders().put("Content-Range",
          "bytes " + init + "-" + (data.length - 1) + "/" + data.length);

      length = data.length - init;
    } else {
      // Without a usable range, the full body is sent with the default response code and a
      // Content-Range covering all bytes.
      init = 0;
      client.getResponse().getHeaders().put("Content-Range",
          "bytes 0-" + (data.length - 1) + "/" + data.length);
    }
    client.getResponse().sendData(data, (int) init, (int) length);

  }

  public static void sendMedia(Client client, long size, InputStream input)
      throws IOException, Exception {
    client.getResponse().getHeaders().put("Connection", "keep-alive");
    client.getResponse().getHeaders().put("Accept-Ranges", "bytes");
    client.getResponse().getHeaders().put("Keep-Alive", "timeout=5");

    String rang = client.getRequest().getHeaders().get("Range");


    long length = size;
    long init = (rang != null) ? rangeStart(rang, size) : -1;

    if (init >= size) {
      // The input is closed here because no copy will run to close it.
      input.close();
      client.getResponse().getHeaders().put("Content-Range", "bytes */" + size);
      client.getResponse().sendHeader(416);
      return;
    }

    if (init >= 0) {
      client.getResponse().setResponseCode(206);

      // Advances the stream to the first requested byte, so the copy below starts at init.
      input.skip(init);

      client.getResponse().getHeaders().put("Content-Range",
          "bytes " + init + "-" + (size - 1) + "/" + size);

      length = size - init;

    } else {

      client.getResponse().getHeaders().put("Content-Range", "bytes 0-" + (size - 1) + "/" + size);

    }

    // The header carries the tail length, and sendInputStream then copies from the stream until it
    // ends.
    client.getResponse().sendHeaderLength(length);

    sendInputStream(length, input, client.getResponse().getOutputStream());

  }

  /**
   * Returns the first byte position of a "bytes=" range, -1 if the header cannot be
   * parsed, or a value not below {@code size} if the range cannot be satisfied.
   */
  private static long rangeStart(String range, long size) {
    String spec = range.trim();
    // The "bytes=" prefix is optional, so "40-" is read the same as "bytes=40-".
    if (spec.startsWith("bytes=")) {
      spec = spec.substring(6).trim();
    }
    // Only the first dash counts, so "bytes=0-5,10-20" yields start 0 and sends from 0 to the end.
    int dash = spec.indexOf('-');
    String start = (dash >= 0 ? spec.substring(0, dash) : spec).trim();
    try {
      if (start.isEmpty()) {
        if (dash < 0) {
          return -1;
        }
        // Suffix form: with size 100, "bytes=-30" gives 70 and "bytes=-500" gives 0. "bytes=-0"
        // gives size, which leads to 416.
        long suffix = Long.parseLong(spec.substring(dash + 1).trim());
        if (suffix <= 0) {
          return size;
        }
        return Math.max(0, size - suffix);
      }
      long init = Long.parseLong(start);
      if (init < 0) {
        return -1;
      }
      return init;
    } catch (NumberFormatException ex) {
      // Non-numeric input such as "bytes=abc-" gives -1, so the full body is sent.
      return -1;
    }
  }

}
