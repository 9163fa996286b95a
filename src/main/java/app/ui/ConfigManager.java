/*
 * Keeps the client's settings as one XML document stored under a single key in a libGDX
 * Preferences store, next to the last news entry. loadSettings fills a LayoutConfig from that
 * cached XML. If the cache is empty it first migrates a legacy local file into it, or else writes
 * the object's current values as the starting document. writeSettingsXml serializes the whole
 * LayoutConfig back and recaches it. The character helpers find an entry by name (ignoring case)
 * and world number, build a replacement SavedCharacter, swap it into the list and rewrite the
 * whole document, so memory and cache change together.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.XmlReader;
import com.badlogic.gdx.utils.XmlWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Holds only static members; state lives in the LayoutConfig passed in and in the Preferences
 * store from getCachePreferences, not in this class.
 */
public final class ConfigManager {

    // =========================================================================
    // CACHE / SETTINGS
    // =========================================================================

    public static String getLastNewsText() {
        // Returns an empty string when no news text has been saved yet.
        Preferences prefs = getCachePreferences();
        return prefs.getString("last_news_text", "");
    }

    public static void saveLastNews(int newsId, String text) {
        Preferences prefs = getCachePreferences();
        prefs.putInteger("last_news_id", newsId);
        // A null text is stored as an empty string, so a null argument reads back as "" from
        // getLastNewsText.
        prefs.putString("last_news_text", text != null ? text : "");
        // flush persists the change; without it the values may only be held in memory.
        prefs.flush();
    }

    public static void saveSettings(LayoutConfig settings) {
        // Serializes the whole object and replaces the cached XML; nothing is merged with the
        // previously stored document.
        writeSettingsXml(settings);
    }

    public static void loadSettings(LayoutConfig settings) {
        // Any exception in this block, including an XML parse error, ends in resetSettings; fields
        // already applied before the failure stay in settings and are what resetSettings writes.
        try {
            String xml = readCachedXml();

            // Source order: the cached XML first, then the legacy local file, which is copied into
            // the cache. If neither has content, the current field values of settings are written
            // and read back, so the parsing below still has a document.
            if (xml == null || xml.trim().isEmpty()) {
                xml = readLegacyFile();
                if (xml != null && !xml.isEmpty()) {
                    cacheSettingsXml(xml);
                } else {
                    writeSettingsXml(settings);
                    xml = readCachedXml();
                }
            }

            // Covers a legacy file holding only whitespace and a write that never reached the
            // cache; both fall back to resetSettings.
            if (xml == null || xml.trim().isEmpty()) {
                resetSettings(settings);
                return;
            }

            XmlReader reader = new XmlReader();
            // Malformed text makes parse throw, which lands in the catch at the end rather than in
            // the null check.
            XmlReader.Element root = reader.parse(xml);
            if (root == null) {
                resetSettings(settings);
                return;
            }

            // Each lookup passes the current field as its default, so a missing element leaves
            // that setting unchanged.
            int loadedLastMessageOfTheDay = root.getInt("lastMessageOfTheDayNumber", settings.lastMessageOfTheDay);
            settings.lastMessageOfTheDay = loadedLastMessageOfTheDay;

            // Each writeSettingsXml call during loading snapshots settings as they stand at that
            // moment: the values applied so far plus the untouched rest.
            writeSettingsXml(settings);

            String loadedLanguage = root.get("language", settings.language);
            settings.setLanguage(loadedLanguage);
            // Boolean.parseBoolean accepts only "true", ignoring case. Any other stored text, such
            // as "yes" or "1", turns the option off rather than keeping the default.
            settings.circleBars = Boolean.parseBoolean(root.get("circleBarsEnabled", Boolean.toString(settings.circleBars)));
            settings.setLightsEnabled(Boolean.parseBoolean(root.get("enableLights", Boolean.toString(settings.lightsEnabled))));
            settings.setPerformanceMode(Boolean.parseBoolean(root.get("performanceModeEnabled", Boolean.toString(settings.performanceMode))));
            settings.questIndicator = Boolean.parseBoolean(root.get("questIndicatorEnabled", Boolean.toString(settings.questIndicator)));
            settings.showCreatureLevels = Boolean.parseBoolean(root.get("showCreatureLevels", Boolean.toString(settings.showCreatureLevels)));
            settings.setAnalogIndicator(Boolean.parseBoolean(root.get("analogIndicatorEnabled", Boolean.toString(settings.analogIndicator))));
            settings.setClickWalk(Boolean.parseBoolean(root.get("clickWalkEnabled", Boolean.toString(settings.clickWalk))));
            settings.setTapToUse(Boolean.parseBoolean(root.get("tapToUseEnabled", Boolean.toString(settings.tapToUse))));
            settings.showFps = Boolean.parseBoolean(root.get("showFps", Boolean.toString(settings.showFps)));
            settings.setHudArcSpacing(root.getFloat("hudArcSpacing", settings.hudArcSpacing));

            String loadedImei = root.get("imei", "");
            // An empty value, or one equal to this fixed literal, is replaced by 15 random decimal
            // digits. MathUtils.random(0, 9) includes 9. The result is written back by the next
            // writeSettingsXml, so later loads find it and keep it.
            if (loadedImei.isEmpty() || loadedImei.equals("521536412252573")) {
                StringBuilder randomImei = new StringBuilder();
                for (int i = 0; i < 15; i++) {
                    randomImei.append(MathUtils.random(0, 9));
                }
                loadedImei = randomImei.toString();
            }

            settings.deviceId = loadedImei;

            writeSettingsXml(settings);

            // Expected form is WIDTHxHEIGHT: "1280x720" splits into "1280" and "720". A value like
            // "1280" or "1280x720x2" gives the wrong part count and is skipped, and a non-numeric
            // part is swallowed by the catch; either way the current size stays.
            String resolution = root.get("gameResolution", settings.windowWidth + "x" + settings.windowHeight);
            String[] parts = resolution.split("x");
            if (parts.length == 2) {
                try {
                    int w = Integer.parseInt(parts[0].trim());
                    int h = Integer.parseInt(parts[1].trim());
                    settings.setWindowWidth(w);
                    settings.setWindowHeight(h);
                } catch (NumberFormatException ignored) {}
            }

            // Missing effect or music volumes fall back to the stored master volume: with sound
            // 0.8 and no soundSfx, effects get 0.8. Only masterVolume is clamped here, so 1.5
            // becomes 1.0, while the other two go unclamped to their setters.
            float sound = root.getFloat("sound", settings.masterVolume);
            float soundSfx = root.getFloat("soundSfx", sound);
            float soundMusic = root.getFloat("soundMusic", sound);
            settings.masterVolume = MathUtils.clamp(sound, 0f, 1f);
            settings.setEffectsVolume(soundSfx);
            settings.setMusicVolume(soundMusic);

            // O valor salvo em "res" é lido, mas o tileSize fica fixo em 64.
            root.getInt("res", settings.tileSize);
            settings.tileSize = 64;

            int loadedZoomMode = root.getInt("zoomMode", settings.zoomMode);
            settings.zoomMode = loadedZoomMode;

            settings.updateTileCounts();

            settings.setFpsMode(root.getInt("targetFpsIndex", settings.fpsMode));

            // Defaults to "false" rather than to the current field, so a document without this
            // element switches the custom UI layout off.
            boolean hasCustomUi = Boolean.parseBoolean(root.get("hasCustomUi", "false"));
            settings.customUi = hasCustomUi;

            // Fresh 7-slot arrays are built each time, and only when the flag is true; otherwise
            // the existing arrays are kept. A missing list splits into one empty string, which
            // fails Float.parseFloat and leaves every slot at 0. Entries past seven are ignored,
            // and a bad entry zeroes only its own slot.
            if (hasCustomUi) {
                String[] snapX = root.get("customUiPosX", "").split(",");
                String[] snapY = root.get("customUiPosY", "").split(",");

                float[] tmpSnapX = new float[7];
                float[] tmpSnapY = new float[7];

                for (int i = 0; i < 7 && i < snapX.length; i++) {
                    try { tmpSnapX[i] = Float.parseFloat(snapX[i]); } catch (Exception ignored) {}
                }
                for (int i = 0; i < 7 && i < snapY.length; i++) {
                    try { tmpSnapY[i] = Float.parseFloat(snapY[i]); } catch (Exception ignored) {}
                }

                settings.customUiPosX = tmpSnapX;
                settings.customUiPosY = tmpSnapY;

                String[] snapHiddenStr = root.get("customUiHidden", "").split(",");
                boolean[] tmpSnapHidden = new boolean[7];
                for (int i = 0; i < 7 && i < snapHiddenStr.length; i++) {
                    // Only the exact text "1" marks a slot hidden; "0", "true" or anything else
                    // counts as not hidden.
                    tmpSnapHidden[i] = "1".equals(snapHiddenStr[i]);
                }
                settings.customUiHidden = tmpSnapHidden;
            }

            // Same parsing as the block above, applied to the landscape elements; when this flag
            // is false the existing landscape arrays in settings are left as they were.
            boolean hasLand = Boolean.parseBoolean(root.get("hasCustomUiLandscape", "false"));
            settings.customUiLandscape = hasLand;

            if (hasLand) {
                String[] snapX = root.get("customUiPosXLandscape", "").split(",");
                String[] snapY = root.get("customUiPosYLandscape", "").split(",");

                float[] tmpSnapX = new float[7];
                float[] tmpSnapY = new float[7];

                for (int i = 0; i < 7 && i < snapX.length; i++) {
                    try { tmpSnapX[i] = Float.parseFloat(snapX[i]); } catch (Exception ignored) {}
                }
                for (int i = 0; i < 7 && i < snapY.length; i++) {
                    try { tmpSnapY[i] = Float.parseFloat(snapY[i]); } catch (Exception ignored) {}
                }

                settings.customUiPosXLandscape = tmpSnapX;
                settings.customUiPosYLandscape = tmpSnapY;

                String[] snapHiddenStr = root.get("customUiHiddenLandscape", "").split(",");
                boolean[] tmpSnapHidden = new boolean[7];
                for (int i = 0; i < 7 && i < snapHiddenStr.length; i++) {
                    tmpSnapHidden[i] = "1".equals(snapHiddenStr[i]);
                }
                settings.customUiHiddenLandscape = tmpSnapHidden;
            }

            // Clearing and rewriting before reading the characters loses nothing from this load,
            // because root already holds the parsed document and the entries are rebuilt from it
            // below.
            settings.savedCharacters.clear();
            writeSettingsXml(settings);

            XmlReader.Element savedCharactersElem = root.getChildByName("savedCharacters");
            if (savedCharactersElem != null) {
                // Absent attributes become empty strings or 0, and each entry goes through
                // addSavedCharacter in document order.
                for (XmlReader.Element gc : savedCharactersElem.getChildrenByName("character")) {
                    settings.addSavedCharacter(new SavedCharacter(
                            gc.getAttribute("version", ""),
                            gc.getAttribute("name", ""),
                            gc.getAttribute("password", ""),
                            gc.getIntAttribute("worldNr", 0),
                            gc.getIntAttribute("levelNr", 0),
                            gc.getAttribute("lastLogin", ""),
                            gc.getAttribute("vocation", ""),
                            gc.getAttribute("gender", ""),
                            gc.getAttribute("savePassword", ""),
                            gc.getIntAttribute("lookType", 0),
                            gc.getIntAttribute("subOutfit", 0),
                            gc.getIntAttribute("hair", 0),
                            gc.getIntAttribute("skin", 0),
                            gc.getIntAttribute("body", 0),
                            gc.getIntAttribute("misc", 0),
                            gc.getIntAttribute("hairColor", 0),
                            gc.getIntAttribute("skinColor", 0),
                            gc.getIntAttribute("bodyColorOne", 0),
                            gc.getIntAttribute("bodyColorTwo", 0),
                            gc.getIntAttribute("miscColor", 0)
                    ));
                }
            }

            Gdx.app.log("ConfigManager", "Settings carregadas com sucesso.");
        } catch (Exception e) {
            Gdx.app.error("ConfigManager", "Arquivo de config corrompido ou antigo detectado. Resetando para o padrão...", e);
            resetSettings(settings);
        }
    }

    private static void resetSettings(LayoutConfig settings) {
        // Drops the cached document and then writes settings as they currently are, so the next
        // load parses that output instead of the failing text.
        Preferences prefs = getCachePreferences();
        prefs.remove("settings_xml");
        prefs.flush();

        writeSettingsXml(settings);
        Gdx.app.log("ConfigManager", "Configuração resetada com sucesso.");
    }

    private static void writeSettingsXml(LayoutConfig settings) {
        StringWriter sw = new StringWriter();
        XmlWriter writer = new XmlWriter(sw);

        try {
            // The declaration goes straight into the StringWriter before XmlWriter emits the root,
            // so it is the first line of the cached text.
            sw.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
            // The version attribute is fixed text; loadSettings does not read it.
            writer.element("settings").attribute("version", "1.6");

            writer.element("lastMessageOfTheDayNumber").text(Integer.toString(settings.lastMessageOfTheDay)).pop();
            writer.element("language").text(settings.language).pop();
            writer.element("circleBarsEnabled").text(Boolean.toString(settings.circleBars)).pop();
            writer.element("enableLights").text(Boolean.toString(settings.lightsEnabled)).pop();
            writer.element("performanceModeEnabled").text(Boolean.toString(settings.performanceMode)).pop();
            writer.element("questIndicatorEnabled").text(Boolean.toString(settings.questIndicator)).pop();
            writer.element("showCreatureLevels").text(Boolean.toString(settings.showCreatureLevels)).pop();
            writer.element("analogIndicatorEnabled").text(Boolean.toString(settings.analogIndicator)).pop();
            writer.element("clickWalkEnabled").text(Boolean.toString(settings.clickWalk)).pop();
            writer.element("tapToUseEnabled").text(Boolean.toString(settings.tapToUse)).pop();
            writer.element("showFps").text(Boolean.toString(settings.showFps)).pop();

            // Written as WIDTHxHEIGHT, the form loadSettings splits on "x".
            writer.element("gameResolution").text(settings.windowWidth + "x" + settings.windowHeight).pop();
            writer.element("hudArcSpacing").text(Float.toString(settings.hudArcSpacing)).pop();
            // A null deviceId is written as an empty element, which loadSettings treats as missing
            // and replaces with random digits.
            writer.element("imei").text(settings.deviceId != null ? settings.deviceId : "").pop();
            writer.element("sound").text(Float.toString(settings.masterVolume)).pop();
            writer.element("soundSfx").text(Float.toString(settings.effectsVolume)).pop();
            writer.element("soundMusic").text(Float.toString(settings.musicVolume)).pop();
            writer.element("res").text(Integer.toString(settings.tileSize)).pop();
            writer.element("zoomMode").text(Integer.toString(settings.zoomMode)).pop();
            writer.element("targetFpsIndex").text(Integer.toString(settings.fpsMode)).pop();

            writer.element("hasCustomUi").text(Boolean.toString(settings.customUi)).pop();

            // Requires customUiPosX, customUiPosY and customUiHidden to hold at least 7 elements;
            // a shorter array throws ArrayIndexOutOfBoundsException, which the IOException catch
            // here does not handle. Lists are comma-joined without a trailing comma, e.g.
            // "0.0,12.5,0.0,0.0,0.0,0.0,0.0".
            if (settings.customUi) {
                StringBuilder snapXBuilder = new StringBuilder();
                StringBuilder snapYBuilder = new StringBuilder();
                float[] currentX = settings.customUiPosX;
                float[] currentY = settings.customUiPosY;

                for (int i = 0; i < 7; i++) {
                    snapXBuilder.append(currentX[i]).append(i < 6 ? "," : "");
                    snapYBuilder.append(currentY[i]).append(i < 6 ? "," : "");
                }
                writer.element("customUiPosX").text(snapXBuilder.toString()).pop();
                writer.element("customUiPosY").text(snapYBuilder.toString()).pop();

                StringBuilder snapHiddenBuilder = new StringBuilder();
                boolean[] currentHidden = settings.customUiHidden;
                for (int i = 0; i < 7; i++) {
                    snapHiddenBuilder.append(currentHidden[i] ? "1" : "0").append(i < 6 ? "," : "");
                }
                writer.element("customUiHidden").text(snapHiddenBuilder.toString()).pop();
            }

            writer.element("hasCustomUiLandscape").text(Boolean.toString(settings.customUiLandscape)).pop();

            // Same layout as the block above for the landscape arrays. They are written only when
            // the flag is set, matching loadSettings, which reads them only when the flag is true.
            if (settings.customUiLandscape) {
                StringBuilder snapXBuilder = new StringBuilder();
                StringBuilder snapYBuilder = new StringBuilder();
                float[] currentX = settings.customUiPosXLandscape;
                float[] currentY = settings.customUiPosYLandscape;

                for (int i = 0; i < 7; i++) {
                    snapXBuilder.append(currentX[i]).append(i < 6 ? "," : "");
                    snapYBuilder.append(currentY[i]).append(i < 6 ? "," : "");
                }
                writer.element("customUiPosXLandscape").text(snapXBuilder.toString()).pop();
                writer.element("customUiPosYLandscape").text(snapYBuilder.toString()).pop();

                StringBuilder snapHiddenBuilder = new StringBuilder();
                boolean[] currentHidden = settings.customUiHiddenLandscape;
                for (int i = 0; i < 7; i++) {
                    snapHiddenBuilder.append(currentHidden[i] ? "1" : "0").append(i < 6 ? "," : "");
                }
                writer.element("customUiHiddenLandscape").text(snapHiddenBuilder.toString()).pop();
            }

            // Each character becomes one element with its fields as attributes; loadSettings reads
            // them back by these same attribute names.
            writer.element("savedCharacters");

            for (SavedCharacter gc : settings.savedCharacters) {
                writer.element("character")
                        .attribute("version", gc.version)
                        .attribute("name", gc.name)
                        .attribute("password", gc.password)
                        .attribute("worldNr", Integer.toString(gc.worldNr))
                        .attribute("levelNr", Integer.toString(gc.levelNr))
                        .attribute("lastLogin", gc.lastLogin)
                        .attribute("vocation", gc.vocation)
                        .attribute("gender", gc.gender)
                        .attribute("savePassword", gc.savePassword)
                        .attribute("lookType", Integer.toString(gc.lookType))
                        .attribute("subOutfit", Integer.toString(gc.subOutfit))
                        .attribute("hair", Integer.toString(gc.hair))
                        .attribute("skin", Integer.toString(gc.skin))
                        .attribute("body", Integer.toString(gc.body))
                        .attribute("misc", Integer.toString(gc.misc))
                        .attribute("hairColor", Integer.toString(gc.hairColor))
                        .attribute("skinColor", Integer.toString(gc.skinColor))
                        .attribute("bodyColorOne", Integer.toString(gc.bodyColorOne))
                        .attribute("bodyColorTwo", Integer.toString(gc.bodyColorTwo))
                        .attribute("miscColor", Integer.toString(gc.miscColor))
                        .pop();
            }

            // The first pop closes savedCharacters and the second closes the settings root; both
            // must run before close for the text to be complete.
            writer.pop();
            writer.pop();

            writer.close();

            // Reached only when every write succeeded; on IOException the previously cached
            // document stays in place.
            cacheSettingsXml(sw.toString());

        } catch (IOException e) {
            Gdx.app.error("ConfigManager", "Erro ao criar settings (cache/arquivo)", e);
        }
    }

    public static Preferences getCachePreferences() {
        // News fields and the settings XML share this one store under different keys.
        return Gdx.app.getPreferences("JTME_SETTINGS_CACHE");
    }

    private static void cacheSettingsXml(String xml) {
        // Errors are logged, not thrown, so callers such as writeSettingsXml cannot tell whether
        // the cache was updated.
        try {
            Preferences prefs = getCachePreferences();
            prefs.putString("settings_xml", xml);
            prefs.flush();
        } catch (Exception e) {
            Gdx.app.error("ConfigManager", "Erro ao escrever no cache", e);
        }
    }

    private static String readCachedXml() {
        Preferences prefs = getCachePreferences();
        // Gives null, not an empty string, when the key was never stored, which loadSettings
        // treats as missing.
        String xml = prefs.getString("settings_xml", null);
        return xml != null ? xml : null;
    }

    private static String readLegacyFile() {
        try {
            // The path is relative to libGDX local storage; a missing file or a read error yields
            // null, which sends loadSettings on to write defaults.
            FileHandle f = Gdx.files.local("JTME/settings.xml");
            if (!f.exists()) return null;
            return f.readString("UTF-8");
        } catch (Exception e) {
            Gdx.app.error("ConfigManager", "Falha ao ler arquivo legado.", e);
            return null;
        }
    }

    // =========================================================================
    // PERSISTENCE (HELPER METHODS)
    // =========================================================================

    private static int findCharacterIndex(LayoutConfig settings, String name, int worldNr) {
        // Returns the first index whose name matches ignoring case and whose world number is
        // equal, else -1. For example, a stored "Foo" on world 3 matches "FOO", 3 but not "Foo",
        // 4. Null entries are skipped.
        List<SavedCharacter> characters = settings.savedCharacters;
        for (int i = 0; i < characters.size(); i++) {
            SavedCharacter c = characters.get(i);
            if (c == null) continue;
            if (c.name.equalsIgnoreCase(name) && c.worldNr == worldNr) return i;
        }
        return -1;
    }

    private static void putCharacter(LayoutConfig settings, int index, SavedCharacter gc) {
        List<SavedCharacter> characters = settings.savedCharacters;
        // An index of -1 from findCharacterIndex, or any other out-of-range value, appends instead
        // of replacing.
        if (index >= 0 && index < characters.size()) {
            characters.set(index, gc);
        } else {
            characters.add(gc);
        }
    }

    public static void saveCharacter(LayoutConfig settings, String name, int worldNr, String vocation, String gender) {
        // Creates or replaces the entry. A new character gets the defaults below. An existing one
        // carries over everything except its name, the vocation and gender when given, and the
        // last-login time.
        int idx = findCharacterIndex(settings, name, worldNr);

        String version = "1.6";
        String password = "";
        String savePassword = "false";
        int levelNr = 0;
        String oldVocation = "";
        String oldGender = "";

        int lookType = 0, subOutfit = 0, hair = 0, skin = 0, body = 0, misc = 0;
        int hairColor = 0, skinColor = 0, bodyColorOne = 0, bodyColorTwo = 0, miscColor = 0;

        SavedCharacter prev = (idx >= 0) ? settings.savedCharacters.get(idx) : null;
        if (prev != null) {
            // Null or empty stored values are normalized here, so the rebuilt entry never carries
            // a null version, password or savePassword.
            version      = (prev.version != null && !prev.version.isEmpty()) ? prev.version : version;
            password     = (prev.password != null) ? prev.password : "";
            savePassword = (prev.savePassword != null) ? prev.savePassword : "false";
            levelNr      = prev.levelNr;
            oldVocation  = (prev.vocation != null) ? prev.vocation : "";
            oldGender    = (prev.gender != null) ? prev.gender : "";

            lookType = prev.lookType;
            subOutfit = prev.subOutfit;
            hair = prev.hair;
            skin = prev.skin;
            body = prev.body;
            misc = prev.misc;
            hairColor = prev.hairColor;
            skinColor = prev.skinColor;
            bodyColorOne = prev.bodyColorOne;
            bodyColorTwo = prev.bodyColorTwo;
            miscColor = prev.miscColor;
        }

        // A null argument keeps the stored value, so callers can refresh the login time without
        // changing vocation or gender; an empty string does replace it.
        String finalVocation = (vocation != null) ? vocation : oldVocation;
        String finalGender = (gender != null) ? gender : oldGender;

        // Minute precision in the JVM default time zone; every call stamps the entry with the
        // current time.
        String finalLastLogin = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());

        SavedCharacter newGc = new SavedCharacter(
                version, name, password, worldNr, levelNr, finalLastLogin,
                finalVocation, finalGender, savePassword,
                lookType, subOutfit, hair, skin, body, misc,
                hairColor, skinColor, bodyColorOne, bodyColorTwo, miscColor
        );

        // The name stored is the one passed in, so saving "foo" over a stored "Foo" changes its
        // case; the entry keeps its position in the list.
        putCharacter(settings, idx, newGc);
        writeSettingsXml(settings);
    }

    public static void updateCharacterAppearance(LayoutConfig settings, String name, int worldNr,
                                                 int lookType, int subOutfit, int hair, int skin, int body, int misc,
                                                 int hairColor, int skinColor, int bodyColorOne, int bodyColorTwo, int miscColor) {
        // Does nothing, and writes nothing, when no entry matches; otherwise only the eleven
        // appearance values change and the stored name keeps its case.
        int idx = findCharacterIndex(settings, name, worldNr);
        if (idx < 0) return;

        SavedCharacter prev = settings.savedCharacters.get(idx);
        SavedCharacter newGc = new SavedCharacter(
                prev.version, prev.name, prev.password, prev.worldNr, prev.levelNr, prev.lastLogin,
                prev.vocation, prev.gender, prev.savePassword,
                lookType, subOutfit, hair, skin, body, misc,
                hairColor, skinColor, bodyColorOne, bodyColorTwo, miscColor
        );

        putCharacter(settings, idx, newGc);
        writeSettingsXml(settings);
    }

    public static void suspendCharacter(LayoutConfig settings, String name, int worldNr) {
        int idx = findCharacterIndex(settings, name, worldNr);
        if (idx < 0) return;

        SavedCharacter prev = settings.savedCharacters.get(idx);
        // Only an entry whose savePassword equals "always" ignoring case is changed, to
        // "suspended"; any other value, including one already suspended, returns without writing.
        if (!"always".equalsIgnoreCase(prev.savePassword)) return;

        SavedCharacter newGc = new SavedCharacter(
                prev.version, prev.name, prev.password, prev.worldNr, prev.levelNr, prev.lastLogin,
                prev.vocation, prev.gender, "suspended",
                prev.lookType, prev.subOutfit, prev.hair, prev.skin, prev.body, prev.misc,
                prev.hairColor, prev.skinColor, prev.bodyColorOne, prev.bodyColorTwo, prev.miscColor
        );

        putCharacter(settings, idx, newGc);
        writeSettingsXml(settings);
    }
}
