/*
 * Maps names ending in .mkv to video/x-matroska, served as ranged media.
 */
package github.alexozekoski.http.route.resource;

public class Mkv extends BasicExtension {

  public Mkv() {
    super(".mkv", "video/x-matroska", true);
  }

}
