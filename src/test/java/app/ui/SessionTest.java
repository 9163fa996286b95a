/*
 * Runs the client's login and game session over real loopback sockets against stub.GameServer.
 * Every listener the session talks to is one dynamic proxy that queues each call, and each test
 * drives the session with the same calls the screens make, then waits for particular calls in that
 * queue. A fresh server on a free port is started before each test and closed after it, together
 * with the connections of every Client built during the test. One headless application serves the
 * whole class so that runnables can be posted to its thread.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stub.GameServer;

/**
 * Drives the real LoginClient and ChatState against the game server stand-in on a free loopback
 * port, the way the screens do. The game screen's listeners are a recorder, set before the
 * session connects, so the session hands its messages to it instead of opening a World.
 */
class SessionTest {

    /**
     * Shared by all tests so the application thread exists for postRunnable calls.
     */
    static HeadlessApplication app;
    GameServer server;
    /**
     * Each Client adds itself here in its constructor, so stopServer can close its connections.
     */
    final List<Client> clients = new ArrayList<>();

    /** One call that reached a listener: method name and arguments. */
    static final class Call {
        final String name;
        final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            // The proxy's InvocationHandler receives null for a method with no parameters; an
            // empty array keeps args.length usable in await tests.
            this.args = args == null ? new Object[0] : args;
        }

        Object arg(int i) {
            return args[i];
        }
    }

    /** A client: settings, LoginClient, ChatState and a recorder for every listener. */
    final class Client {
        /**
         * A new ClientGame per Client, so each has its own settings and saved characters.
         */
        final ClientGame game = new ClientGame();
        final LayoutConfig settings = game.settings;
        final LoginClient login = new LoginClient(settings, game);
        final ChatState session = new ChatState(settings, game, login);
        final LinkedBlockingQueue<Call> calls = new LinkedBlockingQueue<>();

        Client() {
            Object recorder = Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] { GameListener.class, DataListener.class, GamePacketListener.class, DrawCallback.class, SpriteListener.class },
                    (proxy, method, args) -> {
                        // equals is answered by identity and hashCode by 0, and calls declared by
                        // Object are never queued.
                        if (method.getDeclaringClass() == Object.class) return method.getName().equals("equals") ? proxy == args[0] : 0;
                        // Every other call is queued with its arguments, on whatever thread made
                        // it, and the proxy returns null.
                        calls.add(new Call(method.getName(), args));
                        return null;
                    });
            settings.loginHost = "127.0.0.1";
            settings.updateHost = "127.0.0.1";
            // The port is known only after startServer bound port 0, so a Client can only be built
            // inside a test.
            settings.loginPort = server.getPort();
            settings.updatePort = server.getPort();
            // The login client hands the game connection to this ChatState.
            login.gameHandler = session;
            login.progressListener = (SpriteListener) recorder;
            // The listeners are attached before any connect, so the first messages from the server
            // already reach the recorder.
            attach();
            clients.add(this);
        }

        /** What the World's constructor does with the session. */
        void attach() {
            Object recorder = login.progressListener;
            session.gameListener = (GameListener) recorder;
            session.dataListener = (DataListener) recorder;
            session.packetListener = (GamePacketListener) recorder;
            session.drawCallback = (DrawCallback) recorder;
        }

        /** Waits for the next call of that name that passes the test, skipping all others. */
        Call await(String name, Predicate<Call> test) throws InterruptedException {
            // One 5-second deadline covers the whole wait, not each poll.
            long end = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < end) {
                // Calls that do not match are taken off the queue and lost, so a test must await
                // calls in the order they arrive: if onTerrainData came before onPlayerSpawn,
                // awaiting onPlayerSpawn first would drop it and the next await would time out.
                Call c = calls.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                if (c != null && c.name.equals(name) && test.test(c)) return c;
            }
            throw new AssertionError("no " + name);
        }

        Call await(String name) throws InterruptedException {
            return await(name, c -> true);
        }

        /** Vocation screen, then the registration form (OptionsScreen.submit). */
        void create(String name, String password) throws Exception {
            // Setting creatingCharacter makes the flow below a registration rather than a login.
            settings.creatingCharacter = true;
            settings.vocation = 1;
            settings.gender = 0;
            login.connect(settings.loginHost, settings.loginPort);
            // Login server first: the login, then the game server request for the chosen world.
            login.sendLogin(settings.clientVersion, settings.language, settings.clientName, 1);
            login.sendGameServerRequest(settings.serverWorld);
            settings.characterName = name;
            // Both create and logIn encode the password with UiHelper.applyXor, so a character
            // made here can log in again with the same plain password.
            settings.encodedPassword = UiHelper.applyXor(password);
            settings.selectedServer = settings.serverWorld;
            // The game connection is opened directly here, and that connection is the one that
            // carries the new character into the world.
            session.connect(settings.updateHost, settings.updatePort);
        }

        /** The password screen: connect, login, character select. */
        void logIn(String name, String password) throws Exception {
            settings.characterName = name;
            settings.encodedPassword = UiHelper.applyXor(password);
            settings.selectedServer = settings.serverWorld;
            login.connect(settings.loginHost, settings.loginPort);
            // create leaves this flag set, so logIn clears it before the login is sent.
            settings.creatingCharacter = false;
            login.sendLogin(settings.clientVersion, settings.language, settings.clientName, 1);
            // The game connection is not opened here; it follows from the login client's handoff
            // to the session.
            login.sendCharacterSelect(settings.tileSize);
        }

        void createAndEnter(String name) throws Exception {
            create(name, "secret1");
            // The first terrain data is taken as the sign that the character is in the world.
            await("onTerrainData");
        }
    }

    @BeforeAll
    static void startApp() {
        HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
        // A fast update rate lets runnables posted with postRunnable run soon after they are
        // posted.
        config.updatesPerSecond = 100;
        // Kept apart from the client's own saved settings.
        config.preferencesDirectory = ".prefs/session-test/";
        app = new HeadlessApplication(new ApplicationAdapter() {
        }, config);
    }

    @AfterAll
    static void stopApp() {
        app.exit();
    }

    @BeforeEach
    void startServer() throws Exception {
        // Port 0 lets the system choose a free port; Client reads it back with getPort.
        server = new GameServer(0);
        server.start();
    }

    @AfterEach
    void stopServer() throws Exception {
        // Client connections are closed before the server, for every Client the test built.
        for (Client c : clients) {
            c.login.close();
            c.session.disconnect();
        }
        server.close();
    }

    @Test
    void newCharacterEntersTheWorld() throws Exception {
        Client a = new Client();
        a.create("Alice", "secret1");
        Call look = a.await("onPlayerSpawn");
        Call map = a.await("onTerrainData");
        // The map is indexed rows first: its outer length is tilesHigh and each row has tilesWide
        // entries.
        short[][][] data = (short[][][]) map.arg(3);
        assertEquals(a.settings.tilesHigh, data.length);
        assertEquals(a.settings.tilesWide, data[0].length);
        // The map's first three arguments are the position, and the session has stored it in
        // settings by the time the call arrives.
        assertEquals(map.arg(0), a.settings.posX);
        assertEquals(map.arg(1), a.settings.posY);
        assertEquals(map.arg(2), a.settings.posZ);
        // Only a call whose first argument is above zero counts; earlier ones are skipped.
        a.await("onPlayback", c -> (Integer) c.arg(0) > 0);
        int[] ids = (int[]) a.await("onIdsReceived").arg(0);
        assertEquals(16, ids.length);
        // The new character is in the saved list for the next login, with its own look.
        SavedCharacter saved = a.settings.savedCharacters.get(0);
        assertEquals("Alice", saved.name);
        assertEquals(look.arg(0), saved.subOutfit);
        assertEquals(look.arg(1), saved.lookType);
        assertEquals(look.arg(4), saved.body);
        assertEquals(look.arg(10), saved.miscColor);
    }

    @Test
    void takenNameGetsTheServersError() throws Exception {
        new Client().createAndEnter("Alice");
        Client b = new Client();
        // The same name in lower case is expected to be refused like the exact one.
        b.create("alice", "other12");
        Call error = b.await("onErrorReported");
        assertTrue(((String) error.arg(1)).contains("taken"));
    }

    @Test
    void savedCharacterLogsInAgainWithItsPassword() throws Exception {
        Client a = new Client();
        a.createAndEnter("Alice");
        // logout clears the session's listeners, which the assertion confirms, so attach must run
        // again before the next login.
        a.session.logout();
        assertNull(a.session.packetListener);
        a.attach();
        a.logIn("Alice", "secret1");
        // Only the two-argument form of onStatusChanged is the one awaited here; its first
        // argument is above zero on the first login.
        Call motd = a.await("onStatusChanged", c -> c.args.length == 2);
        assertTrue((Integer) motd.arg(0) > 0);
        // LoginScreen acknowledges the message of the day; the session takes over.
        a.login.onStatusChanged();
        a.await("onTerrainData");
        a.session.logout();
        a.attach();
        a.logIn("Alice", "secret1");
        // On the second login the same call carries 0 as its first argument.
        assertEquals(0, a.await("onStatusChanged", c -> c.args.length == 2).arg(0));
    }

    @Test
    void wrongPasswordShowsTheServersError() throws Exception {
        Client a = new Client();
        a.createAndEnter("Alice");
        Client b = new Client();
        b.logIn("Alice", "wrong!!");
        Call error = b.await("onErrorReported");
        assertEquals("Wrong password.", error.arg(1));
    }

    @Test
    void freeStepLoadsTheEdgeAndBlockedStepResets() throws Exception {
        Client a = new Client();
        a.createAndEnter("Alice");
        int x = a.settings.posX, y = a.settings.posY;
        // A step with code 101; the server answers with one strip of new tiles rather than a whole
        // map.
        a.session.requestGo((byte) 101);
        Call strip = a.await("onRegionData");
        assertEquals(102, strip.arg(0));
        assertEquals(x + 1, strip.arg(1));
        // The strip is one column of tilesHigh rows, and the stored position has moved by one on
        // x.
        assertEquals(a.settings.tilesHigh, ((short[][]) strip.arg(4)).length);
        assertEquals(x + 1, a.settings.posX);
        // A wall stands east of there.
        a.session.requestGo((byte) 101);
        // The refused step brings a full map again at the position already reached, followed by a
        // reset request, and the position stays as it was.
        Call map = a.await("onTerrainData");
        assertEquals(x + 1, map.arg(0));
        a.await("onResetRequested");
        assertEquals(x + 1, a.settings.posX);
        assertEquals(y, a.settings.posY);
    }

    @Test
    void logoutEndsTheSession() throws Exception {
        Client b = new Client();
        b.createAndEnter("Bob");
        Client a = new Client();
        a.createAndEnter("Alice");
        // Bob learns Alice's id from her details, so the later despawn can be matched to her.
        int uid = (Integer) b.await("onPlayerDetails", c -> c.arg(3).equals("Alice")).arg(0);
        CountDownLatch lost = new CountDownLatch(1);
        a.session.onConnectionLost = lost::countDown;
        // As DepotWindow.doLogout on the render thread: opcode 20, then disconnect(). The
        // stand-in closes at once, and the reader sees that before disconnect() runs.
        CountDownLatch done = new CountDownLatch(1);
        // Run on the application thread, as the render thread would, so disconnect happens off the
        // test thread while the reader thread notices the closed socket.
        app.postRunnable(() -> {
            try {
                a.session.send(new byte[] { (byte) ChatState.C_LOGOUT });
                // The pause lets the server close the connection and the reader see that before
                // disconnect runs.
                Thread.sleep(300);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            a.session.disconnect();
            done.countDown();
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // disconnect cleared the session's listeners.
        assertNull(a.session.gameListener);
        // Bob sees Alice leave by the id he was given.
        b.await("onMobDespawn", c -> c.arg(0).equals(uid));
        // A logout is no lost connection.
        assertFalse(lost.await(300, TimeUnit.MILLISECONDS));
    }

    /** A login server that hangs up during the login: the error reaches the login screen. */
    @Test
    void loginConnectionClosedByTheServerIsReported() throws Exception {
        Client a = new Client();
        try (ServerSocket hangsUp = new ServerSocket(0)) {
            a.login.connect("127.0.0.1", hangsUp.getLocalPort());
            // The connect already finished through the listen backlog; accepting and closing at
            // once ends the login connection before any reply.
            hangsUp.accept().close();
            a.await("onErrorReported");
        }
    }

    @Test
    void droppedConnectionRunsOnConnectionLost() throws Exception {
        Client a = new Client();
        a.createAndEnter("Alice");
        CountDownLatch lost = new CountDownLatch(1);
        a.session.onConnectionLost = lost::countDown;
        // Closing the server drops Alice's live connection without a logout.
        server.close();
        assertTrue(lost.await(5, TimeUnit.SECONDS));
    }

    @Test
    void chatReachesTheOtherCharacters() throws Exception {
        Client a = new Client();
        a.createAndEnter("Alice");
        Client b = new Client();
        b.createAndEnter("Bob");
        PacketWriter say = new PacketWriter();
        say.writeByte(150);
        say.writeString("hello there");
        // A raw packet with opcode 150 and a string; Alice receives it as onNotice with the text
        // as second argument.
        b.session.send(say.toBytes());
        a.await("onNotice", c -> c.arg(1).equals("hello there"));
        a.session.sendChat("Bob", "psst");
        // A message to a named player reaches that player as onSaveFile with the sender and the
        // text.
        b.await("onSaveFile", c -> c.arg(0).equals("Alice") && c.arg(1).equals("psst"));
        a.session.sendChat("World", "hi all");
        // The "World" channel reaches others with the sender prefixed by "[Global] ".
        b.await("onSaveFile", c -> c.arg(0).equals("[Global] Alice") && c.arg(1).equals("hi all"));
        b.session.sendChat("*g", "guild talk");
        // The server sends Alice her own global line no more (her HUD shows it): had it, that
        // line would reach her before Bob's guild line.
        for (Call c = a.calls.poll(5, TimeUnit.SECONDS); !c.name.equals("onLoadFile"); c = a.calls.poll(5, TimeUnit.SECONDS)) {
            assertFalse(c.name.equals("onSaveFile") && c.arg(0).equals("[Global] Alice"));
        }
    }

    @Test
    void npcAnswersWithTextAndChoices() throws Exception {
        Client a = new Client();
        a.createAndEnter("Alice");
        // The talk packet is sent only after the step's region data has arrived.
        a.session.requestGo((byte) 101);
        a.await("onRegionData");
        PacketWriter talk = new PacketWriter();
        // Opcode 152 followed by the byte 1; the greeting comes back both as a notice whose first
        // argument is 1 and as dialog text.
        talk.writeByte(152);
        talk.writeByte(1);
        a.session.send(talk.toBytes());
        a.await("onNotice", c -> c.arg(0).equals(1) && ((String) c.arg(1)).startsWith("Hello"));
        a.await("onText", c -> ((String) c.arg(0)).startsWith("Hello"));
        // Choice 2 brings text that contains "quiet"; choice 0 ends the talk with a notice
        // starting "Farewell".
        a.session.sendNpcChoice(2);
        a.await("onText", c -> ((String) c.arg(0)).contains("quiet"));
        a.session.sendNpcChoice(0);
        a.await("onNotice", c -> ((String) c.arg(1)).startsWith("Farewell"));
    }

    @Test
    void monsterTakesDamageAndHitsBack() throws Exception {
        Client a = new Client();
        a.createAndEnter("Alice");
        a.session.requestGo((byte) 101);
        // After the step, the creature with id 2 has been described to the client.
        a.await("onPlayerDetails", c -> c.arg(0).equals(2));
        a.session.sendAttack(2);
        a.await("onObjectRemoved", c -> c.arg(0).equals(2));
        // The attack removes something with id 2, then reports id 2 with a second value below 100,
        // and then onStopMusic with a value below 100.
        a.await("onUpdatePair", c -> c.arg(0).equals(2) && (Integer) c.arg(1) < 100);
        a.await("onStopMusic", c -> (Integer) c.arg(0) < 100);
        // Skill 1 costs mana and starts its button's cooldown.
        a.session.useSkill(101);
        a.await("onPauseMusic", c -> c.arg(0).equals(40));
        a.await("onSpan", c -> c.arg(0).equals(101) && c.arg(1).equals(1));
        // The skill button itself is used as slot 102.
        a.session.useItem(102);
        a.await("onSpan", c -> c.arg(0).equals(102));
    }

    @Test
    void itemsAreUsedDroppedLookedAtEquippedAndTaken() throws Exception {
        Client a = new Client();
        a.createAndEnter("Alice");
        // Using slot 1 brings onLevel for slot 1 and then onStopMusic.
        a.session.useItem(1);
        a.await("onLevel", c -> c.arg(0).equals(1));
        a.await("onStopMusic");
        PacketWriter drop = new PacketWriter();
        // Opcode 111 with slot 2 drops that slot's item; it shows up as an entity update with item
        // id 774.
        drop.writeByte(111);
        drop.writeByte(2);
        a.session.sendPacket(drop.toBytes());
        a.await("onLevel", c -> c.arg(0).equals(2));
        a.await("onEntityUpdate", c -> c.arg(1).equals(774));
        PacketWriter look = new PacketWriter();
        // Opcode 131 with slot 3 asks to look at that slot's item and brings its description as
        // text.
        look.writeByte(131);
        look.writeByte(3);
        a.session.sendPacket(look.toBytes());
        a.await("onText", c -> c.arg(0).equals("You see a helmet."));
        // The helmet is worn: equipment slot 11.
        a.session.requestUse(3);
        a.await("onPair", c -> c.arg(0).equals(11) && c.arg(1).equals(771));
        // Taking from slot 2 brings item 774 back into slot 2.
        a.session.requestTake(2);
        a.await("onPair", c -> c.arg(0).equals(2) && c.arg(1).equals(774));
    }

    @Test
    void depotStoresAndGivesBack() throws Exception {
        Client a = new Client();
        a.createAndEnter("Alice");
        // Storing slot 3 into depot slot 5 empties slot 3; moving depot slot 5 to slot 4 puts item
        // 771 in slot 4.
        a.session.storeItem(3, 5);
        a.await("onLevel", c -> c.arg(0).equals(3));
        a.session.moveItem(5, 4);
        a.await("onPair", c -> c.arg(0).equals(4) && c.arg(1).equals(771));
    }

    @Test
    void outfitAndWindowRequestsAreAnswered() throws Exception {
        Client a = new Client();
        a.createAndEnter("Alice");
        PacketWriter outfit = new PacketWriter();
        // Opcode 0xAA followed by nine shorts; only the first three are set and the rest are zero.
        outfit.writeByte(0xAA);
        // Body, head and legs are the shop's group ids 2, 3 and 5: outfits 529, 532 and 534.
        for (int id : new int[] { 2, 3, 5, 0, 0, 0, 0, 0, 0 }) outfit.writeShort(id);
        a.session.send(outfit.toBytes());
        // The answer is a new onPlayerSpawn carrying 529 at argument 4 and 534 at argument 2.
        a.await("onPlayerSpawn", c -> c.arg(4).equals(529) && c.arg(2).equals(534));
        // Buy potion (0, 141) puts a potion in the first free slot.
        a.session.openWindow(0, 141);
        a.await("onPair", c -> c.arg(0).equals(4) && c.arg(1).equals(773));
        // The same request also brings onSetPan with 90.
        a.await("onSetPan", c -> c.arg(0).equals(90));
    }
}
