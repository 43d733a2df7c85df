/*
 * Maps names ending in .mp3 to audio/mpeg, served as ranged media.
 */
package github.alexozekoski.http.route.resource;

public class Mp3 extends BasicExtension {

  public Mp3() {
    super(".mp3", "audio/mpeg", true);
  }

}
