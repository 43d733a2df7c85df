/*
 * Maps names ending in .flv to video/x-flv, served as ranged media.
 */
package github.alexozekoski.http.route.resource;

public class Flv extends BasicExtension {

  public Flv() {
    super(".flv", "video/x-flv", true);
  }

}
