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
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;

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
 * stand-in: the depot, the backpack slots and the minimap cache. The job runs on its own thread
 * and hands each step to the render thread. Opens a real window (xvfb-run on CI); settings go to
 * a temporary preferences folder.
 */
class HudTest {

    static final int SHIELD = 770, HELMET = 771, POTION = 773, KEY = 775;

    @TempDir
    Path prefs;

    ClientGame game;
    GameServer server;

    private interface Job {
        void run() throws Exception;
    }

    /**
     * Walk to the depot chest and open it: page 0 of 20 slots with the last 4 locked. Take a
     * depot item to the first free backpack slot, store a backpack item in the first free
     * unlocked depot slot, page with D and A, and close with Escape.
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
            onRender(() -> hud.stage.keyDown(Input.Keys.D));
            onRender(() -> hud.stage.keyDown(Input.Keys.D));
            until(() -> hud.slotItemIds[0] == KEY);
            Thread.sleep(300);
            onRender(() -> {
                assertEquals(KEY, hud.slotItemIds[0]);
                assertFalse(hud.switchPending);
                return null;
            });
            onRender(() -> hud.stage.keyDown(Input.Keys.A));
            until(() -> hud.slotItemIds[0] == POTION);

            onRender(() -> hud.stage.keyDown(Input.Keys.ESCAPE));
            onRender(() -> {
                assertFalse(hud.isShown());
                assertEquals(Touchable.enabled, hud.plusButton.getTouchable());
                return null;
            });
        });
    }

    /**
     * The backpack shows the server's inventory; the long-press popup of an occupied slot looks
     * at the item (the answer shows in the info panel) and drops it, and key 1 uses slot 1.
     */
    @Test
    void backpackSlotsPopupLookDropAndUse() throws Throwable {
        withGame(() -> {
            DepotWindow hud = enter("Bert");
            until(() -> hud.slotIds[2] == HELMET);
            onRender(() -> {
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
     * small map opens the minimap window centred on the player.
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
                    click(hud.stage, hud.gridContainer);
                    assertTrue(hud.isMinimapVisible());
                    assertEquals(110, hud.centerX);
                    assertEquals(110, hud.centerY);
                    assertEquals(7, hud.floor);
                    return null;
                });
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

    /** The key the HUD files its cells under (layer, then 30 bits of x and of y). */
    private static long packKey(int x, int y, int layer) {
        return ((long) (layer & 0xFF) << 60) | ((long) (x & 0x3FFFFFFF) << 30) | (y & 0x3FFFFFFF);
    }

    /** Creates the character on the stand-in; the session opens the game screen. */
    private DepotWindow enter(String name) throws Exception {
        onRender(() -> {
            LayoutConfig s = game.settings;
            s.muted = true;
            s.lastServer = name;
            s.lastUser = UiHelper.applyXor("secret1");
            s.viewTilesX = 1;
            s.viewTilesY = 0;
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
        config.setWindowedMode(800, 600);
        config.disableAudio(true);
        config.setPreferencesConfig(prefs.toString(), com.badlogic.gdx.Files.FileType.Absolute);
        try {
            new Lwjgl3Application(new ApplicationAdapter() {
                @Override
                public void create() {
                    game = new ClientGame();
                    ConfigManager.loadSettings(game.settings);
                    game.settings.windowWidth = 800;
                    game.settings.windowHeight = 600;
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

    /** Runs the step on the render thread and waits for its result. */
    private static <T> T onRender(Callable<T> step) throws Exception {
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
    private static void until(Callable<Boolean> test) throws Exception {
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
