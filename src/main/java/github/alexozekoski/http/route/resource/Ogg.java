/*
 * Maps names ending in .ogg to audio/ogg, served as ranged media.
 */
package github.alexozekoski.http.route.resource;

public class Ogg extends BasicExtension {

  public Ogg() {
    super(".ogg", "audio/ogg", true);
  }

}
