/*
 * Maps names ending in .mid to audio/mid, served as ranged media.
 */
package github.alexozekoski.http.route.resource;

public class Midi extends BasicExtension {

  public Midi() {
    super(".mid", "audio/mid", true);
  }

}
