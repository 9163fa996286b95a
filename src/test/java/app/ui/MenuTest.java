/*
 * Drives ClientGame's menu screens in one real LWJGL3 window that runs on its own thread, and
 * checks what each menu action leaves in the saved settings. The test thread never touches the
 * screens itself. Each step is queued through onRender, the render loop runs at most one step per
 * frame after game.render, and the caller blocks until the step completes or fails. All tests
 * share one preferences directory in a temp folder; freshMenu clears it before each test, and
 * readBack parses it into a new LayoutConfig as a restart would. The window-size test instead
 * starts ClientRun in a second JVM with its own user.home, then reads that process's output and
 * preferences file.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.utils.XmlReader;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The menu jobs through the real screens in one real window (needs a display, xvfb-run on
 * CI): saved characters (add, remove, reorder), remembered password, language, options, key
 * bindings; and the window size kept over a restart of the client in a second JVM.
 */
class MenuTest {

    /**
     * Like Runnable but allowed to throw checked exceptions, so assertions and reflective reads
     * inside onRender lambdas need no wrapping.
     */
    interface Step {
        void run() throws Exception;
    }

    /**
     * The one client shared by every test; screens change its settings, and freshMenu resets them.
     */
    static ClientGame game;
    static Thread loop;
    /**
     * Hands steps from the test thread to the render thread; render takes at most one per frame,
     * so each onRender costs at least one frame.
     */
    static final BlockingQueue<Runnable> steps = new LinkedBlockingQueue<>();
    /**
     * Handed to setPreferencesConfig so every preferences file the window writes stays in this
     * temp directory.
     */
    static Path prefsDir;

    @BeforeAll
    static void openWindow() throws Exception {
        prefsDir = java.nio.file.Files.createTempDirectory("menutest-prefs");
        // Completed at the end of create, so openWindow returns only once assets are loaded and
        // settings read.
        CompletableFuture<Void> started = new CompletableFuture<>();
        game = new ClientGame();
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setWindowedMode(1000, 700);
        config.setForegroundFPS(60);
        config.disableAudio(true);
        // Absolute file type, so the temp path is used as given rather than resolved against some
        // base directory.
        config.setPreferencesConfig(prefsDir.toString(), Files.FileType.Absolute);
        // The Lwjgl3Application constructor runs the main loop and returns only when the app
        // exits, so it gets its own thread; closeWindow joins it.
        loop = new Thread(() -> new Lwjgl3Application(new ApplicationAdapter() {
            @Override
            public void create() {
                // What ClientGame.create and the splash do before the menu, minus the crash
                // handler and Discord.
                ConfigManager.loadSettings(game.settings);
                Assets.loadTextures();
                Assets.getAssetManager().finishLoading();
                Assets.init(game.settings);
                started.complete(null);
            }

            @Override
            public void render() {
                // The queued step runs after game.render, so it sees the stage as it stands after
                // that frame's act and draw.
                game.render();
                // poll rather than take: the render thread must keep drawing while no step is
                // waiting.
                Runnable step = steps.poll();
                if (step != null) step.run();
            }
        }, config), "menutest-window");
        loop.start();
        // Throws TimeoutException if create hasn't finished within 60 s, so the suite fails
        // instead of hanging.
        started.get(60, TimeUnit.SECONDS);
    }

    @AfterAll
    static void closeWindow() throws Exception {
        // Exit is requested from the render thread through the queue; join then waits up to 20 s
        // for the loop to end.
        steps.add(() -> Gdx.app.exit());
        loop.join(20000);
        // KeyBindings keeps the preferences of the first window that read them.
        Field prefs = KeyBindings.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        prefs.set(null, null);
        deleteTree(prefsDir.toFile());
    }

    /** Runs the step on the render thread (after a frame is drawn) and waits for it. */
    static void onRender(Step step) throws Exception {
        // Carries the step's outcome from the render thread back to the waiting test thread.
        CompletableFuture<Void> done = new CompletableFuture<>();
        steps.add(() -> {
            try {
                step.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        try {
            // A step that never runs, for example because the window is gone, fails here with
            // TimeoutException after 20 s.
            done.get(20, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            // Unwraps ExecutionException so the test reports the original failure; Errors need
            // their own branch because the cast to Exception would fail on them.
            if (e.getCause() instanceof Error) throw (Error) e.getCause();
            throw (Exception) e.getCause();
        }
    }

    /** Lets the stage act for a while (the screens slide in and out in 0.3 s). */
    static void settle(long millis) throws Exception {
        long until = System.currentTimeMillis() + millis;
        // do-while, so at least one frame passes even for 0 ms; each round waits a full frame, so
        // at 60 FPS 600 ms is roughly 36 rounds.
        do onRender(() -> { }); while (System.currentTimeMillis() < until);
    }

    /** A fresh start of the menu: saved settings cleared, the given characters saved. */
    @BeforeEach
    void freshMenu() throws Exception {
        onRender(() -> {
            // Clear and flush empty the cache on disk too, so the loadSettings below finds nothing
            // saved by an earlier test.
            ConfigManager.getCachePreferences().clear();
            ConfigManager.getCachePreferences().flush();
            // These fields are reset directly as well, so the fresh state doesn't depend on what
            // loadSettings does with entries it doesn't find.
            game.settings.savedCharacters.clear();
            game.settings.language = "en";
            ConfigManager.loadSettings(game.settings);
        });
    }

    static void saveCharacters(String... names) throws Exception {
        onRender(() -> {
            for (String name : names) {
                // Each character gets an empty password and savePassword "never", so picking one
                // leads to the password screen, as pickArvenWithoutServer asserts.
                game.settings.addSavedCharacter(new SavedCharacter("1.6", name, "", 1, 1, "0", "none", "none", "never"));
            }
        });
    }

    static MenuScreen openMenu() throws Exception {
        // A one-element array lets the lambda, which may only capture effectively final locals,
        // hand the screen back to the test thread.
        MenuScreen[] menu = new MenuScreen[1];
        onRender(() -> {
            menu[0] = new MenuScreen(game);
            game.setScreen(menu[0]);
        });
        // 600 ms is twice the 0.3 s slide-in, so later taps land on actors at their final
        // positions.
        settle(600);
        return menu[0];
    }

    /** The settings as the next start of the client reads them. */
    static LayoutConfig readBack() throws Exception {
        LayoutConfig[] back = new LayoutConfig[1];
        onRender(() -> {
            // The raw XML is taken before loadSettings rewrites the cache, so it can be put back
            // unchanged.
            String xml = ConfigManager.getCachePreferences().getString("settings_xml", "");
            back[0] = new LayoutConfig();
            ConfigManager.loadSettings(back[0]);
            // loadSettings rewrites the cache as it goes; put back what the running client saved.
            ConfigManager.getCachePreferences().putString("settings_xml", xml);
        });
        return back[0];
    }

    static List<String> names(List<SavedCharacter> characters) {
        List<String> out = new ArrayList<>();
        for (SavedCharacter c : characters) out.add(c.name);
        return out;
    }

    static Stage stage() {
        // Every screen these tests drive must implement StageProvider; any other screen throws
        // ClassCastException here.
        return ((StageProvider) game.getScreen()).getStage();
    }

    /**
     * Breadth-first walk over the stage's actor tree, collecting each actor that carries a
     * listener of the given type; actors come out by depth, then child order. An actor with two
     * matching listeners is listed twice.
     */
    static List<Actor> withListener(Class<?> type) {
        List<Actor> found = new ArrayList<>();
        // toArray copies the stage's actor array, so the walk never changes the stage's own
        // arrays.
        List<Actor> todo = new ArrayList<>(Arrays.asList(stage().getActors().toArray()));
        while (!todo.isEmpty()) {
            Actor actor = todo.remove(0);
            for (EventListener l : actor.getListeners()) if (type.isInstance(l)) found.add(actor);
            if (actor instanceof Group) todo.addAll(Arrays.asList(((Group) actor).getChildren().toArray()));
        }
        return found;
    }

    static Vector2 screenCenter(Actor actor) {
        // Takes the actor's center in its own coordinates, then maps it to stage and then to
        // screen coordinates, because Stage.touchDown and touchUp expect screen coordinates, as
        // real input gives.
        return stage().stageToScreenCoordinates(actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2)));
    }

    /** Presses and releases the pointer over the actor, as a click or tap does. */
    static void tap(Actor actor) {
        Vector2 at = screenCenter(actor);
        // The events go through the stage's hit test, so a covered or off-screen actor is missed,
        // as a real click would miss it.
        stage().touchDown((int) at.x, (int) at.y, 0, 0);
        stage().touchUp((int) at.x, (int) at.y, 0, 0);
    }

    static Object field(Object owner, String name) throws Exception {
        // A Class owner means a static field, looked up on that class and read with a null
        // instance; otherwise the field must be declared on the owner's own runtime class, not a
        // superclass.
        Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    static Dialog shownDialog() throws Exception {
        // The static model field of Dialogs is the dialog currently shown.
        return (Dialog) field(Dialogs.class, "model");
    }

    static MenuOption row(Dialog dialog, int kind) {
        // Rows are matched by their kind number and the first match wins; a missing kind fails the
        // test with that number in the message.
        for (MenuOption o : dialog.items) if (o.kind == kind) return o;
        throw new AssertionError("no row " + kind);
    }

    // ---------- saved characters ----------

    /**
     * Add Character: an empty name and a name already saved for that world are refused and nothing
     * is saved; a new name is saved (capitalized) and the password screen follows. Its fields take
     * letters only, up to 10, and a world of up to 3 digits.
     */
    @Test
    void addCharacterRefusesEmptyAndDuplicateAndSavesNew() throws Exception {
        // Arven is saved first, so the "ARVEN" entered below differs from a saved name only in
        // case.
        saveCharacters("Arven");
        openMenu();
        // The first actor carrying an OpenMenuScreenListener is taken as the button that opens Add
        // Character.
        onRender(() -> tap(withListener(OpenMenuScreenListener.class).get(0)));
        settle(600);
        onRender(() -> {
            AddCharacterScreen add = (AddCharacterScreen) game.getScreen();
            com.badlogic.gdx.scenes.scene2d.ui.TextField.TextFieldFilter names = add.nameField.getTextFieldFilter();
            assertTrue(names.acceptChar(add.nameField, 'q'));
            assertFalse(names.acceptChar(add.nameField, '7'));
            assertFalse(names.acceptChar(add.nameField, ' '));
            // Ten letters fill the name, so an eleventh letter, 'k', is refused though it passes
            // the letters-only rule.
            add.nameField.setText("abcdefghij");
            assertFalse(names.acceptChar(add.nameField, 'k'));
            assertFalse(add.worldField.getTextFieldFilter().acceptChar(add.worldField, 'a'));
            add.worldField.setText("123");
            assertFalse(add.worldField.getTextFieldFilter().acceptChar(add.worldField, '4'));

            add.nameField.setText("");
            add.worldField.setText("1");
            // The first ChangeRefreshListener actor is the confirm button; a refused entry leaves
            // the same screen showing.
            tap(withListener(ChangeRefreshListener.class).get(0));
            assertTrue(game.getScreen() == add, "an empty name was taken");
            add.nameField.setText("ARVEN");
            tap(withListener(ChangeRefreshListener.class).get(0));
            assertTrue(game.getScreen() == add, "a duplicate name was taken");
            // Still only Arven: neither refused entry reached the saved list.
            assertEquals(1, game.settings.savedCharacters.size());

            // Lower-case "mira" checks the capitalizing, since readBack must return "Mira".
            add.nameField.setText("mira");
            add.worldField.setText("12");
            tap(withListener(ChangeRefreshListener.class).get(0));
            assertTrue(game.getScreen() instanceof PasswordScreen);
        });
        // readBack parses the flushed cache rather than game.settings, so this proves the
        // character was saved, not only added.
        LayoutConfig back = readBack();
        assertEquals(List.of("Arven", "Mira"), names(back.savedCharacters));
        assertEquals(12, back.savedCharacters.get(1).worldNr);
    }

    /** Escape on Add Character goes back to the menu. */
    @Test
    void addCharacterEscapeReturnsToMenu() throws Exception {
        openMenu();
        onRender(() -> tap(withListener(OpenMenuScreenListener.class).get(0)));
        settle(600);
        // The key goes straight to the stage; 800 ms then covers the 0.3 s slide out and the
        // menu's slide in.
        onRender(() -> stage().keyDown(Input.Keys.ESCAPE));
        settle(800);
        onRender(() -> assertTrue(game.getScreen() instanceof MenuScreen));
    }

    /** The delete button asks first; only Yes removes the character, from the list and the save. */
    @Test
    void removeCharacterAfterConfirm() throws Exception {
        saveCharacters("Arven", "Mira");
        MenuScreen menu = openMenu();
        onRender(() -> {
            // The tap only opens the confirm dialog; its onConfirm is then run directly in place
            // of tapping Yes.
            tap(withListener(DeleteItemListener.class).get(0));
            assertEquals(2, game.settings.savedCharacters.size(), "removed before the confirm");
            shownDialog().buttonConfig.onConfirm.run();
            assertEquals(List.of("Mira"), names(game.settings.savedCharacters));
            // worlds is the menu's row list; its size shows that the shown rows were rebuilt as
            // well as the settings.
            assertEquals(1, menu.worlds.size());
        });
        assertEquals(List.of("Mira"), names(readBack().savedCharacters));
    }

    /** Dragging the first row's handle onto the last row moves it there; the new order is saved. */
    @Test
    void dragHandleReordersAndSaves() throws Exception {
        saveCharacters("Arven", "Mira", "Tok");
        MenuScreen menu = openMenu();
        onRender(() -> {
            // Handles come in breadth-first order, so get(0) and get(2) are taken as the first and
            // last of the three rows' handles.
            Actor first = withListener(DragReorderListener.class).get(0);
            Actor last = withListener(DragReorderListener.class).get(2);
            Vector2 from = screenCenter(first);
            Vector2 to = screenCenter(last);
            stage().touchDown((int) from.x, (int) from.y, 0, 0);
            // A drag event halfway between the rows is sent before the final one, so the listener
            // sees the pointer pass across rows rather than jump.
            stage().touchDragged((int) from.x, (int) ((from.y + to.y) / 2), 0);
            stage().touchDragged((int) to.x, (int) to.y, 0);
            stage().touchUp((int) to.x, (int) to.y, 0, 0);
            assertEquals(List.of("Mira", "Tok", "Arven"), names(game.settings.savedCharacters));
            assertEquals("Arven", ((SavedCharacter) menu.worlds.get(2)).name);
            // busy must be false again once the pointer is up, or the menu would be left in its
            // dragging state.
            assertFalse(menu.busy);
        });
        assertEquals(List.of("Mira", "Tok", "Arven"), names(readBack().savedCharacters));
    }

    /** A press on the handle without moving to another row leaves the order as it was. */
    @Test
    void handlePressWithoutMoveKeepsOrder() throws Exception {
        saveCharacters("Arven", "Mira");
        MenuScreen menu = openMenu();
        onRender(() -> {
            // The press and release happen at the same point on the first handle, with no drag
            // event between them.
            Vector2 at = screenCenter(withListener(DragReorderListener.class).get(0));
            stage().touchDown((int) at.x, (int) at.y, 0, 0);
            stage().touchUp((int) at.x, (int) at.y, 0, 0);
            assertEquals(List.of("Arven", "Mira"), names(game.settings.savedCharacters));
            assertFalse(menu.busy);
        });
    }

    /**
     * Picking a saved character: a tap then Play, a double tap, or the arrow keys then Enter open
     * the password screen for that character.
     */
    @Test
    void pickCharacterByPlayDoubleTapOrKeys() throws Exception {
        saveCharacters("Arven", "Mira");
        MenuScreen menu = openMenu();
        onRender(() -> {
            // The keys go to the stage, so they reach whatever key handling the menu set up there;
            // two presses of DOWN end on index 1.
            stage().keyDown(Input.Keys.DOWN);
            stage().keyDown(Input.Keys.DOWN);
            assertEquals(1, menu.selectedIndex);
            stage().keyDown(Input.Keys.ENTER);
            assertTrue(game.getScreen() instanceof PasswordScreen);
            // characterName is read by reflection from the new PasswordScreen to show which
            // character it was opened for.
            assertEquals("Mira", field(game.getScreen(), "characterName"));
        });
        // A new menu is opened for each way of picking, because the previous one was replaced by
        // the password screen.
        MenuScreen second = openMenu();
        onRender(() -> {
            // Both taps run inside one frame, so the second counts as a double tap on the same
            // row.
            tap((Actor) second.worldButtons.get(0));
            assertEquals(0, second.selectedIndex);
            assertTrue(game.getScreen() == second, "one tap only selects");
            tap((Actor) second.worldButtons.get(0));
            assertEquals("Arven", field(game.getScreen(), "characterName"));
        });
        MenuScreen third = openMenu();
        onRender(() -> {
            tap((Actor) third.worldButtons.get(0));
            tap(withListener(OpenSelectedListener.class).get(0));
            assertEquals("Arven", field(game.getScreen(), "characterName"));
        });
    }

    // ---------- remembered password ----------

    /** Arven saved, the login server on a port nobody listens on, and Arven picked in the menu. */
    static void pickArvenWithoutServer() throws Exception {
        saveCharacters("Arven");
        // freePort returns a port that was free a moment ago, so the login attempt finds nobody
        // listening there.
        game.settings.loginHost = "127.0.0.1";
        game.settings.loginPort = freePort();
        MenuScreen menu = openMenu();
        onRender(() -> {
            // enterWorld is called directly, without taps, to open the password screen for the
            // saved character.
            menu.enterWorld((SavedCharacter) menu.worlds.get(0));
            assertTrue(game.getScreen() instanceof PasswordScreen, "a character without a password asks for one");
        });
        settle(600);
    }

    /**
     * Password screen with Always: the password is saved with UiHelper's encoding and comes back;
     * the next pick of the character logs in at once with it, and the password screen shows it.
     */
    @Test
    void rememberedPasswordRoundTrip() throws Exception {
        pickArvenWithoutServer();
        onRender(() -> {
            PasswordScreen screen = (PasswordScreen) game.getScreen();
            // The first ApplyStringListener actor is taken as the Always choice, and the
            // RefreshViewListener actor below as the login button.
            tap(withListener(ApplyStringListener.class).get(0));
            screen.passwordField.setText("secret1");
            tap(withListener(RefreshViewListener.class).get(0));
            assertTrue(game.getScreen() instanceof LoginScreen);
            SavedCharacter saved = game.settings.savedCharacters.get(0);
            assertEquals("always", saved.savePassword);
            // The stored form must not contain the plain text, yet fromBits must turn it back into
            // it.
            assertFalse(saved.password.contains("secret1"));
            assertEquals("secret1", UiHelper.fromBits(saved.password));
            assertEquals(UiHelper.applyXor("secret1"), game.settings.encodedPassword);

            // Cleared, so the assertion after enterWorld proves that the pick filled it again from
            // the saved character.
            game.settings.encodedPassword = "";
            MenuScreen again = new MenuScreen(game);
            game.setScreen(again);
            again.enterWorld((SavedCharacter) again.worlds.get(0));
            assertTrue(game.getScreen() instanceof LoginScreen, "always should log in without asking");
            assertEquals(UiHelper.applyXor("secret1"), game.settings.encodedPassword);
            assertEquals("Arven", game.settings.characterName);

            // This PasswordScreen is built only to check that it fills in the saved password; it
            // is never shown and is disposed at once.
            PasswordScreen shown = new PasswordScreen(game, "Arven", 1, again.store, again.connection);
            assertEquals("secret1", shown.passwordField.getText());
            shown.dispose();
        });
        LayoutConfig back = readBack();
        assertEquals("secret1", UiHelper.fromBits(back.savedCharacters.get(0).password));
    }

    /** The login server cannot be reached: the login screen shows the error instead of waiting. */
    @Test
    void unreachableLoginServerShowsTheError() throws Exception {
        pickArvenWithoutServer();
        onRender(() -> {
            ((PasswordScreen) game.getScreen()).passwordField.setText("secret1");
            tap(withListener(RefreshViewListener.class).get(0));
        });
        // 300 ms gives the refused connection time to report its error to the login screen.
        settle(300);
        onRender(() -> assertEquals(true, field(game.getScreen(), "showingError")));
    }

    /** An error while logging in with a remembered password suspends the automatic login. */
    @Test
    void loginErrorSuspendsAutoLogin() throws Exception {
        // A character saved with "always" and a toBits-encoded password, the state
        // rememberedPasswordRoundTrip ends in.
        onRender(() -> game.settings.addSavedCharacter(new SavedCharacter("1.6", "Arven", UiHelper.toBits("secret1"), 1, 1, "0", "none", "none", "always")));
        MenuScreen menu = openMenu();
        onRender(() -> {
            LoginScreen login = new LoginScreen(game, menu.connection, "Arven", 1);
            game.setScreen(login);
            // The error is delivered by calling onErrorReported directly, as the login client
            // would.
            login.onErrorReported(3, "wrong password");
        });
        // 100 ms lets whatever the error handling queued run before the saved state is checked.
        settle(100);
        onRender(() -> {
            assertEquals("suspended", game.settings.savedCharacters.get(0).savePassword);
            MenuScreen again = new MenuScreen(game);
            game.setScreen(again);
            again.enterWorld((SavedCharacter) again.worlds.get(0));
            // With "suspended" the pick asks again, but the field is still filled with the saved
            // password.
            assertTrue(game.getScreen() instanceof PasswordScreen);
            assertEquals("secret1", ((PasswordScreen) game.getScreen()).passwordField.getText());
        });
    }

    /**
     * The login screen's message of the day: a number not yet seen waits for OK, which stores it
     * and hands over; the same number later passes without asking.
     */
    @Test
    void messageOfTheDayIsConfirmedOnce() throws Exception {
        MenuScreen menu = openMenu();
        LoginClient client = menu.connection;
        LoginScreen[] login = new LoginScreen[1];
        onRender(() -> {
            // Resetting the last seen news to id 0 makes id 5 below count as unseen.
            ConfigManager.saveLastNews(0, "");
            // The shared client's gameHandler is nulled for this test and set back to menu.store
            // at its end.
            client.gameHandler = null;
            login[0] = new LoginScreen(game, client, "Arven", 1);
            client.progressListener = login[0];
            game.setScreen(login[0]);
            // Delivers status 5 with its text directly, as if it came from the login server.
            login[0].onStatusChanged(5, "Welcome back");
        });
        settle(600);
        onRender(() -> {
            Actor ok = withListener(SubmitListener.class).get(0);
            assertTrue(ok.isVisible(), "a new message waits for OK");
            // The id is not stored until OK is tapped.
            assertEquals(0, ConfigManager.getCachePreferences().getInteger("last_news_id", 0));
            tap(ok);
            assertFalse(ok.isVisible());
            assertEquals(5, ConfigManager.getCachePreferences().getInteger("last_news_id", 0));
            assertEquals("Welcome back", ConfigManager.getLastNewsText());

            // A second login screen on the same client gets the same id 5, which was stored by the
            // OK above.
            login[0] = new LoginScreen(game, client, "Arven", 1);
            client.progressListener = login[0];
            game.setScreen(login[0]);
            login[0].onStatusChanged(5, "Welcome back");
        });
        settle(600);
        onRender(() -> {
            assertFalse(withListener(SubmitListener.class).get(0).isVisible(), "a seen message asked again");
            client.gameHandler = menu.store;
        });
    }

    // ---------- language ----------

    /** The flag cycles en, id, ms, pt, th, pl, es and back to en; each choice is saved at once. */
    @Test
    void languageFlagCyclesAndIsSaved() throws Exception {
        MenuScreen menu = openMenu();
        List<String> seen = new ArrayList<>();
        // Seven taps, one for each language, so the last one wraps back to en; readBack after each
        // tap shows that choice was saved at once.
        for (int i = 0; i < 7; i++) {
            onRender(() -> {
                Actor flag = (Actor) field(menu, "flagButton");
                Vector2 at = screenCenter(flag);
                stage().touchDown((int) at.x, (int) at.y, 0, 0);
                stage().touchUp((int) at.x, (int) at.y, 0, 0);
            });
            seen.add(readBack().language);
        }
        assertEquals(List.of("id", "ms", "pt", "th", "pl", "es", "en"), seen);
    }

    // ---------- options ----------

    /**
     * Options from the gear: every toggle and choice changed once is in the settings, saved, read
     * back by the next start into the same fields, and shown again by the dialog from those fields.
     */
    @Test
    void optionsAreSavedAndReadBack() throws Exception {
        MenuScreen menu = openMenu();
        // Read after freshMenu, so every expected value below is relative to the starting
        // settings.
        LayoutConfig before = readBack();
        onRender(() -> {
            tap((Actor) field(menu, "settingsButton"));
            Dialog options = shownDialog();
            // Each number is a row kind in the options dialog, and running a row's action once
            // stands for one click. Toggles flip, 22 raises fpsMode by 1, 34 raises hudArcSpacing
            // by 0.1, and 41 and 42 raise the volumes by 0.05.
            for (int kind : new int[] {21, 22, 23, 25, 31, 32, 33, 34, 35, 36, 41, 42}) {
                row(options, kind).getAction().run();
            }
        });
        LayoutConfig back = readBack();
        assertEquals(!before.showFps, back.showFps);
        assertEquals(before.fpsMode + 1, back.fpsMode);
        assertEquals(!before.lightsEnabled, back.lightsEnabled);
        assertEquals(!before.performanceMode, back.performanceMode);
        assertEquals(!before.clickWalk, back.clickWalk);
        assertEquals(!before.analogIndicator, back.analogIndicator);
        assertEquals(!before.circleBars, back.circleBars);
        assertEquals(before.hudArcSpacing + 0.1f, back.hudArcSpacing, 0.001f);
        assertEquals(!before.questIndicator, back.questIndicator);
        assertEquals(!before.showCreatureLevels, back.showCreatureLevels);
        assertEquals(before.effectsVolume + 0.05f, back.effectsVolume, 0.001f);
        assertEquals(before.musicVolume + 0.05f, back.musicVolume, 0.001f);
        onRender(() -> {
            LayoutConfig now = game.settings;
            assertEquals(back.lightsEnabled, now.lightsEnabled);
            // The dialog is opened again so its rows are read from the settings just changed.
            OptionsMenus.showOptions(game, stage());
            Dialog options = shownDialog();
            assertEquals(now.showFps, row(options, 21).checked);
            assertEquals(now.fpsMode, row(options, 22).selectedOption);
            assertEquals(now.lightsEnabled, row(options, 23).checked);
            assertEquals(now.performanceMode, row(options, 25).checked);
            assertEquals(now.clickWalk, row(options, 31).checked);
            assertEquals(now.analogIndicator, row(options, 32).checked);
            assertEquals(now.circleBars, row(options, 33).checked);
            assertEquals(now.questIndicator, row(options, 35).checked);
            assertEquals(now.showCreatureLevels, row(options, 36).checked);
            // The volume maps to an option index at 20 steps per unit, one step per 0.05; for
            // example, 0.55 gives index 11.
            assertEquals(Math.round(now.effectsVolume * 20), row(options, 41).selectedOption);
            // Clears the shown dialog so the next test starts with none.
            Dialogs.reset();
        });
    }

    // ---------- key bindings ----------

    /**
     * Options, Controls: a row armed by a click takes the next key, saved in jtme_keybinds; Escape
     * cancels; Reset Defaults restores the defaults.
     */
    @Test
    void keyBindingsCapturedSavedAndReset() throws Exception {
        MenuScreen menu = openMenu();
        onRender(() -> {
            // Dropped so KeyBindings reads this window's preferences afresh before the defaults
            // are restored.
            Field prefs = KeyBindings.class.getDeclaredField("prefs");
            prefs.setAccessible(true);
            prefs.set(null, null);
            KeyBindings.resetDefaults();
            tap((Actor) field(menu, "settingsButton"));
            // Row 11 opens Controls; the settle below lets it build.
            row(shownDialog(), 11).getAction().run();
        });
        settle(100);
        // Controls rows are numbered 100 plus the action's ordinal.
        int minimapRow = 100 + KeyAction.OPEN_MINIMAP.ordinal();
        onRender(() -> {
            // Running the row arms it, and the next key the stage gets is captured.
            row(shownDialog(), minimapRow).getAction().run();
            stage().keyDown(Input.Keys.K);
            assertEquals("K", KeyBindings.getKeyName(KeyAction.OPEN_MINIMAP));

            row(shownDialog(), minimapRow).getAction().run();
            // Escape on an armed row cancels it, so the binding stays K.
            stage().keyDown(Input.Keys.ESCAPE);
            assertEquals("K", KeyBindings.getKeyName(KeyAction.OPEN_MINIMAP));
            // Reopens Controls with an empty callback, so the dialog shown next is Controls, whose
            // first extra is Reset Defaults.
            OptionsMenus.showControls(game, stage(), () -> { });
        });
        assertEquals(Input.Keys.K, savedKeys().getInteger("OPEN_MINIMAP", -1));
        onRender(() -> {
            // Running Reset Defaults restores OPEN_MINIMAP to the default asserted next, M.
            shownDialog().extras.get(0).action.run();
            assertEquals("M", KeyBindings.getKeyName(KeyAction.OPEN_MINIMAP));
            Dialogs.reset();
        });
        assertEquals(Input.Keys.M, savedKeys().getInteger("OPEN_MINIMAP", -1));
    }

    static Preferences savedKeys() throws Exception {
        Preferences[] p = new Preferences[1];
        // getPreferences needs the running Gdx.app, so it is called on the render thread.
        onRender(() -> p[0] = Gdx.app.getPreferences("jtme_keybinds"));
        return p[0];
    }

    // ---------- rules the jobs rest on ----------

    /** The remembered password's encoding: 8 bits a character after the XOR, and back. */
    @Test
    void passwordBitsRoundTrip() {
        String bits = UiHelper.toBits("aZ9!");
        // Four characters at 8 bits each give 32 bits.
        assertEquals(32, bits.length());
        assertTrue(bits.matches("[01]+"));
        assertEquals("aZ9!", UiHelper.fromBits(bits));
        // The empty string must round-trip to the empty string as well.
        assertEquals("", UiHelper.fromBits(UiHelper.toBits("")));
    }

    // ---------- window size ----------

    /**
     * The client (a second JVM, real ClientGame) is resized to 1000x720 and closed; the next start
     * opens at that size.
     */
    @Test
    void windowSizeKeptOverRestart(@TempDir Path home) throws Exception {
        // The first run resizes and exits; the second only reports the size it opened at.
        runClient(home, "1000", "720");
        String size = runClient(home);
        assertTrue(size.contains("SIZE 1000x720"), size);
        // The LWJGL3 backend keeps preferences under .prefs in user.home, and ClientRun keeps the
        // default preferences setting, so the cache lands in the temp home as a Properties XML
        // file.
        File cache = new File(home.toFile(), ".prefs/JTME_SETTINGS_CACHE");
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(cache)) {
            props.loadFromXML(in);
        }
        // settings_xml holds the client's XML settings, among them gameResolution.
        XmlReader.Element root = new XmlReader().parse(props.getProperty("settings_xml"));
        assertEquals("1000x720", root.get("gameResolution"));
    }

    static String runClient(Path home, String... resizeTo) throws Exception {
        // Same java binary and classpath as this JVM, with user.home pointed at the temp home, so
        // the client reads and writes its preferences only there.
        List<String> cmd = new ArrayList<>(List.of(
            Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), ClientRun.class.getName()));
        cmd.addAll(Arrays.asList(resizeTo));
        // stderr is merged into stdout; readAllBytes reads until the process closes its output, so
        // the text is complete before waitFor.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        // A non-zero exit fails with the client's whole output as the message.
        assertEquals(0, p.exitValue(), out);
        return out;
    }

    /** The real client; prints its window size after start, resizes if asked, then closes. */
    public static final class ClientRun {
        public static void main(String[] args) {
            ClientGame client = new ClientGame();
            Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
            // The window opens at the size held in client.settings, which is what the second run
            // reports.
            config.setWindowedMode(client.settings.windowWidth, client.settings.windowHeight);
            config.disableAudio(true);
            long start = System.currentTimeMillis();
            // Progress as a one-element array the anonymous class can change: 0 waiting, 1 printed
            // and resized, 2 exiting.
            int[] stage = new int[1];
            new Lwjgl3Application(new ApplicationAdapter() {
                @Override public void create() { client.create(); }
                @Override public void resize(int w, int h) { client.resize(w, h); }
                @Override public void dispose() { client.dispose(); }
                @Override public void render() {
                    client.render();
                    long t = System.currentTimeMillis() - start;
                    // After 1 s the window has started; the printed "SIZE" line is what runClient
                    // returns and the test searches.
                    if (stage[0] == 0 && t > 1000) {
                        stage[0] = 1;
                        System.out.println("SIZE " + Gdx.graphics.getWidth() + "x" + Gdx.graphics.getHeight());
                        // Two arguments mean resize; the new size then reaches client.resize and
                        // later client.dispose, so whatever the client saves there sees it.
                        if (args.length == 2) Gdx.graphics.setWindowedMode(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
                    }
                    if (stage[0] == 1 && t > 2000) {
                        stage[0] = 2;
                        // Exit comes another second later, so the resize has taken effect before
                        // dispose runs.
                        Gdx.app.exit();
                    }
                }
            }, config);
            // Ends the JVM with code 0 once the application returns, even if other threads are
            // still running.
            System.exit(0);
        }
    }

    static int freePort() throws Exception {
        // Port 0 lets the system pick a free port; the socket closes on return, so nothing listens
        // there.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static void deleteTree(File f) {
        // listFiles returns null for a plain file, which ends the recursion; children go first
        // because a directory must be empty before it can be deleted.
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        f.delete();
    }
}
