package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.GameServer;

/**
 * The game screen: walking by keys, by tap (A* path) and by drag, through a
 * real session with the stand-in game server. The player starts at (110, 110) on floor 7; the
 * stone house's wall runs along x = 112 from y = 104 to 110 and a tree stands at (112, 111).
 * Opens a real window (xvfb-run on CI); settings go to a temporary preferences folder.
 */
class WorldTest {

    @TempDir
    Path prefs;

    /** Keys and pointer 0 as the test holds them, on top of the real input. */
    private final Set<Integer> keysHeld = new HashSet<>();
    private final Set<Integer> keysJustPressed = new HashSet<>();
    private boolean pointerDown;

    /** One step of a test script: called every frame until it returns true. */
    private interface Step {
        boolean run(World world) throws Exception;
    }

    // ---------- direction codes ----------

    /**
     * Direction codes 100 to 103 step y-1, x+1, y+1, x-1; a drag vector picks the code of its
     * larger axis with ties going sideways; opposite swaps 100/102 and 101/103; a replayed path
     * skips null steps and leaves an unknown code in place.
     */
    @Test
    void directionCodesStepPickAndReverse() {
        IntTriple start = new IntTriple(10, 10, 7);
        assertEquals(new IntTriple(10, 9, 7), World.applyPath(start, List.of((byte) 100)));
        assertEquals(new IntTriple(11, 10, 7), World.applyPath(start, List.of((byte) 101)));
        assertEquals(new IntTriple(10, 11, 7), World.applyPath(start, List.of((byte) 102)));
        assertEquals(new IntTriple(9, 10, 7), World.applyPath(start, List.of((byte) 103)));
        assertEquals(new IntTriple(12, 9, 7), World.applyPath(start, Arrays.asList((byte) 101, null, (byte) 101, (byte) 100, (byte) 5)));
        assertEquals(start, World.applyPath(start, List.of()));
        assertNull(World.applyPath(null, List.of((byte) 100)));

        assertEquals(101, World.getDirectionTo(2, -2));
        assertEquals(101, World.getDirectionTo(0, 0));
        assertEquals(103, World.getDirectionTo(-5, 4));
        assertEquals(102, World.getDirectionTo(1, 3));
        assertEquals(100, World.getDirectionTo(-1, -3));

        assertEquals(102, World.opposite((byte) 100));
        assertEquals(103, World.opposite((byte) 101));
        assertEquals(100, World.opposite((byte) 102));
        assertEquals(101, World.opposite((byte) 103));
        assertEquals(7, World.opposite((byte) 7));
    }

    // ---------- walking through a session ----------

    /**
     * An arrow key press steps the player one tile (the server confirms the move); pressing into
     * the house wall sends no step but a look at the wall, whose description reaches the HUD.
     */
    @Test
    void arrowKeyStepsAndBlockedStepLooksAtTheWall() throws Throwable {
        withSession(
            w -> press(Input.Keys.RIGHT),
            w -> at(w, 111, 110),
            w -> {
                assertEquals(101, w.direction);
                return !w.moving && w.actionCooldown <= 0f;
            },
            w -> press(Input.Keys.RIGHT),
            waitFrames(40),
            w -> {
                assertEquals(111, w.player.posX);
                assertFalse(w.moving);
                return String.valueOf(w.hud.titleLabel.getText()).contains("a wall");
            });
    }

    /**
     * A tap on (113, 111) behind the wall corner and the tree queues an A* path that replays onto
     * the tapped tile, and the player walks it to the end, one confirmed step at a time.
     */
    @Test
    void tapWalksTheAStarPathAroundTheWall() throws Throwable {
        IntTriple target = new IntTriple(113, 111, 7);
        withSession(
            w -> {
                tap(w, target);
                assertFalse(w.moveQueue.isEmpty());
                List<Byte> route = new ArrayList<>(w.moveQueue);
                assertEquals(target, World.applyPath(w.player.getPosition(), route));
                IntTriple cursor = w.player.getPosition();
                for (Byte dir : route) {
                    cursor = World.applyPath(cursor, List.of(dir));
                    assertFalse(cursor.x == 112 && cursor.y <= 111, "the path crosses the wall or the tree at " + cursor.x + "," + cursor.y);
                }
                return true;
            },
            w -> at(w, 113, 111),
            w -> w.moveQueue.isEmpty() && !w.moving);
    }

    /**
     * Inside the house, a tap on the depot chest (a step-on tile) walks up to it; the last step
     * onto the chest is not sent as a move but as the request to open it, and the depot opens in
     * the HUD.
     */
    @Test
    void tapOnDepotChestWalksUpAndOpensTheDepot() throws Throwable {
        IntTriple chest = new IntTriple(113, 105, 7);
        withSession(
            w -> {
                tap(w, new IntTriple(113, 107, 7));
                return true;
            },
            w -> at(w, 113, 107) && !w.moving && w.actionCooldown <= 0f,
            w -> {
                tap(w, chest);
                assertEquals(chest, w.pendingTarget);
                return true;
            },
            w -> w.hud.isShown(),
            w -> {
                assertTrue(Math.abs(w.player.posX - chest.x) + Math.abs(w.player.posY - chest.y) <= 1);
                assertTrue(w.isBusy());
                return true;
            });
    }

    /**
     * A tap on the NPC in the house walks through the door to a tile next to it, and the talk
     * opens there: the NPC's choices show and the screen counts as busy until the talk ends.
     */
    @Test
    void tapOnNpcWalksNextToItAndOpensTheTalk() throws Throwable {
        IntTriple npc = new IntTriple(114, 108, 7);
        withSession(
            w -> {
                tap(w, npc);
                return true;
            },
            w -> w.connection.quickMenu != null,
            w -> {
                assertEquals(1, Math.abs(w.player.posX - npc.x) + Math.abs(w.player.posY - npc.y));
                assertTrue(w.isBusy());
                assertNotNull(w.hud);
                return true;
            });
    }

    /**
     * Stats with no health left, as the session passes them on when the player dies, stop the
     * player and open the death dialog; its OK button logs out and goes back to the menu.
     */
    @Test
    void zeroHealthOpensTheDeathDialogWhoseButtonGoesToTheMenu() throws Throwable {
        withSession(
            w -> {
                w.onPlayback(0, 100, 10, 50, 1, 0L, 0L, 0L, 0, 0);
                return true;
            },
            w -> Dialogs.isOpen(),
            waitFrames(40),
            w -> {
                assertTrue(w.isBusy());
                assertFalse(w.moving);
                List<TextButton> buttons = new ArrayList<>();
                List<Actor> todo = new ArrayList<>(Arrays.asList(w.stage.getActors().toArray()));
                while (!todo.isEmpty()) {
                    Actor a = todo.remove(0);
                    if (a instanceof TextButton && Assets.translate(w.player.language, "id_ok").contentEquals(((TextButton) a).getText())) buttons.add((TextButton) a);
                    if (a instanceof Group) todo.addAll(Arrays.asList(((Group) a).getChildren().toArray()));
                }
                assertEquals(1, buttons.size());
                Vector2 at = w.stage.stageToScreenCoordinates(buttons.get(0).localToStageCoordinates(new Vector2(5, 5)));
                w.stage.touchDown((int) at.x, (int) at.y, 0, Input.Buttons.LEFT);
                w.stage.touchUp((int) at.x, (int) at.y, 0, Input.Buttons.LEFT);
                return true;
            },
            w -> w.game.getScreen() instanceof MenuScreen);
    }

    /**
     * Dragging left past the threshold starts an auto-walk that keeps stepping while the pointer
     * is held, and stops once it is lifted before the two-second hold.
     */
    @Test
    void dragWalksWhileHeldAndStopsOnRelease() throws Throwable {
        int[] stoppedAt = new int[1];
        withSession(
            w -> {
                Vector3 p = screenOf(w, w.player.getPosition());
                InputProcessor in = Gdx.input.getInputProcessor();
                pointerDown = true;
                assertTrue(in.touchDown((int) p.x, (int) p.y, 0, Input.Buttons.LEFT));
                assertTrue(in.touchDragged((int) p.x - 40, (int) p.y + 5, 0));
                assertTrue(w.autoWalking);
                assertEquals(103, w.autoDirection);
                return true;
            },
            w -> w.player.posX <= 108,
            w -> {
                pointerDown = false;
                Gdx.input.getInputProcessor().touchUp(0, 0, 0, Input.Buttons.LEFT);
                return true;
            },
            w -> !w.autoWalking && !w.moving && w.actionCooldown <= 0f,
            w -> {
                stoppedAt[0] = w.player.posX;
                return true;
            },
            waitFrames(40),
            w -> {
                assertEquals(stoppedAt[0], w.player.posX);
                return true;
            });
    }

    // ---------- chat, units, look, combat, skills ----------

    /**
     * Local chat near the NPC is answered in the local tab and over the NPC's head; global and
     * guild lines show once, as the client's own echo, and a private line (which asks for the
     * name first) to oneself comes back from the server after the echo.
     */
    @Test
    void chatLinesOfTheFourTabsReachTheirTabs() throws Throwable {
        IntTriple npc = new IntTriple(114, 108, 7);
        withSession(
            w -> press(Input.Keys.RIGHT),
            w -> at(w, 111, 110) && !w.moving,
            w -> {
                w.hud.sendInput("hi");
                assertEquals(1, w.hud.localHistory.size());
                return true;
            },
            w -> w.findUnitAt(npc).chatText != null,
            w -> {
                assertTrue(String.valueOf(w.hud.localHistory.get(1)).contains("Ada"));
                clickActor(w.hud.brushButton);
                w.hud.sendInput("hello world");
                clickActor(w.hud.emptyButton);
                w.hud.sendInput("guild news");
                clickActor(w.hud.fillButton);
                assertTrue(w.hud.awaitingName);
                w.hud.sendInput("walker");
                w.hud.sendInput("psst");
                return true;
            },
            w -> w.hud.privateHistory.size() == 2,
            w -> {
                // The server answered the global and guild lines before the private one.
                assertEquals(1, w.hud.globalHistory.size());
                assertEquals(1, w.hud.guildHistory.size());
                return true;
            });
    }

    /**
     * Walking east brings the monster into view: it appears, as the NPC does, with its name, and
     * with a full health bar.
     */
    @Test
    void npcAndMonsterAppearWithNamesAndTheMonsterWithItsBar() throws Throwable {
        withSessionNearTheRat(
            w -> w.findUnitAt(RAT).showHpBar,
            w -> {
                assertEquals("Ada", w.findUnitAt(new IntTriple(114, 108, 7)).name);
                assertEquals("Rat", w.findUnitAt(RAT).name);
                assertEquals(1f, w.findUnitAt(RAT).hpRatio);
                return true;
            });
    }

    /** A tap on the monster attacks it from range; the server's answer shortens its health bar. */
    @Test
    void tapOnTheMonsterAttacksAndItsBarDrops() throws Throwable {
        withSessionNearTheRat(
            w -> {
                tap(w, RAT);
                return true;
            },
            w -> w.findUnitAt(RAT).hpRatio < 1f);
    }

    /**
     * Q casts skill 1 at the monster in view and a click on the skill 2 button casts skill 2: each
     * button waits out its cooldown, and the monster is hit.
     */
    @Test
    void skillKeyAndButtonStartTheCooldownsAndHitTheMonster() throws Throwable {
        withSessionNearTheRat(
            w -> press(Input.Keys.Q),
            w -> w.hud.slotPanel.buttons[0].isDisabled(),
            w -> w.findUnitAt(RAT).hpRatio < 1f,
            w -> {
                clickActor(w.hud.arrowButtons[1]);
                return true;
            },
            w -> w.hud.slotPanel.buttons[1].isDisabled());
    }

    /**
     * Right-click on the potion on the ground opens the menu, whose Look walks next to it and
     * shows the answer in the info panel. Near the NPC, a floor tile opens a menu but the NPC,
     * which offers nothing, opens none.
     */
    @Test
    void lookFromTheContextMenuShowsTheAnswerAndTheNpcOpensNoMenu() throws Throwable {
        int r = Input.Keys.RIGHT;
        List<Step> steps = new ArrayList<>(List.of(
            w -> w.hasTileAt(new IntTriple(110, 113, 7)),
            w -> {
                rightClick(w, new IntTriple(110, 113, 7));
                List<Actor> buttons = new ArrayList<>();
                for (Actor a : w.actionMenu.getChildren()) if (a instanceof ImageButton) buttons.add(a);
                assertEquals(3, buttons.size());
                Vector2 at = w.stage.stageToScreenCoordinates(buttons.get(2).localToStageCoordinates(new Vector2(5, 5)));
                w.stage.touchDown((int) at.x, (int) at.y, 0, Input.Buttons.LEFT);
                w.stage.touchUp((int) at.x, (int) at.y, 0, Input.Buttons.LEFT);
                return true;
            },
            w -> String.valueOf(w.hud.titleLabel.getText()).contains("a potion") && at(w, 110, 112)));
        steps.addAll(walkByKeys(110, 112, r, r, r, r, r, Input.Keys.UP));
        steps.add(w -> {
            rightClick(w, new IntTriple(115, 108, 7));
            assertNotNull(w.actionMenu);
            rightClick(w, new IntTriple(115, 108, 7));
            assertNull(w.actionMenu);
            rightClick(w, new IntTriple(114, 108, 7));
            assertNull(w.actionMenu);
            return true;
        });
        withSession(steps.toArray(new Step[0]));
    }

    // ---------- depot and outfit shop ----------

    /**
     * Stepping onto the depot chest opens the depot and locks the HUD; ESC closes it, the server
     * steps the player off the chest, and the next arrow key is a step again.
     */
    @Test
    void depotClosedByEscapeLetsThePlayerWalkAgain() throws Throwable {
        List<Step> steps = walkOntoChest(113);
        steps.add(w -> w.hud.isShown() && !w.moving);
        steps.add(w -> w.hud.stage.keyDown(Input.Keys.ESCAPE));
        steps.add(w -> at(w, 113, 106) && !w.moving && !w.hud.isShown() && !w.isBusy());
        steps.addAll(walkByKeys(113, 106, Input.Keys.RIGHT));
        withSession(steps.toArray(new Step[0]));
    }

    /**
     * The outfit shop's confirm closes the shop and leaves the server's "saved" window on top;
     * ESC dismisses that window and the player, stepped off the chest, walks again.
     */
    @Test
    void outfitShopConfirmClosesTheShopAndLetsThePlayerWalk() throws Throwable {
        List<Step> steps = walkOntoChest(119);
        steps.add(w -> OutfitShop.current != null && !w.moving);
        steps.add(waitFrames(5));
        steps.add(w -> {
            clickActor(HudTest.withListener(OutfitShop.current.sheet, RunnableClickListener2.class));
            return true;
        });
        steps.add(w -> OutfitShop.current == null && Dialogs.isOpen() && at(w, 119, 106) && !w.moving);
        steps.add(w -> w.hud.stage.keyDown(Input.Keys.ESCAPE));
        steps.add(w -> !Dialogs.isOpen());
        steps.addAll(walkByKeys(119, 106, Input.Keys.LEFT));
        withSession(steps.toArray(new Step[0]));
    }

    // ---------- helpers ----------

    private boolean press(int key) {
        keysJustPressed.add(key);
        keysHeld.add(key);
        return true;
    }

    private static boolean at(World w, int x, int y) {
        return w.player.posX == x && w.player.posY == y;
    }

    private static Step waitFrames(int frames) {
        int[] left = { frames };
        return w -> --left[0] <= 0;
    }

    /** Input coordinates (y down) of a tile's centre. */
    private static Vector3 screenOf(World w, IntTriple tile) {
        float ts = w.player.tileSize;
        Vector3 p = new Vector3(tile.x * ts + ts / 2f, tile.y * ts + ts / 2f, 0);
        w.camera.project(p, w.viewport.getScreenX(), w.viewport.getScreenY(), w.viewport.getScreenWidth(), w.viewport.getScreenHeight());
        p.y = Gdx.graphics.getHeight() - p.y;
        return p;
    }

    /** The monster's fixed tile (the stand-in moves it only when run as a program). */
    private static final IntTriple RAT = new IntTriple(120, 114, 7);

    /** Presses and lifts the right button on the tile through the screen's input processors. */
    private static void rightClick(World w, IntTriple tile) {
        Vector3 p = screenOf(w, tile);
        InputProcessor in = Gdx.input.getInputProcessor();
        in.touchDown((int) p.x, (int) p.y, 0, Input.Buttons.RIGHT);
        in.touchUp((int) p.x, (int) p.y, 0, Input.Buttons.RIGHT);
    }

    /** Fires a left click at the actor's centre, as the stage does for a pointer over it. */
    private static void clickActor(Actor a) {
        Vector2 c = a.localToStageCoordinates(new Vector2(a.getWidth() / 2f, a.getHeight() / 2f));
        for (InputEvent.Type type : new InputEvent.Type[] { InputEvent.Type.touchDown, InputEvent.Type.touchUp }) {
            InputEvent e = new InputEvent();
            e.setType(type);
            e.setStage(a.getStage());
            e.setStageX(c.x);
            e.setStageY(c.y);
            e.setButton(Input.Buttons.LEFT);
            a.fire(e);
        }
    }

    /** Presses and lifts pointer 0 on the tile through the screen's input processors. */
    private static void tap(World w, IntTriple tile) {
        Vector3 p = screenOf(w, tile);
        InputProcessor in = Gdx.input.getInputProcessor();
        assertTrue(in.touchDown((int) p.x, (int) p.y, 0, Input.Buttons.LEFT));
        assertTrue(in.touchUp((int) p.x, (int) p.y, 0, Input.Buttons.LEFT));
    }

    /** Runs the steps after walking by arrow keys to (118, 112), two tiles from the monster. */
    private void withSessionNearTheRat(Step... steps) throws Throwable {
        int r = Input.Keys.RIGHT;
        List<Step> all = walkByKeys(110, 110, Input.Keys.DOWN, Input.Keys.DOWN, r, r, r, r, r, r, r, r);
        all.add(w -> w.findUnitAt(RAT) != null);
        all.addAll(Arrays.asList(steps));
        withSession(all.toArray(new Step[0]));
    }

    /** Walks by arrow keys from the start into the house, under the chest at (x, 105), and steps onto it. */
    private List<Step> walkOntoChest(int x) {
        int r = Input.Keys.RIGHT, u = Input.Keys.UP, side = x < 116 ? Input.Keys.LEFT : r;
        List<Step> steps = walkByKeys(110, 110, Input.Keys.DOWN, Input.Keys.DOWN, r, r, r, r, r, r, u, u, u, u, u, u, side, side, side);
        steps.add(w -> press(u));
        return steps;
    }

    /** Steps that press each arrow key from (x, y) and wait for the confirmed step. */
    private List<Step> walkByKeys(int x, int y, int... keys) {
        List<Step> steps = new ArrayList<>();
        for (int key : keys) {
            x += key == Input.Keys.RIGHT ? 1 : key == Input.Keys.LEFT ? -1 : 0;
            y += key == Input.Keys.DOWN ? 1 : key == Input.Keys.UP ? -1 : 0;
            int tx = x, ty = y;
            steps.add(w -> press(key));
            steps.add(w -> at(w, tx, ty) && !w.moving && w.actionCooldown <= 0f);
        }
        return steps;
    }

    /**
     * Starts the stand-in server, logs a new character in through ChatState as the login screen
     * does, waits for the game screen and its map, then runs the steps frame by frame.
     */
    private void withSession(Step... steps) throws Throwable {
        Throwable[] failure = new Throwable[1];
        GameServer server = new GameServer(0);
        server.start();
        Deque<Step> script = new ArrayDeque<>(Arrays.asList(steps));
        script.addFirst(w -> w.getCell(w.player.posX, w.player.posY, w.player.posZ) != null && !w.moving);
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setWindowedMode(800, 600);
        config.disableAudio(true);
        config.setPreferencesConfig(prefs.toString(), Files.FileType.Absolute);
        try {
            new Lwjgl3Application(new ApplicationAdapter() {
                ClientGame game;
                ChatState session;
                Input input;
                World world;
                long deadline;

                @Override
                public void create() {
                    try {
                        Input real = Gdx.input;
                        input = (Input) Proxy.newProxyInstance(Input.class.getClassLoader(), new Class<?>[] { Input.class }, (proxy, m, args) -> {
                            switch (m.getName()) {
                                case "isKeyPressed":
                                    if (keysHeld.contains(args[0])) return true;
                                    break;
                                case "isKeyJustPressed":
                                    if (keysJustPressed.contains(args[0])) return true;
                                    break;
                                case "isTouched":
                                    if (pointerDown) return true;
                                    break;
                                default:
                                    break;
                            }
                            try {
                                return m.invoke(real, args);
                            } catch (InvocationTargetException e) {
                                throw e.getCause();
                            }
                        });
                        game = new ClientGame();
                        ConfigManager.loadSettings(game.settings);
                        Assets.loadTextures();
                        Assets.init(game.settings);
                        Assets.reload(OptionsTab.values(), game.settings);
                        game.settings.characterName = "walker";
                        game.settings.encodedPassword = "secret";
                        game.settings.creatingCharacter = true;
                        session = game.network.getChatState();
                        session.connect("127.0.0.1", server.getPort());
                        deadline = System.currentTimeMillis() + 20000;
                    } catch (Throwable t) {
                        failure[0] = t;
                        Gdx.app.exit();
                    }
                }

                @Override
                public void render() {
                    if (failure[0] != null) return;
                    try {
                        if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out before step " + (steps.length + 1 - script.size()));
                        if (game.getScreen() instanceof World) world = (World) game.getScreen();
                        if (world == null) return;
                        // The backend puts its own input back before every frame.
                        Gdx.input = input;
                        if (game.getScreen() == world) world.render(Math.min(Gdx.graphics.getDeltaTime(), 0.05f));
                        keysJustPressed.clear();
                        keysHeld.clear();
                        while (!script.isEmpty() && script.peekFirst().run(world)) script.pollFirst();
                        if (script.isEmpty()) finish();
                    } catch (Throwable t) {
                        failure[0] = t;
                        finish();
                    }
                }

                private void finish() {
                    if (session != null) session.disconnect();
                    Gdx.app.exit();
                }
            }, config);
        } finally {
            server.close();
        }
        if (failure[0] != null) throw failure[0];
    }
}
