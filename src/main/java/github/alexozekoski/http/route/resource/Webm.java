/*
 * Maps names ending in .webm to video/webm, served as ranged media.
 */
package github.alexozekoski.http.route.resource;

public class Webm extends BasicExtension {

  public Webm() {
    super(".webm", "video/webm", true);
  }

}
