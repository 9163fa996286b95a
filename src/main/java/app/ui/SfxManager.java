package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.XmlReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

/**
 * Gerenciamento de Efeitos Sonoros (SFX)
 * 
 * Suporta:
 * - Múltiplos formatos (WAV, OGG, MP3)
 * - Sistema de probabilidade por som
 * - Sons em loop (repetitions="infinite")
 * - Random de volume e arquivos
 */
final class SfxManager {

    // Mapa de ID de setting -> Grupo de sons
    final Map groups = new HashMap();
    
    // Cache de Sound carregados (para reutilização)
    final Map loadedSounds = new HashMap();
    
    // Loops ativos de som (para poder parar depois)
    private final Map activeLoops = new HashMap();
    
    private final Random random = new Random();
    
    // Volume mestre (0.0 a 1.0)
    float masterVolume = 1.0f;

    /**
     * Carrega o arquivo XML de efeitos sonoros
     */
    final void load(String basePath, String filePath) {
        groups.clear();
        // Mantém o cache de sons carregados para reutilização
        
        final FileHandle file = Gdx.files.absolute(basePath + filePath);
        // A missing file leaves the manager with no groups.
        if (!file.exists()) {
            return;
        }

        try {
            final XmlReader reader = new XmlReader();
            final XmlReader.Element root = reader.parse(file);
            
            Array<XmlReader.Element> settings = root.getChildrenByName("setting");
            
            for (XmlReader.Element setting : settings) {
                String idStr = setting.getAttribute("id", null);
                if (idStr == null) continue;
                
                // A non-numeric id throws and ends loading. Groups built before it are kept.
                int settingId = Integer.parseInt(idStr);
                SoundGroup group = new SoundGroup(settingId);
                
                // Processar <client> > <channel> > <sound> e <randomize> > <sound>
                for (int i = 0; i < setting.getChildCount(); i++) {
                    XmlReader.Element clientNode = setting.getChild(i);
                    // Only <client> children are read. Other child elements of a setting are
                    // ignored.
                    if (!"client".equals(clientNode.getName())) continue;
                    
                    Array<XmlReader.Element> channels = clientNode.getChildrenByName("channel");
                    for (XmlReader.Element channel : channels) {
                        
                        // 1. Coletar sons diretos: <channel> > <sound>
                        Array<XmlReader.Element> soundElements = channel.getChildrenByName("sound");
                        for (XmlReader.Element soundEl : soundElements) {
                            SoundEntry entry = createEntry(basePath, soundEl);
                            if (entry != null) {
                                group.addEntry(entry);
                            }
                        }
                        
                        // 2. Coletar sons do randomize: <channel> > <randomize> > <sound>
                        XmlReader.Element randomize = channel.getChildByName("randomize");
                        if (randomize != null) {
                            // Randomize sounds join the same weighted pool as the direct channel
                            // sounds.
                            Array<XmlReader.Element> randomSounds = randomize.getChildrenByName("sound");
                            for (XmlReader.Element soundEl : randomSounds) {
                                SoundEntry entry = createEntry(basePath, soundEl);
                                if (entry != null) {
                                    group.addEntry(entry);
                                }
                            }
                        }
                    }
                }
                
                // A setting with no loadable sound gets no group, so play() returns -1 for it.
                if (!group.entries.isEmpty()) {
                    groups.put(settingId, group);
                }
            }
            
        } catch (Exception e) {
            Gdx.app.error("SfxManager", "Falha parseando " + file.path(), e);
        }
    }

    /**
     * Cria uma entrada de som a partir de um elemento XML
     */
    private SoundEntry createEntry(String basePath, XmlReader.Element soundEl) {
        // Returns null when the file attribute is absent or no sound file is found. That element
        // is then skipped.
        String fileName = soundEl.getAttribute("file", null);
        if (fileName == null || fileName.isEmpty()) {
            return null;
        }
        
        // Parsear volume (range: "80-100" ou simples: "100")
        String volumeStr = soundEl.getAttribute("volume", "100");
        SfxVolumeRange volumeRange = parseVolume(volumeStr);
        
        // Repetições: "infinite" = loop
        String repetitions = soundEl.getAttribute("repetitions", "");
        boolean loop = "infinite".equalsIgnoreCase(repetitions);
        
        // Probabilidade
        int probability = soundEl.getIntAttribute("probability", 100);
        
        // Carregar o Sound
        Sound sound = loadSound(basePath, fileName);
        if (sound == null) {
            return null;
        }
        
        return new SoundEntry(sound, volumeRange, loop, probability);
    }

    /**
     * Carrega um Sound do arquivo, tentando diferentes extensões
     */
    private Sound loadSound(String basePath, String fileBase) {
        // Verificar cache primeiro
        Sound cached = (Sound) loadedSounds.get(fileBase);
        // The cache is keyed by fileBase only. The same name under another basePath reuses the
        // first Sound, and several entries may share one Sound.
        if (cached != null) {
            return cached;
        }
        
        // Tentar diferentes extensões
        FileHandle soundFile = findSoundFile(basePath, fileBase);
        if (soundFile == null) {
            Gdx.app.error("SfxManager", "Arquivo de som n\u00e3o encontrado para: " + fileBase);
            return null;
        }
        
        // Exceptions from newSound are not caught here. They reach load()'s catch and stop the
        // rest of the file.
        Sound sound = Gdx.audio.newSound(soundFile);
        loadedSounds.put(fileBase, sound);
        return sound;
    }

    /**
     * Tenta encontrar o arquivo de som com diferentes extensões
     */
    private static FileHandle findSoundFile(String basePath, String fileBase) {
        // Prioridade: WAV > OGG > MP3
        FileHandle wav = Gdx.files.absolute(basePath + fileBase + ".wav");
        // This order differs from MusicManager, which checks .ogg first.
        if (wav.exists()) return wav;
        
        FileHandle ogg = Gdx.files.absolute(basePath + fileBase + ".ogg");
        if (ogg.exists()) return ogg;
        
        FileHandle mp3 = Gdx.files.absolute(basePath + fileBase + ".mp3");
        if (mp3.exists()) return mp3;
        
        return null;
    }

    /**
     * Toca um efeito sonoro pelo ID da setting
     * @param settingId ID do vínculo de som
     * @return ID do som tocando (para poder parar loops), ou -1 se não tocou
     */
    final long play(int settingId) {
        SoundGroup group = (SoundGroup) groups.get(settingId);
        if (group == null) {
            return -1;
        }
        
        // Escolher entrada baseado na probabilidade
        SoundEntry entry = group.pickEntry(random);
        if (entry == null) {
            return -1;
        }
        
        // Calcular volume final
        float volume = entry.volume.pick(random);
        // Master volume is applied after the random pick, then clamped. Example: 0.9 × 0.5 = 0.45.
        volume = clamp01(volume * masterVolume);
        
        if (entry.loop) {
            // Som em loop: usar loop() e armazenar ID para poder parar depois
            stopLoop(settingId);
            
            // The stopLoop call above keeps at most one active loop per setting id.
            long loopId = entry.sound.loop(volume);
            activeLoops.put(settingId, new SoundLoop(entry.sound, loopId));
            return loopId;
        } else {
            // Som único
            return entry.sound.play(volume);
        }
    }

    /**
     * Para um som em loop pelo ID da setting
     */
    private void stopLoop(int settingId) {
        // Removing before stopping means an id with no active loop is a no-op.
        SoundLoop active = (SoundLoop) activeLoops.remove(settingId);
        if (active != null) {
            active.sound.stop(active.loopId);
        }
    }

    /**
     * Para todos os sons em loop
     */
    final void stopAllLoops() {
        // Iterates a copy of the keys, because stopLoop removes entries from activeLoops.
        for (Iterator iterator = new ArrayList(activeLoops.keySet()).iterator(); iterator.hasNext();) {
            Integer id = (Integer) iterator.next();
            stopLoop(id.intValue());
        }
    }

    static float clamp01(float v) {
        return v < 0 ? 0 : Math.min(v, 1);
    }

    /**
     * Parseia volume: "80-100" -> range, "100" -> valor fixo
     */
    private static SfxVolumeRange parseVolume(String s) {
        if (s == null || s.trim().isEmpty()) {
            return new SfxVolumeRange(1.0f, 1.0f);
        }
        
        s = s.trim();
        int dash = s.indexOf('-');
        
        try {
            // Same rules as the music parser: a leading dash means one clamped value, and
            // malformed text gives 1.0.
            if (dash > 0) {
                // Range: "80-100"
                float a = Float.parseFloat(s.substring(0, dash).trim()) / 100;
                float b = Float.parseFloat(s.substring(dash + 1).trim()) / 100;
                float min = Math.min(a, b);
                float max = Math.max(a, b);
                return new SfxVolumeRange(clamp01(min), clamp01(max));
            } else {
                // Valor único: "100"
                float val = clamp01(Float.parseFloat(s) / 100);
                return new SfxVolumeRange(val, val);
            }
        } catch (Exception e) {
            return new SfxVolumeRange(1.0f, 1.0f);
        }
    }

}
