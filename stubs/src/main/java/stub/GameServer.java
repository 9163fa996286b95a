/*
 * Stand-in for the game's login and game server, for running and testing the client only; it is
 * not the real server. One small loopback program: it keeps characters in memory, answers the
 * login connection and the game connection (both on the one port, messages as in
 * app.ui.ChatState), and runs a small map with one NPC and one monster.
 * Start: java -cp <client jar and its classpath> stub.GameServer [port]   (default port 9191)
 */
package stub;

import app.ui.ChatState;
import app.ui.PacketReader;
import app.ui.PacketWriter;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class GameServer {

    // Ids from the shipped packs (JTME/pack*/*.xml).
    static final int GRASS = 2561, FLOOR = 2562, PATH = 2563, WALL = 2570, TREE = 2571, CHEST = 2580;
    static final int SWORD = 769, SHIELD = 770, HELMET = 771, ARMOR = 772, POTION = 773, GOLD = 774, KEY = 775, RING = 776;
    static final int MONSTER_TYPE = 2565, NPC_TYPE = 5121;
    static final int EFFECT_HIT = 1, EFFECT_HEAL = 3, EFFECT_MAGIC = 4;
    static final String[] ITEM_NAMES = { "a sword", "a shield", "a helmet", "an armor", "a potion", "gold coins", "a key", "a ring" };

    /** The map: W x H tiles from (X0, Y0) on floor Z; outside it everything is wall. */
    static final int X0 = 100, Y0 = 100, Z = 7, W = 40, H = 30;
    static final int START_X = 110, START_Y = 110;
    static final int NPC_UID = 1, MONSTER_UID = 2;
    static final int DEPOT_PAGES = 3, DEPOT_SLOTS = 20, DEPOT_UNLOCKED = 16;

    final int[][] ground = new int[W][H];
    final int[][] object = new int[W][H];
    final Map<Long, Integer> groundItems = new LinkedHashMap<>();
    final Map<String, Player> characters = new LinkedHashMap<>();
    final List<Conn> online = new ArrayList<>();
    final Unit npc = new Unit(NPC_UID, "Ada", NPC_TYPE, 3, 114, 108, 100);
    final Unit monster = new Unit(MONSTER_UID, "Rat", MONSTER_TYPE, 4, 120, 114, 40);
    final Random random = new Random(7);
    final ServerSocket server;
    private int nextUid = 1000;
    private long nextNews = System.currentTimeMillis() / 1000;

    /** A character, kept for the life of the program. */
    static final class Player {
        String name, password;
        int uid, vocation, gender, world, x = START_X, y = START_Y, z = Z;
        int hp = 100, maxHp = 100, mp = 50, maxMp = 50, level = 1, gold = 100;
        long exp;
        boolean motdShown;
        /** The last 0xAA values (body, head, legs, hands, back, feet, face, hair, tail). */
        final int[] outfit = new int[9];
        /** The outfit ids drawn: bottom, middle, top. */
        final int[] look = { 528, 532, 533 };
        /** Slots 1-16 at 0-15: 1-9 backpack, 10-16 equipment (weapon, helmet, armor, legs, amulet, shield, ring). */
        final int[] items = new int[16];
        final int[][] depot = new int[DEPOT_PAGES][DEPOT_SLOTS];
    }

    /** An NPC or a monster. */
    static final class Unit {
        final int uid, type, team, maxHp;
        final String name;
        int x, y, hp, dir = 2;
        boolean alive = true;

        Unit(int uid, String name, int type, int team, int x, int y, int maxHp) {
            this.uid = uid;
            this.name = name;
            this.type = type;
            this.team = team;
            this.x = x;
            this.y = y;
            this.maxHp = maxHp;
            this.hp = maxHp;
        }
    }

    /** One client connection: the login exchange, then (on its own connection) the game. */
    final class Conn {
        final Socket socket;
        final OutputStream out;
        Player player;
        int tilesWide = 19, tilesHigh = 19;
        String name = "", password = "";
        int depotPage;
        final List<Integer> seen = new ArrayList<>();

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        void send(PacketWriter w) {
            send(w.toBytes());
        }

        void send(byte[] payload) {
            try {
                synchronized (out) {
                    ChatState.writeFrame(out, payload);
                }
            } catch (IOException ignored) {
            }
        }

        boolean twoBytes() {
            return tilesWide > 15 || tilesHigh > 15;
        }

        int col(int x) {
            return x - (player.x - tilesWide / 2);
        }

        int row(int y) {
            return y - (player.y - tilesHigh / 2);
        }

        boolean inView(int x, int y) {
            int c = col(x), r = row(y);
            return c >= 0 && c < tilesWide && r >= 0 && r < tilesHigh;
        }

        void index(PacketWriter w, int x, int y) {
            ChatState.writeIndex(w, col(x), row(y), tilesWide, twoBytes());
        }
    }

    public GameServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        for (int x = 0; x < W; x++) {
            for (int y = 0; y < H; y++) {
                ground[x][y] = GRASS;
                boolean edge = x == 0 || y == 0 || x == W - 1 || y == H - 1;
                object[x][y] = edge ? WALL : 0;
            }
        }
        // A stone house with a door, a path, some trees, two chests: depot (left) and outfit shop (right).
        for (int x = 12; x <= 20; x++) {
            for (int y = 4; y <= 10; y++) {
                ground[x][y] = FLOOR;
                if (x == 12 || x == 20 || y == 4 || y == 10) object[x][y] = WALL;
            }
        }
        object[16][10] = 0;
        for (int y = 11; y < H - 1; y++) ground[16][y] = PATH;
        object[13][5] = CHEST;
        object[19][5] = CHEST;
        int[][] trees = { { 5, 5 }, { 6, 12 }, { 25, 8 }, { 30, 20 }, { 8, 22 }, { 12, 11 } };
        for (int[] t : trees) object[t[0]][t[1]] = TREE;
        groundItems.put(key(START_X - 2, START_Y), SWORD);
        groundItems.put(key(START_X, START_Y + 3), POTION);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9191;
        GameServer s = new GameServer(port);
        System.out.println("Game server stand-in on 127.0.0.1:" + s.getPort());
        s.start();
        s.monsterLoop();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Accepts connections on a background thread. */
    public void start() {
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Conn c = new Conn(s);
                    Thread reader = new Thread(() -> serve(c), "stand-in-conn");
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "stand-in-accept");
        t.setDaemon(true);
        t.start();
    }

    public void close() throws IOException {
        server.close();
        synchronized (this) {
            for (Conn c : new ArrayList<>(online)) c.socket.close();
        }
    }

    /** Moves the monster a step now and then; runs until the server closes. */
    void monsterLoop() {
        while (!server.isClosed()) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (this) {
                if (!monster.alive) {
                    if (!free(120, 114)) continue;
                    monster.alive = true;
                    monster.hp = monster.maxHp;
                    monster.x = 120;
                    monster.y = 114;
                    for (Conn c : online) updateUnits(c);
                    continue;
                }
                int dir = random.nextInt(4);
                int nx = monster.x + DX[dir], ny = monster.y + DY[dir];
                if (Math.abs(nx - 120) <= 3 && Math.abs(ny - 114) <= 3 && free(nx, ny)) {
                    for (Conn c : online) {
                        if (c.seen.contains(MONSTER_UID)) c.send(ints(ChatState.S_UNIT_STEP, MONSTER_UID, dir));
                    }
                    monster.x = nx;
                    monster.y = ny;
                    monster.dir = dir;
                    for (Conn c : online) updateUnits(c);
                }
            }
        }
    }

    static final int[] DX = { 0, 1, 0, -1 };
    static final int[] DY = { -1, 0, 1, 0 };

    static long key(int x, int y) {
        return ((long) x << 32) | (y & 0xffffffffL);
    }

    boolean inMap(int x, int y) {
        return x >= X0 && y >= Y0 && x < X0 + W && y < Y0 + H;
    }

    /** Ground and object of a tile, bottom to top, as the client draws a cell. */
    int[] stack(int x, int y) {
        if (!inMap(x, y)) return new int[] { GRASS, WALL };
        int o = object[x - X0][y - Y0];
        return o == 0 ? new int[] { ground[x - X0][y - Y0] } : new int[] { ground[x - X0][y - Y0], o };
    }

    boolean free(int x, int y) {
        if (!inMap(x, y) || object[x - X0][y - Y0] != 0) return false;
        if (npc.x == x && npc.y == y) return false;
        if (monster.alive && monster.x == x && monster.y == y) return false;
        for (Conn c : online) {
            if (c.player != null && c.player.x == x && c.player.y == y) return false;
        }
        return true;
    }

    // ---------------------------------------------------------------- connection

    void serve(Conn c) {
        try {
            DataInputStream in = new DataInputStream(c.socket.getInputStream());
            while (true) {
                PacketReader r = new PacketReader(ChatState.readFrame(in));
                synchronized (this) {
                    if (c.player == null) {
                        handleLogin(c, r);
                    } else {
                        handleGame(c, r);
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // Connection closed.
        } finally {
            synchronized (this) {
                leave(c);
            }
            try {
                c.socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    void handleLogin(Conn c, PacketReader r) throws IOException {
        int op = r.readUByte();
        switch (op) {
            case ChatState.L_LOGIN: {
                r.readUShort();
                r.readString();
                r.readString();
                r.readUByte();
                boolean create = r.readUByte() == 1;
                // World, vocation and gender follow; a character is made on the game connection.
                c.name = r.readString();
                c.password = r.readString();
                c.send(bytes(ChatState.L_PROGRESS, 30));
                c.send(text(ChatState.L_STATUS_TEXT, create ? "Creating a character" : "Checking the character"));
                break;
            }
            case ChatState.L_SELECT: {
                r.readUByte();
                Player p = characters.get(c.name.toLowerCase());
                if (p == null) {
                    c.send(error(ChatState.L_ERROR, 3, "There is no character of that name."));
                } else if (!p.password.equals(c.password)) {
                    c.send(error(ChatState.L_ERROR, 2, "Wrong password."));
                } else {
                    c.send(bytes(ChatState.L_PROGRESS, 60));
                    PacketWriter w = new PacketWriter();
                    w.writeByte(ChatState.L_MOTD);
                    // The message of the day shows once per character; its news id is its time.
                    w.writeInt(p.motdShown ? 0 : (int) nextNews++);
                    w.writeString(p.motdShown ? "" : "Welcome to the stand-in world, " + p.name + "!");
                    p.motdShown = true;
                    c.send(w);
                }
                break;
            }
            case ChatState.L_WORLD: {
                PacketWriter w = new PacketWriter();
                w.writeByte(ChatState.L_WORLD_OK);
                w.writeShort(r.readUShort());
                c.send(w);
                break;
            }
            case ChatState.C_LOGIN: {
                boolean create = r.readUByte() == 1;
                String name = r.readString();
                String password = r.readString();
                int world = r.readUShort();
                int vocation = r.readUByte();
                int gender = r.readUByte();
                c.tilesWide = r.readUByte();
                c.tilesHigh = r.readUByte();
                Player p = characters.get(name.toLowerCase());
                if (create) {
                    if (p != null) {
                        c.send(error(ChatState.S_ERROR, 4, "The name " + name + " is taken."));
                        return;
                    }
                    p = new Player();
                    p.name = name;
                    p.password = password;
                    p.world = world;
                    p.vocation = vocation;
                    p.gender = gender;
                    p.uid = nextUid++;
                    p.look[0] = 528 + (gender & 3);
                    p.items[0] = POTION;
                    p.items[1] = GOLD;
                    p.items[2] = HELMET;
                    p.depot[0][0] = SHIELD;
                    p.depot[0][1] = RING;
                    p.depot[1][0] = KEY;
                    characters.put(name.toLowerCase(), p);
                } else if (p == null || !p.password.equals(password)) {
                    c.send(error(ChatState.S_ERROR, 2, p == null ? "There is no character of that name." : "Wrong password."));
                    return;
                }
                for (Conn o : new ArrayList<>(online)) {
                    if (o.player == p) {
                        // A character logged in again leaves its older connection.
                        leave(o);
                        o.player = null;
                        o.socket.close();
                    }
                }
                enter(c, p);
                break;
            }
            default:
                break;
        }
    }

    void enter(Conn c, Player p) {
        c.player = p;
        online.add(c);
        c.send(ints(ChatState.S_ENTER, p.x, p.y, p.z));
        c.send(ints(ChatState.S_STEP_TIME, 300));
        c.send(ints(ChatState.S_MUSIC, 1));
        sendAppearance(c);
        sendView(c);
        sendStats(c);
        sendInventory(c);
        c.send(ints(ChatState.S_SKILL_SLOT, 101, 513, 0));
        c.send(ints(ChatState.S_SKILL_SLOT, 102, 514, 0));
        for (Conn o : online) {
            if (o != c) updateUnits(o);
        }
    }

    void leave(Conn c) {
        if (c.player == null || !online.remove(c)) return;
        for (Conn o : online) updateUnits(o);
    }

    void handleGame(Conn c, PacketReader r) throws IOException {
        Player p = c.player;
        int op = r.readUByte();
        switch (op) {
            case ChatState.C_PING: {
                c.send(ints(ChatState.S_PONG, r.readInt()));
                break;
            }
            case ChatState.C_LOGOUT:
                leave(c);
                c.player = null;
                c.socket.close();
                break;
            case 100:
            case 101:
            case 102:
            case 103:
                step(c, op - 100);
                break;
            case ChatState.C_WINDOW:
                window(c, r.readUByte());
                break;
            case ChatState.C_DROP: {
                int slot = r.readUByte();
                int id = getSlot(p, slot);
                if (id != 0 && !groundItems.containsKey(key(p.x, p.y))) {
                    setSlot(c, slot, 0);
                    groundItems.put(key(p.x, p.y), id);
                    for (Conn o : online) sendGround(o, p.x, p.y);
                }
                break;
            }
            case ChatState.C_TAKE: {
                int slot = r.readUByte();
                Integer id = groundItems.get(key(p.x, p.y));
                if (id != null && getSlot(p, slot) == 0) {
                    groundItems.remove(key(p.x, p.y));
                    setSlot(c, slot, id);
                    for (Conn o : online) sendGround(o, p.x, p.y);
                    c.send(text(ChatState.S_POPUP, "You take " + name(id) + "."));
                }
                break;
            }
            case ChatState.C_USE: {
                // Slots 101 and 102 are the skill buttons.
                int slot = r.readUByte();
                if (slot == 101 || slot == 102) skill(c, slot);
                else use(c, slot);
                break;
            }
            case ChatState.C_PREVIEW:
            case ChatState.C_LOOK_ITEM: {
                int id = getSlot(p, r.readUByte());
                c.send(text(ChatState.S_TEXT, id == 0 ? "Nothing." : "You see " + name(id) + "."));
                break;
            }
            case ChatState.C_STORE:
            case ChatState.C_STORE_DEPOT: {
                int slot = r.readUByte(), depotSlot = r.readUByte();
                int[] page = p.depot[c.depotPage];
                int id = getSlot(p, slot);
                if (id != 0 && depotSlot >= 1 && depotSlot <= DEPOT_UNLOCKED && page[depotSlot - 1] == 0) {
                    page[depotSlot - 1] = id;
                    setSlot(c, slot, 0);
                    c.send(ints(ChatState.S_DEPOT_SLOT, depotSlot, id));
                }
                break;
            }
            case ChatState.C_MOVE: {
                int depotSlot = r.readUByte(), slot = r.readUByte();
                int[] page = p.depot[c.depotPage];
                if (depotSlot >= 1 && depotSlot <= DEPOT_SLOTS && page[depotSlot - 1] != 0 && getSlot(p, slot) == 0) {
                    setSlot(c, slot, page[depotSlot - 1]);
                    page[depotSlot - 1] = 0;
                    c.send(ints(ChatState.S_DEPOT_SLOT, depotSlot, 0));
                }
                break;
            }
            case ChatState.C_DEPOT_PAGE:
                c.depotPage = Math.max(0, Math.min(DEPOT_PAGES - 1, r.readUByte()));
                sendDepot(c);
                break;
            case ChatState.C_LEAVE_SHOP:
                // The player steps off the chest to the tile below it, where the client's leave animation ends.
                if (object[p.x - X0][p.y - Y0] == CHEST) move(c, 2);
                c.send(ints(ChatState.S_DEPOT_CLOSE));
                break;
            case ChatState.C_LOOK_UNIT: {
                int uid = r.readInt();
                Unit u = uid == NPC_UID ? npc : uid == MONSTER_UID ? monster : null;
                String t = u != null ? "You see " + u.name + (u == monster ? " (" + u.hp + "/" + u.maxHp + " HP)." : ", a merchant.") : null;
                for (Conn o : online) {
                    if (o.player.uid == uid) t = "You see " + o.player.name + ", level " + o.player.level + ".";
                }
                if (t != null) c.send(text(ChatState.S_TEXT, t));
                // The melee chase ends in a look at the monster next to the player: that is a hit.
                if (u == monster && monster.alive && Math.abs(p.x - monster.x) + Math.abs(p.y - monster.y) == 1) {
                    attack(c, MONSTER_UID, 5 + random.nextInt(8));
                }
                break;
            }
            case ChatState.C_LOOK_TILE: {
                int x = r.readUByte() + p.x - c.tilesWide / 2;
                int y = r.readUByte() + p.y - c.tilesHigh / 2;
                int[] s = stack(x, y);
                int top = s[s.length - 1];
                Integer item = groundItems.get(key(x, y));
                String t = item != null ? name(item) : top == WALL ? "a wall" : top == TREE ? "a tree" : top == CHEST ? "a chest"
                        : top == FLOOR ? "a stone floor" : top == PATH ? "a path" : "grass";
                c.send(text(ChatState.S_TEXT, "You see " + t + "."));
                break;
            }
            case ChatState.C_ENTER_SHOP: {
                int x = r.readUByte() + p.x - c.tilesWide / 2;
                int y = r.readUByte() + p.y - c.tilesHigh / 2;
                if (inMap(x, y) && object[x - X0][y - Y0] == CHEST && Math.abs(x - p.x) + Math.abs(y - p.y) == 1) {
                    // The player steps onto the chest and stays there while it is open.
                    move(c, y < p.y ? 0 : x > p.x ? 1 : y > p.y ? 2 : 3);
                    if (x - X0 == 13) {
                        c.depotPage = 0;
                        sendDepot(c);
                    } else {
                        sendShop(c);
                    }
                }
                break;
            }
            case ChatState.C_SAY: {
                String t = r.readString();
                for (Conn o : online) {
                    if (o != c && o.inView(p.x, p.y)) {
                        PacketWriter w = new PacketWriter();
                        w.writeByte(ChatState.S_SAY);
                        w.writeInt(p.uid);
                        w.writeString(t);
                        o.send(w);
                    }
                }
                if (t.equalsIgnoreCase("hi") && near(p, npc)) npcTalk(c, "Hello, " + p.name + ". What do you need?");
                break;
            }
            case ChatState.C_CHAT: {
                String to = r.readString();
                String t = r.readString();
                if (to.equals("World") || to.equals("*g")) {
                    // The sender's own HUD already shows its line.
                    for (Conn o : online) if (o != c) o.send(chat(to.equals("World") ? ChatState.S_PRIVATE : ChatState.S_GUILD,
                            (to.equals("World") ? "[Global] " : "[Guild] ") + p.name, t));
                } else {
                    Conn target = null;
                    for (Conn o : online) {
                        if (o.player.name.equalsIgnoreCase(to)) target = o;
                    }
                    if (target == null) c.send(text(ChatState.S_POPUP, to + " is not online."));
                    else target.send(chat(ChatState.S_PRIVATE, p.name, t));
                }
                break;
            }
            case ChatState.C_NPC_TALK:
                if (r.readUByte() == NPC_UID && near(p, npc)) npcTalk(c, "Hello, " + p.name + ". What do you need?");
                break;
            case ChatState.C_NPC_CHOICE: {
                int choice = r.readUByte();
                if (choice == 0) {
                    say(c, npc, "Farewell, " + p.name + ".");
                    c.send(ints(ChatState.S_NPC_CLOSE));
                } else if (choice == 1) {
                    p.hp = p.maxHp;
                    c.send(ints(ChatState.S_HEALTH, p.hp));
                    c.send(effect(c, p.x, p.y, EFFECT_HEAL));
                    npcTalk(c, "You are healed. Anything else?");
                } else if (choice == 2) {
                    npcTalk(c, "This is a quiet place. Mind the rat in the east.");
                } else {
                    c.send(ints(ChatState.S_NPC_CLOSE));
                    sendShop(c);
                }
                break;
            }
            case ChatState.C_NPC_CLOSE:
                break;
            case ChatState.C_ATTACK:
                attack(c, r.readInt(), 5 + random.nextInt(8));
                break;
            case ChatState.C_SKILL:
                skill(c, r.readUByte());
                break;
            case ChatState.C_REFRESH:
                sendView(c);
                break;
            case ChatState.C_SET_OUTFIT: {
                for (int i = 0; i < 9; i++) p.outfit[i] = r.readUShort();
                // Body, head and legs name shop groups (see sendShop); they pick the drawn outfits.
                for (int i = 0; i < 3; i++) {
                    if (p.outfit[i] >= 1 && p.outfit[i] <= SHOP_GROUPS.length) p.look[i] = SHOP_GROUPS[p.outfit[i] - 1];
                }
                sendAppearance(c);
                c.send(text(ChatState.S_POPUP, "Your outfit is set."));
                break;
            }
            default:
                break;
        }
    }

    // ---------------------------------------------------------------- game actions

    void step(Conn c, int dir) {
        Player p = c.player;
        int nx = p.x + DX[dir], ny = p.y + DY[dir];
        if (!free(nx, ny)) {
            // Refused: the client gets the whole view again where the player stands.
            sendView(c);
            c.send(ints(ChatState.S_RESET));
            return;
        }
        move(c, dir);
    }

    /** Moves the player one step and sends the new edge strip. */
    void move(Conn c, int dir) {
        Player p = c.player;
        int nx = p.x + DX[dir], ny = p.y + DY[dir];
        for (Conn o : online) {
            if (o != c && o.seen.contains(p.uid)) o.send(ints(ChatState.S_UNIT_STEP, p.uid, dir));
        }
        p.x = nx;
        p.y = ny;
        int side = 101 + dir;
        List<int[]> cells = new ArrayList<>();
        int left = p.x - c.tilesWide / 2, top = p.y - c.tilesHigh / 2;
        if (side == 101 || side == 103) {
            int y = side == 101 ? top : top + c.tilesHigh - 1;
            for (int x = left; x < left + c.tilesWide; x++) cells.add(new int[] { x, y });
        } else {
            int x = side == 104 ? left : left + c.tilesWide - 1;
            for (int y = top; y < top + c.tilesHigh; y++) cells.add(new int[] { x, y });
        }
        PacketWriter w = new PacketWriter();
        w.writeByte(ChatState.S_STRIP);
        w.writeByte(side);
        w.writeShort(p.x);
        w.writeShort(p.y);
        w.writeByte(p.z);
        w.writeByte(cells.size());
        for (int[] cell : cells) writeStack(w, stack(cell[0], cell[1]));
        c.send(w);
        for (int[] cell : cells) sendGround(c, cell[0], cell[1]);
        for (Conn o : online) updateUnits(o);
    }

    void sendView(Conn c) {
        Player p = c.player;
        int left = p.x - c.tilesWide / 2, top = p.y - c.tilesHigh / 2;
        // A large view does not fit PacketWriter's buffer, so the map is written here.
        ByteArrayOutputStream w = new ByteArrayOutputStream();
        w.write(ChatState.S_MAP);
        writeShort(w, p.x);
        writeShort(w, p.y);
        w.write(p.z);
        w.write(c.tilesWide);
        w.write(c.tilesHigh);
        for (int y = top; y < top + c.tilesHigh; y++) {
            for (int x = left; x < left + c.tilesWide; x++) {
                int[] ids = stack(x, y);
                w.write(ids.length);
                for (int id : ids) writeShort(w, id);
            }
        }
        c.send(w.toByteArray());
        for (Long k : groundItems.keySet()) sendGround(c, (int) (k >> 32), (int) (long) k);
        c.seen.clear();
        updateUnits(c);
    }

    /** Brings the units a connection sees up to date: new ones appear, gone ones leave. */
    void updateUnits(Conn c) {
        List<Object> units = new ArrayList<>();
        units.add(npc);
        if (monster.alive) units.add(monster);
        for (Conn o : online) {
            if (o != c) units.add(o.player);
        }
        List<Integer> now = new ArrayList<>();
        for (Object u : units) {
            int uid = u instanceof Unit ? ((Unit) u).uid : ((Player) u).uid;
            int x = u instanceof Unit ? ((Unit) u).x : ((Player) u).x;
            int y = u instanceof Unit ? ((Unit) u).y : ((Player) u).y;
            if (!c.inView(x, y)) continue;
            now.add(uid);
            if (!c.seen.contains(uid)) {
                PacketWriter w = new PacketWriter();
                w.writeByte(ChatState.S_UNIT);
                w.writeInt(uid);
                c.index(w, x, y);
                if (u instanceof Unit) {
                    Unit n = (Unit) u;
                    w.writeInt(n.dir);
                    w.writeString(n.name);
                    for (int v : new int[] { n.team, n.type, 0, 0, 0, 0, 0, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 1, 600 }) w.writeInt(v);
                } else {
                    Player o = (Player) u;
                    w.writeInt(2);
                    w.writeString(o.name);
                    for (int v : new int[] { 1, 0, 0, o.look[2], o.look[0], o.look[1], 0, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 1, 300 }) w.writeInt(v);
                }
                c.send(w);
                if (u == monster) c.send(ints(ChatState.S_UNIT_BAR, MONSTER_UID, monster.hp * 100 / monster.maxHp));
            }
        }
        for (Integer uid : c.seen) {
            if (!now.contains(uid)) c.send(ints(ChatState.S_UNIT_GONE, uid));
        }
        c.seen.clear();
        c.seen.addAll(now);
    }

    void sendGround(Conn c, int x, int y) {
        if (!c.inView(x, y)) return;
        Integer id = groundItems.get(key(x, y));
        PacketWriter w = new PacketWriter();
        w.writeByte(ChatState.S_GROUND);
        c.index(w, x, y);
        w.writeInt(id == null ? 0 : id);
        c.send(w);
    }

    void sendAppearance(Conn c) {
        Player p = c.player;
        c.send(ints(ChatState.S_APPEARANCE, 0, 0, p.look[2], p.look[1], p.look[0], 0,
                0xffffff, 0xffffff, 0xffffff, 0xffffff, 0));
    }

    void sendStats(Conn c) {
        Player p = c.player;
        PacketWriter w = new PacketWriter();
        w.writeByte(ChatState.S_STATS);
        for (int v : new int[] { p.hp, p.maxHp, p.mp, p.maxMp, p.level }) w.writeInt(v);
        for (long v : new long[] { p.exp, 100L * p.level * p.level, p.gold }) {
            w.writeInt((int) v);
            w.writeInt((int) (v >>> 32));
        }
        w.writeInt(0);
        w.writeInt(0);
        c.send(w);
        c.send(ints(ChatState.S_LEVEL, p.level));
    }

    void sendInventory(Conn c) {
        PacketWriter w = new PacketWriter();
        w.writeByte(ChatState.S_INVENTORY);
        w.writeInt(16);
        for (int id : c.player.items) w.writeInt(id);
        c.send(w);
    }

    void sendDepot(Conn c) {
        PacketWriter w = new PacketWriter();
        w.writeByte(ChatState.S_DEPOT);
        w.writeString("Depot");
        w.writeInt(c.depotPage);
        w.writeInt(DEPOT_UNLOCKED);
        w.writeInt(DEPOT_SLOTS);
        w.writeInt(DEPOT_SLOTS);
        for (int id : c.player.depot[c.depotPage]) w.writeInt(id);
        c.send(w);
    }

    /** The outfit of each shop group id 1-8: two per category (hair, head, body, extras). */
    static final int[] SHOP_GROUPS = { 528, 529, 532, 533, 534, 535, 530, 531 };

    void sendShop(Conn c) {
        Player p = c.player;
        PacketWriter w = new PacketWriter();
        w.writeByte(ChatState.S_SHOP);
        w.writeString("Outfits");
        w.writeInt(0);
        w.writeInt(0);
        for (int id : new int[] { p.look[1], p.look[0], p.look[2], 0, 0, 0, 0, 0, 0 }) w.writeInt(id);
        // Per category: (group id, 0, outfit id) triplets; then five colour lists of (group id, colour) pairs.
        w.writeInt(4);
        for (int cat = 0; cat < 4; cat++) {
            w.writeInt(6);
            for (int g = cat * 2 + 1; g <= cat * 2 + 2; g++) {
                w.writeInt(g);
                w.writeInt(0);
                w.writeInt(SHOP_GROUPS[g - 1]);
            }
        }
        int[] colors = { 0xff0000ff, 0x00ff00ff, 0x0000ffff, 0xffffffff };
        w.writeInt(5);
        for (int list = 0; list < 5; list++) {
            w.writeInt(colors.length * 2);
            for (int i = 0; i < colors.length; i++) {
                w.writeInt(i + 1);
                w.writeInt(colors[i]);
            }
        }
        c.send(w);
    }

    int getSlot(Player p, int slot) {
        return slot >= 1 && slot <= 16 ? p.items[slot - 1] : 0;
    }

    void setSlot(Conn c, int slot, int id) {
        Player p = c.player;
        if (slot >= 1 && slot <= 16) {
            p.items[slot - 1] = id;
            c.send(ints(ChatState.S_SLOT, slot, id));
        }
    }

    int freeSlot(Player p) {
        for (int i = 0; i < 9; i++) {
            if (p.items[i] == 0) return i + 1;
        }
        return 0;
    }

    void use(Conn c, int slot) {
        Player p = c.player;
        int id = getSlot(p, slot);
        if (id == 0) return;
        if (slot >= 10) {
            // Equipment goes back to the backpack.
            int to = freeSlot(p);
            if (to != 0) {
                setSlot(c, slot, 0);
                setSlot(c, to, id);
            }
        } else if (id == POTION) {
            setSlot(c, slot, 0);
            p.hp = Math.min(p.maxHp, p.hp + 40);
            c.send(ints(ChatState.S_HEALTH, p.hp));
            c.send(effect(c, p.x, p.y, EFFECT_HEAL));
        } else if (id >= SWORD && id <= ARMOR || id == RING) {
            int equip = id == SWORD ? 10 : id == HELMET ? 11 : id == ARMOR ? 12 : id == SHIELD ? 15 : 16;
            int old = getSlot(p, equip);
            setSlot(c, equip, id);
            setSlot(c, slot, old);
        } else {
            c.send(text(ChatState.S_TEXT, "You cannot use " + name(id) + "."));
        }
    }

    void skill(Conn c, int skill) {
        Player p = c.player;
        if (p.mp >= 10 && monster.alive && c.inView(monster.x, monster.y)) {
            p.mp -= 10;
            c.send(ints(ChatState.S_MANA, p.mp));
            // The skill button waits 3 seconds (a red bar).
            c.send(ints(ChatState.S_COOLDOWN, skill, 1, 3));
            PacketWriter w = new PacketWriter();
            w.writeByte(ChatState.S_MISSILE);
            c.index(w, p.x, p.y);
            c.index(w, monster.x, monster.y);
            w.writeInt(EFFECT_MAGIC);
            c.send(w);
            attack(c, MONSTER_UID, skill == 101 ? 15 : 25);
        }
    }

    void window(Conn c, int n) {
        Player p = c.player;
        List<String> lines = new ArrayList<>();
        String title;
        switch (n) {
            case 13:
                title = "Premium";
                lines.add(p.name + " has a free account.");
                break;
            case 14:
                title = "Character info";
                lines.add(p.name + ", level " + p.level);
                lines.add("HP " + p.hp + "/" + p.maxHp + ", MP " + p.mp + "/" + p.maxMp);
                lines.add("Position " + p.x + ", " + p.y + ", " + p.z);
                break;
            case 15:
                title = "Support";
                lines.add("This is a stand-in server. There is no support here.");
                break;
            case 18:
                title = "Quests";
                lines.add(monster.alive ? "Defeat the rat in the east." : "The rat is gone for now.");
                break;
            case 118: {
                title = "Extended inventory";
                for (int i = 0; i < 16; i++) {
                    if (p.items[i] != 0) lines.add((i < 9 ? "Backpack " + (i + 1) : "Worn") + ": " + name(p.items[i]));
                }
                if (lines.isEmpty()) lines.add("Empty.");
                break;
            }
            case 141: {
                title = "Potions";
                int slot = freeSlot(p);
                if (slot == 0) {
                    lines.add("Your backpack is full.");
                } else if (p.gold < 10) {
                    lines.add("A potion costs 10 gold.");
                } else {
                    setSlot(c, slot, POTION);
                    p.gold -= 10;
                    c.send(ints(ChatState.S_GOLD, p.gold));
                    lines.add("You bought a potion for 10 gold.");
                }
                break;
            }
            case 111:
                title = "Outfits";
                lines.add("Your outfit is saved.");
                break;
            default:
                title = "Window " + n;
                lines.add(p.name + " at " + p.x + ", " + p.y + ".");
                break;
        }
        PacketWriter w = new PacketWriter();
        w.writeByte(ChatState.S_WINDOW);
        w.writeString(title);
        w.writeInt(lines.size());
        for (String l : lines) w.writeString(l);
        c.send(w);
    }

    boolean near(Player p, Unit u) {
        return Math.abs(p.x - u.x) <= 3 && Math.abs(p.y - u.y) <= 3;
    }

    void npcTalk(Conn c, String t) {
        say(c, npc, t);
        PacketWriter w = new PacketWriter();
        w.writeByte(ChatState.S_NPC);
        w.writeString(npc.name);
        w.writeString(t);
        w.writeInt(3);
        w.writeString("Heal me");
        w.writeString("Tell me about this place");
        w.writeString("Show me outfits");
        c.send(w);
    }

    void say(Conn c, Unit u, String t) {
        PacketWriter w = new PacketWriter();
        w.writeByte(ChatState.S_SAY);
        w.writeInt(u.uid);
        w.writeString(t);
        c.send(w);
    }

    void attack(Conn c, int uid, int damage) {
        Player p = c.player;
        if (uid != MONSTER_UID || !monster.alive || !c.inView(monster.x, monster.y)) return;
        monster.hp = Math.max(0, monster.hp - damage);
        int percent = monster.hp * 100 / monster.maxHp;
        for (Conn o : online) {
            if (!o.seen.contains(MONSTER_UID)) continue;
            o.send(ints(ChatState.S_UNIT_HIT, MONSTER_UID, 10));
            o.send(ints(ChatState.S_UNIT_BAR, MONSTER_UID, percent));
            o.send(effect(o, monster.x, monster.y, EFFECT_HIT));
            o.send(floating(o, monster.x, monster.y, 0xff3030, "-" + damage));
        }
        c.send(ints(ChatState.S_PLAYER_ANIM, 10));
        c.send(ints(ChatState.S_TARGET, MONSTER_UID, percent));
        if (monster.hp == 0) {
            monster.alive = false;
            p.exp += 50;
            if (p.exp >= 100L * p.level * p.level) p.level++;
            sendStats(c);
            PacketWriter w = new PacketWriter();
            w.writeByte(ChatState.S_EXP);
            for (long v : new long[] { p.exp, 100L * p.level * p.level }) {
                w.writeInt((int) v);
                w.writeInt((int) (v >>> 32));
            }
            c.send(w);
            c.send(text(ChatState.S_POPUP, "You defeated the " + monster.name + "."));
            for (Conn o : online) updateUnits(o);
            return;
        }
        // The monster turns to the player and hits back.
        int dx = p.x - monster.x, dy = p.y - monster.y;
        monster.dir = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? 1 : 3) : (dy > 0 ? 2 : 0);
        for (Conn o : online) {
            if (o.seen.contains(MONSTER_UID)) o.send(ints(ChatState.S_UNIT_TURN, MONSTER_UID, monster.dir));
        }
        int hit = 3 + random.nextInt(6);
        p.hp = Math.max(0, p.hp - hit);
        c.send(ints(ChatState.S_HEALTH, p.hp));
        c.send(floating(c, p.x, p.y, 0xff3030, "-" + hit));
        if (p.hp == 0) {
            // Death: the character wakes at the start with full health on its next login.
            p.hp = p.maxHp;
            p.x = START_X;
            p.y = START_Y;
        }
    }

    // ---------------------------------------------------------------- message helpers

    static String name(int id) {
        return id >= SWORD && id <= RING ? ITEM_NAMES[id - SWORD] : "item " + id;
    }

    static void writeShort(ByteArrayOutputStream w, int v) {
        w.write(v);
        w.write(v >> 8);
    }

    static void writeStack(PacketWriter w, int[] ids) {
        w.writeByte(ids.length);
        for (int id : ids) w.writeShort(id);
    }

    static PacketWriter ints(int op, int... values) {
        PacketWriter w = new PacketWriter();
        w.writeByte(op);
        for (int v : values) w.writeInt(v);
        return w;
    }

    static PacketWriter bytes(int op, int... values) {
        PacketWriter w = new PacketWriter();
        w.writeByte(op);
        for (int v : values) w.writeByte(v);
        return w;
    }

    static PacketWriter text(int op, String t) {
        PacketWriter w = new PacketWriter();
        w.writeByte(op);
        w.writeString(t);
        return w;
    }

    static PacketWriter error(int op, int code, String t) {
        PacketWriter w = new PacketWriter();
        w.writeByte(op);
        w.writeByte(code);
        w.writeString(t);
        return w;
    }

    static PacketWriter chat(int op, String from, String t) {
        PacketWriter w = new PacketWriter();
        w.writeByte(op);
        w.writeString(from);
        w.writeString(t);
        return w;
    }

    static PacketWriter effect(Conn c, int x, int y, int effect) {
        PacketWriter w = new PacketWriter();
        w.writeByte(ChatState.S_EFFECT);
        c.index(w, x, y);
        w.writeInt(effect);
        return w;
    }

    static PacketWriter floating(Conn c, int x, int y, int color, String t) {
        PacketWriter w = new PacketWriter();
        w.writeByte(ChatState.S_FLOAT_TEXT);
        c.index(w, x, y);
        w.writeInt(color);
        w.writeString(t);
        return w;
    }
}
