/*
 * Maps names ending in .avi to video/x-msvideo, served as ranged media.
 */
package github.alexozekoski.http.route.resource;

public class Avi extends BasicExtension {

  public Avi() {
    super(".avi", "video/x-msvideo", true);
  }

}
