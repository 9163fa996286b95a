package app.ui;

/**
 * The explored minimap of the current game session, held by the HUD that registered itself when
 * it was built. Logout writes it to JTME/map/minimap.dat and then drops it.
 */
final class SessionCache {

    static DepotWindow hud;

    static void flush() {
        if (hud != null) hud.flushMinimapCache();
    }

    static void reset() {
        if (hud != null) hud.cellColors.clear();
        hud = null;
    }
}
