package app.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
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
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.viewport.ScreenViewport;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Server windows and menus (Dialogs, MenuBuilder), the outfit shop, the NPC choice popup and the
 * notice and loot popups. The tests marked GL run in one real window that the
 * class opens once (xvfb-run on CI).
 */
class DialogsTest {

    // ---------- server windows and menus (GL) ----------

    /**
     * A server window as the session builds it (title and text through MenuBuilder, shown by
     * Dialogs.show) shows both, and its close button takes it off the stage.
     */
    @Test
    void serverWindowShowsTitleAndTextAndClosesWithItsCloseButton() {
        inWindow(stage -> {
            MenuBuilder b = Dialogs.newMenuBuilder(new LayoutConfig());
            b.title = "Character Info";
            Dialogs.show(stage, b.setSummary("Name: Tester\nLevel: 3").build());
            pump(stage, 0.3f);

            assertTrue(Dialogs.isOpen());
            assertTrue(showsText(stage.getRoot(), "Character Info"));
            assertTrue(showsText(stage.getRoot(), "Level: 3"));

            click(stage, findWithListener(stage.getRoot(), ClearFocusClickListener.class));
            pump(stage, 0.5f);
            assertFalse(Dialogs.isOpen());
            assertFalse(showsText(stage.getRoot(), "Character Info"));
        });
    }

    /**
     * The in-game menu's rows (addAction, addActionOption) run their request on a click; only an
     * enabled row closes the menu, the options row leaves it open for the dialog it opens.
     */
    @Test
    void menuRowRunsItsActionAndOnlyAnEnabledRowClosesTheMenu() {
        inWindow(stage -> {
            List<Integer> requests = new ArrayList<>();
            MenuBuilder b = Dialogs.newMenuBuilder(new LayoutConfig());
            b.title = "Menu";
            Dialog menu = b.addAction(2, "Character Info", 528, () -> requests.add(0x0E))
                .addActionOption(4, "Options", 606, () -> requests.add(-4))
                .build();
            Dialogs.show(stage, menu);
            pump(stage, 0.3f);

            click(stage, menu.items.get(1).view);
            pump(stage, 0.5f);
            assertEquals(Arrays.asList(-4), requests);
            assertTrue(Dialogs.isOpen());

            click(stage, menu.items.get(0).view);
            pump(stage, 0.5f);
            assertEquals(Arrays.asList(-4, 0x0E), requests);
            assertFalse(Dialogs.isOpen());
        });
    }

    /**
     * A confirm dialog (logout, delete): Escape cancels without confirming, the confirm button
     * confirms, and both close it.
     */
    @Test
    void confirmDialogEscapeCancelsAndConfirmButtonConfirms() {
        inWindow(stage -> {
            int[] confirmed = {0};
            Dialogs.show(stage, confirmDialog(() -> confirmed[0]++));
            pump(stage, 0.3f);
            stage.keyDown(Input.Keys.ESCAPE);
            pump(stage, 0.5f);
            assertFalse(Dialogs.isOpen());
            assertEquals(0, confirmed[0]);

            Dialogs.show(stage, confirmDialog(() -> confirmed[0]++));
            pump(stage, 0.3f);
            click(stage, findButtonWithText(stage.getRoot(), "Yes"));
            pump(stage, 0.5f);
            assertEquals(1, confirmed[0]);
            assertFalse(Dialogs.isOpen());
        });
    }

    /**
     * Option rows (the in-game options): a toggle row reports the flipped state, and a choice row
     * steps to the next option and wraps after the last.
     */
    @Test
    void toggleRowFlipsAndChoiceRowCyclesAndWraps() {
        inWindow(stage -> {
            List<Object> toggled = new ArrayList<>();
            List<Object> chosen = new ArrayList<>();
            Dialog options = Dialogs.newMenuBuilder(new LayoutConfig())
                .addToggle(21, "Show FPS", false, toggled::add)
                .addChoice(22, "FPS limit", new String[] {"30", "60", "120"}, 1, chosen::add)
                .build();
            Dialogs.show(stage, options);
            pump(stage, 0.3f);

            click(stage, options.items.get(0).view);
            click(stage, options.items.get(0).view);
            for (int i = 0; i < 3; i++) {
                click(stage, options.items.get(1).view);
            }
            assertEquals(Arrays.asList(true, false), toggled);
            assertEquals(Arrays.asList(2, 0, 1), chosen);
            assertTrue(Dialogs.isOpen());
            Dialogs.reset();
        });
    }

    /**
     * The dialog's help row shows the builder's header text, and pressing a row that has help
     * text (given through pendingLabel) puts that text there.
     */
    @Test
    void pressingARowShowsItsHelpTextInTheInfoRow() {
        inWindow(stage -> {
            MenuBuilder b = Dialogs.newMenuBuilder(new LayoutConfig());
            b.header = "Pick a setting";
            b.pendingLabel = "Shows the frame rate";
            Dialog options = b.addToggle(21, "Show FPS", false, null).build();
            Dialogs.show(stage, options);
            pump(stage, 0.3f);
            assertTrue(showsText(stage.getRoot(), "Pick a setting"));

            Vector2 p = options.items.get(0).view.localToStageCoordinates(new Vector2(5f, 5f));
            stage.stageToScreenCoordinates(p);
            stage.touchDown((int) p.x, (int) p.y, 0, Input.Buttons.LEFT);
            assertTrue(showsText(stage.getRoot(), "Shows the frame rate"));
            assertFalse(showsText(stage.getRoot(), "Pick a setting"));
            stage.touchUp((int) p.x, (int) p.y, 0, Input.Buttons.LEFT);
            Dialogs.reset();
        });
    }

    // ---------- outfit shop (GL) ----------

    /**
     * In the shop, picking a slot, an item and a colour and pressing the Set button sends 0xAA with
     * the nine chosen ids (body, head, legs, hands, back, feet, face, hair, tail) through the
     * session.
     */
    @Test
    void outfitShopSetSendsTheNineIdsThroughTheSession() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ChatState session = new ChatState(new LayoutConfig(), new ClientGame(), null);
            byte[][] sent = new byte[1][];
            inWindow(stage -> {
                try {
                    session.connect(InetAddress.getLoopbackAddress().getHostAddress(), server.getLocalPort());
                    Socket peer = server.accept();
                    peer.setSoTimeout(10000);
                    try {
                        DataInputStream in = new DataInputStream(peer.getInputStream());
                        ChatState.readFrame(in); // the login the session sends first

                        // slot 0 lists (group, unused, item) triplets; colour list 1 (group, colour) pairs
                        List<int[]> items = new ArrayList<>();
                        items.add(new int[] {7, 0, 21, 8, 0, 22});
                        List<int[]> colours = new ArrayList<>();
                        colours.add(new int[] {1, 0x00FF0000});
                        colours.add(new int[] {5, 0x11223300, 6, 0x44556600});
                        OutfitPanel panel = new OutfitPanel(new LayoutConfig(), 0, 0, 528, 529, 530, 531, 0, 0, 0, 0, 0, items, colours);
                        stage.addActor(new OutfitShop(session).buildPanel("Outfits", panel));
                        pump(stage, 0.1f);

                        click(stage, panel.listTable.getChildren().get(0));
                        pump(stage, 0.1f);
                        click(stage, gridCell(panel, 1));
                        pump(stage, 0.1f);
                        click(stage, gridCell(panel, 1));
                        pump(stage, 0.1f);
                        click(stage, findWithListener(stage.getRoot(), SetOutfitClickListener.class));

                        byte[] frame;
                        do {
                            frame = ChatState.readFrame(in);
                        } while ((frame[0] & 0xFF) != 0xAA);
                        sent[0] = frame;
                        assertEquals(22, panel.headId);
                        assertEquals(0x665544, panel.backId);
                    } finally {
                        session.disconnect();
                        peer.close();
                    }
                } catch (java.io.IOException e) {
                    throw new RuntimeException(e);
                }
            });
            // body, head 8, legs, hands, back 6, feet, face, hair, tail as u16 little-endian
            assertArrayEquals(new byte[] {(byte) 0xAA, 0, 0, 8, 0, 0, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0}, sent[0]);
        }
    }

    // ---------- NPC choices and popups (GL) ----------

    /**
     * The NPC window lists the choices with ids 1..n and the farewell last with id 0; Escape runs
     * the back callback; close takes it off the stage and reports it.
     */
    @Test
    void npcPopupSendsChoiceIdsAndFarewellAndCloses() {
        inWindow(stage -> {
            List<Object> chosen = new ArrayList<>();
            int[] back = {0};
            int[] dismissed = {0};
            Popup popup = new Popup(new LayoutConfig(), () -> back[0]++, chosen::add, () -> dismissed[0]++);
            popup.show(stage, "Guard", "Halt! What do you want?");
            popup.setOptions(Arrays.asList("Who are you?", "Trade"));
            pump(stage, 0.1f);

            assertSame(popup, Popup.current);
            assertTrue(showsText(stage.getRoot(), "Halt! What do you want?"));
            click(stage, popup.listTable.getChildren().get(1));
            click(stage, popup.listTable.getChildren().get(2));
            assertEquals(Arrays.asList(2, 0), chosen);

            stage.keyDown(Input.Keys.ESCAPE);
            assertEquals(1, back[0]);

            popup.close();
            pump(stage, 0.3f);
            assertNull(popup.root);
            assertNull(Popup.current);
            assertEquals(1, dismissed[0]);
            assertFalse(showsText(stage.getRoot(), "Halt! What do you want?"));
        });
    }

    /**
     * A notice (PopupMessage2) shows, a newer one replaces it after the old one fades, and it
     * leaves by itself after about 3.7 s.
     */
    @Test
    void noticeIsReplacedByANewerOneAndLeavesByItself() {
        inWindow(stage -> {
            PopupMessage2.show(stage, "Not enough gold");
            pump(stage, 0.5f);
            assertTrue(showsText(stage.getRoot(), "Not enough gold"));

            PopupMessage2.show(stage, "Item bought");
            pump(stage, 0.5f);
            assertFalse(showsText(stage.getRoot(), "Not enough gold"));
            assertTrue(showsText(stage.getRoot(), "Item bought"));

            pump(stage, 4f);
            assertFalse(showsText(stage.getRoot(), "Item bought"));
            assertNull(PopupMessage2.currentPopup);
        });
    }

    /**
     * A status notice (Dialogs2, the session's showNotice) draws an icon code (0xEE 0x80 0x81) as
     * an icon instead of text, and leaves by itself.
     */
    @Test
    void statusNoticeDrawsIconCodesAsIconsAndLeavesByItself() {
        inWindow(stage -> {
            Dialogs2.show(stage, "\u00EE\u0080\u0081 25 gold");
            pump(stage, 0.5f);
            assertTrue(showsText(stage.getRoot(), "25 gold"));
            assertFalse(showsText(stage.getRoot(), "\u00EE"));
            assertNotNull(findImage(Dialogs2.currentPopup));

            pump(stage, 4f);
            assertFalse(showsText(stage.getRoot(), "25 gold"));
            assertNull(Dialogs2.currentPopup);
        });
    }

    /** A loot popup (PopupHelper.showPopup) shows the item's name and count, then leaves by itself. */
    @Test
    void lootPopupShowsNameAndCountThenLeaves() {
        inWindow(stage -> {
            LayoutConfig settings = new LayoutConfig();
            Assets.reload(new OptionsTab[] {OptionsTab.GRAPHICS}, settings);
            PopupHelper.showPopup(stage, 774, 2, "Gold coins", "x25", "", settings);
            pump(stage, 0.5f);
            assertTrue(showsText(stage.getRoot(), "Gold coins"));
            assertTrue(showsText(stage.getRoot(), "x25"));

            pump(stage, 4.5f);
            assertFalse(showsText(stage.getRoot(), "Gold coins"));
        });
    }

    // ---------- rules (no GL) ----------

    /**
     * build() shows a side column when an entry fills it (subLabel left, hint right) and then gives
     * empty captions; the pending help text goes to the next entry only; any help text makes the
     * dialog keep an info row for it (hasAnyAction).
     */
    @Test
    void buildDerivesColumnsCaptionsAndHelpRowFromTheEntries() {
        MenuBuilder b = Dialogs.newMenuBuilder(new LayoutConfig());
        Dialog plain = b.build();
        assertFalse(plain.hasLeftCaption);
        assertFalse(plain.hasRightCaption);
        assertNull(plain.captions);
        assertFalse(plain.hasAnyAction);

        b.items.add(new MenuOption(1, 0, "Rat hunt", "3/10", null, null, true));
        b.pendingLabel = "Kill ten rats";
        b.addAction(2, "Abandon", 593, null);
        b.addAction(3, "Track", 594, null);
        Dialog quests = b.build();
        assertTrue(quests.hasLeftCaption);
        assertFalse(quests.hasRightCaption);
        assertNotNull(quests.captions);
        assertEquals("Kill ten rats", quests.items.get(1).tooltip);
        assertNull(quests.items.get(2).tooltip);
        assertNull(b.pendingLabel);
        assertTrue(quests.hasAnyAction);
    }

    /** A choice entry clamps its starting index into the options. */
    @Test
    void choiceEntryClampsItsStartIndex() {
        assertEquals(2, new MenuOption(1, "x", new String[] {"a", "b", "c"}, 7, null).selectedOption);
        assertEquals(0, new MenuOption(1, "x", new String[] {"a", "b", "c"}, -1, null).selectedOption);
    }

    /** Shop colours: the upper three bytes reversed into RGB, else the low 24 bits, else white. */
    @Test
    void shopColoursAreSwappedToRgbWithFallbacks() {
        assertEquals(0x332211, OutfitShop.swapColorChannels(0x11223344));
        assertEquals(0x000044, OutfitShop.swapColorChannels(0x00000044));
        assertEquals(0xFFFFFF, OutfitShop.swapColorChannels(0));
    }

    // ---------- helpers ----------

    private static Dialog confirmDialog(Runnable onConfirm) {
        MenuBuilder b = Dialogs.newMenuBuilder(new LayoutConfig());
        b.title = "Logout";
        b.autoClose = false;
        return b.setSummary("Are you sure?").setButtons("Yes", "No", onConfirm, null).build();
    }

    private static final java.util.concurrent.ConcurrentLinkedQueue<Runnable> glTasks = new java.util.concurrent.ConcurrentLinkedQueue<>();
    private static Thread glThread;
    private static Stage glStage;

    /**
     * One real window for the class (one GLFW start, the UI images and fonts loaded once); its
     * render loop runs the bodies that inWindow queues.
     */
    @BeforeAll
    static void openWindow() throws Exception {
        java.util.concurrent.CountDownLatch ready = new java.util.concurrent.CountDownLatch(1);
        Throwable[] failure = new Throwable[1];
        glThread = new Thread(() -> {
            try {
                Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
                config.setWindowedMode(1280, 720);
                config.disableAudio(true);
                new Lwjgl3Application(new ApplicationAdapter() {
                    @Override
                    public void create() {
                        Assets.loadTextures();
                        Assets.init(new LayoutConfig());
                        glStage = new Stage(new ScreenViewport());
                        ready.countDown();
                    }

                    @Override
                    public void render() {
                        for (Runnable task; (task = glTasks.poll()) != null; ) {
                            task.run();
                        }
                    }

                    @Override
                    public void dispose() {
                        glStage.dispose();
                    }
                }, config);
            } catch (Throwable t) {
                failure[0] = t;
                ready.countDown();
            }
        }, "dialogs-test-gl");
        glThread.setDaemon(true);
        glThread.start();
        assertTrue(ready.await(60, java.util.concurrent.TimeUnit.SECONDS));
        if (failure[0] != null) {
            throw new RuntimeException(failure[0]);
        }
    }

    @AfterAll
    static void closeWindow() throws Exception {
        if (glThread != null) {
            glTasks.add(() -> Gdx.app.exit());
            glThread.join(30000);
        }
    }

    /** Runs body on the window's render thread with an empty stage, then clears the stage. */
    private static void inWindow(Consumer<Stage> body) {
        java.util.concurrent.FutureTask<Void> task = new java.util.concurrent.FutureTask<>(() -> {
            try {
                body.accept(glStage);
            } finally {
                Dialogs.reset();
                Dialogs.stage = null;
                glStage.clear();
            }
            return null;
        });
        glTasks.add(task);
        try {
            task.get(120, java.util.concurrent.TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw new RuntimeException(e.getCause());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the stage's actions for the given time, laying out after each step as a frame would. */
    private static void pump(Stage stage, float seconds) {
        for (float t = 0f; t < seconds; t += 0.05f) {
            stage.act(0.05f);
            validate(stage.getRoot());
        }
    }

    private static void validate(Actor actor) {
        if (actor instanceof com.badlogic.gdx.scenes.scene2d.utils.Layout) {
            ((com.badlogic.gdx.scenes.scene2d.utils.Layout) actor).validate();
        }
        if (actor instanceof Group) {
            for (Actor child : ((Group) actor).getChildren()) {
                validate(child);
            }
        }
    }

    /** A left click in the middle of the actor, through the stage's input like a real one. */
    private static void click(Stage stage, Actor actor) {
        assertNotNull(actor);
        Vector2 p = actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2f, actor.getHeight() / 2f));
        stage.stageToScreenCoordinates(p);
        stage.touchDown((int) p.x, (int) p.y, 0, Input.Buttons.LEFT);
        stage.touchUp((int) p.x, (int) p.y, 0, Input.Buttons.LEFT);
    }

    private static Actor gridCell(OutfitPanel panel, int index) {
        Table grid = (Table) panel.contentTable.getChildren().get(0);
        return grid.getChildren().get(index);
    }

    /** Whether the visible labels under actor, read in order, hold text (words may be split over labels). */
    private static boolean showsText(Actor actor, String text) {
        StringBuilder shown = new StringBuilder();
        collectText(actor, shown);
        return shown.toString().contains(text);
    }

    private static void collectText(Actor actor, StringBuilder shown) {
        if (actor instanceof Label) {
            shown.append(((Label) actor).getText());
        }
        if (actor instanceof Group) {
            for (Actor child : ((Group) actor).getChildren()) {
                if (child.isVisible()) {
                    collectText(child, shown);
                }
            }
        }
    }

    private static Actor findWithListener(Actor actor, Class<? extends EventListener> type) {
        for (EventListener l : actor.getListeners()) {
            if (type.isInstance(l)) {
                return actor;
            }
        }
        if (actor instanceof Group) {
            for (Actor child : ((Group) actor).getChildren()) {
                Actor found = findWithListener(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Actor findImage(Actor actor) {
        if (actor instanceof com.badlogic.gdx.scenes.scene2d.ui.Image) {
            return actor;
        }
        if (actor instanceof Group) {
            for (Actor child : ((Group) actor).getChildren()) {
                Actor found = findImage(child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Actor findButtonWithText(Actor actor, String text) {
        if (actor instanceof com.badlogic.gdx.scenes.scene2d.ui.TextButton
                && ((com.badlogic.gdx.scenes.scene2d.ui.TextButton) actor).getText().toString().equals(text)) {
            return actor;
        }
        if (actor instanceof Group) {
            for (Actor child : ((Group) actor).getChildren()) {
                Actor found = findButtonWithText(child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
