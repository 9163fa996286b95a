/*
 * Declares one callback per game-server message kind. Each takes the fields already read from that
 * message as ints, a byte, strings or short arrays, so an implementation never handles the wire
 * format. Nothing here fixes an order of calls between the methods.
 */
package app.ui;

/**
 * Game-server messages about units, the map and the chat, delivered by ChatState on the render
 * thread. World implements it.
 */
public interface GamePacketListener {

    /**
     * All eleven parameters are int, so the compiler cannot catch two swapped arguments; the
     * caller and every implementer must keep this order in step.
     */
    void onPlayerSpawn(int uid, int charOf, int wordVel, int outfit, int srv, int boss, int followed,
            int generatedId, int idB, int idC, int nameWidth);

    void onPlayerDetails(int uid, int indexB, int mobState, String moName, int hp, int p7, int p8,
            int p9, int p10, int p11, int p12, int p13, int p14, int p15, int p16, int level,
            int gender, int type);

    void onPlayerChanged(int index);

    void onResetRequested();

    void onWorldChanged(int actionStatus);

    void onMobAction(int uid, int indexB, byte type);

    void onMobMove(int uid, int delay);

    void onMobHealth(int uid, int type);

    void onMobDespawn(int uid);

    void onObjectUpdate(int uid, int type);

    void onObjectRemoved(int attackId, int direction);

    void onNotice(int entityId, String message);

    /**
     * These twelve parameters are all int as well, so a swap between any two of them compiles
     * without error.
     */
    void onSceneUpdate(int entityId, int headDir, int appearType2, int appearType3, int bodyColor,
            int faceDir, int hairDir, int hairColor, int typeId, int hpRatio, int mpRatio,
            int showGroupType);

    void onItemChanged(int index, int effectId);

    void onEntityUpdate(int index, int entityId);

    void onStatusChanged(int index);

    void onChatMessage(int index, int color, String text);

    void onEffectApplied(int fromIndex, int toIndex, int effectId);

    void onTerrainData(int x, int y, int z, short[][][] data);

    void onRegionData(int side, int x, int y, int layer, short[][] data);

}
