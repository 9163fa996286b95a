package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.TimeUtils;
import com.badlogic.gdx.utils.Timer;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * The game session. It runs the game connection: it reads the server's messages on a background
 * thread and hands each one to the World's listeners on the render thread, sends the requests of
 * the game screen and the HUD, creates the game screen when the server accepts the character and
 * runs onConnectionLost when the connection drops.
 *
 * The protocol is kept here in one place (the game server stand-in uses the same constants). Every
 * message, both ways and on both connections, is a frame: a u16 little-endian length and then the
 * payload, whose first byte is the opcode. Numbers are little-endian (PacketReader/PacketWriter);
 * the numbers of server messages are ints unless stated, strings are PacketWriter strings. A view
 * index is {@code row * tilesWide + col}: one byte, or col and row as two bytes when
 * {@code compactWebClient} (PacketReader.readVarInt).
 */
public final class ChatState {

    static final int CONNECT_TIMEOUT = 5000;

    // Login connection, client to server.
    /** u16 version, str language, str client name, u8 platform, u8 create, str name, str password (XOR'd), u16 world, u8 vocation, u8 gender. */
    public static final int L_LOGIN = 1;
    /** u8 character index: checks name and password, answered by L_MOTD or L_ERROR. */
    public static final int L_SELECT = 2;
    /** u16 world: answered by L_WORLD_OK. */
    public static final int L_WORLD = 3;
    // Login connection, server to client.
    /** u8 percent. */
    public static final int L_PROGRESS = 10;
    /** str status text. */
    public static final int L_STATUS_TEXT = 11;
    /** int news id (0: none), str message of the day. */
    public static final int L_MOTD = 12;
    /** u8 code, str text. */
    public static final int L_ERROR = 13;
    /** u16 world. */
    public static final int L_WORLD_OK = 14;

    // Game connection, client to server (20, 100-103, 111, 131, 150, 152 and 0xAA are fixed by the client code).
    /** u8 create, str name, str password (XOR'd), u16 world, u8 vocation, u8 gender, u8 tilesWide, u8 tilesHigh. */
    public static final int C_LOGIN = 4;
    /** int client time; answered by S_PONG. */
    public static final int C_PING = 2;
    /** [0][N]: a window or command request. */
    public static final int C_WINDOW = 0;
    public static final int C_LOGOUT = 20;
    // requestGo: the direction byte is the opcode: 100 y-1, 101 x+1, 102 y+1, 103 x-1.
    /** u8 slot. */
    public static final int C_DROP = 111;
    /** u8 slot: take the item on the player's tile into the slot. */
    public static final int C_TAKE = 112;
    /** u8 slot. */
    public static final int C_USE = 113;
    /** u8 slot. */
    public static final int C_PREVIEW = 114;
    /** u8 from slot, u8 to depot slot. */
    public static final int C_STORE = 115;
    /** u8 from slot, u8 to slot. */
    public static final int C_MOVE = 116;
    /** u8 backpack index, u8 depot index. */
    public static final int C_STORE_DEPOT = 117;
    /** u8 page. */
    public static final int C_DEPOT_PAGE = 118;
    public static final int C_LEAVE_SHOP = 119;
    /** int unit id. */
    public static final int C_LOOK_UNIT = 130;
    /** u8 slot. */
    public static final int C_LOOK_ITEM = 131;
    /** u8 view col, u8 view row. */
    public static final int C_LOOK_TILE = 132;
    /** u8 view col, u8 view row: step onto a depot or shop tile. */
    public static final int C_ENTER_SHOP = 140;
    /** str text. */
    public static final int C_SAY = 150;
    /** str receiver ("World" global, "*g" guild, else a character name), str text. */
    public static final int C_CHAT = 151;
    /** u8 unit id. */
    public static final int C_NPC_TALK = 152;
    /** u8 choice (0 farewell). */
    public static final int C_NPC_CHOICE = 153;
    public static final int C_NPC_CLOSE = 154;
    /** int unit id. */
    public static final int C_ATTACK = 160;
    /** u8 skill id. */
    public static final int C_SKILL = 161;
    public static final int C_REFRESH = 171;
    /** 9 x u16 outfit ids. */
    public static final int C_SET_OUTFIT = 0xAA;

    // Game connection, server to client.
    /** u8 code, str text. */
    public static final int S_ERROR = 1;
    /** x, y, z: the character is accepted; the game screen opens there. */
    public static final int S_ENTER = 2;
    /** u16 x, u16 y, u8 z, u8 width, u8 height, then per cell (rows, then columns) u8 count and count x u16 ids. */
    public static final int S_MAP = 3;
    /** u8 side (101 top, 102 east, 103 bottom, 104 west), u16 x, u16 y, u8 z, u8 count, then the cells. */
    public static final int S_STRIP = 4;
    public static final int S_RESET = 5;
    /** hp, max hp, mp, max mp, level, long exp, long next exp, long reserved, mana cooldown, magic rate. */
    public static final int S_STATS = 6;
    public static final int S_HEALTH = 7;
    public static final int S_MANA = 8;
    public static final int S_LEVEL = 9;
    /** step time in ms. */
    public static final int S_STEP_TIME = 10;
    public static final int S_FLAGS = 11;
    /** unit id, hp percent: the target's bar. */
    public static final int S_TARGET = 12;
    /** str: the player's own local message. */
    public static final int S_SAY_SELF = 13;
    /** unit id, str. */
    public static final int S_SAY = 14;
    /** str sender ("[Global] name" for global), str text. */
    public static final int S_PRIVATE = 15;
    /** str sender, str text. */
    public static final int S_GUILD = 16;
    /** count, count ids. */
    public static final int S_INVENTORY = 17;
    /** slot, item id (0 clears). */
    public static final int S_SLOT = 18;
    /** slot (101/102: the skill buttons), icon id, amount. */
    public static final int S_SKILL_SLOT = 19;
    /** slot (101/102), present, cooldown: a skill button's cooldown. */
    public static final int S_COOLDOWN = 20;
    /** str: the info panel (look answers). */
    public static final int S_TEXT = 21;
    /** 11 ints: the player's appearance. */
    public static final int S_APPEARANCE = 22;
    /** uid, view index, state, str name, hp, 10 appearance ints, level, gender, type. */
    public static final int S_UNIT = 23;
    /** uid, view index, direction. */
    public static final int S_UNIT_PLACE = 24;
    /** uid, direction 0-3. */
    public static final int S_UNIT_STEP = 25;
    /** uid, step time in ms. */
    public static final int S_UNIT_SPEED = 26;
    /** uid, direction 0-3. */
    public static final int S_UNIT_TURN = 27;
    public static final int S_UNIT_GONE = 28;
    /** uid, animation. */
    public static final int S_UNIT_HIT = 29;
    /** uid, hp percent. */
    public static final int S_UNIT_BAR = 30;
    /** direction 0-3. */
    public static final int S_PLAYER_TURN = 31;
    /** animation status. */
    public static final int S_PLAYER_ANIM = 32;
    /** view index, colour, str. */
    public static final int S_FLOAT_TEXT = 33;
    /** view index, effect id. */
    public static final int S_EFFECT = 34;
    /** from view index, to view index, effect id. */
    public static final int S_MISSILE = 35;
    /** str title, page, unlocked, slots, count, count ids. */
    public static final int S_DEPOT = 36;
    /** depot slot (1-based), item id. */
    public static final int S_DEPOT_SLOT = 37;
    public static final int S_DEPOT_CLOSE = 38;
    /** str title, category, subcategory, 9 outfit ids (head, body, legs, hands, feet, back, face, hair, tail), then the item lists per category (count, then per list: count, ids as (group id, 0, outfit id) triplets) and the colour lists (count, then per list: count, ids as (group id, colour) pairs). */
    public static final int S_SHOP = 39;
    /** str NPC name, str text, count, count str choices. */
    public static final int S_NPC = 40;
    public static final int S_NPC_CLOSE = 41;
    /** str title, count, count str lines. */
    public static final int S_WINDOW = 42;
    /** str. */
    public static final int S_POPUP = 43;
    /** int: the client time of C_PING. */
    public static final int S_PONG = 44;
    /** view index, item id on the ground there (0: none). */
    public static final int S_GROUND = 45;
    /** gold: the first toolbar counter. */
    public static final int S_GOLD = 46;
    /** the second toolbar counter. */
    public static final int S_COUNTER = 47;
    /** long exp, long next level exp. */
    public static final int S_EXP = 48;
    /** mode, ep, amount: a boost message (mode 1). */
    public static final int S_BOOST = 49;
    /** mana cooldown. */
    public static final int S_MANA_COOLDOWN = 50;
    /** uid, mp percent, hp percent: a unit's two bars. */
    public static final int S_UNIT_BARS = 51;
    /** uid, hp percent, energy percent, level: a unit's split bars and badge. */
    public static final int S_UNIT_BADGE = 52;
    /** music id in JTME/pack5/music.xml: the track to play. */
    public static final int S_MUSIC = 53;

    final LayoutConfig settings;
    public final ClientGame game;
    final LoginClient loginClient;

    /** Set while the screen waits for the server after a silence; ScreenResumeTask clears it. */
    public volatile boolean pending;
    /** Round trip of the last ping, in ms. */
    public volatile int ping;
    public Runnable onConnectionLost;
    public GameListener gameListener;
    public DataListener dataListener;
    public GamePacketListener packetListener;
    public DrawCallback drawCallback;
    /** The open NPC choice menu, or null. */
    public Popup quickMenu;
    public boolean shopClosing;
    public boolean leaveShopRequested;
    public boolean outfitRequestPending;

    private Socket socket;
    private OutputStream out;
    private boolean closing;
    private final Timer.Task keepAlive;
    private StageRefreshTask refreshTask;
    private StageRefreshRetryTask retryTask;

    public ChatState(LayoutConfig settings, ClientGame game, LoginClient loginClient) {
        this.settings = settings;
        this.game = game;
        this.loginClient = loginClient;
        this.keepAlive = new Timer.Task() {
            @Override
            public void run() {
                sendPing();
            }
        };
    }

    /** Connects to the game server off the render thread and logs the character in. */
    public void connect(String host, int port) {
        Thread t = new Thread(() -> {
            try {
                Socket s = new Socket();
                s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
                DataInputStream in = new DataInputStream(s.getInputStream());
                synchronized (this) {
                    closeSocket();
                    socket = s;
                    out = s.getOutputStream();
                    closing = false;
                }
                PacketWriter w = new PacketWriter();
                w.writeByte(C_LOGIN);
                w.writeByte(settings.creatingCharacter ? 1 : 0);
                w.writeString(settings.characterName);
                w.writeString(settings.encodedPassword);
                w.writeShort(settings.selectedServer);
                w.writeByte(settings.vocation);
                w.writeByte(settings.gender);
                w.writeByte(settings.tilesWide);
                w.writeByte(settings.tilesHigh);
                send(w.toBytes());
                readLoop(s, in);
            } catch (IOException e) {
                Gdx.app.postRunnable(() -> reportError(1, e.getMessage()));
            }
        }, "game-reader");
        t.setDaemon(true);
        t.start();
    }

    public void logout() {
        try {
            send(new byte[] { (byte) C_LOGOUT });
        } catch (IOException ignored) {
        }
        disconnect();
    }

    /** Ends the session: the game screen that listened is gone, so the next one makes a new one. */
    public synchronized void disconnect() {
        closeSocket();
        AudioManager.stopMusic();
        gameListener = null;
        dataListener = null;
        packetListener = null;
        drawCallback = null;
    }

    private synchronized void closeSocket() {
        closing = true;
        keepAlive.cancel();
        cancelWatch();
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        socket = null;
        out = null;
    }

    public synchronized void send(byte[] payload) throws IOException {
        if (out == null) {
            throw new IOException("not connected");
        }
        writeFrame(out, payload);
    }

    public void sendPacket(byte[] payload) throws IOException {
        send(payload);
    }

    /** Sends a two-byte request such as a window request (0, N); a failed send is dropped. */
    public void send(int a, int b) {
        try {
            send(new byte[] { (byte) a, (byte) b });
        } catch (IOException e) {
            Gdx.app.error("ChatState", "send failed", e);
        }
    }

    public void sendAction(int a, int b) {
        send(a, b);
    }

    public void openWindow(int a, int b) {
        send(a, b);
    }

    public void sendCommand(int a, int b) {
        send(a, b);
    }

    public void requestGo(byte direction) throws IOException {
        send(new byte[] { direction });
    }

    public void requestLookCreature(int id) throws IOException {
        PacketWriter w = new PacketWriter();
        w.writeByte(C_LOOK_UNIT);
        w.writeInt(id);
        send(w.toBytes());
    }

    public void requestLookTile(int col, int row) throws IOException {
        send(new byte[] { (byte) C_LOOK_TILE, (byte) col, (byte) row });
    }

    public void sendLookTile(int col, int row) throws IOException {
        requestLookTile(col, row);
    }

    public void requestEnterShop(int col, int row) throws IOException {
        send(new byte[] { (byte) C_ENTER_SHOP, (byte) col, (byte) row });
    }

    public void requestTake(int slot) throws IOException {
        send(new byte[] { (byte) C_TAKE, (byte) slot });
    }

    public void requestUse(int slot) throws IOException {
        send(new byte[] { (byte) C_USE, (byte) slot });
    }

    public void useItem(int slot) throws IOException {
        requestUse(slot);
    }

    public void requestPreview(int slot) throws IOException {
        send(new byte[] { (byte) C_PREVIEW, (byte) slot });
    }

    public void storeItem(int slot, int depotSlot) throws IOException {
        send(new byte[] { (byte) C_STORE, (byte) slot, (byte) depotSlot });
    }

    public void moveItem(int from, int to) throws IOException {
        send(new byte[] { (byte) C_MOVE, (byte) from, (byte) to });
    }

    public void requestStoreDepotItem(int index, int depotIndex) throws IOException {
        send(new byte[] { (byte) C_STORE_DEPOT, (byte) index, (byte) depotIndex });
    }

    public void requestSwitchDepotPage(int page) throws IOException {
        send(new byte[] { (byte) C_DEPOT_PAGE, (byte) page });
    }

    public void requestLeaveShop() throws IOException {
        send(new byte[] { (byte) C_LEAVE_SHOP });
    }

    public void sendLeaveShop() throws IOException {
        requestLeaveShop();
    }

    public void sendChat(String receiver, String text) throws IOException {
        PacketWriter w = new PacketWriter();
        w.writeByte(C_CHAT);
        w.writeString(receiver);
        w.writeString(text);
        send(w.toBytes());
    }

    public void sendAttack(int uid) throws IOException {
        PacketWriter w = new PacketWriter();
        w.writeByte(C_ATTACK);
        w.writeInt(uid);
        send(w.toBytes());
    }

    public void useSkill(int skill) throws IOException {
        send(new byte[] { (byte) C_SKILL, (byte) skill });
    }

    public void sendNpcChoice(int choice) throws IOException {
        send(new byte[] { (byte) C_NPC_CHOICE, (byte) choice });
    }

    /** Asks for the whole view again; a failed send is dropped. */
    public void requestRefresh() {
        send(C_REFRESH, 0);
    }

    /** Tells the server the NPC talk is over and closes the choice menu. */
    public void closeNpcChat() {
        closeQuickMenu();
        send(C_NPC_CLOSE, 0);
    }

    public void closeQuickMenu() {
        if (quickMenu != null) {
            Popup menu = quickMenu;
            quickMenu = null;
            menu.close();
        }
    }

    /** The Set button of the outfit shop sent 0xAA; the shop answer clears the flag. */
    public void onOutfitRequestSent() {
        Screen screen = game.getScreen();
        if (screen instanceof World) {
            CancelOverlay.showCancelOverlay(game, ((World) screen).stage, false);
        }
    }

    /** Shows a short message over the current screen. */
    public void showMessage(String text) {
        Stage stage = currentStage();
        if (stage != null) {
            PopupMessage2.show(stage, text);
        }
    }

    public void showNotice(String text) {
        Stage stage = currentStage();
        if (stage != null) {
            Dialogs2.show(stage, text);
        }
    }

    private Stage currentStage() {
        Screen screen = game.getScreen();
        return screen instanceof StageProvider ? ((StageProvider) screen).getStage() : null;
    }

    private void sendPing() {
        try {
            PacketWriter w = new PacketWriter();
            w.writeByte(C_PING);
            w.writeInt((int) TimeUtils.millis());
            send(w.toBytes());
        } catch (IOException e) {
            return;
        }
        // Without an answer in 5 s the please-wait overlay shows, and again after 15 s.
        synchronized (this) {
            if (refreshTask == null) {
                refreshTask = new StageRefreshTask(this);
                retryTask = new StageRefreshRetryTask(this);
                Timer.schedule(refreshTask, 5F);
                Timer.schedule(retryTask, 15F);
            }
        }
    }

    private synchronized void cancelWatch() {
        if (refreshTask != null) {
            // A task that already ran showed the overlay: the screen resumes.
            if (!refreshTask.isScheduled()) {
                pending = true;
                Timer.schedule(new ScreenResumeTask(this), 0F);
            }
            refreshTask.cancel();
            retryTask.cancel();
            refreshTask = null;
            retryTask = null;
        }
    }

    private void readLoop(Socket s, DataInputStream in) {
        try {
            while (true) {
                byte[] frame = readFrame(in);
                Gdx.app.postRunnable(() -> handle(new PacketReader(frame)));
            }
        } catch (IOException e) {
            // The connection dropped, or we closed it.
        }
        Gdx.app.postRunnable(() -> {
            // Decided on the render thread, where a logout has already run disconnect().
            synchronized (this) {
                if (closing || socket != s) return;
            }
            disconnect();
            if (onConnectionLost != null) {
                onConnectionLost.run();
            } else {
                reportError(1, "Connection lost");
            }
        });
    }

    private void reportError(int code, String text) {
        Screen screen = game.getScreen();
        if (screen instanceof StageProvider && !(screen instanceof LoginScreen)) {
            showMessage(text);
        } else if (loginClient.progressListener != null) {
            loginClient.progressListener.onErrorReported(code, text);
        }
    }

    /** Runs on the render thread. */
    final void handle(PacketReader r) {
        cancelWatch();
        int op = r.readUByte();
        GamePacketListener p = packetListener;
        GameListener g = gameListener;
        DataListener d = dataListener;
        DrawCallback c = drawCallback;
        switch (op) {
            case S_ERROR: {
                int code = r.readUByte();
                String text = r.readString();
                reportError(code, text);
                break;
            }
            case S_ENTER: {
                settings.setPosition(r.readInt(), r.readInt(), r.readInt());
                if (settings.creatingCharacter) {
                    // A created character joins the saved list, as AddCharacterScreen adds one.
                    boolean saved = false;
                    for (SavedCharacter it : settings.savedCharacters) {
                        saved |= it.name.equalsIgnoreCase(settings.characterName) && it.worldNr == settings.selectedServer;
                    }
                    if (!saved) {
                        settings.addSavedCharacter(new SavedCharacter("1.6", settings.characterName, "", settings.selectedServer, 1, "0", "none", "none", "never"));
                        ConfigManager.saveSettings(settings);
                    }
                }
                if (packetListener == null) {
                    if (settings.creatingCharacter || game.loginScreen == null) {
                        // A created character has no login screen yet: a lost connection returns to this one.
                        game.loginScreen = new LoginScreen(game, loginClient, settings.characterName, settings.selectedServer);
                        loginClient.progressListener = game.loginScreen;
                    }
                    game.setScreen(new World(game, this, settings));
                }
                keepAlive.cancel();
                Timer.schedule(keepAlive, 2F, 2F);
                break;
            }
            case S_MAP: {
                int x = r.readUShort(), y = r.readUShort(), z = r.readUByte();
                int w = r.readUByte(), h = r.readUByte();
                short[][][] data = new short[h][w][];
                for (int row = 0; row < h; row++) {
                    for (int col = 0; col < w; col++) {
                        data[row][col] = readStack(r);
                    }
                }
                settings.setPosition(x, y, z);
                if (p != null) p.onTerrainData(x, y, z, data);
                break;
            }
            case S_STRIP: {
                int side = r.readUByte();
                int x = r.readUShort(), y = r.readUShort(), z = r.readUByte();
                int n = r.readUByte();
                short[][] data = new short[n][];
                for (int i = 0; i < n; i++) {
                    data[i] = readStack(r);
                }
                settings.setPosition(x, y, z);
                if (p != null) p.onRegionData(side, x, y, z, data);
                break;
            }
            case S_RESET:
                if (p != null) p.onResetRequested();
                break;
            case S_STATS: {
                int hp = r.readInt(), maxHp = r.readInt(), mp = r.readInt(), maxMp = r.readInt(), level = r.readInt();
                long exp = r.readLong(), next = r.readLong(), reserved = r.readLong();
                int cooldown = r.readInt(), rate = r.readInt();
                if (g != null) g.onPlayback(hp, maxHp, mp, maxMp, level, exp, next, reserved, cooldown, rate);
                break;
            }
            case S_HEALTH:
                if (g != null) g.onStopMusic(r.readInt());
                break;
            case S_MANA:
                if (g != null) g.onPauseMusic(r.readInt());
                break;
            case S_LEVEL:
                if (g != null) g.onSetVolume(r.readInt());
                break;
            case S_GOLD:
                if (g != null) g.onSetPan(r.readInt());
                break;
            case S_COUNTER:
                if (g != null) g.onSetSpeed(r.readInt());
                break;
            case S_EXP: {
                long exp = r.readLong();
                long next = r.readLong();
                if (g != null) g.onSeek(exp, next);
                break;
            }
            case S_BOOST: {
                int mode = r.readInt(), ep = r.readInt(), amount = r.readInt();
                if (g != null) g.onTriggerSound(mode, ep, amount);
                break;
            }
            case S_MANA_COOLDOWN:
                if (g != null) g.onResumeMusic(r.readInt());
                break;
            case S_UNIT_BARS: {
                int uid = r.readInt(), mp = r.readInt(), hp = r.readInt();
                if (g != null) g.onUpdateTriple(uid, mp, hp);
                break;
            }
            case S_UNIT_BADGE: {
                int uid = r.readInt(), hp = r.readInt(), energy = r.readInt(), level = r.readInt();
                if (g != null) g.onUpdateQuad(uid, hp, energy, level);
                break;
            }
            case S_MUSIC:
                AudioManager.playMusic(r.readInt());
                break;
            case S_STEP_TIME:
                if (g != null) g.onSetLevel(r.readInt());
                break;
            case S_FLAGS:
                if (g != null) g.onSetMode(r.readInt());
                break;
            case S_TARGET: {
                int uid = r.readInt();
                int percent = r.readInt();
                if (g != null) g.onPlaySound(uid, percent);
                break;
            }
            case S_SAY_SELF:
                if (g != null) g.onMessage(r.readString());
                break;
            case S_SAY: {
                int uid = r.readInt();
                String text = r.readString();
                if (p != null) p.onNotice(uid, text);
                break;
            }
            case S_PRIVATE: {
                String from = r.readString();
                String text = r.readString();
                if (g != null) g.onSaveFile(from, text);
                break;
            }
            case S_GUILD: {
                String from = r.readString();
                String text = r.readString();
                if (g != null) g.onLoadFile(from, text);
                break;
            }
            case S_INVENTORY: {
                int[] ids = new int[r.readInt()];
                for (int i = 0; i < ids.length; i++) ids[i] = r.readInt();
                if (d != null) d.onIdsReceived(ids);
                break;
            }
            case S_SLOT: {
                int slot = r.readInt();
                int id = r.readInt();
                if (d != null) {
                    if (id == 0) d.onLevel(slot);
                    else d.onPair(slot, id);
                }
                break;
            }
            case S_SKILL_SLOT: {
                int slot = r.readInt(), id = r.readInt(), amount = r.readInt();
                if (c != null) c.onRect(slot, id, 0, amount);
                break;
            }
            case S_COOLDOWN: {
                int slot = r.readInt(), present = r.readInt(), cooldown = r.readInt();
                if (c != null) c.onSpan(slot, present, cooldown);
                break;
            }
            case S_TEXT:
                if (d != null) d.onText(r.readString());
                break;
            case S_APPEARANCE: {
                int[] a = readInts(r, 11);
                if (outfitRequestPending) {
                    outfitRequestPending = false;
                    CancelOverlay.hideOverlay();
                }
                if (p != null) p.onPlayerSpawn(a[0], a[1], a[2], a[3], a[4], a[5], a[6], a[7], a[8], a[9], a[10]);
                // Saved in the order MenuScreen reads it back for SpriteActor.setKeys: sub-outfit first.
                ConfigManager.updateCharacterAppearance(settings, settings.characterName, settings.selectedServer,
                        a[1], a[0], a[2], a[3], a[4], a[5], a[6], a[7], a[8], a[9], a[10]);
                break;
            }
            case S_UNIT: {
                int uid = r.readInt();
                int index = readIndex(r);
                int state = r.readInt();
                String name = r.readString();
                int[] a = readInts(r, 14);
                if (p != null) p.onPlayerDetails(uid, index, state, name, a[0], a[1], a[2], a[3], a[4], a[5], a[6], a[7], a[8], a[9], a[10], a[11], a[12], a[13]);
                break;
            }
            case S_UNIT_PLACE: {
                int uid = r.readInt();
                int index = readIndex(r);
                int dir = r.readInt();
                if (p != null) p.onMobAction(uid, index, (byte) dir);
                break;
            }
            case S_UNIT_STEP: {
                int uid = r.readInt();
                int dir = r.readInt();
                if (p != null) p.onMobHealth(uid, dir);
                break;
            }
            case S_UNIT_SPEED: {
                int uid = r.readInt();
                int ms = r.readInt();
                if (p != null) p.onMobMove(uid, ms);
                break;
            }
            case S_UNIT_TURN: {
                int uid = r.readInt();
                int dir = r.readInt();
                if (p != null) p.onObjectUpdate(uid, dir);
                break;
            }
            case S_UNIT_GONE:
                if (p != null) p.onMobDespawn(r.readInt());
                break;
            case S_UNIT_HIT: {
                int uid = r.readInt();
                int anim = r.readInt();
                if (p != null) p.onObjectRemoved(uid, anim);
                break;
            }
            case S_UNIT_BAR: {
                int uid = r.readInt();
                int percent = r.readInt();
                if (g != null) g.onUpdatePair(uid, percent);
                break;
            }
            case S_PLAYER_TURN:
                if (p != null) p.onPlayerChanged(r.readInt());
                break;
            case S_PLAYER_ANIM:
                if (p != null) p.onWorldChanged(r.readInt());
                break;
            case S_FLOAT_TEXT: {
                int index = readIndex(r);
                int color = r.readInt();
                String text = r.readString();
                if (p != null) p.onChatMessage(index, color, text);
                break;
            }
            case S_EFFECT: {
                int index = readIndex(r);
                int effect = r.readInt();
                if (p != null) p.onItemChanged(index, effect);
                break;
            }
            case S_MISSILE: {
                int from = readIndex(r);
                int to = readIndex(r);
                int effect = r.readInt();
                if (p != null) p.onEffectApplied(from, to, effect);
                break;
            }
            case S_GROUND: {
                int index = readIndex(r);
                int id = r.readInt();
                if (p != null) {
                    if (id == 0) p.onStatusChanged(index);
                    else p.onEntityUpdate(index, id);
                }
                break;
            }
            case S_DEPOT: {
                String title = r.readString();
                int page = r.readInt(), unlocked = r.readInt(), slots = r.readInt();
                int[] ids = readInts(r, r.readInt());
                World world = currentWorld();
                if (world != null && world.hud != null) world.hud.showDepot(title, page, unlocked, slots, ids);
                break;
            }
            case S_DEPOT_SLOT: {
                int index = r.readInt();
                int id = r.readInt();
                World world = currentWorld();
                if (world != null && world.hud != null) world.hud.setSlotValue(index, id);
                break;
            }
            case S_DEPOT_CLOSE: {
                leaveShopRequested = false;
                if (shopClosing && OutfitShop.current != null) OutfitShop.current.close();
                shopClosing = false;
                World world = currentWorld();
                if (world != null && world.hud != null) world.hud.hidePanel();
                if (world != null) world.moveTo(world.player.getPosition());
                break;
            }
            case S_SHOP: {
                String title = r.readString();
                int category = r.readInt(), sub = r.readInt();
                int[] a = readInts(r, 9);
                List<int[]> primary = new ArrayList<>();
                for (int i = r.readInt(); i > 0; i--) primary.add(readInts(r, r.readInt()));
                List<int[]> secondary = new ArrayList<>();
                for (int i = r.readInt(); i > 0; i--) secondary.add(readInts(r, r.readInt()));
                outfitRequestPending = false;
                shopClosing = false;
                CancelOverlay.hideOverlay();
                World world = currentWorld();
                if (world != null) {
                    OutfitPanel panel = new OutfitPanel(settings, category, sub, a[0], a[1], a[2], a[3], a[4], a[5], a[6], a[7], a[8], primary, secondary);
                    OutfitShop shop = new OutfitShop(this);
                    Group host = new Group();
                    host.setSize(world.stage.getWidth(), world.stage.getHeight());
                    world.stage.addActor(host);
                    shop.host = host;
                    Table sheet = shop.buildPanel(title, panel);
                    sheet.setPosition(Math.round((host.getWidth() - sheet.getWidth()) / 2f), Math.round((host.getHeight() - sheet.getHeight()) / 2f));
                    host.addActor(sheet);
                    shop.sheet = sheet;
                    shop.focusActor = host;
                    host.addListener(new BackKeyListener5(shop, panel));
                    world.stage.setKeyboardFocus(host);
                    world.stage.addAction(new ResizeAction2(shop, world.stage));
                    OutfitShop.current = shop;
                }
                break;
            }
            case S_NPC: {
                String name = r.readString();
                String text = r.readString();
                List<String> choices = new ArrayList<>();
                for (int i = r.readInt(); i > 0; i--) choices.add(r.readString());
                if (d != null) d.onText(text);
                World world = currentWorld();
                if (world != null) {
                    closeQuickMenu();
                    quickMenu = new Popup(settings, this::closeQuickMenu, choice -> {
                        try {
                            sendNpcChoice((Integer) choice);
                        } catch (IOException e) {
                            Gdx.app.error("ChatState", "NPC choice", e);
                        }
                    }, null);
                    quickMenu.show(world.stage, name, text);
                    quickMenu.setOptions(choices);
                    world.openNpcChat();
                }
                break;
            }
            case S_NPC_CLOSE: {
                closeQuickMenu();
                World world = currentWorld();
                if (world != null) world.closeNpcChat();
                break;
            }
            case S_WINDOW: {
                String title = r.readString();
                MenuBuilder b = Dialogs.newMenuBuilder(settings);
                b.title = title;
                for (int i = r.readInt(); i > 0; i--) {
                    b.buttons.add(new TextLine(0, r.readString()));
                }
                World world = currentWorld();
                if (world != null) {
                    Dialogs.show(world.stage, b.build());
                }
                break;
            }
            case S_POPUP: {
                String text = r.readString();
                showMessage(text);
                break;
            }
            case S_PONG:
                ping = (int) TimeUtils.millis() - r.readInt();
                break;
            default:
                Gdx.app.log("ChatState", "unknown message " + op);
                break;
        }
    }

    private World currentWorld() {
        Screen screen = game.getScreen();
        return screen instanceof World ? (World) screen : null;
    }

    private int readIndex(PacketReader r) {
        return r.readVarInt(settings.tilesWide, settings.compactWebClient);
    }

    private static int[] readInts(PacketReader r, int n) {
        int[] a = new int[n];
        for (int i = 0; i < n; i++) a[i] = r.readInt();
        return a;
    }

    private static short[] readStack(PacketReader r) {
        short[] stack = new short[r.readUByte()];
        for (int i = 0; i < stack.length; i++) stack[i] = (short) r.readUShort();
        return stack;
    }

    /** Writes a view index as the client reads it (see the class comment). */
    public static void writeIndex(PacketWriter w, int col, int row, int tilesWide, boolean twoBytes) {
        if (twoBytes) {
            w.writeByte(col);
            w.writeByte(row);
        } else {
            w.writeByte(row * tilesWide + col);
        }
    }

    /** Writes one frame: u16 little-endian length, then the payload. */
    public static void writeFrame(OutputStream out, byte[] payload) throws IOException {
        byte[] frame = new byte[payload.length + 2];
        frame[0] = (byte) payload.length;
        frame[1] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, frame, 2, payload.length);
        out.write(frame);
        out.flush();
    }

    /** Reads one frame's payload; EOFException when the stream ends. */
    public static byte[] readFrame(DataInputStream in) throws IOException {
        int lo = in.read();
        int hi = in.read();
        if (lo < 0 || hi < 0) throw new EOFException();
        byte[] payload = new byte[lo | (hi << 8)];
        in.readFully(payload);
        return payload;
    }
}
