package app.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteCache;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.TimeUtils;
import com.badlogic.gdx.utils.viewport.Viewport;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public final class World extends ScreenAdapter
        implements GameListener, DataListener, GamePacketListener, DrawCallback, StageProvider {

    final PathFinder pathFinder;
    private long lastTick = 0L;
    private byte lastDirection = -1;
    private SpriteCache spriteCache;
    private boolean[] dirtyFlags = new boolean[0];
    boolean alive = true;
    private final Array bottomBatch = new Array<>(false, 128);
    private final Array middleBatch = new Array<>(false, 128);
    private final Array topBatch = new Array<>(false, 128);
    private ChunkIndex[][] cells;
    private final Map<Integer, BattleUnitView> activeMobs = new ConcurrentHashMap<>();
    final Array<TileMarker> pathSteps = new Array<>(false, 16);
    final ChatState connection;
    public final LayoutConfig player;
    final OrthographicCamera camera;
    final Viewport viewport;
    public final Stage stage;
    final boolean autoWalkAllowed;
    boolean autoWalking = false;
    boolean holdConfirmed = false;
    boolean showSkillButton = false;
    private final TileRules inputState;
    float stateTime = 0.0F;
    private float cameraY;
    private float menuY;
    private float menuWidth;
    private float menuHeight = 0f;
    private boolean animating = false;
    boolean attackMode = false;
    IntTriple pendingTarget = null;
    Group actionMenu;
    private Placeholder activeDialog = null;
    private int dialogIndex = -1;
    private long activeUntil = 0L;
    final Vector3 tmpWorld = new Vector3();
    private int attackTargetId = -1;
    private int attackType = 0;
    private IntTriple hoverTile2 = null;
    private float moveDelay = 0f;
    private long lastAttackTime = 0L;

    final void showActionMenu(int screenX, int screenY) {
        tmpWorld.set(screenX, screenY, 0);
        camera.unproject(tmpWorld, viewport.getScreenX(), viewport.getScreenY(),
                viewport.getScreenWidth(), viewport.getScreenHeight());
        // Math.floor rather than an int cast, so negative world coordinates fall into the tile
        // below or to the left. For example, x = -0.5 gives tile -1, where a cast would give tile
        // 0.
        int tileX = (int) Math.floor(tmpWorld.x / player.tileSize);
        int tileY = (int) Math.floor(tmpWorld.y / player.tileSize);
        IntTriple tile = new IntTriple(tileX, tileY, player.posZ);

        // Определяем, можно ли идти (простая проверка достижимости)
        IntTriple p = player.getPosition();
        boolean canGo = false;
        // The returned path can stop short of the tile. Replaying its steps and comparing the end
        // point means Go is offered only when the path reaches the tile exactly.
        List<Byte> path = pathFinder.findPath(p, tile, true);
        if (path != null) {
            IntTriple temp = p;
            for (Byte step : path) {
                temp = moveTile(temp, step);
            }
            canGo = temp.equals(tile);
        }

        boolean canTake = hasTileAt(tile);
        boolean canLook = getCell(tile.x, tile.y, tile.z) != null;

        // With no possible action, nothing changes: no marker is added and any menu already open
        // stays.
        if (!canGo && !canLook && !canTake) return;

        // переводим координаты тайла в экранные
        float tileSize = player.tileSize;
        Vector3 screenPos = new Vector3(tileX * tileSize + tileSize / 2f, tileY * tileSize + tileSize / 2f, 0);
        camera.project(screenPos, viewport.getScreenX(), viewport.getScreenY(),
                viewport.getScreenWidth(), viewport.getScreenHeight());
        // инвертируем Y
        float screenHeight = Gdx.graphics.getHeight();
        // camera.project returns y-up window coordinates, while screenToStageCoordinates expects
        // y-down input coordinates, so y is mirrored against the window height.
        screenPos.y = screenHeight - screenPos.y;

        Vector2 stageCoords = stage.screenToStageCoordinates(new Vector2(screenPos.x, screenPos.y));
        float menuX = stageCoords.x;
        float menuY = stageCoords.y;

        // The old menu is detached before the new one is built, so both can be on stage while the
        // old one fades out.
        hideActionMenu();
        pathSteps.add(new TileMarker(tile, stateTime));

        float buttonSize = player.tileSize;
        actionMenu = new Group();
        float padding = 0;
        float currentX = padding;

        final boolean isAndroid = Gdx.app.getType() == Application.ApplicationType.Android;
        // Only Android scales buttons by densityScale. The same factor also sizes the indicator
        // triangle.
        final float scaleFactor = isAndroid ? player.densityScale : 1.0f;
        final float btnSize = buttonSize * scaleFactor;

        Function<Texture, ImageButton> createBtn = tex -> {
            ImageButton.ImageButtonStyle s = new ImageButton.ImageButtonStyle();
            s.up = new NinePatchDrawable(Assets.contextMenuBackdrop);
            s.down = s.up;

            TextureRegionDrawable r = new TextureRegionDrawable(new TextureRegion(tex));
            s.imageUp = r;
            s.imageDown = r;

            ImageButton b = new ImageButton(s);
            b.setSize(btnSize, btnSize);
            if (isAndroid) {
                b.getImageCell().size(btnSize, btnSize);
                b.getImage().setScaling(Scaling.fit);
            }
            return b;
        };

        if (player.fullscreen) {
            canLook = false;
        }

        BattleUnitView unitOnTile = findUnitAt(tile);
        boolean showRangedAttackBtn = false;
        if (unitOnTile != null) {
            int playerTeam = unitOnTile.teamId;
            if (LayoutConfig.isThirdZoom(playerTeam)) {
                canLook = false;
            }

            boolean hasLastServer = LayoutConfig.isFirstZoom(playerTeam)
                    && player.fullscreen
                    && !unitOnTile.name.equals(player.lastServer);
            // A ranged-attackable unit suppresses Take, Go and Look. The Talk button further down
            // can still appear next to Attack.
            boolean canRangedAttack = LayoutConfig.isPairZoom(playerTeam) || hasLastServer;
            if (canRangedAttack) {
                showRangedAttackBtn = true;
                // Ограничиваем менюшку: простой атаки не показываем, только ranged
                canGo = false;
                canLook = false;
                canTake = false;
            }
        }

        // The button order is fixed as Take, Go, Look, Attack, Talk. Each button advances currentX
        // by btnSize, so three buttons at btnSize 48 give a menu width of 144.
        if (canTake) {
            ImageButton btn = createBtn.apply(Assets.contextTake);
            btn.setPosition(currentX, 0);
            btn.addListener(new TileSelectListener(this, tile));
            actionMenu.addActor(btn);
            currentX += btnSize;
        }

        if (canGo) {
            ImageButton btn = createBtn.apply(Assets.contextGo);
            btn.setPosition(currentX, 0);
            btn.addListener(new TileToggleListener(this, tile));
            actionMenu.addActor(btn);
            currentX += btnSize;
        }

        if (canLook) {
            ImageButton btn = createBtn.apply(Assets.contextLookMagnifier);
            btn.setPosition(currentX, 0);
            btn.addListener(new TileMoveListener(this, tile));
            actionMenu.addActor(btn);
            currentX += btnSize;
        }

        if (showRangedAttackBtn) {
            ImageButton btn = createBtn.apply(Assets.contextAttack);
            btn.setPosition(currentX, 0);
            btn.addListener(new RangedAttackListener(this, tile, unitOnTile));
            actionMenu.addActor(btn);
            currentX += btnSize;
        }

        if (unitOnTile != null && LayoutConfig.isZoomFlag(unitOnTile.teamId)) {
            ImageButton btn = createBtn.apply(Assets.contextTalk);
            btn.setPosition(currentX, 0);
            btn.addListener(new ShowUnitListener(this, unitOnTile));
            actionMenu.addActor(btn);
            currentX += btnSize;
        }

        float menuWidth = currentX;

        // Позиционируем меню над плиткой, центрируя по горизонтали
        menuX -= menuWidth / 2f;
        // The centred menu is kept inside the stage horizontally.
        menuX = MathUtils.clamp(menuX, 0, stage.getWidth() - menuWidth);

        boolean flipped = false;
        // The tile's half height uses the unscaled tile size, while the menu height uses the
        // scaled btnSize.
        menuY += buttonSize / 2f + 4f; // Смещаем вверх от центра плитки с небольшим зазором
        // If the menu would pass the top of the stage, it goes below the tile with the same 4-unit
        // gap, and the triangle is flipped to point up.
        if (menuY + btnSize > stage.getHeight()) {
            menuY = stageCoords.y - buttonSize / 2f - btnSize - 4f; // Переносим вниз
            flipped = true;
        }

        // Индикатор (треугольник) указывающий в центр плитки
        if (Assets.triangleMarkerIcon != null) {
            TextureRegion regionInd = new TextureRegion(Assets.triangleMarkerIcon);
            if (flipped) regionInd.flip(false, true);

            Image indicator = new Image(new TextureRegionDrawable(regionInd));
            float indScale = 24f * scaleFactor;
            float indHeight = 16f * scaleFactor;
            indicator.setSize(indScale, indHeight);
            if (flipped) {
                // When flipped, the triangle sits on the menu's top edge. Otherwise it hangs below
                // the menu. Either way it overlaps the buttons by 2 units.
                indicator.setPosition((menuWidth - indScale) / 2f, btnSize - 2f);
            } else {
                indicator.setPosition((menuWidth - indScale) / 2f, -indHeight + 2f);
            }
            actionMenu.addActor(indicator);
        }

        actionMenu.setPosition(menuX, menuY);
        // The menu starts fully transparent and reaches full opacity after the 0.2 s fade.
        actionMenu.getColor().a = 0f;
        stage.addActor(actionMenu);
        actionMenu.toFront();
        actionMenu.addAction(Actions.fadeIn(0.2f));
    }

    /**
     * Returns false only for a null unit. Every other click counts as handled, even one dropped by
     * the 100 ms debounce.
     */
    final boolean onUnitClicked(BattleUnitView unit, IntTriple tile) {
        if (unit == null) {
            return false;
        }
        long now = TimeUtils.millis();
        // ignore repeated clicks within 100 ms
        if (now - lastAttackTime < 100L) {
            return true;
        }
        lastAttackTime = now;

        // Markers on all active mobs are cleared first, so at most the clicked unit ends up with
        // marker 3.
        for (BattleUnitView mob : activeMobs.values()) {
            if (mob != null) {
                mob.markerType = 0;
            }
        }
        if (!player.inSafeZone && !player.inputLocked) {
            boolean attackable = false;
            if (LayoutConfig.isPairZoom(unit.teamId)) {
                attackable = true;
            } else if (LayoutConfig.isFirstZoom(unit.teamId) && player.fullscreen) {
                attackable = true;
            }
            if (attackable) {
                unit.markerType = 3;
            }
        }

        boolean ranged = false;
        // This is the same ranged rule showActionMenu uses. Unlike the marker above, it ignores
        // inputLocked.
        if (!player.inSafeZone) {
            int team = unit.teamId;
            if (LayoutConfig.isPairZoom(team)) {
                ranged = true;
            } else if (LayoutConfig.isFirstZoom(team) && player.fullscreen && !unit.name.equals(player.lastServer)) {
                ranged = true;
            }
        }
        if (ranged) {
            cancelActiveState();
            clearPendingActions();
            try {
                connection.sendAttack(unit.uid);
            } catch (Exception e) {
                Gdx.app.error("GameScreen", "Falha ao enviar ataque Ranged pelo clique", e);
            }
        } else {
            // In the melee branch, dialog and attack state is reset before the new target is
            // stored. updateCombat(0) then runs once with no elapsed time.
            activeDialog = null;
            dialogIndex = -1;
            attackMode = false;
            pendingTarget = null;
            attackTargetId = unit.uid;
            attackType = unit.teamId == 3 ? 1 : 0;
            hoverTile2 = null;
            moveDelay = 0.0F;
            animating = false;
            updateCombat(0.0F);
        }
        // Whatever the branch, the path markers are replaced by a single marker on the clicked
        // tile.
        pathSteps.clear();
        pathSteps.add(new TileMarker(tile, stateTime));
        return true;
    }

    /**
     * Returns the free neighbour of {@code target} reachable from {@code from} by the shortest path.
     */
    final IntTriple findAdjacentTile(IntTriple from, IntTriple target) {
        if (from != null && target != null) {
            // Different levels never have an adjacent tile.
            if (from.z != target.z) {
                return null;
            }
            // Already next to the target, so the current position is returned and no move is
            // needed.
            if (isAdjacent(from, target)) {
                return from;
            }
            byte[] directions = {100, 101, 102, 103};
            IntTriple best = null;
            int bestLength = Integer.MAX_VALUE;
            for (int i = 0; i < 4; i++) {
                IntTriple neighbour = moveTile(target, directions[i]);
                // A candidate must exist on the map and not be blocked.
                if (neighbour != null && getCell(neighbour.x, neighbour.y, neighbour.z) != null && !isBlocked(neighbour)) {
                    if (neighbour.equals(from)) {
                        return from;
                    }
                    List<Byte> route = pathFinder.findRoute(from, neighbour);
                    IntTriple end;
                    int size;
                    // The route has to replay onto the candidate. On equal lengths, the earlier
                    // direction in the array wins because only strictly shorter routes replace it.
                    if (route != null && (end = applyPath(from, route)) != null && end.equals(neighbour)
                            && (size = route.size()) < bestLength) {
                        bestLength = size;
                        best = neighbour;
                        if (bestLength == 0) {
                            break;
                        }
                    }
                }
            }
            // Fallback when standing on the target itself: the first free neighbour with any route
            // is returned, with no length comparison.
            if (best == null && from.equals(target)) {
                for (int i = 0; i < 4; i++) {
                    IntTriple neighbour = moveTile(from, directions[i]);
                    if (neighbour != null && getCell(neighbour.x, neighbour.y, neighbour.z) != null && !isBlocked(neighbour)
                            && pathFinder.findRoute(from, neighbour) != null) {
                        return neighbour;
                    }
                }
            }
            return best;
        }
        return null;
    }

    /**
     * Null steps are skipped. An empty list returns start unchanged, and a step that leaves the
     * map makes the whole result null.
     */
    static IntTriple applyPath(IntTriple start, List<Byte> steps) {
        if (start != null && steps != null) {
            for (Byte step : steps) {
                if (step != null && (start = moveTile(start, step)) == null) {
                    return null;
                }
            }
            return start;
        }
        return null;
    }

    final void hideActionMenu() {
        if (actionMenu != null) {
            // The field is cleared at once so a new menu can be built right away. The old group is
            // removed from the stage only after its 0.2 s fade-out.
            Group old = actionMenu;
            actionMenu = null;
            old.addAction(Actions.sequence(
                    Actions.fadeOut(0.2f),
                    Actions.run(old::remove)
            ));
        }
    }
}
