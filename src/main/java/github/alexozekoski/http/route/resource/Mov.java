/*
 * Maps names ending in .mov to video/quicktime, served as ranged media.
 */
package github.alexozekoski.http.route.resource;

public class Mov extends BasicExtension {

  public Mov() {
    super(".mov", "video/quicktime", true);
  }

}
