package app.ui;

import static app.ui.HudTest.onRender;
import static app.ui.HudTest.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.GameServer;

/**
 * The mobile HUD: the World constructor picks ChatPanel, or ResizablePanel on a large
 * Android screen, when the platform is reported as iOS or Android. Its layout edit, joystick,
 * chat input and tabs are driven by pointer events on its stage; the joystick walk runs against
 * the game server stand-in. Opens a real window (xvfb-run on CI); settings go to a temporary
 * preferences folder.
 */
class MobileHudTest {

    @TempDir
    Path prefs;

    private interface HudJob {
        void run(ClientGame game, World world, Stage stage, ChatPanel hud) throws Exception;
    }

    /**
     * Edit Layout from the in-game options, drag the joystick outline, tick the inventory
     * checkmark and Save, in landscape and then in portrait: each orientation keeps its own
     * layout in the settings, a HUD built from the saved settings shows it, and Restore Layout
     * drops only the current orientation's layout.
     */
    @Test
    void layoutEditIsSavedPerOrientationAndRestored() throws Throwable {
        float[] landscapeX = new float[1];
        withMobileHud(1280, 720, (game, world, stage, hud) -> {
            assertFalse(hud.editMode);
            float defaultX = hud.slotX[2];
            assertEquals(defaultX, hud.quickPanel.getX());

            pickOption(stage, "id_edit_layout");
            assertTrue(hud.editMode);
            drag(stage, outline(stage, "AnalogStick"), 120, 40);
            assertEquals(defaultX + 120, hud.slotX[2], 0.5f);
            assertEquals(hud.slotX[2], hud.quickPanel.getX());
            click(stage, find(stage, a -> has(a, l -> l instanceof ToggleCellClickListener && ((ToggleCellClickListener) l).index == 3)));
            assertTrue(hud.slotSelected[3]);
            click(stage, find(stage, a -> has(a, l -> l instanceof SaveLayoutClickListener)));
            assertFalse(hud.editMode);
            landscapeX[0] = hud.slotX[2];

            LayoutConfig saved = new LayoutConfig();
            ConfigManager.loadSettings(saved);
            assertTrue(saved.customUiLandscape);
            assertFalse(saved.customUi);
            assertEquals(landscapeX[0], saved.customUiPosXLandscape[2], 0.5f);
            assertTrue(saved.customUiHiddenLandscape[3]);

            // Portrait: the layout flips to its own defaults and is edited and saved apart.
            resize(world, 720, 1280);
            float portraitDefault = hud.slotX[2];
            assertNotEquals(landscapeX[0], portraitDefault);
            pickOption(stage, "id_edit_layout");
            drag(stage, outline(stage, "AnalogStick"), 60, 30);
            click(stage, find(stage, a -> has(a, l -> l instanceof SaveLayoutClickListener)));
            ConfigManager.loadSettings(saved);
            assertTrue(saved.customUi);
            assertTrue(saved.customUiLandscape);
            assertEquals(portraitDefault + 60, saved.customUiPosX[2], 0.5f);
            assertEquals(landscapeX[0], saved.customUiPosXLandscape[2], 0.5f);
        });

        // A new game reads the saved landscape layout: the joystick where it was dragged and the
        // ticked inventory hidden. Restore Layout then brings the landscape defaults back.
        withMobileHud(1280, 720, (game, world, stage, hud) -> {
            assertEquals(landscapeX[0], hud.quickPanel.getX(), 0.5f);
            assertFalse(hud.slotButtons[0].isVisible());

            pickOption(stage, "id_restore_layout");
            assertEquals(4f, hud.slotX[2]);
            assertEquals(4f, hud.quickPanel.getX());
            assertTrue(hud.slotButtons[0].isVisible());
            LayoutConfig saved = new LayoutConfig();
            ConfigManager.loadSettings(saved);
            assertFalse(saved.customUiLandscape);
            assertTrue(saved.customUi);
        });
    }

    /**
     * On a large Android screen World picks ResizablePanel: in landscape its slots stand in one
     * column at the right edge over the side backdrop, with the joystick centred at the left
     * edge; in portrait the backdrop goes and the phone layout is used.
     */
    @Test
    void largeScreenStacksSlotsInARightColumn() throws Throwable {
        withMobileHud(Application.ApplicationType.Android, 1280, 720, (game, world, stage, hud) -> {
            assertTrue(hud instanceof ResizablePanel);
            float column = 3 * game.settings.tileSize * game.settings.densityScale + 4;
            assertEquals(1280 - 4 - column, hud.slotX[4], 0.5f);
            assertEquals(hud.slotX[4], hud.slotX[3], 0.5f);
            assertEquals(4f, hud.slotX[2]);
            assertEquals((720 - column) / 2, hud.slotY[2], 0.5f);
            assertTrue(hud.anchorImage.isVisible());
            assertEquals(hud.slotX[4] - 10, hud.anchorImage.getX(), 0.5f);
            assertEquals(column + 20, hud.anchorImage.getWidth(), 0.5f);
            assertEquals(0f, hud.background.getX());

            resize(world, 720, 1280);
            assertFalse(hud.anchorImage.isVisible());
            assertEquals(4 + game.settings.tileSize * game.settings.densityScale * 0.4f, hud.slotX[2], 0.5f);
        });
    }

    /**
     * Touching the pad picks one of the four walk codes that World reads from pendingKey; a
     * touch in the dead zone or a release clears it, and a direction held for two seconds stays
     * latched after release.
     */
    @Test
    void joystickTouchSetsWalkKeyAndLatchesAfterTwoSeconds() throws Throwable {
        withMobileHud(1280, 720, (game, world, stage, hud) -> {
            JoystickActor pad = hud.quickPanel;
            float r = pad.getWidth() / 2f;
            Vector2 centre = pad.localToStageCoordinates(new Vector2(r, r));
            Vector2 up = toScreen(stage, centre.x, centre.y + r * 0.8f);
            Vector2 right = toScreen(stage, centre.x + r * 0.8f, centre.y);
            Vector2 middle = toScreen(stage, centre.x + 2f, centre.y);

            stage.touchDown((int) up.x, (int) up.y, 0, 0);
            assertEquals(Byte.valueOf((byte) 100), hud.pendingKey);
            stage.touchDragged((int) right.x, (int) right.y, 0);
            assertEquals(Byte.valueOf((byte) 101), hud.pendingKey);
            stage.touchDragged((int) middle.x, (int) middle.y, 0);
            assertNull(hud.pendingKey);
            stage.touchDragged((int) right.x, (int) right.y, 0);
            stage.touchUp((int) right.x, (int) right.y, 0, 0);
            assertNull(hud.pendingKey);
            assertEquals(0f, pad.knobX);

            stage.touchDown((int) up.x, (int) up.y, 0, 0);
            pad.act(1.9f);
            assertFalse(pad.held);
            pad.act(0.2f);
            assertTrue(pad.held);
            stage.touchUp((int) up.x, (int) up.y, 0, 0);
            assertEquals(Byte.valueOf((byte) 100), hud.pendingKey);
            assertEquals(0f, pad.knobY);
            hud.refreshQuickPanel();
            assertNull(hud.pendingKey);
        });
    }

    /**
     * In a game on the server stand-in, holding the pad's lower part walks the character down,
     * as World.render turns the pad's key into an auto-walk; releasing it stops the walk.
     */
    @Test
    void joystickWalksTheCharacter() throws Throwable {
        withMobileGame(() -> {
            onRender(() -> {
                LayoutConfig s = game.settings;
                s.creatingCharacter = true;
                s.characterName = "Jo";
                s.encodedPassword = UiHelper.applyXor("secret1");
                game.network.getChatState().connect("127.0.0.1", server.getPort());
                return null;
            });
            until(() -> game.getScreen() instanceof World && ((World) game.getScreen()).getCell(110, 110, 7) != null);
            ChatPanel hud = onRender(() -> (ChatPanel) ((World) game.getScreen()).hud);
            until(() -> hud.quickPanel != null && hud.quickPanel.getWidth() > 0);
            int startY = onRender(() -> game.settings.posY);
            Vector2 down = onRender(() -> {
                JoystickActor pad = hud.quickPanel;
                Vector2 at = toScreen(hud.stage, pad.localToStageCoordinates(new Vector2(pad.getWidth() / 2, pad.getHeight() * 0.1f)));
                pointerDown = true;
                hud.stage.touchDown((int) at.x, (int) at.y, 0, 0);
                return at;
            });
            assertEquals(Byte.valueOf((byte) 102), hud.pendingKey);
            until(() -> game.settings.posY >= startY + 2);
            onRender(() -> {
                pointerDown = false;
                return hud.stage.touchUp((int) down.x, (int) down.y, 0, 0);
            });
            assertNull(hud.pendingKey);
            Thread.sleep(600);
            int stoppedY = onRender(() -> game.settings.posY);
            Thread.sleep(600);
            assertEquals(stoppedY, (int) onRender(() -> game.settings.posY));
        });
    }

    /**
     * With the keyboard host the program's start sets on a phone, a tap on the chat input opens
     * the chat with keyboard focus and the erase button clears the text and closes it; a tap on
     * a menu text field gives it focus.
     */
    @Test
    void chatInputTapTakesFocusAndEraseCloses() throws Throwable {
        withMobileHud(1280, 720, (game, world, stage, hud) -> {
            hud.showChat();
            Actor input = find(stage, a -> has(a, l -> l instanceof ActionClickListener));
            click(stage, input);
            assertEquals(hud.inputField, stage.getKeyboardFocus());
            hud.inputField.setText("hello");
            click(stage, find(stage, a -> a instanceof ImageButton && has(a, l -> l instanceof ClearTextClickListener)));
            assertEquals("", hud.inputField.getText());
            assertNull(stage.getKeyboardFocus());

            // A menu text field: a tap on the add-character screen's name field gives it focus.
            AddCharacterScreen add = new AddCharacterScreen(game, game.network.getChatState(), game.network.getLoginClient());
            game.setScreen(add);
            add.resize(1280, 720);
            add.render(0.5f);
            click(add.stage, find(add.stage, a -> "INPUT_WRAPPER".equals(a.getName())));
            assertTrue(add.stage.getKeyboardFocus() instanceof TextField);
        });
    }

    /**
     * Closing the open chat keeps the typed text as a draft that comes back on the next tap;
     * in the private tab a half-typed name is dropped instead, and an entered name shows in the
     * bubble above the input.
     */
    @Test
    void chatDraftIsKeptButHalfTypedPrivateNameIsDropped() throws Throwable {
        withMobileHud(1280, 720, (game, world, stage, hud) -> {
            hud.showChat();
            Actor input = find(stage, a -> has(a, l -> l instanceof ActionClickListener));
            click(stage, input);
            hud.inputField.setText("see you");
            hud.deactivateInput();
            assertEquals("", hud.inputField.getText());
            click(stage, input);
            assertEquals("see you", hud.inputField.getText());
            hud.deactivateInput();

            click(stage, find(stage, a -> has(a, l -> l instanceof FillModeListener)));
            assertEquals(ChatMode.PRIVATE, hud.chatMode);
            assertTrue(hud.awaitingName);
            click(stage, input);
            assertEquals("", hud.inputField.getText());
            hud.inputField.setText("Bo");
            hud.deactivateInput();
            assertFalse(hud.awaitingName);
            click(stage, input);
            assertEquals("", hud.inputField.getText());

            hud.deactivateInput();
            click(stage, find(stage, a -> has(a, l -> l instanceof FillModeListener)));
            click(stage, input);
            hud.inputField.setText("Bora");
            stage.keyDown(Input.Keys.ENTER);
            assertEquals("Bora", hud.label);
            assertFalse(hud.awaitingName);
            assertTrue(hud.privatePanel.isVisible());
            assertEquals("Bora", hud.privateTitle.getText().toString());
        });
    }

    /**
     * Each chat tab keeps its 25 newest lines, and tapping a tab shows that tab's history in the
     * log.
     */
    @Test
    void chatTabsShowTheirOwn25NewestLines() throws Throwable {
        withMobileHud(1280, 720, (game, world, stage, hud) -> {
            hud.showChat();
            for (int i = 0; i < 30; i++) hud.addLocalMessage("Arven: line " + i);
            hud.addGlobalMessage("Bora: world hi");
            assertEquals(25, hud.localHistory.size());
            assertEquals("[#FFD700]Arven[]: line 5", hud.localHistory.get(0));

            click(stage, find(stage, a -> has(a, l -> l instanceof BrushModeListener)));
            assertEquals(ChatMode.GLOBAL, hud.chatMode);
            assertEquals(1, hud.logTable.getChildren().size);
            assertEquals("[#00FF00]Bora[]: world hi", ((Label) hud.logTable.getChildren().get(0)).getText().toString());

            click(stage, find(stage, a -> has(a, l -> l instanceof EraserModeListener)));
            assertEquals(ChatMode.LOCAL, hud.chatMode);
            assertEquals(25, hud.logTable.getChildren().size);
            assertEquals("[#FFD700]Arven[]: line 29", ((Label) hud.logTable.getChildren().get(24)).getText().toString());
        });
    }

    /**
     * Opens the game screen as the session does, with the platform reported as iOS (World then
     * picks ChatPanel) or as a large Android screen (ResizablePanel), and sizes it as the first
     * frame does.
     */
    private void withMobileHud(Application.ApplicationType platform, int width, int height, HudJob job) throws Throwable {
        Throwable[] failure = new Throwable[1];
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setWindowedMode(width, height);
        config.disableAudio(true);
        config.setPreferencesConfig(prefs.toString(), Files.FileType.Absolute);
        new Lwjgl3Application(new ApplicationAdapter() {
            @Override
            public void create() {
                Application desktop = Gdx.app;
                Gdx.app = (Application) Proxy.newProxyInstance(Application.class.getClassLoader(), new Class[] {Application.class},
                    (proxy, method, args) -> method.getName().equals("getType") ? platform : method.invoke(desktop, args));
                try {
                    // The program's start, as the platform's launcher runs it, at this window size.
                    LayoutConfig saved = new LayoutConfig();
                    ConfigManager.loadSettings(saved);
                    saved.windowWidth = width;
                    saved.windowHeight = height;
                    ConfigManager.saveSettings(saved);
                    ClientGame game = new ClientGame();
                    game.create();
                    Assets.reload(OptionsTab.values(), game.settings);
                    World world = new World(game, game.network.getChatState(), game.settings);
                    MobileHudTest.resize(world, width, height);
                    job.run(game, world, world.stage, (ChatPanel) world.hud);
                } catch (Throwable t) {
                    failure[0] = t;
                }
                Gdx.app = desktop;
                Gdx.app.exit();
            }
        }, config);
        if (failure[0] != null) throw failure[0];
    }

    private interface Job {
        void run() throws Exception;
    }

    ClientGame game;
    GameServer server;
    /** While set, Gdx.input reports the pointer as down, as it is while a finger holds the pad. */
    volatile boolean pointerDown;

    /**
     * Runs the game as the launcher does, with the platform reported as iOS, against the game
     * server stand-in; the job runs on its own thread and hands each step to the render thread.
     */
    private void withMobileGame(Job job) throws Throwable {
        Throwable[] failure = new Throwable[1];
        server = new GameServer(0);
        server.start();
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setWindowedMode(1280, 720);
        config.disableAudio(true);
        config.setPreferencesConfig(prefs.toString(), Files.FileType.Absolute);
        try {
            new Lwjgl3Application(new ApplicationAdapter() {
                Application desktop;
                Application mobile;
                Input input;

                @Override
                public void create() {
                    Input real = Gdx.input;
                    input = (Input) Proxy.newProxyInstance(Input.class.getClassLoader(), new Class[] {Input.class},
                        (proxy, method, args) -> method.getName().equals("isTouched") && pointerDown ? Boolean.TRUE : method.invoke(real, args));
                    desktop = Gdx.app;
                    mobile = (Application) Proxy.newProxyInstance(Application.class.getClassLoader(), new Class[] {Application.class},
                        (proxy, method, args) -> method.getName().equals("getType") ? Application.ApplicationType.iOS : method.invoke(desktop, args));
                    Gdx.app = mobile;
                    game = new ClientGame();
                    ConfigManager.loadSettings(game.settings);
                    Assets.loadTextures();
                    Assets.init(game.settings);
                    Assets.reload(OptionsTab.values(), game.settings);
                    Thread t = new Thread(() -> {
                        try {
                            job.run();
                        } catch (Throwable e) {
                            failure[0] = e;
                        }
                        desktop.postRunnable(() -> {
                            game.network.getChatState().disconnect();
                            Gdx.app = desktop;
                            desktop.exit();
                        });
                    }, "mobile-hud-test-job");
                    t.setDaemon(true);
                    t.start();
                }

                @Override
                public void render() {
                    if (Gdx.app == desktop) return;
                    // The backend puts its own input back before every frame.
                    Gdx.app = mobile;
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

    private void withMobileHud(int width, int height, HudJob job) throws Throwable {
        withMobileHud(Application.ApplicationType.iOS, width, height, job);
    }

    /** World.resize, then the HUD's resize that World.render makes when the stage size changed. */
    private static void resize(World world, int width, int height) {
        world.resize(width, height);
        world.hud.resize(width, height);
    }

    /** The settings button opens the in-game menu; its Options list holds the option with that text id. */
    private static void pickOption(Stage stage, String textId) {
        click(stage, find(stage, a -> has(a, l -> l instanceof ClickListenerB)));
        settle(stage);
        click(stage, label(stage, Assets.translate(null, "id_options")));
        settle(stage);
        Actor row = label(stage, Assets.translate(null, textId));
        for (Actor p = row; p != null; p = p.getParent()) {
            if (p instanceof ScrollPane) {
                Vector2 at = row.localToAscendantCoordinates(((ScrollPane) p).getActor(), new Vector2());
                ((ScrollPane) p).scrollTo(at.x, at.y, row.getWidth(), row.getHeight());
            }
        }
        settle(stage);
        click(stage, row);
        settle(stage);
    }

    private static void settle(Stage stage) {
        for (int i = 0; i < 10; i++) {
            stage.act(0.1f);
            stage.draw();
        }
    }

    private static Actor label(Stage stage, String text) {
        return find(stage, a -> a instanceof Label && text.contentEquals(((Label) a).getText()));
    }

    private static boolean has(Actor actor, Predicate<EventListener> test) {
        for (EventListener l : actor.getListeners()) if (test.test(l)) return true;
        return false;
    }

    private static Actor find(Stage stage, Predicate<Actor> test) {
        List<Actor> todo = new ArrayList<>(Arrays.asList(stage.getActors().toArray()));
        while (!todo.isEmpty()) {
            Actor actor = todo.remove(0);
            if (test.test(actor)) return actor;
            if (actor instanceof Group) todo.addAll(Arrays.asList(((Group) actor).getChildren().toArray()));
        }
        throw new AssertionError("no such actor on the stage");
    }

    /** The edit-mode outline of the slot with that label. */
    private static Actor outline(Stage stage, String label) {
        return find(stage, a -> a instanceof Group && ((Group) a).getChildren().size > 1
            && ((Group) a).getChildren().get(1) instanceof Label
            && label.contentEquals(((Label) ((Group) a).getChildren().get(1)).getText()));
    }

    private static Vector2 toScreen(Stage stage, float x, float y) {
        return stage.stageToScreenCoordinates(new Vector2(x, y));
    }

    private static Vector2 toScreen(Stage stage, Vector2 at) {
        return stage.stageToScreenCoordinates(at);
    }

    /** Presses and releases the pointer over the actor's centre, as a tap would. */
    private static void click(Stage stage, Actor actor) {
        assertNotNull(actor);
        Vector2 at = stage.stageToScreenCoordinates(actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2)));
        stage.touchDown((int) at.x, (int) at.y, 0, 0);
        stage.touchUp((int) at.x, (int) at.y, 0, 0);
    }

    /** Drags from a point inside the actor by (dx, dy) stage units in small steps. */
    private static void drag(Stage stage, Actor actor, float dx, float dy) {
        Vector2 from = actor.localToStageCoordinates(new Vector2(10, 10));
        Vector2 at = toScreen(stage, from.x, from.y);
        stage.touchDown((int) at.x, (int) at.y, 0, 0);
        for (int i = 1; i <= 10; i++) {
            at = toScreen(stage, from.x + dx * i / 10f, from.y + dy * i / 10f);
            stage.touchDragged((int) at.x, (int) at.y, 0);
        }
        stage.touchUp((int) at.x, (int) at.y, 0, 0);
    }
}
