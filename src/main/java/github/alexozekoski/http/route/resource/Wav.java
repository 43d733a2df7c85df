/*
 * Maps names ending in .wav to audio/wav, served as ranged media.
 */
package github.alexozekoski.http.route.resource;

public class Wav extends BasicExtension {

  public Wav() {
    super(".wav", "audio/wav", true);
  }

}
