package github.alexozekoski.http.route.resource;

/**
 * Non-media type, sent whole with no range handling.
 */
public class Html extends BasicExtension {

  public Html() {
    super(".html", "text/html", false);
  }

}
