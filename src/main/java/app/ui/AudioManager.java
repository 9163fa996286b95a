/*
 * Static facade over one sound-effect manager and one music manager. loadBaseDir reads soundfx.xml
 * and music.xml from a directory and sets the initialized flag. Before that, and after dispose,
 * the play, stop and update calls return without doing anything. playSound drops repeats of the
 * same id inside a time window, tracked per id in lastPlayTimes, except for a fixed set of ids.
 * updateMusic has to be called repeatedly with the elapsed time to move the music through fade-in,
 * crossfade and fade-out.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.TimeUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class AudioManager {
  private static final SfxManager soundEffects = new SfxManager();
  private static final MusicManager music = new MusicManager();

  /**
   * Checked first by playSound, stopSounds, playMusic, stopMusic and updateMusic; set by
   * loadBaseDir and cleared by dispose.
   */
  private static boolean initialized = false;

  // sound ids that are never throttled
  private static final Set unthrottledIds = new HashSet();

  static {
    // Ids 1 to 4 skip the repeat check in playSound and never get a timestamp in lastPlayTimes.
    unthrottledIds.add(Integer.valueOf(1));
    unthrottledIds.add(Integer.valueOf(2));
    unthrottledIds.add(Integer.valueOf(3));
    unthrottledIds.add(Integer.valueOf(4));
  }

  public static void loadBaseDir(String baseDir) {
    FileHandle dir = Gdx.files.absolute(baseDir);
    // A missing directory is only logged; both loads still run and the flag is still set.
    if (!dir.exists()) Gdx.app.log("Audio", "BaseDir não existe: " + baseDir);
    soundEffects.load(baseDir, "soundfx.xml");
    music.load(baseDir, "music.xml");
    initialized = true;
    // Clearing the timestamps lets every sound play at once after a reload.
    lastPlayTimes.clear();
  }

  public static void dispose() {
    soundEffects.stopAllLoops();
    // Each sound is disposed inside its own try, so an exception from one does not stop the rest
    // from being released.
    for (Sound sound : (Collection<Sound>) soundEffects.loadedSounds.values()) {
      try {
        sound.dispose();
      } catch (Exception e) {}
    }
    soundEffects.loadedSounds.clear();
    soundEffects.groups.clear();
    MusicManager.disposeMusic(music.currentMusic);
    MusicManager.disposeMusic(music.nextMusic);
    music.currentMusic = null;
    music.nextMusic = null;
    music.state = MusicState.STOPPED;
    music.settings.clear();
    music.fadeDuration = 0.0F;
    music.fadeProgress = 0.0F;
    music.nextFadeDuration = 0.0F;
    music.nextFadeProgress = 0.0F;
    // Unlike stopMusic, this also clears the music settings and the loaded sounds, so loadBaseDir
    // must run again before anything plays.
    initialized = false;
    lastPlayTimes.clear();
  }

  public static void setSoundVolume(float v) {
    soundEffects.masterVolume = SfxManager.clamp01(v);
  }

  public static void setMusicVolume(float v) {
    music.masterVolume = MusicManager.clamp01(v);
    music.updateFade();
  }


  private static boolean throttleEnabled = true;
  private static long minRepeatMillis = 1500L;
  /**
   * Maps a sound id to the TimeUtils.millis value of its last accepted play.
   */
  private static final Map lastPlayTimes = new HashMap<>();

  public static void playSound(int id) {
    if (!initialized) return;
    if (unthrottledIds.contains(Integer.valueOf(id))) {
      soundEffects.play(id);
      return;
    }
    if (throttleEnabled && minRepeatMillis > 0L) {
      long now = TimeUtils.millis();
      Long last = (Long)lastPlayTimes.get(Integer.valueOf(id));
      // Example with 1500 ms: id 7 is accepted at 10000. A call at 11000 (gap 1000) is dropped
      // without updating the time. A call at 11600 (gap 1600) plays and stores 11600.
      if (last != null && now - last.longValue() < minRepeatMillis) return;
      lastPlayTimes.put(Integer.valueOf(id), Long.valueOf(now));
    }
    soundEffects.play(id);
  }

  public static void stopSounds() {
    if (!initialized)
      return;
    soundEffects.stopAllLoops();
  }

  public static void playMusic(int id) {
    if (!initialized)
      return;
    music.play(id);
  }

  public static void stopMusic() {
    if (!initialized)
      return;
    // Stops at once with no fade, keeping the loaded music settings and master volume.
    MusicManager.disposeMusic(music.currentMusic);
    MusicManager.disposeMusic(music.nextMusic);
    music.currentMusic = null;
    music.nextMusic = null;
    music.state = MusicState.STOPPED;
    music.fadeDuration = 0.0F;
    music.fadeProgress = 0.0F;
    music.nextFadeDuration = 0.0F;
    music.nextFadeProgress = 0.0F;
  }

  public static void updateMusic(float dt) {
    if (!initialized) return;
    // A zero or negative step is ignored, so the progress counters only ever count down.
    if (dt <= 0.0F) return;
    switch (MusicStateSwitch.cases[music.state - 1]) {
      case 1: {
        // fade in
        if (music.currentMusic == null) {
          music.state = MusicState.STOPPED;
          return;
        }
        music.fadeProgress -= dt;
        if (music.fadeProgress <= 0.0F) {
          music.fadeProgress = 0.0F;
          music.state = MusicState.PLAYING;
          music.applyVolume(music.currentMusic, music.currentVolume, 1.0F);
          return;
        }
        // t climbs from 0 to 1; with fadeDuration 2 and fadeProgress 0.5 left, t = 1 - 0.25 =
        // 0.75.
        float t = 1.0F - music.fadeProgress / MusicManager.minNonZero(music.fadeDuration);
        music.applyVolume(music.currentMusic, music.currentVolume, t);
        return;
      }
      case 2:
        return;
      case 3:
        // crossfade from the current track to the next one
        if (music.currentMusic != null && music.nextMusic != null) {
          music.nextFadeProgress -= dt;
          if (music.nextFadeProgress <= 0.0F) {
            music.nextFadeProgress = 0.0F;
            // On completion the old track is released and the incoming one, with its volume,
            // becomes current.
            MusicManager.disposeMusic(music.currentMusic);
            music.currentMusic = music.nextMusic;
            music.currentVolume = music.nextVolume;
            music.nextMusic = null;
            music.state = MusicState.PLAYING;
            music.applyVolume(music.currentMusic, music.currentVolume, 1.0F);
            return;
          }
          float t = 1.0F - music.nextFadeProgress / MusicManager.minNonZero(music.nextFadeDuration);
          // The two volumes mirror each other: with nextFadeDuration 4 and 1 left, t = 0.75, so
          // the old track is scaled by 0.25 and the new one by 0.75.
          music.applyVolume(music.currentMusic, music.currentVolume, 1.0F - t);
          music.applyVolume(music.nextMusic, music.nextVolume, t);
          return;
        }
        // If either track is gone mid-crossfade, the incoming one is dropped and the state falls
        // back to playing or stopped.
        MusicManager.disposeMusic(music.nextMusic);
        music.nextMusic = null;
        music.state = music.currentMusic == null ? MusicState.STOPPED : MusicState.PLAYING;
        music.updateFade();
        return;
      case 4: {
        // fade out, then stop
        if (music.currentMusic == null) {
          music.state = MusicState.STOPPED;
          return;
        }
        music.fadeProgress -= dt;
        if (music.fadeProgress <= 0.0F) {
          music.fadeProgress = 0.0F;
          MusicManager.disposeMusic(music.currentMusic);
          music.currentMusic = null;
          music.state = MusicState.STOPPED;
          return;
        }
        // t falls from 1 to 0; with fadeDuration 2 and 0.5 left, the track plays at a scale of
        // 0.25.
        float t = music.fadeProgress / MusicManager.minNonZero(music.fadeDuration);
        music.applyVolume(music.currentMusic, music.currentVolume, t);
        break;
      }
      default:
        break;
    }
  }
}
