/*
 * Maps names ending in .flac to audio/flac, served as ranged media.
 */
package github.alexozekoski.http.route.resource;

public class Flac extends BasicExtension {

  public Flac() {
    super(".flac", "audio/flac", true);
  }

}
