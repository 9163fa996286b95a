/*
 * Tests the client's system features against local stubs: the crash path from a throwing screen to
 * the crash log and crash screen, Discord presence over a Unix-domain socket using frames with an
 * 8-byte little-endian header, news over HTTP, and the update button on the menu. The crash and
 * update tests open a real LWJGL3 window, whose application constructor runs the render loop and
 * returns only after exit, so they record what they see into arrays and assert on them afterwards.
 * The tests share static state in CrashReporter, NewsService and system properties, so they reset
 * it or depend on running in method-name order.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jagrosh.discordipc.IPCClient;

import java.io.File;
import java.net.ServerSocket;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stub.HttpStub;

/**
 * Crash screen and log, Discord presence, news and the update check. By name, so
 * the news test runs before the update test's menu loads NewsService with its own address.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class SystemTest {

    // ---------- crash screen and crash log ----------

    /**
     * A screen that throws (like a missing image after the splash) goes through ClientGame.render
     * to CrashReporter: the log is written and CrashScreen opens; its Copy puts the report on the
     * clipboard and its Close ends the application. Needs a display (xvfb-run on CI).
     */
    @Test
    void screenCrashIsLoggedAndShownWithCopyAndClose() throws Exception {
        // The crash flag is static and survives earlier tests, so it is cleared first.
        resetCrashFlag();
        File dir = new File("crashes");
        // Crash files already present are remembered, so only the file this test writes is
        // counted.
        List<File> before = dir.isDirectory() ? Arrays.asList(dir.listFiles()) : new ArrayList<>();
        ClientGame game = new ClientGame();
        // One-element arrays let the anonymous listener classes write results that the test reads
        // after the window has closed.
        String[] clipboard = new String[1];
        CrashScreen[] shown = new CrashScreen[1];
        int[] frame = new int[1];
        int[] closedAt = {-1};

        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setWindowedMode(game.settings.windowWidth, game.settings.windowHeight);
        config.disableAudio(true);
        // The constructor runs the whole loop, so the assertions below run only after
        // Gdx.app.exit.
        new Lwjgl3Application(new ApplicationAdapter() {
            @Override
            public void create() {
                game.setScreen(new ScreenAdapter() {
                    @Override
                    public void render(float delta) {
                        // Throws on every frame, so the crash comes from the first frame this
                        // screen renders.
                        throw new GdxRuntimeException("Couldn't load file: pack1/missing_image.png");
                    }
                });
            }

            @Override
            public void render() {
                game.render();
                frame[0]++;
                // A few frames are allowed for the crash screen to lay itself out, and shown[0]
                // makes the clicks happen only once.
                if (game.getScreen() instanceof CrashScreen && frame[0] > 3 && shown[0] == null) {
                    shown[0] = (CrashScreen) game.getScreen();
                    // The crash screen's Stage is the input processor, so clicks can be sent
                    // straight to it.
                    Stage stage = (Stage) Gdx.input.getInputProcessor();
                    // The clipboard is emptied first, so its content afterwards can only come from
                    // Copy.
                    Gdx.app.getClipboard().setContents("");
                    click(stage, "Copy");
                    clipboard[0] = Gdx.app.getClipboard().getContents();
                    click(stage, "Close");
                    closedAt[0] = frame[0];
                }
                // A limit on frames ends the run even if the crash screen never appears.
                if (frame[0] > 300) Gdx.app.exit();
            }
        }, config);

        List<File> created = new ArrayList<>(Arrays.asList(dir.listFiles()));
        // Exactly one new crash log must remain after subtracting the files seen before.
        created.removeAll(before);
        assertEquals(1, created.size());
        String log = Files.readString(created.get(0).toPath());
        created.get(0).delete();
        // The crashes directory is removed only when this test created it.
        if (before.isEmpty()) dir.delete();

        assertNotNull(shown[0], "the crash screen was not shown");
        assertTrue(shown[0].details.contains("pack1/missing_image.png"));
        assertEquals(shown[0].details, clipboard[0]);
        // Close must have ended the loop within one frame after the click.
        assertTrue(closedAt[0] > 0 && frame[0] <= closedAt[0] + 1, "Close did not end the application");
        // The name has an 8-digit and a 6-digit group and a number, such as
        // crash_20260131_235959_1.log.
        assertTrue(created.get(0).getName().matches("crash_\\d{8}_\\d{6}_\\d+\\.log"));
        assertTrue(log.contains("Time: "));
        assertTrue(log.contains("OS: " + System.getProperty("os.name")));
        assertTrue(log.contains("Java: " + System.getProperty("java.version")));
        assertTrue(log.contains("GdxRuntimeException: Couldn't load file: pack1/missing_image.png"));
        // The stack trace reaches this test class, because the screen's render was called from the
        // game's render here.
        assertTrue(log.contains("at app.ui.SystemTest"));
    }

    /** The reporter takes one crash per run; a crash in an earlier test must not end this JVM. */
    private static void resetCrashFlag() throws Exception {
        // handlingCrash is a private static AtomicBoolean, reached by reflection.
        java.lang.reflect.Field flag = CrashReporter.class.getDeclaredField("handlingCrash");
        flag.setAccessible(true);
        ((AtomicBoolean) flag.get(null)).set(false);
    }

    /** Presses and releases the pointer over the text button with that label. */
    private static void click(Stage stage, String label) {
        TextButton button = null;
        // Walks every actor in the stage breadth first; if several buttons carry the label, the
        // last one found is used.
        List<Actor> todo = new ArrayList<>(Arrays.asList(stage.getActors().toArray()));
        while (!todo.isEmpty()) {
            Actor actor = todo.remove(0);
            if (actor instanceof TextButton && label.equals(((TextButton) actor).getText().toString())) button = (TextButton) actor;
            if (actor instanceof com.badlogic.gdx.scenes.scene2d.Group) {
                todo.addAll(Arrays.asList(((com.badlogic.gdx.scenes.scene2d.Group) actor).getChildren().toArray()));
            }
        }
        // The button's centre is turned into screen coordinates, because Stage.touchDown and
        // touchUp take screen coordinates.
        Vector2 at = stage.stageToScreenCoordinates(button.localToStageCoordinates(new Vector2(button.getWidth() / 2, button.getHeight() / 2)));
        stage.touchDown((int) at.x, (int) at.y, 0, 0);
        stage.touchUp((int) at.x, (int) at.y, 0, 0);
    }

    // ---------- Discord presence ----------

    /**
     * DiscordPresence connects to a fake Discord IPC socket that opens after the game (the retry
     * comes 15 s later): handshake with the application id, then after READY the activity that
     * was set meanwhile, the next activity of the character and level, the cleared activity when
     * the game screen is left, and CLOSE on exit.
     */
    @Test
    void discordPresenceSendsHandshakeAndActivities() throws Exception {
        // The first discord-ipc-N name from 0 to 9 that does not exist yet becomes the socket
        // path.
        Path dir = IPCClient.getSocketDir();
        Path socket = null;
        for (int i = 0; i < 10 && socket == null; i++) {
            if (!Files.exists(dir.resolve("discord-ipc-" + i))) socket = dir.resolve("discord-ipc-" + i);
        }
        // A headless application provides Gdx while DiscordPresence runs.
        HeadlessApplication app = new HeadlessApplication(new ApplicationAdapter() {}, new HeadlessApplicationConfiguration());
        ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        DiscordPresence presence = null;
        try {
            presence = new DiscordPresence();
            // The presence starts while no socket exists, so its first attempt to connect fails.
            Thread.sleep(1000);
            // This activity is set before any connection, so it must be sent after READY.
            presence.updatePlaying("Arven", 11);
            server.bind(UnixDomainSocketAddress.of(socket));
            CompletableFuture<SocketChannel> accepted = CompletableFuture.supplyAsync(() -> {
                try {
                    return server.accept();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            // Up to 20 seconds leaves room for the retry to find the socket.
            SocketChannel discord = accepted.get(20, TimeUnit.SECONDS);

            // The handshake is op 0 and carries version 1 and the client id.
            JsonObject handshake = readFrame(discord, 0);
            assertEquals(1, handshake.get("v").getAsInt());
            assertEquals("0", handshake.get("client_id").getAsString());

            // Op 1 with the READY event marks the connection as ready.
            writeFrame(discord, 1, "{\"cmd\":\"DISPATCH\",\"evt\":\"READY\",\"data\":{\"v\":1}}");
            long until = System.currentTimeMillis() + 5000;
            while (!presence.ready && System.currentTimeMillis() < until) Thread.sleep(10);
            assertTrue(presence.ready);

            presence.updatePlaying("Arven", 12);
            // The activity set before READY, level 11, arrives first; the level 12 one set just
            // now follows.
            JsonObject pending = readFrame(discord, 1).getAsJsonObject("args").getAsJsonObject("activity");
            assertEquals("Nível 11", pending.get("state").getAsString());
            JsonObject playing = readFrame(discord, 1);
            assertEquals("SET_ACTIVITY", playing.get("cmd").getAsString());
            assertTrue(playing.has("nonce"));
            JsonObject activity = playing.getAsJsonObject("args").getAsJsonObject("activity");
            assertEquals("Arven", activity.get("details").getAsString());
            assertEquals("Nível 12", activity.get("state").getAsString());
            assertEquals(0, activity.get("type").getAsInt());

            // onStart sends an activity of JSON null, which clears the presence.
            presence.onStart();
            JsonObject menu = readFrame(discord, 1);
            assertEquals("SET_ACTIVITY", menu.get("cmd").getAsString());
            assertTrue(menu.getAsJsonObject("args").get("activity").isJsonNull());

            // onExit must send an op 2 frame; clearing presence keeps the finally block from
            // calling onExit a second time.
            presence.onExit();
            presence = null;
            readFrame(discord, 2);
            discord.close();
        } finally {
            if (presence != null) presence.onExit();
            server.close();
            // The socket file stays on disk after the channel is closed, so it is deleted here.
            Files.deleteIfExists(socket);
            app.exit();
        }
    }

    private static JsonObject readFrame(SocketChannel channel, int expectedOp) throws Exception {
        // Each frame header is two little-endian ints: the op code, then the body length in bytes.
        ByteBuffer head = readFully(channel, 8);
        assertEquals(expectedOp, head.getInt());
        String json = new String(readFully(channel, head.getInt()).array(), StandardCharsets.UTF_8);
        return JsonParser.parseString(json).getAsJsonObject();
    }

    private static ByteBuffer readFully(SocketChannel channel, int length) throws Exception {
        ByteBuffer buf = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        while (buf.hasRemaining()) {
            // A read of -1 means the peer closed before the frame was complete.
            if (channel.read(buf) < 0) throw new java.io.EOFException();
        }
        buf.flip();
        return buf;
    }

    private static void writeFrame(SocketChannel channel, int op, String json) throws Exception {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buf = ByteBuffer.allocate(8 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        // Flipped so the write loop sends from the start; the loop repeats because one write may
        // not send everything.
        buf.putInt(op).putInt(body.length).put(body).flip();
        while (buf.hasRemaining()) channel.write(buf);
    }

    // ---------- news over HTTP ----------

    /**
     * While the news address is unreachable nothing is cached and the listener is not called (the
     * menu keeps its pinned notice); once the HTTP stand-in serves the news, the five newest active
     * items arrive, newest first, with their dates as DD/MM/YYYY.
     */
    @Test
    void newsFromStandInAfterUnreachableAddress() throws Exception {
        int port;
        // A free port is reserved and released at once, so nothing listens there during the first
        // fetch.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Read once when NewsService loads, so it is set before the class is touched.
        System.setProperty("newsUrl", "http://127.0.0.1:" + port + "/news.json");
        java.lang.reflect.Field url = NewsService.class.getDeclaredField("NEWS_URL");
        url.setAccessible(true);
        // The assertion fails if NEWS_URL was read before the property was set, which happens when
        // NewsService was loaded earlier in the same JVM.
        assertEquals(System.getProperty("newsUrl"), url.get(null), "NewsService was loaded before this test (needs its own JVM)");
        // The cached news and loading flag are static, so they are reset before the test.
        NewsService.cachedNews = null;
        NewsService.loading = false;
        Path tmp = Files.createTempDirectory("news");
        // Seven items: Hidden has active false and drops out, NoFlag has no active field and is
        // kept, and the six kept, sorted by date descending (2026-11-30, 2026-06-01, 2026-03-15,
        // 2025-01-02, 2024-05-05, 2023-01-01), lose Oldest to the limit of five.
        Path news = Files.writeString(tmp.resolve("news.json"), "{\"news\":["
                + "{\"title\":\"Old\",\"date\":\"2025-01-02\",\"summary\":\"s1\",\"active\":true},"
                + "{\"title\":\"Hidden\",\"date\":\"2026-12-01\",\"summary\":\"s2\",\"active\":false},"
                + "{\"title\":\"Newest\",\"date\":\"2026-11-30\",\"summary\":\"s3\",\"active\":true},"
                + "{\"title\":\"NoFlag\",\"date\":\"2026-03-15\",\"summary\":\"s4\"},"
                + "{\"title\":\"Mid\",\"date\":\"2026-06-01\",\"summary\":\"s5\",\"active\":true},"
                + "{\"title\":\"Older\",\"date\":\"2024-05-05\",\"summary\":\"s6\",\"active\":true},"
                + "{\"title\":\"Oldest\",\"date\":\"2023-01-01\",\"summary\":\"s7\",\"active\":true}]}");
        // The HTTP stub is given a version file as well as the news.
        Path version = Files.writeString(tmp.resolve("version.txt"), "136\n");
        HeadlessApplication app = new HeadlessApplication(new ApplicationAdapter() {}, new HeadlessApplicationConfiguration());
        HttpStub stub = null;
        try {
            List<List> got = new ArrayList<>();
            // The first fetch goes to a port with no listener, so nothing is cached and the
            // listener is not called.
            NewsService.fetchNews(got::add);
            waitUntilIdle();
            assertNull(NewsService.getCachedNews());
            assertTrue(got.isEmpty());

            // The stub takes the reserved port, so the same NEWS_URL now answers.
            stub = new HttpStub(port, news, version, null);
            NewsService.fetchNews(got::add);
            waitUntilIdle();
            assertEquals(1, got.size());
            List<NewsItem> items = got.get(0);
            assertEquals(Arrays.asList("Newest", "Mid", "NoFlag", "Old", "Older"),
                    Arrays.asList(items.stream().map(item -> item.title).toArray()));
            // The ISO date 2026-11-30 is shown as 30/11/2026.
            assertEquals("30/11/2026", items.get(0).date);
            assertEquals("s3", items.get(0).summary);

            // Fetched once per session: a later call neither asks again nor calls back.
            stub.stop();
            stub = null;
            NewsService.fetchNews(got::add);
            assertFalse(NewsService.loading);
            assertEquals(1, got.size());
        } finally {
            if (stub != null) stub.stop();
            app.exit();
            NewsService.cachedNews = null;
            Files.delete(news);
            Files.delete(version);
            Files.delete(tmp);
        }
    }

    private static void waitUntilIdle() throws InterruptedException {
        long until = System.currentTimeMillis() + 10000;
        // Sleeps at least once so a fetch just started has time to set loading, then waits up to
        // 10 seconds for it to clear.
        do {
            Thread.sleep(20);
        } while (NewsService.loading && System.currentTimeMillis() < until);
        // A further 100 ms pause before the caller checks the results.
        Thread.sleep(100);
        assertFalse(NewsService.loading);
    }

    // ---------- update check ----------

    /**
     * On Windows desktop the menu reads versionUrl: the client's own version (135) adds nothing, a
     * higher number adds the "New Update Available" button under the character list. os.name is
     * set only around the menu's construction, after the natives are loaded. Needs a display.
     */
    @Test
    void updateCheckOffersUpdateOnlyAboveClientVersion() throws Exception {
        Path tmp = Files.createTempDirectory("update");
        Path news = Files.writeString(tmp.resolve("news.json"), "[]");
        Path version = Files.writeString(tmp.resolve("version.txt"), "135\n");
        // Port 0 lets the stub choose a free port, read back with getPort for versionUrl.
        HttpStub stub = new HttpStub(0, news, version, null);
        ClientGame game = new ClientGame();
        game.settings.versionUrl = "http://127.0.0.1:" + stub.getPort() + "/version.txt";
        // Index 0 holds the column's child count with version 135, index 1 the count after the
        // version rises (-2 while the second menu is waiting), and index 2 whether the last child
        // is a TextButton with a blue component of 0.2.
        int[] children = {-1, -1, -1};
        try {
            Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
            config.setWindowedMode(game.settings.windowWidth, game.settings.windowHeight);
            config.disableAudio(true);
            new Lwjgl3Application(new ApplicationAdapter() {
                long shownAt;
                MenuScreen menu;

                @Override
                public void create() {
                    Assets.loadTextures();
                    Assets.init(game.settings);
                    show();
                }

                private void show() {
                    // os.name is changed only around building the menu, so other code keeps the
                    // real value and the menu takes the Windows path.
                    String osName = System.getProperty("os.name");
                    System.setProperty("os.name", "Windows 10");
                    try {
                        menu = new MenuScreen(game);
                        game.setScreen(menu);
                    } finally {
                        System.setProperty("os.name", osName);
                    }
                    shownAt = System.currentTimeMillis();
                }

                @Override
                public void render() {
                    game.render();
                    long waited = System.currentTimeMillis() - shownAt;
                    // After 1.5 seconds the first menu's count is recorded, the served version is
                    // raised to 136 and a new menu is built to check again.
                    if (children[0] < 0 && waited > 1500) {
                        children[0] = menu.leftColumn.getChildren().size;
                        try {
                            Files.writeString(version, "136\n");
                        } catch (java.io.IOException e) {
                            throw new RuntimeException(e);
                        }
                        children[1] = -2;
                        show();
                    } else if (children[1] == -2 && (menu.leftColumn.getChildren().size > children[0] || waited > 5000)) {
                        children[1] = menu.leftColumn.getChildren().size;
                        children[2] = menu.leftColumn.getChildren().peek() instanceof TextButton
                                && ((TextButton) menu.leftColumn.getChildren().peek()).getColor().b == 0.2f ? 1 : 0;
                        Gdx.app.exit();
                    }
                }
            }, config);
        } finally {
            stub.stop();
            Files.delete(news);
            Files.delete(version);
            Files.delete(tmp);
        }
        // Version 136 must add exactly one child, and that child must be the button checked in
        // index 2.
        assertEquals(children[0] + 1, children[1], "no update button above the client's version");
        assertEquals(1, children[2]);
    }
}
