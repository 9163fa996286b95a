package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.GameServer;

/**
 * The desktop HUD (DepotWindow) in the game screen the session opens, against the game server
 * stand-in: the depot, the backpack slots, the chat tabs, the in-game menu and options, and the
 * minimap with its cache in JTME/map/minimap.dat (kept aside and put back). The job runs on its
 * own thread and hands each step to the render thread. Opens a real window (xvfb-run on CI);
 * settings go to a temporary preferences folder.
 */
class HudTest {

    static final int SHIELD = 770, HELMET = 771, POTION = 773, KEY = 775;

    @TempDir
    Path prefs;

    ClientGame game;
    GameServer server;

    /** Held while a drag runs: the game screen drops the stage's touch focus when no pointer is down. */
    static volatile boolean pointerDown;

    private interface Job {
        void run() throws Exception;
    }

    /**
     * Walk to the depot chest and open it: page 0 of 20 slots with the last 4 locked. Take a
     * depot item to the first free backpack slot, store a backpack item in the first free
     * unlocked depot slot, page with D and A, drag an item out and back in (not into a locked
     * slot), and close with the close button.
     */
    @Test
    void depotPagesTakeStoreAndLockedSlots() throws Throwable {
        withGame(() -> {
            DepotWindow hud = enter("Dora");
            // (110,110) -> below the house, in at the door, up to the cell under the depot chest.
            walk(102, 2);
            walk(101, 6);
            walk(100, 6);
            walk(103, 3);
            onRender(() -> {
                LayoutConfig s = game.settings;
                game.network.getChatState().requestEnterShop(s.tilesWide / 2, s.tilesHigh / 2 - 1);
                return null;
            });
            until(hud::isShown);
            frame();
            onRender(() -> {
                assertEquals(20, hud.extraButtons.length);
                assertEquals(SHIELD, hud.slotItemIds[0]);
                for (int i = 0; i < 20; i++) {
                    assertEquals(i >= 16, hud.slotLocked[i]);
                    assertEquals(i >= 16, hud.extraButtons[i].isDisabled());
                }
                assertEquals(Touchable.disabled, hud.plusButton.getTouchable());
                return null;
            });

            // Take: the shield goes to backpack slot 4, the first empty one.
            click(hud, hud.extraButtons[0]);
            until(() -> hud.slotIds[3] == SHIELD && hud.slotItemIds[0] == 0);

            // Store: with the depot open, a click on backpack slot 1 (the potion) stores it in
            // the first free unlocked depot slot, which is now slot 1.
            click(hud, hud.slotButtons[0]);
            until(() -> hud.slotIds[0] == 0 && hud.slotItemIds[0] == POTION);

            // Pages: D asks for the next page, and a second key before it arrives is ignored.
            onRender(() -> hud.stage.keyDown(Input.Keys.D) && hud.stage.keyDown(Input.Keys.D));
            until(() -> hud.slotItemIds[0] == KEY);
            Thread.sleep(300);
            onRender(() -> {
                assertEquals(KEY, hud.slotItemIds[0]);
                assertFalse(hud.switchPending);
                return null;
            });
            onRender(() -> hud.stage.keyDown(Input.Keys.A));
            until(() -> hud.slotItemIds[0] == POTION);
            frame();

            // Drag and drop both ways: the potion back to backpack slot 1, then into depot slot 3.
            drag(hud, hud.extraButtons[0], hud.slotButtons[0]);
            until(() -> hud.slotIds[0] == POTION && hud.slotItemIds[0] == 0);
            // A locked slot takes no drop.
            drag(hud, hud.slotButtons[0], hud.extraButtons[16]);
            Thread.sleep(300);
            onRender(() -> {
                assertEquals(POTION, hud.slotIds[0]);
                assertEquals(0, hud.slotItemIds[16]);
                return null;
            });
            drag(hud, hud.slotButtons[0], hud.extraButtons[2]);
            until(() -> hud.slotIds[0] == 0 && hud.slotItemIds[2] == POTION);

            clickRow(hud, onRender(() -> withListener(hud.stage.getRoot(), CloseOverlayListener.class)));
            onRender(() -> {
                assertFalse(hud.isShown());
                assertEquals(Touchable.enabled, hud.plusButton.getTouchable());
                return null;
            });
        });
    }

    /**
     * The backpack shows the server's inventory and the gold (millions as M); the long-press
     * popup of an occupied slot looks at the item (the answer shows in the info panel) and drops
     * it; a click equips an item into its equipment slot and a click there takes it off; key 1
     * uses slot 1.
     */
    @Test
    void backpackSlotsPopupLookEquipDropAndUse() throws Throwable {
        withGame(() -> {
            DepotWindow hud = enter("Bert");
            until(() -> hud.slotIds[2] == HELMET);
            onRender(() -> {
                assertEquals("100", hud.leftValue.getText().toString());
                hud.setPan(12_000_000);
                assertEquals("12M", hud.leftValue.getText().toString());
                assertEquals(POTION, hud.slotIds[0]);
                assertNotNull(hud.slotButtons[2].getStyle().imageUp);
                assertEquals(null, hud.slotButtons[5].getStyle().imageUp);
                return null;
            });

            // Right button on slot 3 opens its popup: preview, drop, look and use.
            onRender(() -> {
                Vector2 at = centre(hud.stage, hud.slotButtons[2]);
                hud.stage.touchDown((int) at.x, (int) at.y, 0, Input.Buttons.RIGHT);
                hud.stage.touchUp((int) at.x, (int) at.y, 0, Input.Buttons.RIGHT);
                return null;
            });
            onRender(() -> {
                assertNotNull(hud.menuGroup);
                assertEquals(3, hud.popupSlot);
                // The popup icon marker and four cells.
                assertEquals(5, hud.menuGroup.getChildren().size);
                return null;
            });
            click(hud, popupCell(hud, 1));
            until(() -> hud.titleLabel.getText().toString().contains("helmet"));

            // A click uses the helmet: it goes to the helmet slot (11), and a click there puts it
            // back in the first free backpack slot.
            click(hud, hud.slotButtons[2]);
            until(() -> hud.slotIds[10] == HELMET && hud.slotIds[2] == 0);
            onRender(() -> {
                assertNotNull(hud.bagIcons[1].getDrawable());
                return null;
            });
            click(hud, hud.slotStacks[1]);
            until(() -> hud.slotIds[2] == HELMET && hud.slotIds[10] == 0);
            onRender(() -> {
                assertEquals(null, hud.bagIcons[1].getDrawable());
                return null;
            });

            onRender(() -> {
                hud.showSlotPopup(3, hud.slotButtons[2].getX(), hud.slotButtons[2].getY());
                return null;
            });
            click(hud, popupCell(hud, 0));
            until(() -> hud.slotIds[2] == 0);
            onRender(() -> {
                assertEquals(hud.defaultUpImages[2], hud.slotButtons[2].getStyle().imageUp);
                return null;
            });

            // Key 1 uses the potion: the server answers with a popup and empties the slot.
            onRender(() -> {
                hud.useSlot(1);
                return null;
            });
            until(() -> hud.slotIds[0] == 0);
        });
    }

    /**
     * Cells seen around the player go into JTME/map/minimap.dat (count, then x, y, z, colour per
     * record, little-endian), and the next game screen's HUD loads them back. A click on the
     * small map opens the minimap window centred on the player, where the player zooms, pans,
     * re-centres and walks to a clicked cell.
     */
    @Test
    void minimapCellsAreSavedAndLoadedAcrossRuns() throws Throwable {
        Path file = Paths.get("JTME/map/minimap.dat");
        Path backup = Files.exists(file) ? Files.move(file, Files.createTempFile(prefs, "minimap", ".dat"), StandardCopyOption.REPLACE_EXISTING) : null;
        try {
            withGame(() -> {
                DepotWindow hud = enter("Mina");
                long end = System.currentTimeMillis() + 5000;
                while (!Files.exists(file) || Files.size(file) < 14) {
                    if (System.currentTimeMillis() > end) throw new AssertionError("minimap.dat not written");
                    Thread.sleep(50);
                }
                Thread.sleep(200);
                ByteBuffer buf = ByteBuffer.wrap(Files.readAllBytes(file)).order(ByteOrder.LITTLE_ENDIAN);
                int count = buf.getInt();
                assertEquals(count * 10 + 4, buf.capacity());
                boolean found = false;
                for (int i = 0; i < count; i++) {
                    int x = buf.getInt(), y = buf.getInt(), z = buf.get();
                    buf.get();
                    found |= x == 110 && y == 110 && z == 7;
                }
                assertTrue(found);

                onRender(() -> {
                    // Off the player marker, which sits over the centre of the small map.
                    Vector2 at = hud.stage.stageToScreenCoordinates(hud.gridContainer.localToStageCoordinates(new Vector2(10, 10)));
                    hud.stage.touchDown((int) at.x, (int) at.y, 0, Input.Buttons.LEFT);
                    hud.stage.touchUp((int) at.x, (int) at.y, 0, Input.Buttons.LEFT);
                    assertTrue(hud.isMinimapVisible());
                    assertEquals(110, hud.centerX);
                    assertEquals(110, hud.centerY);
                    assertEquals(7, hud.floor);
                    return null;
                });
                frame();

                // The magnifier steps the radius from 35 to 25; a drag pans, the middle button
                // centres on the player again, and a click on a cell walks there.
                clickRow(hud, hud.centerButton2);
                onRender(() -> {
                    assertEquals(25, hud.radius);
                    return null;
                });
                frame();
                float cell = onRender(() -> hud.contentGroup2.getWidth() / (hud.radius * 2 + 1));
                pointerDown = true;
                onRender(() -> press(hud, hud.closeImage, 10.5f * cell, 10.5f * cell, Input.Buttons.LEFT, true));
                for (int i = 1; i <= 4; i++) {
                    float dx = i * cell;
                    onRender(() -> {
                        Vector2 at = hud.stage.stageToScreenCoordinates(hud.closeImage.localToStageCoordinates(new Vector2(10.5f * cell + dx, 10.5f * cell)));
                        return hud.stage.touchDragged((int) at.x, (int) at.y, 0);
                    });
                }
                onRender(() -> press(hud, hud.closeImage, 14.5f * cell, 10.5f * cell, Input.Buttons.LEFT, false));
                pointerDown = false;
                onRender(() -> {
                    assertEquals(106, hud.centerX);
                    assertEquals(110, hud.centerY);
                    press(hud, hud.closeImage, 5 * cell, 5 * cell, Input.Buttons.MIDDLE, true);
                    assertEquals(110, hud.centerX);
                    return null;
                });
                // Column radius is x 110; row radius - 2 from the bottom is y 112.
                onRender(() -> {
                    press(hud, hud.closeImage, 25.5f * cell, 23.5f * cell, Input.Buttons.LEFT, true);
                    press(hud, hud.closeImage, 25.5f * cell, 23.5f * cell, Input.Buttons.LEFT, false);
                    assertEquals(110, hud.cursor.x);
                    assertEquals(112, hud.cursor.y);
                    return null;
                });
                until(() -> game.settings.posX == 110 && game.settings.posY == 112);

                onRender(() -> hud.stage.keyDown(Input.Keys.ESCAPE));
                onRender(() -> {
                    assertFalse(hud.isMinimapVisible());
                    return null;
                });
            });

            // A new run: the HUD reads the saved cells before any map data arrives.
            withGame(() -> {
                game.settings.setPosition(110, 110, 7);
                DepotWindow hud = onRender(() -> new World(game, game.network.getChatState(), game.settings).hud);
                onRender(() -> {
                    assertTrue(hud.cellColors.containsKey(packKey(110, 110, 7)));
                    assertTrue(hud.cellColors.size >= 9);
                    return null;
                });
            });
        } finally {
            Files.deleteIfExists(file);
            if (backup != null) Files.move(backup, file);
        }
    }

    /**
     * Entering starts the music the server names. The "more" button opens the in-game menu.
     * Premium asks the server for its window; the options rows Enable Lights and Performance
     * Mode write the same settings fields as the menu's options and the settings file; Logout,
     * once confirmed, writes the explored minimap and goes back to the menu, which stops the
     * music.
     */
    @Test
    void inGameMenuWindowOptionsAndLogout() throws Throwable {
        Path file = Paths.get("JTME/map/minimap.dat");
        Path backup = Files.exists(file) ? Files.move(file, Files.createTempFile(prefs, "minimap", ".dat"), StandardCopyOption.REPLACE_EXISTING) : null;
        try {
            withGame(() -> {
                DepotWindow hud = enter("Olga");
                // The server names the track on entering; the music manager starts it.
                until(() -> musicState() != MusicState.STOPPED);
                frame();
                clickRow(hud, withListener(hud.stage.getRoot(), ActionClickListener2.class));
                clickRow(hud, "Premium");
                until(() -> shows(hud.stage.getRoot(), "free account"));
                onRender(() -> {
                    Dialogs.reset();
                    return null;
                });

                boolean lights = game.settings.lightsEnabled, hints = game.settings.performanceMode;
                clickRow(hud, withListener(hud.stage.getRoot(), ActionClickListener2.class));
                clickRow(hud, "Options");
                clickRow(hud, "Enable Lights");
                clickRow(hud, "Performance Mode");
                onRender(() -> {
                    assertEquals(!lights, game.settings.lightsEnabled);
                    assertEquals(!hints, game.settings.performanceMode);
                    LayoutConfig saved = new LayoutConfig();
                    ConfigManager.loadSettings(saved);
                    assertEquals(!lights, saved.lightsEnabled);
                    assertEquals(!hints, saved.performanceMode);
                    Dialogs.reset();
                    return null;
                });

                Files.deleteIfExists(file);
                clickRow(hud, withListener(hud.stage.getRoot(), ActionClickListener2.class));
                clickRow(hud, "Logout");
                clickRow(hud, "Yes");
                until(() -> game.getScreen() instanceof MenuScreen);
                assertEquals(MusicState.STOPPED, musicState());
                long end = System.currentTimeMillis() + 5000;
                while (!Files.exists(file)) {
                    if (System.currentTimeMillis() > end) throw new AssertionError("logout did not write minimap.dat");
                    Thread.sleep(50);
                }
            });
        } finally {
            Files.deleteIfExists(file);
            if (backup != null) Files.move(backup, file);
        }
    }

    /**
     * Chat in the four tabs: local says (opcode 150) and shows the line; global and guild go
     * through sendChat ("World", "*g") and show once, as the HUD's own echo (the server sends
     * them to the others only); the private tab asks for the name first and the message reaches
     * that character.
     */
    @Test
    void chatTabsSendAndShowTheirLines() throws Throwable {
        withGame(() -> {
            DepotWindow hud = enter("Cleo");
            frame();
            clickRow(hud, hud.centerButton3);
            onRender(() -> {
                assertTrue(hud.chatPanel2.isVisible());
                return null;
            });
            say(hud, "hello all");
            onRender(() -> {
                assertEquals(ChatMode.LOCAL, hud.chatMode);
                assertTrue(hud.localHistory.get(0).toString().contains("hello all"));
                assertTrue(shows(hud.logTable, "hello all"));
                return null;
            });

            clickRow(hud, hud.brushButton);
            say(hud, "to everyone");
            onRender(() -> {
                assertEquals(ChatMode.GLOBAL, hud.chatMode);
                assertTrue(shows(hud.logTable, "to everyone"));
                assertFalse(shows(hud.logTable, "hello all"));
                return null;
            });

            clickRow(hud, hud.emptyButton);
            say(hud, "guild news");

            clickRow(hud, hud.fillButton);
            onRender(() -> {
                assertTrue(hud.awaitingName);
                return null;
            });
            say(hud, "Cleo");
            onRender(() -> {
                assertFalse(hud.awaitingName);
                assertEquals("Cleo", hud.label);
                assertTrue(hud.privateHistory.isEmpty());
                return null;
            });
            say(hud, "psst");
            until(() -> hud.privateHistory.size() == 2);
            // The server answered the global and guild lines before the private one.
            onRender(() -> {
                assertEquals(1, hud.globalHistory.size());
                assertEquals(1, hud.guildHistory.size());
                return null;
            });
        });
    }

    /** Opens the input if it is closed, types the line and presses Enter. */
    private static void say(DepotWindow hud, String line) throws Exception {
        if (!onRender(() -> hud.inputStack.isVisible())) clickRow(hud, hud.listPane);
        onRender(() -> {
            assertEquals(hud.inputField, hud.stage.getKeyboardFocus());
            hud.inputField.setText(line);
            return hud.stage.keyDown(Input.Keys.ENTER);
        });
    }

    /** The state of the music manager behind AudioManager. */
    private static int musicState() throws Exception {
        java.lang.reflect.Field f = AudioManager.class.getDeclaredField("music");
        f.setAccessible(true);
        return ((MusicManager) f.get(null)).state;
    }

    /** The key the HUD files its cells under (layer, then 30 bits of x and of y). */
    private static long packKey(int x, int y, int layer) {
        return ((long) (layer & 0xFF) << 60) | ((long) (x & 0x3FFFFFFF) << 30) | (y & 0x3FFFFFFF);
    }

    /** Creates the character on the stand-in; the session opens the game screen. */
    private DepotWindow enter(String name) throws Exception {
        onRender(() -> {
            LayoutConfig s = game.settings;
            s.creatingCharacter = true;
            s.characterName = name;
            s.encodedPassword = UiHelper.applyXor("secret1");
            s.vocation = 1;
            s.gender = 0;
            game.network.getChatState().connect("127.0.0.1", server.getPort());
            return null;
        });
        until(() -> game.getScreen() instanceof World && ((World) game.getScreen()).getCell(110, 110, 7) != null);
        return onRender(() -> ((World) game.getScreen()).hud);
    }

    /** Steps the character as the game screen's walking does, one confirmed step at a time. */
    private void walk(int direction, int steps) throws Exception {
        for (int i = 0; i < steps; i++) {
            int x = game.settings.posX, y = game.settings.posY;
            onRender(() -> {
                game.network.getChatState().requestGo((byte) direction);
                return null;
            });
            until(() -> game.settings.posX != x || game.settings.posY != y);
        }
    }

    private void withGame(Job job) throws Throwable {
        Throwable[] failure = new Throwable[1];
        server = new GameServer(0);
        server.start();
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setWindowedMode(1024, 768);
        config.disableAudio(true);
        config.setPreferencesConfig(prefs.toString(), com.badlogic.gdx.Files.FileType.Absolute);
        try {
            new Lwjgl3Application(new ApplicationAdapter() {
                Input input;

                @Override
                public void create() {
                    Input real = Gdx.input;
                    input = (Input) Proxy.newProxyInstance(Input.class.getClassLoader(), new Class<?>[] { Input.class }, (proxy, m, args) -> {
                        if (m.getName().equals("isTouched") && pointerDown) return true;
                        try {
                            return m.invoke(real, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    });
                    game = new ClientGame();
                    ConfigManager.loadSettings(game.settings);
                    game.settings.windowWidth = 1024;
                    game.settings.windowHeight = 768;
                    Assets.loadTextures();
                    Assets.init(game.settings);
                    Assets.reload(OptionsTab.values(), game.settings);
                    Thread t = new Thread(() -> {
                        try {
                            job.run();
                        } catch (Throwable e) {
                            failure[0] = e;
                        }
                        Gdx.app.postRunnable(() -> {
                            game.network.getChatState().disconnect();
                            Gdx.app.exit();
                        });
                    }, "hud-test-job");
                    t.setDaemon(true);
                    t.start();
                }

                @Override
                public void render() {
                    // The backend puts its own input back before every frame.
                    Gdx.input = input;
                    game.render();
                }

                @Override
                public void resize(int width, int height) {
                    game.resize(width, height);
                }
            }, config);
        } finally {
            server.close();
        }
        if (failure[0] != null) throw failure[0];
    }

    /** Returns once a frame has been drawn, so the actors changed before it are laid out. */
    private static void frame() throws Exception {
        onRender(() -> null);
        onRender(() -> null);
    }

    /** Runs the step on the render thread and waits for its result. */
    static <T> T onRender(Callable<T> step) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Gdx.app.postRunnable(() -> {
            try {
                result.complete(step.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        try {
            return result.get(10, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            if (e.getCause() instanceof Error) throw (Error) e.getCause();
            throw (Exception) e.getCause();
        }
    }

    /** Waits until the test holds on the render thread. */
    static void until(Callable<Boolean> test) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!onRender(test)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** The popup cell after the preview cell: 0 drop, 1 look, 2 use (drop is left out when a unit stands on the cell). */
    private static Actor popupCell(DepotWindow hud, int action) throws Exception {
        return onRender(() -> hud.menuGroup.getChildren().get(2 + action));
    }

    /**
     * After the dialogs' opening animation, scrolls the row (or button) that shows the text into
     * view, as the player would, and clicks it.
     */
    private static void clickRow(DepotWindow hud, String text) throws Exception {
        Thread.sleep(400);
        clickRow(hud, onRender(() -> row(hud.stage.getRoot(), text)));
    }

    private static void clickRow(DepotWindow hud, Actor actor) throws Exception {
        assertNotNull(actor);
        onRender(() -> {
            for (Actor a = actor; a != null; a = a.getParent()) {
                if (a.getParent() instanceof ScrollPane) {
                    Vector2 p = actor.localToAscendantCoordinates(a, new Vector2());
                    ((ScrollPane) a.getParent()).scrollTo(p.x, p.y, actor.getWidth(), actor.getHeight());
                    ((ScrollPane) a.getParent()).updateVisualScroll();
                    break;
                }
            }
            return null;
        });
        frame();
        click(hud, actor);
    }

    /** The innermost actor with a listener whose visible labels show the text. */
    private static Actor row(Actor actor, String text) {
        if (!actor.isVisible() || !shows(actor, text)) return null;
        if (actor instanceof Group) {
            for (Actor child : ((Group) actor).getChildren()) {
                Actor found = row(child, text);
                if (found != null) return found;
            }
        }
        return actor.getListeners().size > 0 ? actor : null;
    }

    private static boolean shows(Actor actor, String text) {
        if (actor instanceof Label && ((Label) actor).getText().toString().contains(text)) return true;
        if (actor instanceof TextButton && ((TextButton) actor).getText().toString().contains(text)) return true;
        if (actor instanceof Group) {
            for (Actor child : ((Group) actor).getChildren()) {
                if (child.isVisible() && shows(child, text)) return true;
            }
        }
        return false;
    }

    static Actor withListener(Actor actor, Class<? extends EventListener> type) {
        for (EventListener l : actor.getListeners()) {
            if (type.isInstance(l)) return actor;
        }
        if (actor instanceof Group) {
            for (Actor child : ((Group) actor).getChildren()) {
                Actor found = withListener(child, type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Drags from one actor to the other over a quarter of a second, as a held pointer would. */
    private static void drag(DepotWindow hud, Actor from, Actor to) throws Exception {
        Vector2 a = onRender(() -> centre(hud.stage, from));
        Vector2 b = onRender(() -> centre(hud.stage, to));
        pointerDown = true;
        onRender(() -> hud.stage.touchDown((int) a.x, (int) a.y, 0, Input.Buttons.LEFT));
        for (int i = 1; i <= 10; i++) {
            float t = i / 10f;
            Thread.sleep(25);
            onRender(() -> hud.stage.touchDragged((int) (a.x + (b.x - a.x) * t), (int) (a.y + (b.y - a.y) * t), 0));
        }
        onRender(() -> hud.stage.touchUp((int) b.x, (int) b.y, 0, Input.Buttons.LEFT));
        pointerDown = false;
    }

    /** Presses (down) or releases a pointer button at a point of the actor, in its own coordinates. */
    private static boolean press(DepotWindow hud, Actor actor, float x, float y, int button, boolean down) {
        Vector2 at = hud.stage.stageToScreenCoordinates(actor.localToStageCoordinates(new Vector2(x, y)));
        return down ? hud.stage.touchDown((int) at.x, (int) at.y, 0, button) : hud.stage.touchUp((int) at.x, (int) at.y, 0, button);
    }

    private static Vector2 centre(Stage stage, Actor actor) {
        return stage.stageToScreenCoordinates(actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2)));
    }

    /** Presses and releases the left button over the actor's centre, on the render thread. */
    private static void click(DepotWindow hud, Actor actor) throws Exception {
        onRender(() -> {
            click(hud.stage, actor);
            return null;
        });
    }

    private static void click(Stage stage, Actor actor) {
        Vector2 at = centre(stage, actor);
        stage.touchDown((int) at.x, (int) at.y, 0, Input.Buttons.LEFT);
        stage.touchUp((int) at.x, (int) at.y, 0, Input.Buttons.LEFT);
    }
}
