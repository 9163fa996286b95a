/*
 * Reads music settings from an XML file into a map keyed by id, then plays them through libGDX
 * Music with fades. play finds a setting's audio file and then does one of three things: it fades
 * in a first track, crossfades to a second one, or fades out when the id has no setting.
 * updateFade turns the state and the remaining fade seconds into volumes through applyVolume,
 * which also applies masterVolume. load must run before play so that basePath and settings are
 * set.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.XmlReader;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Gerenciamento de músicas com fade-in, fade-out e crossfade.
 */
final class MusicManager {

    /**
     * Joined to file names by plain concatenation with no separator added, so it must already end
     * with one.
     */
    String basePath;

    /**
     * Maps an Integer setting id to a MusicSetting; it is rebuilt on each load, and a repeated id
     * keeps the last entry parsed.
     */
    final Map settings = new HashMap();
    private final Random random = new Random();
    // Conjunto para evitar spam de erros repetidos
    private final Set unresolvedPaths = new HashSet<>();
    // Volume mestre
    float masterVolume = 1.0f;

    Music currentMusic;
    float currentVolume = 1.0f; // 0..1 baseado no VolumeRange
    float fadeProgress = 0.0f; // segundos restantes
    float fadeDuration = 0.0f; // segundos

    Music nextMusic;
    float nextVolume = 1.0f; // 0..1 baseado no VolumeRange
    float nextFadeProgress = 0.0f; // segundos restantes
    float nextFadeDuration = 0.0f; // segundos

    // Estado
    int state = MusicState.STOPPED;

    /**
     * Replaces basePath and all settings; if the file is absent, the settings stay empty and
     * nothing is logged.
     */
    final void load(String assetPath, String relativePath) {
        this.basePath = assetPath;
        settings.clear();

        final FileHandle file = Gdx.files.absolute(assetPath + relativePath);
        if (!file.exists()) {
            return;
        }

        try {
            String xmlContent = file.readString("UTF-8");
            // Drops a leading UTF-8 byte order mark, which would otherwise come before the root
            // element in the parsed text.
            if (!xmlContent.isEmpty() && xmlContent.charAt(0) == '\ufeff') {
                xmlContent = xmlContent.substring(1);
            }
            final XmlReader reader = new XmlReader();
            final XmlReader.Element root = reader.parse(xmlContent);

            Array settingElements = root.getChildrenByName("setting");

            for (int i = 0; i < settingElements.size; i++) {
                XmlReader.Element settingElement = (XmlReader.Element) settingElements.get(i);
                String idAttr = settingElement.getAttribute("id", null);
                if (idAttr == null) {
                    continue;
                }
                // A non-numeric id throws here; the outer catch logs it and ends the loop, keeping
                // the settings already stored.
                int settingId = Integer.parseInt(idAttr);

                // Uses the first sound element found depth-first, which may be the setting element
                // itself or any element below it.
                XmlReader.Element soundElement = findSoundElement(settingElement);
                if (soundElement == null) {
                    continue;
                }

                String fileAttr = soundElement.getAttribute("file", null);
                if (fileAttr == null || fileAttr.isEmpty()) {
                    continue;
                }

                // Parse do volume
                MusicVolumeRange volumeRange = parseVolume(soundElement.getAttribute("volume", "100"));
                float fadeInDuration = soundElement.getFloatAttribute("fadeInDuration", 0.0f);
                String repetitionsAttr = soundElement.getAttribute("repetitions", "");
                boolean loop = "infinite".equalsIgnoreCase(repetitionsAttr);

                settings.put(settingId, new MusicSetting(settingId, fileAttr, volumeRange, fadeInDuration, loop));
            }
        } catch (Exception e) {
            // Settings parsed before the error stay available.
            Gdx.app.error("MusicManager", "Falha parseando " + file.path(), e);
        }
    }

    /**
     * Aplica crossfade automático quando já há música tocando
     */
    final void play(int settingId) {
        // An unknown id, including any id before load, takes the fade-out branch below.
        MusicSetting setting = (MusicSetting) settings.get(settingId);

        // Sem configuração: inicia fade-out da música atual
        if (setting == null) {
            if (currentMusic == null) {
                state = MusicState.STOPPED;
                return;
            }
            if (nextMusic != null) {
                disposeMusic(nextMusic);
                nextMusic = null;
            }
            state = MusicState.FADING_OUT;
            // This always yields 0.45 seconds, so a stop fades over that fixed time after any
            // pending next track is discarded.
            fadeDuration = Math.max(0.05f, 0.45f); // mínimo para evitar zero
            fadeProgress = fadeDuration;
            return;
        }

        // Resolve o arquivo baseado no FileBase do setting (múltiplas extensões)
        FileHandle musicFile = null;
        // All three handles are built; the first one that exists wins, in ogg, mp3, wav order.
        FileHandle f1 = Gdx.files.absolute(basePath + setting.fileName + ".ogg");
        FileHandle f2 = Gdx.files.absolute(basePath + setting.fileName + ".mp3");
        FileHandle f3 = Gdx.files.absolute(basePath + setting.fileName + ".wav");
        if (f1.exists()) {
            musicFile = f1;
        } else if (f2.exists()) {
            musicFile = f2;
        } else if (f3.exists()) {
            musicFile = f3;
        }
        // The error is logged on every such call, and the state and tracks are left untouched.
        if (musicFile == null) {
            Gdx.app.error("MusicManager", "Arquivo de m\u00fasica n\u00e3o encontrado: " + setting.fileName);
            return;
        }

        // A fade-in of 0 or less from the XML falls back to 0.45 seconds.
        float fadeDurationSeconds = setting.fadeInDuration > 0 ? setting.fadeInDuration : 0.45f;

        if (currentMusic == null) {
            // Primeira música - apenas fade-in
            try {
                Music created = resolveMusic(musicFile, setting.fileName);
                if (created == null) {
                    state = MusicState.STOPPED;
                    return;
                }
                currentMusic = created;
                // The picked base volume, for example 0.9 from an 80-100 range, is kept in its own
                // field so fades scale it rather than overwrite it.
                currentMusic.setLooping(setting.loop);

                // Calcular volume baseado no VolumeRange
                currentVolume = clamp01(setting.volume.pick(random));

                // Iniciar fade-in
                state = MusicState.FADING_IN;
                // The fade-in floor here is 0.01 seconds, while crossfades use 0.05.
                fadeDuration = Math.max(0.01f, fadeDurationSeconds);
                fadeProgress = fadeDuration;

                // Aplicar volume inicial
                currentMusic.setVolume(0.0f); // Começar silencioso para fade-in
                // Playback starts silent; updateFade raises it toward currentVolume as
                // fadeProgress falls to zero.
                currentMusic.play();
            } catch (Throwable t) {
                // Evitar crash e seguir em estado seguro
                Gdx.app.error("MusicManager", "Falha tocando musica: " + musicFile.path() + " size=" + musicFile.length(), t);
                // currentMusic may still be null if creation threw; disposeMusic ignores null.
                disposeMusic(currentMusic);
                currentMusic = null;
                state = MusicState.STOPPED;
                return;
            }
            return;
        }

        // Crossfade
        if (nextMusic != null) {
            // Limpar next music anterior
            disposeMusic(nextMusic);
            // Any pending incoming track is stopped and disposed, so only one crossfade target
            // exists.
            nextMusic = null;
        }

        try {
            Music created = resolveMusic(musicFile, setting.fileName);
            if (created == null) {
                // Falhou ao iniciar crossfade: volta para música atual
                state = MusicState.NEXT_FAILED;
                // NEXT_FAILED is none of the fade states, so updateFade sets the current track
                // back to its full base volume.
                updateFade();
                return;
            }
            nextMusic = created;
            nextMusic.setLooping(setting.loop);

            // Calcular volume para next music baseado no VolumeRange
            nextVolume = clamp01(setting.volume.pick(random));

            // Configurar crossfade
            nextFadeDuration = Math.max(0.05f, fadeDurationSeconds);
            nextFadeProgress = nextFadeDuration;

            state = MusicState.CROSSFADING;

            // Aplicar volume inicial para next music (começa em 0)
            applyVolume(currentMusic, currentVolume, 1.0f);
            // The current track was just set to full level and the new one starts silent, so
            // updateFade can shift volume between them.
            nextMusic.setVolume(0.0f);
            nextMusic.play();
        } catch (Throwable t) {
            // The partly created next track is released and the current one keeps playing at full
            // level.
            Gdx.app.error("MusicManager", "Falha iniciando crossfade: " + musicFile.path() + " size=" + musicFile.length(), t);
            disposeMusic(nextMusic);
            nextMusic = null;
            state = MusicState.NEXT_FAILED;
            updateFade();
        }
    }

    /**
     * Tenta criar Music na ordem: prioriza o arquivo solicitado; se falhar, tenta MP3, depois WAV, depois OGG.
     * Evita repetir tentativa no mesmo caminho.
     */
    private Music resolveMusic(FileHandle primary, String baseName) {
        // Tentar o solicitado primeiro
        Music m = createMusic(primary);
        // The requested file is tried first; the fallbacks below skip any candidate whose path
        // matches it.
        if (m != null) {
            return m;
        }

        // Fallbacks por ordem
        FileHandle ogg = Gdx.files.absolute(basePath + baseName + ".ogg");
        FileHandle mp3 = Gdx.files.absolute(basePath + baseName + ".mp3");
        FileHandle wav = Gdx.files.absolute(basePath + baseName + ".wav");

        // The fallback order is mp3, wav, ogg, which differs from the ogg-first order play uses to
        // choose the primary file.
        if (mp3.exists() && (primary == null || !mp3.path().equals(primary.path()))) {
            m = createMusic(mp3);
            if (m != null) {
                return m;
            }
        }
        if (wav.exists() && (primary == null || !wav.path().equals(primary.path()))) {
            m = createMusic(wav);
            if (m != null) {
                return m;
            }
        }
        if (ogg.exists() && (primary == null || !ogg.path().equals(primary.path()))) {
            m = createMusic(ogg);
            if (m != null) {
                return m;
            }
        }

        // Falhou em todas as tentativas
        String key = basePath + baseName + ".[ogg|mp3|wav]";
        unresolvedPaths.add(key);
        return null;
    }

    private Music createMusic(FileHandle file) {
        if (file == null || !file.exists()) {
            return null;
        }
        try {
            return Gdx.audio.newMusic(file);
        } catch (GdxRuntimeException e) {
            // Decodificador sem suporte (ex.: Vorbis ausente ou "does not contain vorbis audio data")
            boolean ogg = file.extension().equalsIgnoreCase("ogg");
            // Walks the cause chain, because the decoder's message may sit on a wrapped exception.
            boolean looksLikeVorbisProblem = false;
            Throwable t = e;
            while (t != null) {
                String msg = t.getMessage();
                if (msg != null) {
                    String lower = msg.toLowerCase();
                    if (lower.contains("does not contain vorbis") || lower.contains("vorbis audio data")) {
                        looksLikeVorbisProblem = true;
                        break;
                    }
                }
                t = t.getCause();
            }
            // Set.add returns true only for a new path, so each failing file is logged once across
            // calls.
            if (unresolvedPaths.add(file.path())) {
                if (ogg && looksLikeVorbisProblem) {
                    Gdx.app.log("MusicManager", "OGG n\u00e3o-Vorbis (n\u00e3o suportado pelo libGDX): " + file.path() + " \u2014 forne\u00e7a .mp3/.wav com o mesmo fileBase ou converta para OGG Vorbis.");
                } else {
                    Gdx.app.error("MusicManager", "Falha criando Music para: " + file.path() + " size=" + file.length(), e);
                }
            }
            return null;
        } catch (Throwable t) {
            if (unresolvedPaths.add(file.path())) {
                Gdx.app.error("MusicManager", "Falha inesperada criando Music para: " + file.path() + " size=" + file.length(), t);
            }
            return null;
        }
    }

    /**
     * Aplica os volumes conforme o estado de fade atual
     */
    final void updateFade() {
        if (state == MusicState.CROSSFADING && currentMusic != null && nextMusic != null) {
            // Example: a 2-second crossfade with 0.5 seconds remaining gives t = 0.75, so the
            // outgoing track plays at 25% and the incoming one at 75%.
            float t = 1f - (nextFadeProgress / minNonZero(nextFadeDuration));
            float outFactor = 1f - t;
            float inFactor = t;
            applyVolume(currentMusic, currentVolume, outFactor);
            applyVolume(nextMusic, nextVolume, inFactor);
            return;
        }
        if (currentMusic != null) {
            if (state == MusicState.FADING_IN) {
                // Rises from 0 at the start of the fade to 1 when fadeProgress reaches 0.
                float t = 1f - (fadeProgress / minNonZero(fadeDuration));
                applyVolume(currentMusic, currentVolume, t);
            } else if (state == MusicState.FADING_OUT) {
                // Falls from 1 to 0 as the remaining seconds run out; for example, 0.225 of 0.45
                // gives half level.
                float t = fadeProgress / minNonZero(fadeDuration);
                applyVolume(currentMusic, currentVolume, t);
            } else {
                // Any other state, including NEXT_FAILED or a crossfade missing a track, plays the
                // current track at full factor.
                applyVolume(currentMusic, currentVolume, 1f);
            }
        }
    }

    /**
     * Aplica o volume combinando volume base, volume mestre e fator de fade
     */
    final void applyVolume(Music m, float baseVol, float factor) {
        if (m == null) {
            return;
        }
        // Each factor is clamped to 0..1 before multiplying, so 0.8 times 0.5 times 0.75 gives
        // 0.3, and a factor of 1.2 counts as 1.
        float vol = clamp01(baseVol) * clamp01(masterVolume) * clamp01(factor);
        m.setVolume(vol);
    }

    /**
     * Durations at or below 0.0001 become 0.0001, so fade ratios never divide by zero.
     */
    static float minNonZero(float v) {
        return v <= 0.0001f ? 0.0001f : v;
    }

    static void disposeMusic(Music m) {
        if (m == null) {
            return;
        }
        // Stop and dispose are guarded separately so that a failing stop still lets dispose run;
        // both errors are ignored.
        try {
            m.stop();
        } catch (Exception ignored) {
        }
        try {
            m.dispose();
        } catch (Exception ignored) {
        }
    }

    private XmlReader.Element findSoundElement(XmlReader.Element parent) {
        // Pre-order search: the parent itself first, then each child subtree in document order.
        if ("sound".equals(parent.getName())) {
            return parent;
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            XmlReader.Element result = findSoundElement(parent.getChild(i));
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    static float clamp01(float v) {
        // Maps negatives to 0 and values above 1 to 1; NaN passes through unchanged.
        return v < 0 ? 0 : Math.min(v, 1);
    }

    /**
     * Parse do volume: "80-100" -> faixa, "100" -> valor fixo
     */
    private static MusicVolumeRange parseVolume(String s) {
        if (s == null || s.trim().isEmpty()) {
            return new MusicVolumeRange(1.0f, 1.0f);
        }
        s = s.trim();
        int dash = s.indexOf('-');
        try {
            // A dash at index 0 marks a negative single value, so "-20" becomes -0.2 and clamps to
            // 0.
            if (dash > 0) {
                float a = Float.parseFloat(s.substring(0, dash).trim()) / 100;
                float b = Float.parseFloat(s.substring(dash + 1).trim()) / 100;
                // Reversed bounds are swapped, so "100-80" yields 0.8 to 1.0.
                float min = Math.min(a, b);
                float max = Math.max(a, b);
                return new MusicVolumeRange(clamp01(min), clamp01(max));
            } else {
                // Converts percent to a fraction: "50" gives 0.5 and "150" clamps to 1.0.
                float val = clamp01(Float.parseFloat(s) / 100);
                return new MusicVolumeRange(val, val);
            }
        } catch (Exception e) {
            // Unparseable text such as "loud" falls back to full volume instead of failing the
            // load.
            return new MusicVolumeRange(1.0f, 1.0f);
        }
    }

}
