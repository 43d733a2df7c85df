/*
 * Maps names ending in .js to application/javascript, sent whole without ranges.
 */
package github.alexozekoski.http.route.resource;

public class Js extends BasicExtension {

  public Js() {
    super(".js", "application/javascript", false);
  }

}
