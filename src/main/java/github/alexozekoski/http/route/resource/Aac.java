/*
 * Maps names ending in .aac to audio/aac, served as ranged media.
 */
package github.alexozekoski.http.route.resource;

public class Aac extends BasicExtension {

  public Aac() {
    super(".aac", "audio/aac", true);
  }

}
