/*
 * Maps names ending in .css to text/css, sent whole without ranges.
 */
package github.alexozekoski.http.route.resource;

public class Css extends BasicExtension {

  public Css() {
    super(".css", "text/css", false);
  }

}
