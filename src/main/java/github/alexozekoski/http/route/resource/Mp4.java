/*
 * Maps names ending in .mp4 to video/mp4, served as ranged media.
 */
package github.alexozekoski.http.route.resource;

public class Mp4 extends BasicExtension {

  public Mp4() {
    super(".mp4", "video/mp4", true);
  }

}
