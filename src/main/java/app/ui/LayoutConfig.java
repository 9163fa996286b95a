/*
 * Holds the client's settings as mostly public fields, read and written directly by other code and
 * by ConfigManager. Some setters save the whole object through ConfigManager right after changing
 * a value. Others, such as the volume, session timeout, position, recent-server and
 * camera-distance setters, only change memory, as do direct field writes. The class also maps
 * fpsMode to a frame cap, derives a UI scale from screen size and density, and computes how many
 * tiles wide and high the map view is.
 */
package app.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.MathUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Configurações globais com suporte a Tile Scaling e Zoom opcional.
 */
public final class LayoutConfig {

    public boolean customUi = false;
    public boolean hasCustomUi() { return this.customUi; }

    /**
     * Seven slots per array, with one set for portrait and one for landscape. The getters return
     * these arrays themselves, so writes through them change the settings.
     */
    public float[] customUiPosX = new float[7];
    public float[] customUiPosY = new float[7];
    public boolean[] customUiHidden = new boolean[7];
    public boolean customUiLandscape = false;
    public float[] customUiPosXLandscape = new float[7];
    public float[] customUiPosYLandscape = new float[7];
    public boolean[] customUiHiddenLandscape = new boolean[7];


    public float[] getCustomUiPosX() { return customUiPosX; }
    public float[] getCustomUiPosY() { return customUiPosY; }
    public boolean[] getCustomUiHidden() { return customUiHidden; }
    public boolean hasCustomUiLandscape() { return customUiLandscape; }
    public float[] getCustomUiPosXLandscape() { return customUiPosXLandscape; }
    public float[] getCustomUiPosYLandscape() { return customUiPosYLandscape; }
    public boolean[] getCustomUiHiddenLandscape() { return customUiHiddenLandscape; }

    public void setPerformanceMode(boolean value) {
        this.performanceMode = value;
        ConfigManager.saveSettings(this); // persiste imediatamente após alterar o valor
    }

    public void setAnalogIndicator(boolean value) {
        this.analogIndicator = value;
        ConfigManager.saveSettings(this); // salva a configuração assim que o usuário alterar
    }

    /**
     * Static, so these values are shared by every instance and change for all of them at once.
     */
    public static float baseWidth    = 120f;
    public static float baseDepth    = 90f;
    public static float baseHeight   = 90f;
    public static float baseScale    = 2.0f;

    public static float getBaseWidth() {
        return baseWidth;
    }

    public static float getBaseHeight() {
        return baseHeight;
    }

    public void setLightsEnabled(boolean value) {
        this.lightsEnabled = value;
        ConfigManager.saveSettings(this); // persiste imediatamente após alterar o valor
    }

    /**
     * These fields are public, so assigning them directly skips the save that the matching setters
     * do.
     */
    public boolean lightsEnabled = true;
    public boolean analogIndicator = true;
    public boolean useLighting = true;
    public boolean fullscreen = false;
    public boolean vsyncEnabled = false;
    public boolean performanceMode = false;

    // Atualiza o hudArcSpacing atual e salva o valor automaticamente
    public void setHudArcSpacing(float value) {
        this.hudArcSpacing = value;
        ConfigManager.saveSettings(this); // salva a CONFIG assim que o usuário alterar o hudArcSpacing
    }
    public float hudArcSpacing = 1.70f;
    public float tileSizeBase = 37f;

    public boolean showFps = false;
    /**
     * 0 means vsync with no cap; 1, 2 and 3 map to 30, 60 and 120 FPS in getFpsLimit.
     */
    public int fpsMode = 0;
    /**
     * Read by ClientGame at startup and overwritten on desktop exit when the window is at least
     * 800x600.
     */
    public int windowWidth = 640;
    public int windowHeight = 360;

    public String language = "en";

    public boolean compactWebClient = true;

    public boolean creatingCharacter = false;
    public int clientVersion = 135;
    public String clientName = "jtme_client";
    public String deviceId = "";

    float masterVolume = 0.35f;

    public float effectsVolume = 0.35f;
    public float musicVolume = 0.35f;

    int lastMessageOfTheDay = 0;

    /**
     * Final list; addSavedCharacter saves after each add, but adding to the list directly does
     * not.
     */
    public final List<SavedCharacter> savedCharacters = new ArrayList<>();

    public String loginHost = "login.server.example";
    public String updateHost = "login.server.example";
    public int loginPort = 9191;
    public int updatePort = 9191;
    private int sessionTimeout = 600;
    public int tileSize = 64;
    public boolean animated = true;
    public boolean webClient = true;
    private float minSlot = -1f;
    private float maxSlot = -1f;

    public static float touchSensitivity = 0.65f;
    public static float zoomSpeed = 0.9f;

    public float densityScale = 1.9f;
    public int posX, posY, posZ;
    /**
     * Hold the position that the last setPosition call replaced.
     */
    private int prevPosX, prevPosY, prevPosZ;
    public int vocation, gender;

    // ===== Responsividade ⇄ Performance =====
    public int tilesWide = 19;
    public int tilesHigh = 17;
    public int zoomMode = 2; // 0=normal, 1=medio, 2=padrão
    public int chunkSize = 14;

    public int chunkPadding = 40;
    private String defaultClientName = "jtme_client";

    public String characterName = "";
    public String encodedPassword = "";
    public int selectedServer = 0;

    public int serverWorld = 200;

    private final List<String> recentServers = new ArrayList<>();

    public boolean circleBars = true;
    public boolean questIndicator = true;

    public boolean showCreatureLevels = false;

    // ==== toggles de UI ====
    public boolean clickWalk = true;
    public boolean tapToUse = true;



    public boolean showChat = true;

    public void setClickWalk(boolean value) {
        this.clickWalk = value;
        ConfigManager.saveSettings(this);
    }

    public void setTapToUse(boolean value) {
        this.tapToUse = value;
        ConfigManager.saveSettings(this);
    }

    public String versionUrl   = "https://updates.example/Downloads/version.txt";
    public String downloadUrl  = "https://updates.example/Downloads/Official-Client.zip";

    public float cameraDistance = 8f;
    public float minDensity = 1.0f;
    public boolean cameraSmooth = true;

    public boolean isWebClient() { return webClient; }

    public String getCharacterName() { return characterName; }

    // Getter
    public int getTilesWide() { return tilesWide; }
    public int getTilesHigh() { return tilesHigh; }
    public int getSelectedServer() { return selectedServer; }


    /**
     * Divides the requested distance by the current cameraDistance and then by tileSize, using 32
     * only when tileSize is not positive. The result is clamped into minDensity..3.5. Example:
     * value 16 with base 8 and tileSize 64 gives 2/64 = 0.03125, which is raised to 1.0.
     * cameraDistance itself is left unchanged.
     */
    public void setCameraDistance(float value) {

        // distância de câmara → escala base (densityScale)
        float base = this.cameraDistance;
        float div  = (this.tileSize > 0f ? this.tileSize : 32f);

        this.densityScale = (value / base) / div;
        this.densityScale = MathUtils.clamp(this.densityScale, this.minDensity, 3.5f);
    }

    public void setSessionTimeout(int seconds) { this.sessionTimeout = seconds; }

    public int getTileSize() { return tileSize; }

    /**
     * Clamps into 0..1 and, unlike the boolean setters, does not save.
     */
    public void setEffectsVolume(float value) { this.effectsVolume = MathUtils.clamp(value, 0f, 1f); }

    public void setMusicVolume(float value) { this.musicVolume = MathUtils.clamp(value, 0f, 1f); }

    public void setShowFps(boolean debug) { this.showFps = debug; ConfigManager.saveSettings(this); }

    public void setFpsMode(int mode) { this.fpsMode = mode; ConfigManager.saveSettings(this); }

    /**
     * Unknown modes fall through to 0, which is the same as mode 0.
     */
    public int getFpsLimit() {
        switch (fpsMode) {
            case 1: return 30;
            case 2: return 60;
            case 3: return 120;
            case 0: default: return 0;
        }
    }

    /**
     * Vsync is on only in mode 0; the other modes rely on the foreground cap instead. Mode 0
     * passes a limit of 0, which libGDX treats as no cap.
     */
    public void applyFrameLimit() {
        boolean enableVSync = fpsMode == 0;
        int limit = getFpsLimit();
        Gdx.graphics.setVSync(enableVSync);
        Gdx.graphics.setForegroundFPS(limit);
    }

    public String getClientName() {
        return clientName;
    }

    public static int getPlatformScale() {
        Application.ApplicationType type = Gdx.app.getType();
        switch (type) {
            case Android: return 23;
            case iOS: return 24;
            default: return 22;
        }
    }

    /**
     * Returns true only on Android. It divides the smaller screen side by the density factor and
     * returns true when the result is 600 or more. Example: 1200x1920 at density 2.0 gives 600, so
     * true; 1080x2340 at density 2.625 gives about 411, so false. A non-positive density returns
     * false before the division.
     */
    public static boolean isPhoneLike() {
        if (Gdx.app.getType() != Application.ApplicationType.Android) return false;
        float density = Gdx.graphics.getDensity();
        if (density <= 0f) return false;
        float smallestWidth = Math.min(Gdx.graphics.getWidth(), Gdx.graphics.getHeight()) / density;
        return smallestWidth >= 600f;
    }

    /**
     * Returns 1 unless isPhoneLike is true. Otherwise it returns the larger of smaller-side/720
     * and density, clamped to 1..3. Example: 1200x1920 at density 2.0 gives max(1.67, 2.0) = 2.0.
     */
    public static float getUiScale() {
        if (!isPhoneLike()) return 1f;
        float byWidth = Math.min(Gdx.graphics.getWidth(), Gdx.graphics.getHeight()) / 720f;
        float density = Gdx.graphics.getDensity();
        return MathUtils.clamp(Math.max(byWidth, density), 1f, 3f);
    }

    public int getClientVersion() { return clientVersion; }

    public boolean isCreatingCharacter() { return creatingCharacter; }

    public void setLanguage(String language) { this.language = language; ConfigManager.saveSettings(this); }

    /**
     * Copies the elements into the owned list, so later changes to the argument do not affect it;
     * nothing is saved.
     */
    public void setRecentServers(List<String> servers) {
        this.recentServers.clear();
        this.recentServers.addAll(servers);
    }

    /**
     * Returns an empty string when there are no recent servers.
     */
    public String getFirstRecentServer() {
        if (recentServers.isEmpty()) return "";
        return recentServers.get(0);
    }

    /**
     * Each call saves the whole settings object, so setting the width and then the height writes
     * it twice.
     */
    public void setWindowWidth(int width) {
        this.windowWidth = width;
        ConfigManager.saveSettings(this);
    }

    public void setWindowHeight(int height) {
        this.windowHeight = height;
        ConfigManager.saveSettings(this);
    }

    public void addSavedCharacter(SavedCharacter entry) {
        savedCharacters.add(entry);
        ConfigManager.saveSettings(this);
    }

    public int getPosX() { return posX; }
    public int getPosY() { return posY; }
    public int getPosZ() { return posZ; }

    public IntTriple getPosition() {
        return new IntTriple(posX, posY, posZ);
    }

    /**
     * Keeps the replaced coordinates in the prev fields before storing the new ones.
     */
    public void setPosition(int x, int y, int z) {
        this.prevPosX = this.posX;
        this.prevPosY = this.posY;
        this.prevPosZ = this.posZ;
        this.posX = x;
        this.posY = y;
        this.posZ = z;
    }

    /**
     * True only for zoom value 1, through isFirstZoom.
     */
    public static boolean isZoomFlag(int z) {
        return isFirstZoom(z);
    }

    public static boolean isFirstZoom(int z) { return z == 1; }

    public static boolean isPairZoom(int z) { return z == 2 || z == 4; }

    public static boolean isThirdZoom(int z) { return z == 3; }

    /**
     * Picks one of three branches: non-mobile types, Android where isPhoneLike is true, and the
     * remaining Android and iOS devices. Counts are then made odd and raised to at least 17; on
     * non-mobile they are also kept within 19..43. The results are stored in tilesWide and
     * tilesHigh and decide compactWebClient.
     */
    public void updateTileCounts() {
        // isPhoneLike is false off Android, so every iOS device counts as heavy.
        final boolean isHeavyDevice = (Gdx.app.getType() == Application.ApplicationType.Android
            || Gdx.app.getType() == Application.ApplicationType.iOS) && !isPhoneLike();

        final boolean phoneLike = isPhoneLike();
        int wideB, highB;

        if (!isHeavyDevice && !phoneLike) {
            final int ts = Math.max(1, tileSize);
            // Uses the monitor's display mode, not the window size, minus a side strip of three
            // tiles plus 4 pixels. Example: 1920x1080 with tileSize 64 gives sidePad 196, a usable
            // area of 1724x1080, and base counts of ceil(26.94)=27 and ceil(16.88)=17.
            final int screenW = Gdx.graphics.getDisplayMode().width;
            final int screenH = Gdx.graphics.getDisplayMode().height;

            final int sidePad = 3 * ts + 4;
            final int chatW = screenW - sidePad;
            final int chatH = screenH;

            final int usableW = chatW;
            final int usableH = chatH;

            final int baseTilesWide = (int) Math.ceil((usableW - 0) / (float) ts);
            final int baseTilesHigh = (int) Math.ceil(usableH / (float) ts);

            // zoomMode 0 halves the counts and zoomMode 1 scales them by 0.75, before a 2-tile
            // margin is added. Example: base 27x17 at zoomMode 2 gives 29x19; at zoomMode 0 it
            // gives 13+2=15 and 8+2=10.
            final float resScale = (zoomMode == 0) ? 0.5f : (zoomMode == 1) ? 0.75f : 1f;
            wideB = (int) (baseTilesWide * resScale) + 2;
            highB = (int) (baseTilesHigh * resScale) + 2;
        } else if (phoneLike) {
            float tilesVisiblePortrait = 11f;
            if (zoomMode == 0) tilesVisiblePortrait = 8f;
            else if (zoomMode == 1) tilesVisiblePortrait = 9.5f;

            final int screenW = Gdx.graphics.getWidth();
            final int screenH = Gdx.graphics.getHeight();
            // Width gets a fixed tile count, and height scales it by the screen's height-to-width
            // ratio. Example: 11 tiles on 1200x1920 (aspect 1.6) gives 11+2=13 wide and
            // ceil(17.6)+2=20 high.
            final float aspect = (float) screenH / (float) screenW;

            final int tilesWideBase = (int) Math.ceil(tilesVisiblePortrait);
            final int tilesHighBase = (int) Math.ceil(tilesVisiblePortrait * aspect);

            wideB = tilesWideBase + 2;
            highB = tilesHighBase + 2;
        } else {
            // Same scheme as the phone-like branch, with fewer tiles at each zoom level.
            float tilesVisiblePortrait = 9f;
            if (zoomMode == 0) tilesVisiblePortrait = 6f;
            else if (zoomMode == 1) tilesVisiblePortrait = 7.5f;

            final int screenW = Gdx.graphics.getWidth();
            final int screenH = Gdx.graphics.getHeight();
            final float aspect = (float) screenH / (float) screenW;

            final int tilesWideBase = (int) Math.ceil(tilesVisiblePortrait);
            final int tilesHighBase = (int) Math.ceil(tilesVisiblePortrait * aspect);

            wideB = tilesWideBase + 2;
            highB = tilesHighBase + 2;
        }

        // An odd count has one middle tile with equal numbers on each side; the example 13x20
        // becomes 13x21.
        if (wideB % 2 == 0) wideB += 1;
        if (highB % 2 == 0) highB += 1;

        // Example: 13x21 becomes 17x21. Mobile devices get no upper cap.
        if (wideB < 17) wideB = 17;
        if (highB < 17) highB = 17;

        final boolean lightMobile = isHeavyDevice || phoneLike;
        // Desktop example: 15x10 from zoomMode 0 becomes 15x11 when made odd, then 17x17, then
        // 19x19.
        if (!lightMobile) {
            if (wideB < 19) wideB = 19;
            if (highB < 19) highB = 19;
            if (wideB > 43) wideB = 43;
            if (highB > 43) highB = 43;
        }

        this.tilesWide = wideB;
        this.tilesHigh = highB;

        // compactWebClient becomes false only when both counts are 15 or less.
        if (this.tilesWide <= 15 && this.tilesHigh <= 15) {
            this.compactWebClient = false;
        } else {
            this.compactWebClient = true;
        }

        System.out.println("[GameSettings] ZoomMode: " + this.zoomMode + " | Tiles: W=" + wideB + ", H=" + highB + " | WebClient(2Bytes): " + this.compactWebClient);
    }

}
