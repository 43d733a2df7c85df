package github.alexozekoski.http.route.resource;

/**
 * Media type, so requests for these files are answered with byte-range support.
 */
public class Fly extends BasicExtension {

  public Fly() {
    super(".fly", "video/x-flv", true);
  }

}
