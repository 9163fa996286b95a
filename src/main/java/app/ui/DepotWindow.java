/*
 * Builds and drives a game HUD on one Stage. The constructor creates the actors that are always
 * present: item, skill and equipment slots, status bars, a currency row, a 41x41 grid map and the
 * chat panel. The depot page panel and the larger map overlay are built lazily, by showDepot and
 * buildMinimap. layoutPanel positions the fixed HUD and ends by calling layoutPanel3 and
 * layoutPanels for those two overlays. Server updates arrive through setters such as applySlotIds,
 * updateCounters, applyStatusFlags and showDepot, and requests leave through the ChatState
 * connection. Explored tiles live in cellColors, which is loaded from a local file, extended by
 * updateMinimap, saved on a background thread and read by both maps.
 */
package app.ui;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.SpaceAwareTextField;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.BaseDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.LongMap;
import com.badlogic.gdx.utils.Scaling;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import com.badlogic.gdx.Application;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import java.io.IOException;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import java.util.Iterator;
import java.util.function.BiFunction;
import com.badlogic.gdx.utils.TimeUtils;

/**
 * State for a depot window made of scene2d actors, plus the pixmaps behind its map grid and cursor
 * highlight. Nothing here is synchronized.
 *
 * Depot window UI and logic.
 *
 * Chat panel with four per-mode histories, the status slot row under anchorImage2, back-button
 * handling and logout.
 */
public class DepotWindow {
    /**
     * Supplies tile cells to hasUnit and updateMinimap. doLogout posts its dispose to the next
     * frame, and the performance-mode option marks it dirty.
     */
    private World world;
    /**
     * Used by doLogout to switch to a new MenuScreen, and by openControls when the controls dialog
     * opens.
     */
    public final ClientGame context;
    protected final LayoutConfig config;
    protected final Stage stage;
    /**
     * Outgoing channel for chat lines, logout, slot use and take, depot page switches and leaving
     * the shop. Most calls on it are wrapped in try blocks, so an exception thrown while sending
     * stays inside the UI handler that made the call.
     */
    protected final ChatState connection;
    protected Image anchorImage;
    /**
     * Only the local chat branch of sendInput touches it, to show the sender's own line as speech.
     */
    protected final PlayerSprite chatLog;
    /**
     * Raw map from unit id to BattleUnitView. showTip casts the value it looks up.
     * formatChatPrefix scans every value for a matching name to borrow that unit's teamId.
     */
    protected final Map itemMap;
    /**
     * Recomputed by layoutPanel, layoutPanel3, layoutPanels and showDepot, each with its own rule
     * built from platform type, the phone-like check and portrait orientation. Whichever of these
     * ran last decides the value the next reader sees, so scrollbar widths and scales can differ
     * between passes.
     */
    protected boolean compact = false;
    protected ButtonCooldowns slotPanel;
    /**
     * Buttons for slot numbers 1 to 9. slotIds[0..8] hold their item ids, and applySlotIds,
     * setSlot and clearSlot change their images.
     */
    protected final ImageButton[] slotButtons = new ImageButton[9];
    /**
     * Skill buttons for slot numbers 101 and 102. The same array is handed to ButtonCooldowns,
     * which updateSlot drives.
     */
    protected final ImageButton[] arrowButtons = new ImageButton[2];
    /**
     * Stacks for slot numbers 10 to 16. Each stack is an equipment button with bagIcons[i] layered
     * over it, and slotIds[9..15] hold their item ids.
     */
    protected final Stack[] slotStacks = new Stack[7];
    protected final Image[] bagIcons = new Image[7];
    protected ImageButton centerButton;
    /**
     * Images the slot buttons showed right after construction. applySlotIds, clearSlot and setSlot
     * put them back when a slot is empty or its item icon cannot be loaded.
     */
    protected final Drawable[] defaultUpImages = new Drawable[9];
    protected final Drawable[] defaultDownImages = new Drawable[9];
    /**
     * Idle and active images of the two skill buttons, shared with ButtonCooldowns so updateSlot
     * can restore them when a skill slot is emptied.
     */
    protected final Drawable[] arrowDrawables = new Drawable[2];
    protected final Drawable[] extraDrawables = new Drawable[2];
    protected final Texture baseTexture;
    protected Stack mapStack;
    protected ImageButton mapButton;
    protected Label titleLabel;
    protected ScrollPane infoScroll;
    protected Container infoContainer;
    protected Image backgroundImage;
    protected Image frameImage;
    protected Image anchorImage2;
    protected EmoteBar emoteBar;
    protected Image nameBar;
    protected Image leftBar;
    protected Image fillBar;
    protected Image counterIcon;
    protected Label countLabelA;
    protected Label countLabelB;
    protected Label countLabelC;
    protected Label levelLabel;
    protected final float fadeStep = 0.1f;
    protected Group overlayGroup;
    protected TimedBarGroup chatPanel;
    protected Table infoTable;
    protected Table chatTable;
    protected Image iconImage;
    protected Image globalIcon;
    protected Image guildIcon;
    protected Label leftValue;
    protected Label rightValue;
    protected Group bottomGroup;
    protected Image background;
    protected Image bottomLabelImage;
    protected Label footerLabel;
    /**
     * Read from Assets.statusMonster while the object is built, so that texture has to be loaded
     * before construction; defaultWidth below depends on it the same way.
     */
    protected final float defaultHeight = Assets.statusMonster.getHeight();
    protected Pixmap gridPixmap;
    protected Texture gridTexture;
    protected Image borderImage;
    /**
     * The constructor replaces this with a twelve-entry array parsed from hex strings. Index 0 is
     * the background fill of both maps, and it is also the colour drawn for any index outside the
     * array.
     */
    protected Color[] palette = new Color[10];
    protected Image cursorImage;
    /**
     * Cell counts of the small grid map. The constructor sets both to drawRadius * 2 + 1, which is
     * 41, and the grid pixmap gives each cell 2x2 pixels.
     */
    protected int gridWidth;
    protected int gridHeight;
	/**
	 * Maps a packKey tile key to a palette index. It is filled from the cache file and by
	 * updateMinimap, read by updateMinimap and redrawMap, and written out by saveMinimapCache.
	 */
	protected final LongMap<Integer> cellColors = new LongMap<>();
    private int cachedRevision = Integer.MIN_VALUE;
    /**
     * Half-width in cells of the small grid. The value 20 gives a 41x41 grid centred on the
     * player's tile.
     */
    protected int drawRadius = 20;
    protected Container gridContainer;
    protected Image backgroundImage2;
    protected TextureRegionDrawable mapDrawable;
    protected ImageButton plusButton;
    protected ImageButton minusButton;
    protected ImageButton centerButton3;
    protected ImageButton anchor;
    protected float cardWidth, cardHeight;
    protected Group chatPanel2;
    protected Image panelBackground;
    protected ImageButton eraserButton, fillButton, emptyButton, brushButton;
    protected ScrollPane listPane;
    protected Table logTable;
    protected ScrollPane buttonScroll;
    protected Image cursorPreviewA;
    protected Image cursorPreviewB;
    private boolean animating = false;
    protected TextField inputField;
    protected TextField.TextFieldStyle fieldStyle, focusFieldStyle;
    protected String label = null;
    protected Label privateTitle;
    protected Container privatePanel;
    protected Stack inputStack;
    protected Label inputPrompt;
    protected Container placeholderContainer;
    /**
     * Records whether the input row was open when the chat panel was hidden, so showChat can
     * reopen it with keyboard focus. activateInput and openPrivateChat set it, and deactivateInput
     * clears it.
     */
    protected boolean dirty2 = false;
    public Container colorSlotContainerA;
    public Image colorSlotImageA;
    public Container colorSlotContainerB;
    public Image colorSlotImageB;
    public Container colorSlotContainerC;
    public Image colorSlotImageC;
    public Container colorSlotContainerD;
    public Image colorSlotImageD;
    public Container colorSlotContainerE;
    public Image colorSlotImageE;
    protected Actor backdrop2;
    protected DragAndDrop dragAndDrop;
    private String currentSearch = "";

    protected Group contentGroup2;
    /**
     * Half-width in cells of the overlay map, kept within 5..60 by setRadius. The starting value
     * 35 gives a 71x71 view.
     */
    protected int radius = 35;
    /**
     * World tile and layer at the centre of the overlay map. toggleMinimap and showPing recentre
     * them on the player, and redrawMap also does so whenever the player's layer differs from
     * floor.
     */
    protected int centerX;
    protected int centerY;
    protected int floor;
    protected boolean hovering = false;
    protected float logOffsetX;
    protected float logOffsetY;
    protected boolean dirty = false;
    /**
     * World cell marked with a white cross on both maps. A null cursor, or one on a layer other
     * than the map's, draws nothing.
     */
    protected IntTriple cursor = null;
    protected Consumer listener = null;
    protected boolean dragging = false;
    /**
     * Read and written through setDragging and getDragging. When it is set, handleBack runs onDone
     * and clears it.
     */
    protected boolean actionPending = false;
    protected Runnable onDone;

    protected float uiScale = 1.0f;
    /**
     * Item ids for slot numbers 1 to 16, stored at index slot - 1, where 0 means empty. The first
     * nine belong to the slot buttons and the last seven to the equipment stacks.
     */
    protected final int[] slotIds = new int[16];
    /**
     * Item ids of skill slots 101 and 102, stored at index slot - 101. updateSlot writes them and
     * showSlotPopup reads them.
     */
    protected final int[] extraItems = new int[2];

    protected Group contentGroup;
    protected Actor backdrop;
    protected Image borderFrame;
    protected Label mapLabel;
    protected ImageButton closeButton;
    protected ImageButton centerButton2;
    protected Image closeImage;
    protected Image playerMarker;
    protected Group markerGroup;
    protected Texture mapTexture;
    /**
     * Used in two ways. It is the Manhattan distance threshold in hasMovedBeyondThreshold, and it
     * is the radius, in map cells, of the ping circle that updateHighlight places.
     */
    protected int brushSize = 30;
    protected Image highlight;
    /**
     * Set by refreshDepotControls when a depot page shows. While it is false, rebuildDragAndDrop
     * clears every source and target.
     */
    protected boolean dragEnabled = false;
    private NinePatchDrawable backgroundPatch;
    private NinePatchDrawable borderPatch;

    protected final float slotSpacing = 2f;
    protected final float slotPadding = 10f;
    protected Group menuGroup;
    protected final float defaultWidth  = Assets.statusMonster.getWidth();
    /**
     * Scratch vector reused by updateScrollArrows, which runs about thirty times a second, so each
     * coordinate conversion allocates nothing.
     */
    private final Vector2 dragStart = new Vector2();
    // -----------------------------------------------------------------------
    // Dados de chat
    // -----------------------------------------------------------------------
    protected ChatMode chatMode = ChatMode.LOCAL;
    /**
     * One history per chat mode, each capped at 25 formatted lines by its add method. rebuildLog
     * shows the list that belongs to the current chatMode.
     */
    protected List localHistory   = new ArrayList<>();
    protected List privateHistory = new ArrayList<>();
    protected List guildHistory   = new ArrayList<>();
    protected List globalHistory  = new ArrayList<>();
    // -----------------------------------------------------------------------
    // Campo de entrada de texto
    // -----------------------------------------------------------------------
    protected boolean awaitingName = false;
    // -----------------------------------------------------------------------
    // Containers de slots de status
    // -----------------------------------------------------------------------
    public final List slotContainers = new ArrayList<>();
    // -----------------------------------------------------------------------
    // Estado
    // -----------------------------------------------------------------------
    private boolean logoutPending = false;
    /**
     * Set by setOpen and reported by isOpen. While it is true useSlot ignores presses, and
     * showDepot accepts a page only if dialogOpen is set or the depot is already shown.
     */
    protected boolean locked = false;
    /**
     * Set through setLocked and cleared whenever showDepot shows a page. When it and locked are
     * both true, handleBack swallows the back key.
     */
    protected boolean dialogOpen = false;

    // ポップアップを開いたスロット番号
    public int popupSlot = 0;
    // ポップアップ中のボタン（元の見た目に戻すためのキャッシュ）
    protected ImageButton pressedButton;
    /**
     * Background the pressed slot button had before its popup marked it with the active patch.
     * hidePopup, or the next showSlotPopup, writes it back.
     */
    protected Drawable savedUp;
    protected Drawable savedDown;
    protected Image popupIcon;
    public int countA = 0; // 現在のHP（インスタンスフィールド）
    public int maxA = 1; // 最大HP（インスタンスフィールド）
    protected int countB = 0; // 現在のMP（インスタンスフィールド）
    protected int max = 1; // 最大MP（インスタンスフィールド）

    /**
     * Column count of the depot grid. showDepot rebuilds the grid whenever the value is not 7, and
     * layoutPanel resets it to 7 on each pass.
     */
    private int columnCount = 7;
    private Table slotTable;
    private ScrollPane scrollPane;
    private ScrollPane.ScrollPaneStyle scrollStyle;
    protected boolean flagOn = false;
    protected Group overlayGroup2;
    private Image depotBackground;
    private Label pageTitleLabel;
    private ImageButton actionButton;
    private ImageButton leftButton;
    private ImageButton nextButton;
    private NinePatchDrawable depotBackgroundPatch;
    private NinePatchDrawable depotFramePatch;
    private Image depotFrame;
    /**
     * Buttons of the depot page slots, indexed from 0. slotItemIds, slotLockOverlays and
     * slotLocked always get the same length in showDepot, so one index addresses all four arrays.
     */
    ImageButton[] extraButtons;
    private Image[] slotLockOverlays;
    int[] slotItemIds;
    boolean[] slotLocked;
    /**
     * Set when a page switch is requested. It is cleared when showDepot delivers a page or the
     * request throws, and while it is set prevPage and nextPage send nothing.
     */
    boolean switchPending = false;
    /**
     * True from showDepot until leaveShop or hidePanel. isShown also requires overlayGroup2 to be
     * visible.
     */
    boolean expanded = false;
    private String depotTitle = "";
    private int pageIndex = 0;
    /**
     * Number of depot slots, counted from index 0, that can be used. showDepot draws every slot at
     * or past this count locked and disabled.
     */
    int unlockedSlots = 0;
    private int slotCount = 0;
    private TextureRegionDrawable clearDrawable;
    Drawable buttonDrawable;
    private Drawable pressedBg;
    private TextureRegionDrawable lockedSlotDrawable;
    private TextureRegionDrawable prevIcon;
    private TextureRegionDrawable prevPressedIcon;
    private TextureRegionDrawable nextIcon;
    private TextureRegionDrawable nextPressedIcon;

  protected Pixmap highlightPixmap;
  protected static final int[] PALETTE_SIZES = {25, 40, 60};
  /**
   * World cell marked with a red cross on both maps, by drawFocusOverlay on the grid and
   * drawFocusOnMap on the overlay.
   */
  protected IntTriple focusTarget = null;

	protected final int padding = 6;
	protected Label infoLabel;
	protected Image mapImage;
	protected Image markerImage;
	/**
	 * These start at Integer.MIN_VALUE so the first updateMinimap call can never match the
	 * player's position, and the grid is always painted once.
	 */
	private int lastTileX = Integer.MIN_VALUE;
	private int lastTileY = Integer.MIN_VALUE;
	private int lastLayer = Integer.MIN_VALUE;
	/**
	 * Start time, in milliseconds, of the last cache write. saveMinimapCache uses it to space
	 * writes at least 10 seconds apart.
	 */
	private long lastSaveTime = 0L;
	/**
	 * True while the background writer thread runs. Every saveMinimapCache call made in that time
	 * returns at once.
	 */
	private boolean saving = false;
	/**
	 * Half-width of the area updateMinimap samples per call. The value 4 scans a 9x9 block around
	 * the player.
	 */
	protected int viewRadius = 4;
	protected float cursorX;
	protected float cursorY;

    /**
     * The order of steps in the constructor matters. layoutPanel2 runs as soon as infoTable
     * exists, the palette is parsed before any pixmap is filled, and the final layoutPanel call
     * needs every actor it positions to exist already.
     */
    public DepotWindow(World world, Stage stage, ClientGame context, ChatState conn, LayoutConfig cfg, Map items, PlayerSprite log) {
        this.context = context;
        this.world = world;
        this.stage = stage;
        this.config = cfg;
        this.connection = conn;
        this.itemMap = items;
        this.chatLog = log;
        // Registers this instance as the shared HUD before any actor is built.
        SessionCache.hud = this;
        // Creates a 1x1 white texture kept as baseTexture. The pixmap is freed once its pixels are
        // uploaded.
        Pixmap basePixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        basePixmap.setColor(Color.WHITE);
        basePixmap.fill();
        this.baseTexture = new Texture(basePixmap);
        basePixmap.dispose();
        this.anchorImage = new Image(Assets.interfacePatch);
        stage.addActor(this.anchorImage);
        Drawable idleDrawable = Assets.gridIdlePatch;
        Drawable activeDrawable = Assets.gridActivePatch;
        // Each call builds a new style that shares only the idle and active backgrounds. Later
        // edits to one button's imageUp or imageDown therefore leave every other button unchanged.
        java.util.function.Supplier<ImageButton> createSlot = () -> {
            ImageButton.ImageButtonStyle slotStyle = new ImageButton.ImageButtonStyle();
            slotStyle.up = idleDrawable;
            slotStyle.down = activeDrawable;
            return new ImageButton(slotStyle);
        };
        int idx;
        // The slot buttons get the 1-based numbers 1..9 for their listeners. Scaling.none together
        // with an expanded, centred image cell keeps item art at its own pixel size in the middle
        // of the button.
        for (idx = 0; idx < this.slotButtons.length; idx++) {
            final int slotPos = idx;
            final int slotId = idx + 1;
            this.slotButtons[slotPos] = createSlot.get();
            ImageButton btn = this.slotButtons[slotPos];
            btn.getImage().setScaling(Scaling.none);
            btn.getImageCell().expand().center();
            btn.addListener(new ToolClickListener(this, slotId, false, btn));
            this.stage.addActor(this.slotButtons[slotPos]);
            this.defaultUpImages[slotPos] = this.slotButtons[slotPos].getStyle().imageUp;
            this.defaultDownImages[slotPos] = this.slotButtons[slotPos].getStyle().imageDown;
        }
        for (idx = 0; idx < this.arrowButtons.length; idx++) {
            final int arrIdx = idx;
            // The skill buttons are numbered 101 and 102. Number 101 takes the attack images and
            // 102 the defense images.
            final int arrSlotId = 101 + idx;
            this.arrowButtons[idx] = createSlot.get();
            ImageButton.ImageButtonStyle arrStyle = this.arrowButtons[idx].getStyle();
            if (arrSlotId == 101) {
                arrStyle.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.skillAttackIdle));
                arrStyle.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.skillAttackActive));
            } else {
                arrStyle.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.skillDefenseIdle));
                arrStyle.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.skillDefenseActive));
            }
            this.arrowButtons[idx].setStyle(arrStyle);
            this.arrowDrawables[arrIdx] = arrStyle.imageUp;
            this.extraDrawables[arrIdx] = arrStyle.imageDown;
            this.arrowButtons[idx].addListener(new ToolClickListener(this, arrSlotId, true, this.arrowButtons[idx]));
            this.stage.addActor(this.arrowButtons[idx]);
        }
        // ButtonCooldowns receives the buttons and both image arrays. updateSlot later reads them
        // through it to reset a skill slot.
        this.slotPanel = new ButtonCooldowns(this.arrowButtons, this.arrowDrawables, this.extraDrawables);
        Texture mapTex = Assets.minimapTexture;
        // If no minimap texture is loaded yet, a transparent 1x1 texture is made so the Image
        // always has a region.
        if (mapTex == null) {
            Pixmap pm = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
            pm.setColor(0, 0, 0, 0);
            pm.fill();
            mapTex = new Texture(pm);
            pm.dispose();
        }
        this.backgroundImage = new Image(new TextureRegionDrawable(new TextureRegion(mapTex)));
        this.stage.addActor(this.backgroundImage);
        // The equipment stacks are numbered 10 to 16, and the switch gives each number its own
        // idle and active images.
        int[] bagIds = new int[]{10, 11, 12, 13, 14, 15, 16};
        for (idx = 0; idx < bagIds.length; idx++) {
            final int bagPos = idx;
            final int bagButtonId = bagIds[idx];
            ImageButton bagBtn = createSlot.get();
            ImageButton.ImageButtonStyle bagStyle = bagBtn.getStyle();
            switch (bagButtonId) {
                case 10:
                    bagStyle.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.equippedIdle));
                    bagStyle.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.equippedActive));
                    break;
                case 11:
                    bagStyle.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.helmetIdle));
                    bagStyle.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.helmetActive));
                    break;
                case 12:
                    bagStyle.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.armorIdle));
                    bagStyle.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.armorActive));
                    break;
                case 13:
                    bagStyle.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.legsIdle));
                    bagStyle.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.legsActive));
                    break;
                case 14:
                    bagStyle.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.amuletIdle));
                    bagStyle.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.amuletActive));
                    break;
                case 15:
                    bagStyle.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.shieldIdle));
                    bagStyle.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.shieldActive));
                    break;
                case 16:
                    bagStyle.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.ringIdle));
                    bagStyle.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.ringActive));
                    break;
            }
            bagBtn.setStyle(bagStyle);
            bagBtn.addListener(new ToolClickListener(this, bagButtonId, false, bagBtn));
            // The icon starts with no drawable; applySlotIds and setSlot give it the item icon
            // later. Touch is disabled so presses pass through to the button underneath.
            Image countImg = new Image((Drawable) null);
            countImg.setTouchable(Touchable.disabled);
            this.bagIcons[bagPos] = countImg;
            Stack slotStack = new Stack();
            slotStack.add(bagBtn);
            slotStack.add(countImg);
            this.slotStacks[bagPos] = slotStack;
            this.stage.addActor(slotStack);
        }
        // The button at the bottom centre of the 3x3 equipment grid. TouchDownListener reacts on
        // press rather than on release.
        this.centerButton = createSlot.get();
        ImageButton.ImageButtonStyle centerStyle = this.centerButton.getStyle();
        centerStyle.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.inventoryIdle));
        centerStyle.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.inventoryActive));
        this.centerButton.setStyle(centerStyle);
        this.centerButton.addListener(new TouchDownListener(this));
        this.stage.addActor(this.centerButton);
        ImageButton.ImageButtonStyle start = new ImageButton.ImageButtonStyle();
        NinePatchDrawable questBack = new NinePatchDrawable(Assets.questLogBackdrop);
        start.up = questBack;
        start.down = questBack;
        this.mapButton = new ImageButton(start);
        // A wrapped label in a scroll pane that scrolls vertically only, stacked over a nine-patch
        // button. setDescription fills the label, and layoutPanel sizes the whole stack or hides
        // it.
        this.titleLabel = UiHelper.createLabel("", Color.BLACK, true, Align.center);
        this.titleLabel.setWrap(true);
        ScrollPane.ScrollPaneStyle vst = new ScrollPane.ScrollPaneStyle();
        vst.vScroll = new NinePatchDrawable(Assets.scrollbarBackdropPatch);
        vst.vScrollKnob = new NinePatchDrawable(Assets.scrollbarPatch);
        // compact is still false at this point, so the scrollbars start 10 pixels wide.
        // layoutPanel later sets them to 15 or 20.
        float barW = compact ? 20f : 10;
        if (vst.vScroll instanceof BaseDrawable) ((BaseDrawable) vst.vScroll).setMinWidth(barW);
        if (vst.vScrollKnob instanceof BaseDrawable) ((BaseDrawable) vst.vScrollKnob).setMinWidth(barW);
        this.infoScroll = new ScrollPane(this.titleLabel, vst);
        this.infoScroll.setScrollingDisabled(true, false);
        this.infoScroll.setFadeScrollBars(false);
        this.infoScroll.setOverscroll(false, false);
        this.infoContainer = new Container<>(this.infoScroll);
        this.infoContainer.pad(4f);
        this.infoContainer.fill();
        this.infoContainer.addListener(new InfoScrollListener(this));
        this.mapStack = new Stack();
        this.mapStack.add(this.mapButton);
        this.mapStack.add(this.infoContainer);
        this.stage.addActor(this.mapStack);
        this.frameImage = new Image(Assets.gridActivePatch);
        this.frameImage.setVisible(false);
        this.frameImage.setTouchable(Touchable.disabled);
        this.stage.addActor(this.frameImage);
        this.overlayGroup = new Group();
        this.overlayGroup.setTouchable(Touchable.disabled);
        this.stage.addActor(this.overlayGroup);
        // The timed bars live inside overlayGroup, which takes no touches, and layoutChatLog
        // places them below the anchor button.
        this.chatPanel = new TimedBarGroup(this.overlayGroup);
        TextureRegion cardRegion = null;
        // When the icon loader has icon 528, its first frame becomes the anchor's starting image.
        // Otherwise the minimap texture is used, or a new transparent one.
        FrameAnimation2 anim = null != Assets.iconLoaderInstance ? Assets.iconLoaderInstance.getIcon(528) : null;
        if (anim != null) {
            anim.isAnimated();
            cardRegion = anim.frameAt(0f);
        } else {
            Texture mm = Assets.minimapTexture;
            if (mm == null) {
                Pixmap pm = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
                pm.setColor(0, 0, 0, 0);
                pm.fill();
                mm = new Texture(pm);
                pm.dispose();
                // The new transparent texture is written back to Assets.minimapTexture, so later
                // readers get the same object.
                Assets.minimapTexture = mm;
            }
            cardRegion = new TextureRegion(mm);
        }
        // The region size is recorded here and again by setCardButton whenever the image changes.
        this.cardWidth = cardRegion.getRegionWidth();
        this.cardHeight = cardRegion.getRegionHeight();
        Drawable cardDrawable = new TextureRegionDrawable(cardRegion);
        ImageButton.ImageButtonStyle stillStyle = new ImageButton.ImageButtonStyle();
        stillStyle.up = null;
        stillStyle.down = null;
        stillStyle.imageUp = cardDrawable;
        stillStyle.imageDown = cardDrawable;
        this.anchor = new ImageButton(stillStyle);
        // The anchor is a tile-sized button. Its image keeps its own pixel size and is centred in
        // the button.
        this.anchor.setSize(config.tileSize, config.tileSize);
        this.anchor.getImageCell().align(Align.center);
        this.anchor.getImage().setScaling(Scaling.none);
        this.stage.addActor(this.anchor);
        this.emoteBar = new EmoteBar();
        this.emoteBar.setVisible(false);
        this.emoteBar.setTouchable(Touchable.disabled);
        this.stage.addActor(this.emoteBar);
        this.anchor.addListener(new PressFeedbackListener(this));
        this.anchorImage2 = new Image(new TextureRegionDrawable(new TextureRegion(Assets.playerStatusBackground)));
        this.stage.addActor(this.anchorImage2);
        this.nameBar = new Image(new TextureRegionDrawable(new TextureRegion(Assets.statusGrey)));
        this.stage.addActor(this.nameBar);
        this.nameBar.setVisible(false);
        this.leftBar = new Image(new TextureRegionDrawable(new TextureRegion(Assets.statusHealth)));
        this.stage.addActor(this.leftBar);
        this.fillBar = new Image(new TextureRegionDrawable(new TextureRegion(Assets.statusMana)));
        this.stage.addActor(this.fillBar);
        // Three value labels and the level label. layoutPanel sizes them over the bars and hides
        // countLabelC.
        Label.LabelStyle styleA = new Label.LabelStyle(Assets.fontFor(null), Color.WHITE);
        this.countLabelA = new Label("0/0", styleA);
        this.countLabelA.setAlignment(Align.center);
        this.stage.addActor(this.countLabelA);
        Label.LabelStyle styleB = new Label.LabelStyle(Assets.fontFor(null), Color.WHITE);
        this.countLabelB = new Label("0/0", styleB);
        this.countLabelB.setAlignment(Align.center);
        this.stage.addActor(this.countLabelB);
        this.counterIcon = new Image(new TextureRegionDrawable(new TextureRegion(Assets.statusXp)));
        this.stage.addActor(this.counterIcon);
        Label.LabelStyle styleC = new Label.LabelStyle(Assets.fontFor(null), Color.WHITE);
        this.countLabelC = new Label("0/0", styleC);
        this.countLabelC.setAlignment(Align.center);
        this.stage.addActor(this.countLabelC);
        Label.LabelStyle levelStyle = new Label.LabelStyle(Assets.fontFor(null), Color.WHITE);
        this.levelLabel = new Label("1", levelStyle);
        this.levelLabel.setAlignment(Align.left);
        this.stage.addActor(this.levelLabel);
        this.bottomGroup = new Group();
        // The target panel is grouped so showTip can show and hide its backdrop, bar and name as
        // one unit.
        this.background = new Image(new TextureRegionDrawable(new TextureRegion(Assets.monsterStatusBackdrop)));
        this.bottomGroup.addActor(this.background);
        this.bottomLabelImage = new Image(new TextureRegionDrawable(new TextureRegion(Assets.statusMonster)));
        this.bottomGroup.addActor(this.bottomLabelImage);
        this.footerLabel = UiHelper.createLabel("", Color.WHITE, false, Align.center);
        this.bottomGroup.addActor(this.footerLabel);
        this.bottomGroup.setVisible(false);
        this.stage.addActor(this.bottomGroup);
        // Icon frames 13 and 17 fill the two currency boxes.
        TextureRegion goldIconRegion = Assets.iconFrames[13];
        TextureRegion arrowIconRegion = Assets.iconFrames[17];
        this.globalIcon = new Image(new TextureRegionDrawable(goldIconRegion));
        this.leftValue = UiHelper.createLabel("0", Color.WHITE, false, Align.right);
        this.guildIcon = new Image(new TextureRegionDrawable(arrowIconRegion));
        this.rightValue = UiHelper.createLabel("0", Color.WHITE, false, Align.right);
        NinePatchDrawable goldGoldBorder = new NinePatchDrawable(Assets.goldPlatinumStatus);
        NinePatchDrawable blackGreyBorder = new NinePatchDrawable(Assets.zoneIndicator);
        this.globalIcon.setScaling(Scaling.none);
        this.guildIcon.setScaling(Scaling.none);
        // Each box is a nine-patch table holding a 23x23 icon and a right-aligned value.
        // setLeftValue and setRightValue fit their value into 72 pixels.
        Table globalContainer = new Table();
        globalContainer.setBackground(goldGoldBorder);
        globalContainer.pad(2, 3, 2, 6);
        globalContainer.add(this.globalIcon).size(23f, 23f).padRight(4);
        globalContainer.add(this.leftValue).expandX().right();
        this.iconImage = new Image();
        this.iconImage.setScaling(Scaling.none);
        this.iconImage.setVisible(false);
        this.chatTable = new Table();
        this.chatTable.setBackground(blackGreyBorder);
        this.chatTable.pad(3);
        this.chatTable.add(this.iconImage).size(23f, 23f);
        Table guildContainer = new Table();
        guildContainer.setBackground(goldGoldBorder);
        guildContainer.pad(2, 3, 2, 6);
        guildContainer.add(this.guildIcon).size(23f, 23f).padRight(4);
        guildContainer.add(this.rightValue).expandX().right();
        ImageButton.ImageButtonStyle menuBtnStyle = new ImageButton.ImageButtonStyle();
        menuBtnStyle.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.moreIdle));
        menuBtnStyle.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.moreActive));
        ImageButton rightMenuBtn = new ImageButton(menuBtnStyle);
        rightMenuBtn.addListener(new ActionClickListener2(this));
        // Only children take touches, so presses on the gaps between boxes reach the actors
        // underneath.
        this.infoTable = new Table();
        this.infoTable.setTouchable(Touchable.childrenOnly);
        this.infoTable.center();
        // The cell sizes are fixed: 108 + 29 + 108 + 26 plus 12 pixels of right padding make a
        // packed width of 283, before the table's own padding.
        this.infoTable.add(globalContainer).size(108f, 27f).padRight(4);
        this.infoTable.add(this.chatTable).size(29f, 29f).padRight(4);
        this.infoTable.add(guildContainer).size(108f, 27f).padRight(4);
        this.infoTable.add(rightMenuBtn).size(26f, 26f);
        this.infoTable.pack();
        this.stage.addActor(this.infoTable);
        // ViewportResizeAction runs on this table every frame for as long as the table stays on
        // stage.
        this.infoTable.addAction(Actions.forever(new ViewportResizeAction(this)));
        // The row is placed once now, ahead of the full layoutPanel pass at the end of the
        // constructor.
        layoutPanel2(this.stage.getWidth(), this.stage.getHeight());
        String[] hex = new String[]{
                "#000000",
                "#989898",
                "#00cb00",
                "#fecb98",
                "#986532",
                "#fefe00",
                "#656565",
                "#006500",
                "#3200cb",
                "#653200",
                "#fe3200",
                "#fefefe"
        };
        // The palette array is resized to the hex list, giving 12 entries; entry 0 fills the
        // backgrounds of both maps.
        palette = new Color[hex.length];
        int h2;
        for (h2 = 0; h2 < hex.length; h2++) {
            // The leading '#' is removed before Color.valueOf parses the remaining hex digits.
            String s = hex[h2].startsWith("#") ? hex[h2].substring(1) : hex[h2];
            palette[h2] = Color.valueOf(s);
        }
        // With 41 cells across and down and 2x2 pixels per cell, the pixmap is 82x82.
        // updateMinimap later derives cellSize as pixmap width / gridWidth = 2.
        int cols = drawRadius * 2 + 1;
        int rows = drawRadius * 2 + 1;
        gridWidth = cols;
        gridHeight = rows;
        int pmW = gridWidth * 2;
        int pmH = gridHeight * 2;
        gridPixmap = new Pixmap(pmW, pmH, Pixmap.Format.RGBA8888);
        gridPixmap.setColor(palette[0]);
        gridPixmap.fill();
        // The texture is created from the filled pixmap. updateMinimap repaints the pixmap later
        // and uploads it again with draw(pixmap, 0, 0).
        gridTexture = new Texture(gridPixmap);
        borderImage = new Image(new TextureRegionDrawable(new TextureRegion(gridTexture)));
        // Scaling.fill stretches the 82-pixel texture over the container's inner square, whatever
        // the tile size.
        borderImage.setScaling(Scaling.fill);
        NinePatchDrawable gp = new NinePatchDrawable(Assets.goldPlatinumStatus);
        gridContainer = new Container<>(borderImage);
        gridContainer.setBackground(gp);
        gridContainer.pad(4);
        gridContainer.fill();
        stage.addActor(gridContainer);
        // Uses the player marker art when it is loaded. Otherwise a 3x3 white square is made, and
        // layoutPanel sizes it to 3 or 8 pixels.
        if (null != Assets.minimapPlayer) {
            cursorImage = new Image(new TextureRegionDrawable(new TextureRegion(Assets.minimapPlayer)));
            cursorImage.setScaling(Scaling.none);
        } else {
            Pixmap mk = new Pixmap(3, 3, Pixmap.Format.RGBA8888);
            mk.setColor(Color.WHITE);
            mk.fill();
            Texture markerTex = new Texture(mk);
            mk.dispose();
            cursorImage = new Image(new TextureRegionDrawable(new TextureRegion(markerTex)));
        }
        stage.addActor(cursorImage);

        // The container and the image share one LeftClickListener, so presses on the padding and
        // on the map itself both reach it.
        gridContainer.setTouchable(Touchable.enabled);
        borderImage.setTouchable(Touchable.enabled);
        LeftClickListener inputListener = new LeftClickListener(this);
        gridContainer.addListener(inputListener);
        borderImage.addListener(inputListener);
        if (gridPixmap != null && palette != null) {
            // Load saved minimap data
            FileHandle fh = Gdx.files.local("JTME/map/minimap.dat");
            if (fh.exists()) {
                byte[] data = fh.readBytes();
                // Files shorter than the 4-byte count are ignored. The loop stops after count
                // records or when fewer than 10 bytes remain, so a truncated file loads only its
                // complete records: a 27-byte file that claims 3 records yields two.
                if (data.length >= 4) {
                    ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                    int count = buf.getInt();
                    cellColors.clear();
                    // each record: int x, int y, byte z, byte palette index
                    for (int i = 0; i < count && buf.remaining() >= 10; i++) {
                        int tx = buf.getInt();
                        int ty = buf.getInt();
                        // Both bytes are read unsigned, as 0..255. redrawMap and updateMinimap
                        // draw palette[0] for any index past the palette.
                        int z = buf.get() & 0xFF;
                        int colorIdx = buf.get() & 0xFF;
                        // The keys are rebuilt with packKey, so they match exactly what
                        // updateMinimap and redrawMap look up.
                        long key = packKey(tx, ty, z);
                        cellColors.put(key, colorIdx);
                    }
                    cachedRevision = Integer.MIN_VALUE;
                    // Draws the loaded cells at once. updateMinimap returns without drawing while
                    // config.useLighting is false.
                    updateMinimap();
                }
            }
        }
        // Creates the overlay map actors hidden. It returns at once if contentGroup already
        // exists.
        buildMinimap();
        final float bs = this.config.tileSize;
        Drawable bgUp = Assets.gridIdlePatch;
        Drawable bgDown = Assets.gridActivePatch;
        ImageButton.ImageButtonStyle plusStyle = new ImageButton.ImageButtonStyle();
        plusStyle.up = bgUp;
        plusStyle.down = bgDown;
        plusStyle.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.menuIdle));
        plusStyle.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.menuActive));
        this.plusButton = new ImageButton(plusStyle);
        this.plusButton.setSize(bs, bs);
        // Each of the three tile-sized buttons uses the grid backgrounds. Their listeners handle
        // the request, the alternate request and the chat visibility toggle.
        this.plusButton.addListener(new SendRequestListener(this));
        this.stage.addActor(this.plusButton);
        ImageButton.ImageButtonStyle minusStyle = new ImageButton.ImageButtonStyle();
        minusStyle.up = bgUp;
        minusStyle.down = bgDown;
        minusStyle.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.marketplaceIdle));
        minusStyle.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.marketplaceActive));
        this.minusButton = new ImageButton(minusStyle);
        this.minusButton.setSize(bs, bs);
        this.minusButton.addListener(new AltRequestListener(this));
        this.stage.addActor(this.minusButton);
        ImageButton.ImageButtonStyle centerStyle2 = new ImageButton.ImageButtonStyle();
        centerStyle2.up = bgUp;
        centerStyle2.down = bgDown;
        centerStyle2.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.showChatIdle));
        centerStyle2.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.showChatActive));
        this.centerButton3 = new ImageButton(centerStyle2);
        this.centerButton3.setSize(bs, bs);
        this.centerButton3.addListener(new VisibilityToggleListener(this));
        this.stage.addActor(this.centerButton3);
        // The chat panel holds its background, the private title, the tool column, the log list
        // and the input row. It stays hidden until showChat or openPrivateChat.
        this.chatPanel2 = new Group();
        this.chatPanel2.setTouchable(Touchable.enabled);
        NinePatchDrawable background = new NinePatchDrawable(Assets.chatBackdrop);
        this.panelBackground = new Image(background);
        this.chatPanel2.addActor(this.panelBackground);
        this.privateTitle = new Label("", new Label.LabelStyle(Assets.fontFor(null), Color.WHITE));
        this.privateTitle.setAlignment(Align.left);
        this.privateTitle.setTouchable(Touchable.disabled);
        NinePatchDrawable privateBackdrop = new NinePatchDrawable(Assets.goldPlatinumStatus);
        this.privatePanel = new Container<>(this.privateTitle);
        this.privatePanel.setBackground(privateBackdrop);
        this.privatePanel.pad(4, 8, 4, 8);
        this.privatePanel.setTouchable(Touchable.enabled);
        // inputStack does not exist yet at this point, so this call hides privatePanel.
        updatePrivatePanel();
        this.privatePanel.addListener(new PrivateSearchListener(this));
        this.chatPanel2.addActor(this.privatePanel);
        ImageButton.ImageButtonStyle baseMode = new ImageButton.ImageButtonStyle();
        baseMode.up = Assets.gridIdlePatch;
        baseMode.down = Assets.gridActivePatch;
        baseMode.checked = Assets.gridActivePatch;
        ImageButton.ImageButtonStyle brushStyle = new ImageButton.ImageButtonStyle(baseMode);
        brushStyle.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.chatGlobalIdle));
        brushStyle.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.chatGlobalActive));
        brushStyle.imageChecked = brushStyle.imageDown;
        this.brushButton = new ImageButton(brushStyle);
        ImageButton.ImageButtonStyle eraserStyle = new ImageButton.ImageButtonStyle(baseMode);
        eraserStyle.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.chatPublicIdle));
        eraserStyle.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.chatPublicActive));
        eraserStyle.imageChecked = eraserStyle.imageDown;
        this.eraserButton = new ImageButton(eraserStyle);
        ImageButton.ImageButtonStyle fillStyle = new ImageButton.ImageButtonStyle(baseMode);
        fillStyle.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.chatPrivateIdle));
        fillStyle.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.chatPrivateActive));
        fillStyle.imageChecked = fillStyle.imageDown;
        this.fillButton = new ImageButton(fillStyle);
        ImageButton.ImageButtonStyle emptyStyle = new ImageButton.ImageButtonStyle(baseMode);
        emptyStyle.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.chatGuildIdle));
        emptyStyle.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.chatGuildActive));
        emptyStyle.imageChecked = emptyStyle.imageDown;
        this.emptyButton = new ImageButton(emptyStyle);
        // Exactly one mode button stays checked: the minimum and maximum counts are 1, and
        // uncheckLast moves the check to the button just pressed. eraserButton starts checked.
        ButtonGroup<ImageButton> group = new ButtonGroup<ImageButton>(this.brushButton, this.eraserButton, this.fillButton, this.emptyButton);
        group.setMinCheckCount(1);
        group.setMaxCheckCount(1);
        group.setUncheckLast(true);
        this.eraserButton.setChecked(true);
        this.brushButton.addListener(new BrushModeListener(this));
        this.eraserButton.addListener(new EraserModeListener(this));
        this.fillButton.addListener(new FillModeListener(this));
        this.emptyButton.addListener(new PickModeListener(this));
        // The column order is eraser, brush, fill, empty, and layoutPanel sizes each cell to one
        // tile.
        Table toolColumn = new Table();
        toolColumn.defaults().space(0).pad(0);
        toolColumn.add(this.eraserButton).row();
        toolColumn.add(this.brushButton).row();
        toolColumn.add(this.fillButton).row();
        toolColumn.add(this.emptyButton).row();
        this.buttonScroll = new ScrollPane(toolColumn);
        this.buttonScroll.setFadeScrollBars(false);
        this.buttonScroll.setScrollingDisabled(true, false);
        this.buttonScroll.setOverscroll(false, false);
        this.buttonScroll.setScrollBarPositions(false, false);
        this.chatPanel2.addActor(this.buttonScroll);
        // up/down arrow indicators for the tool column, refreshed periodically
        if (this.cursorPreviewA == null && this.buttonScroll != null && Assets.triangleMarker != null) {
            float arrowW = Assets.isMobilePlatform() ? 30f : 20f;
            // The height keeps the marker's aspect ratio: a 16x8 texture drawn 20 pixels wide gets
            // a height of 10.
            float arrowH = arrowW * ((float) Assets.triangleMarker.getHeight() / Assets.triangleMarker.getWidth());
            TextureRegion upRegion = new TextureRegion(Assets.triangleMarker);
            this.cursorPreviewA = new Image(new TextureRegionDrawable(upRegion));
            this.cursorPreviewA.setSize(arrowW, arrowH);
            this.cursorPreviewA.setTouchable(Touchable.disabled);
            this.cursorPreviewA.setVisible(false);
            this.chatPanel2.addActor(this.cursorPreviewA);
            TextureRegion downRegion = new TextureRegion(Assets.triangleMarker);
            downRegion.flip(false, true);
            this.cursorPreviewB = new Image(new TextureRegionDrawable(downRegion));
            this.cursorPreviewB.setSize(arrowW, arrowH);
            this.cursorPreviewB.setTouchable(Touchable.disabled);
            this.cursorPreviewB.setVisible(false);
            this.chatPanel2.addActor(this.cursorPreviewB);
            if (!this.animating) {
                this.animating = true;
                // The animating flag keeps a second forever action from being added.
                // updateScrollArrows then runs every 0.033 seconds while chatPanel2 is on stage.
                this.chatPanel2.addAction(Actions.forever(Actions.sequence(Actions.delay(0.033f), Actions.run(() -> this.updateScrollArrows()))));
            }
        }
        this.logTable = new Table();
        this.logTable.top().left().pad(4);
        this.listPane = new ScrollPane(logTable);
        this.listPane.setFadeScrollBars(false);
        this.listPane.setScrollingDisabled(true, false);
        this.listPane.setFlickScroll(false);
        this.listPane.setTouchable(Touchable.disabled);
        this.chatPanel2.addActor(this.listPane);
        // On mobile the caret is 3 pixels times the screen density, at least 2: a density of 2.5
        // gives round(7.5) = 8. Desktop uses 2 pixels. The caret height follows the UI font's cap
        // height.
        int cursorW = Assets.isMobilePlatform() ? Math.max(2, Math.round(3f * Math.max(1f, Gdx.graphics.getDensity()))) : 2;
        Pixmap cursorPix = new Pixmap(cursorW, (int) Assets.uiFont.getCapHeight(), Pixmap.Format.RGBA8888);
        cursorPix.setColor(Color.WHITE);
        cursorPix.fill();
        Texture cursorTex = new Texture(cursorPix);
        cursorPix.dispose();
        Drawable cursorDrawable = new TextureRegionDrawable(new TextureRegion(cursorTex));
        Pixmap selPix = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        // The selection highlight is white at 35 % alpha.
        selPix.setColor(1f, 1f, 1f, 0.35f);
        selPix.fill();
        Texture selTex = new Texture(selPix);
        selPix.dispose();
        Drawable selDrawable = new TextureRegionDrawable(new TextureRegion(selTex));
        // Starts with whatever Assets.fontFor returns for the fixed sample string.
        // updateInputStyle later swaps the font to suit the typed text or the hint.
        BitmapFont font = Assets.fontFor("\u0E81\u0E01");
        this.fieldStyle = new TextField.TextFieldStyle();
        this.fieldStyle.font = font;
        this.fieldStyle.fontColor = Color.WHITE;
        this.fieldStyle.cursor = cursorDrawable;
        this.fieldStyle.selection = selDrawable;
        this.fieldStyle.background = new NinePatchDrawable(Assets.userTextIdlePatch);
        this.fieldStyle.messageFontColor = new Color(1f, 1f, 1f, 0.5f);
        this.fieldStyle.messageFont = font;
        // Matches fieldStyle except for the active background, and shares the same hint colour
        // object.
        this.focusFieldStyle = new TextField.TextFieldStyle();
        this.focusFieldStyle.font = font;
        this.focusFieldStyle.fontColor = Color.WHITE;
        this.focusFieldStyle.cursor = cursorDrawable;
        this.focusFieldStyle.selection = selDrawable;
        this.focusFieldStyle.background = new NinePatchDrawable(Assets.userTextActivePatch);
        this.focusFieldStyle.messageFontColor = this.fieldStyle.messageFontColor;
        this.focusFieldStyle.messageFont = font;
        this.inputField = new SpaceAwareTextField("", this.fieldStyle);
        // Input is limited to 40 characters, and Tab does not move focus. The field stays disabled
        // until activateInput, showChat or openPrivateChat enables it.
        this.inputField.setMaxLength(40);
        this.inputField.setFocusTraversal(false);
        this.inputField.setDisabled(true);
        this.inputField.setOnlyFontChars(false);
        this.inputPrompt = UiHelper.createLabel("", new Color(1f, 1f, 1f, 0.5f), false, Align.left);
        this.inputPrompt.setAlignment(Align.left);
        this.inputPrompt.setTouchable(Touchable.disabled);
        // The prompt label lies over the field with touches disabled. updatePromptVisibility hides
        // it once any text is typed.
        this.placeholderContainer = new Container<Label>(inputPrompt);
        this.placeholderContainer.setTouchable(Touchable.disabled);
        this.placeholderContainer.align(Align.left);
        this.placeholderContainer.padLeft(8);
        this.placeholderContainer.padBottom(1);
        this.inputStack = new com.badlogic.gdx.scenes.scene2d.ui.Stack();
        this.inputStack.setTouchable(Touchable.childrenOnly);
        this.inputStack.setVisible(false);
        this.inputStack.addActor(this.inputField);
        this.inputStack.addActor(this.placeholderContainer);
        // Both calls need inputPrompt and inputField, which are created just above.
        refreshPrompt();
        updatePromptVisibility();
        this.chatPanel2.addActor(this.inputStack);
        this.inputField.addListener(new NameFieldFocusListener(this));
        this.inputField.addListener(new NameFieldKeyListener(this));
        this.inputField.addListener(new ChatEnterListener(this));
        this.chatPanel2.addListener(new ToggleListener(this));
        this.chatPanel2.setVisible(false);
        this.stage.addActor(this.chatPanel2);
        // The fields now point to this table and pane, which accept touches and flick scrolling.
        // appendLogLabel, rebuildLog and layoutPanel all use this pair.
        this.logTable = new Table();
        this.logTable.top().left().pad(4);
        this.listPane = new ScrollPane(logTable);
        this.listPane.setFadeScrollBars(false);
        this.listPane.setScrollingDisabled(true, false);
        this.listPane.setFlickScroll(true);
        this.listPane.setTouchable(Touchable.enabled);
        this.chatPanel2.addActor(this.listPane);
        NinePatchDrawable baseBg = new NinePatchDrawable(Assets.goldPlatinumStatus);
        // Each call builds a container through createSlotContainer, which adds it to the stage and
        // appends it to slotContainers. The A-to-E order here therefore fixes the indices 0 to 4
        // that applyStatusFlags addresses.
        java.util.function.Supplier<Container> makeContainer = () -> this.createSlotContainer(baseBg);
        this.colorSlotImageA = new Image();
        this.colorSlotContainerA = makeContainer.get();
        this.colorSlotImageB = new Image();
        this.colorSlotContainerB = makeContainer.get();
        this.colorSlotImageC = new Image();
        this.colorSlotContainerC = makeContainer.get();
        this.colorSlotImageD = new Image();
        this.colorSlotContainerD = makeContainer.get();
        this.colorSlotImageE = new Image();
        this.colorSlotContainerE = makeContainer.get();
        // The first full layout runs only here, once every actor it places exists.
        layoutPanel(stage.getWidth(), stage.getHeight());
        stage.addListener(new GameKeyListener(this));
        this.backdrop2 = new Actor();
        this.backdrop2.setTouchable(Touchable.enabled);
        // A full-screen catcher for drops. It stays hidden until showDepot or setOpen shows it,
        // and it is kept on top.
        this.backdrop2.setBounds(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        this.backdrop2.addListener(new DropAreaListener(this));
        this.backdrop2.setVisible(false);
        stage.addActor(this.backdrop2);
        this.backdrop2.toFront();
        this.dragAndDrop = new DragAndDrop();
        // DragAndDrop takes milliseconds here, so a press must be held for 120 ms before a drag
        // starts.
        this.dragAndDrop.setDragTime(120);
    }

    public final void setListener(Consumer<IntTriple> listener) {
        this.listener = listener;
    }

    public final void setCursor(IntTriple cursor) {
        this.cursor = cursor;
    }


    // Marks the cursor cell and its four neighbours on the grid pixmap, then uploads it to the texture.
    private void drawBrushPreview(int startX, int startY, int currentZoom2) {
        // Nothing is drawn for a missing cursor or one on another layer than the grid's.
        if (cursor == null) return;
        if (cursor.z != currentZoom2) return;

        // Index of the middle column: 41 / 2 = 20. An even width would use the lower of the two
        // middle columns.
        int center = gridWidth / 2;
        if (gridWidth % 2 == 0) center -= 1;

        int centerY = gridHeight / 2;
        if (gridHeight % 2 == 0) centerY -= 1;

        // World coordinates of grid column 0 and row 0. Example: a player at x = 100 gives offsetX
        // = 80, so a cursor at x = 103 lands in column 23.
        int offsetX = startX - center;
        int offsetY = startY - centerY;

        int cx = cursor.x - offsetX;
        int cy = cursor.y - offsetY;

        // A cursor outside the 41x41 window leaves the pixmap unchanged.
        if (cx < 0 || cx >= gridWidth || cy < 0 || cy >= gridHeight) return;

        // Rows are not flipped here, which matches updateMinimap: it paints row j + dr with no
        // flip.
        int cellSize = gridPixmap.getWidth() / gridWidth;

        gridPixmap.setColor(Color.WHITE);

        for (int[] offset : new int[][]{{0, 0}, {-1, 0}, {1, 0}, {0, -1}, {0, 1}}) {
            int nx = cx + offset[0];
            int ny = cy + offset[1];
            // Neighbours that fall off the grid edge are skipped, so a cursor on the border draws
            // only part of the cross.
            if (nx < 0 || nx >= gridWidth || ny < 0 || ny >= gridHeight) continue;
            gridPixmap.fillRectangle(nx * cellSize, ny * cellSize, cellSize, cellSize);
        }

        // Uploads the whole pixmap. updateMinimap uploads again right after this call, so the
        // painting order within that method decides what finally shows.
        gridTexture.draw(gridPixmap, 0, 0);
    }

    // Marks the cursor cell and its four neighbours on the highlight pixmap, with the y axis flipped.
    private void paintHighlight(int startX, int startY, int gridWidth, int gridHeight, int cellSize) {
        // The cursor's layer is compared with floor, the overlay map's layer, not with the
        // player's current layer.
        if (cursor == null) return;
        if (cursor.z != floor) return;

        highlightPixmap.setColor(Color.WHITE);

        for (int[] offset : new int[][]{
                {0, 0}, {-1, 0}, {1, 0}, {0, -1}, {0, 1}
        }) {
            int gx = cursor.x + offset[0];
            int gy = cursor.y + offset[1];

            // Positions are taken relative to the window's first world cell; cells outside
            // 0..gridWidth-1 or 0..gridHeight-1 are skipped.
            int px = gx - startX;
            int py = gy - startY;

            if (px < 0 || px >= gridWidth || py < 0 || py >= gridHeight) continue;

            // Rows are flipped to match redrawMap: with gridHeight 71, py 0 is painted in pixmap
            // row 70.
            highlightPixmap.fillRectangle(
                    px * cellSize,
                    (gridHeight - 1 - py) * cellSize,
                    cellSize, cellSize
            );
        }
    }

    /**
     * Converts a point in contentGroup2 coordinates to a world cell on the displayed layer. With
     * radius 35 the view has 71 cells, so at 355 pixels each cell is 5 pixels. The point (12, 3)
     * then gives cellX 2 and cellY 0, that is mapX = centerX - 33 and mapY = centerY + 35. Points
     * beyond the edge are clamped to the border cells.
     */
    final IntTriple toCell(float mouseX, float mouseY) {
        float size = contentGroup2.getWidth();
        int span = radius * 2 + 1;
        float cell = size / (float) span;

        int cellX = MathUtils.clamp((int) (mouseX / cell), 0, span - 1);
        int cellY = MathUtils.clamp((int) (mouseY / cell), 0, span - 1);

        int mapX = centerX - radius + cellX;
        int mapY = centerY - radius + (span - 1 - cellY);

        return new IntTriple(mapX, mapY, floor);
    }

    // Layer in the top bits, then 30 bits each for x and y.
    private static long packKey(int x, int y, int layer) {
        // Masking keeps the low 30 bits of x and y, so a negative coordinate always maps to the
        // same large field and keys stay consistent between calls. After the shift by 60, four
        // layer bits remain in the long, and saveMinimapCache reads exactly those four bits back.
        return ((long)(layer & 0xFF) << 60) | ((long)(x & 0x3FFFFFFF) << 30) | (y & 0x3FFFFFFF);

    }

    /**
     * Despite the names, this setter and its getter work on actionPending, the flag handleBack
     * checks before running onDone.
     */
    public final void setDragging(boolean val) {
        actionPending = val;
    }

    public final boolean getDragging() {
        return actionPending;
    }



/**
 * handleBack runs this callback, then clears actionPending, when the back key arrives while an
 * action is pending.
 */
public final void setOnDone(Runnable cb) {
    onDone = cb;
}
    /**
     * Positions the fixed HUD for a stage of the given size, then delegates to layoutPanel2,
     * layoutPanel3 and layoutPanels. Callers pass the stage size again after anything that changes
     * a size, such as a new icon or a shown chat.
     */
    protected void layoutPanel(float panelWidth, float panelHeight) {
        // Here compact depends only on Android or a portrait stage, and uiScale follows it: 1.3
        // when compact, otherwise 1.0.
        this.compact = Gdx.app.getType() == Application.ApplicationType.Android || panelHeight > panelWidth;
        this.uiScale = this.compact ? 1.3f : 1.0f;
        this.columnCount = 7;
        int slotSizeFinal = config.tileSize;

        anchor.setSize(slotSizeFinal, slotSizeFinal);
        // 4 | 8 is Align.bottom | Align.left, so any scaling pivots on the lower-left corner.
        anchor.setOrigin(4 | 8);
        anchor.setScale(1.0f);
        if (anchor.getImage() != null) {
            anchor.getImage().setScaling(Scaling.none);
        }
        // The anchor button sits 10 pixels in from the top-left corner of the stage.
        anchor.setPosition(10.0f, panelHeight - 10.0f - slotSizeFinal * 1.0f);
        if (emoteBar != null) {
            emoteBar.setSize(slotSizeFinal, slotSizeFinal);
            emoteBar.setOrigin(4 | 8);
            emoteBar.setScale(1.0f);
            emoteBar.setPosition(anchor.getX(), anchor.getY());
            emoteBar.toFront();
        }
        anchorImage2.setOrigin(4 | 8);
        anchorImage2.setScale(1.0f);
        // The status background starts 5 pixels right of the anchor, with its top 10 pixels below
        // the stage top.
        anchorImage2.setPosition(anchor.getX() + slotSizeFinal * 1.0f + 5.0f, panelHeight - 10.0f - anchorImage2.getHeight() * 1.0f);
        if (frameImage != null) {
            // The frame has the anchor's size, so both centring offsets are zero. The frame
            // therefore sits 2 pixels lower than the anchor, rounded to whole pixels, one z step
            // behind it.
            float frameX = anchor.getX() - (slotSizeFinal - anchor.getWidth()) / 2.0f;
            float frameY = anchor.getY() - (slotSizeFinal - anchor.getHeight()) / 2.0f - 2.0f;
            frameImage.setSize(slotSizeFinal, slotSizeFinal);
            frameImage.setOrigin(4 | 8);
            frameImage.setScale(1.0f);
            frameImage.setPosition((float) Math.round(frameX), (float) Math.round(frameY));
            frameImage.setZIndex(Math.max(0, anchor.getZIndex() - 1));
        }
        if (chatPanel != null && anchor != null) {
            layoutChatLog();
            try {
                // overlayGroup is kept two z steps above the anchor; any exception from setZIndex
                // is ignored.
                overlayGroup.setZIndex(anchor.getZIndex() + 2);
            } catch (Exception e) {
            }
        }
        float panelX = anchorImage2.getX();
        float panelY = anchorImage2.getY();
        // The bars and labels are offsets into anchorImage2: the health row at +40, the mana row
        // at +21 and the progress strip at +10, all 6 pixels in. Each value label is 105 pixels
        // wide so it overlays its bar.
        nameBar.setSize(105.0f, 14.0f);
        nameBar.setOrigin(4 | 8);
        nameBar.setScale(1.0f);
        nameBar.setPosition(panelX + 6.0f, panelY + 40.0f);
        leftBar.setOrigin(4 | 8);
        leftBar.setScale(1.0f);
        leftBar.setPosition(panelX + 6.0f, panelY + 40.0f);
        leftBar.setHeight(14.0f);
        countLabelA.setSize(105.0f, 14.0f);
        countLabelA.setPosition(panelX + 6.0f, panelY + 40.0f);
        countLabelA.setAlignment(Align.center);
        fillBar.setOrigin(4 | 8);
        fillBar.setScale(1.0f);
        fillBar.setPosition(panelX + 6.0f, panelY + 21.0f);
        fillBar.setHeight(14.0f);
        countLabelB.setSize(105.0f, 14.0f);
        countLabelB.setPosition(panelX + 6.0f, panelY + 21.0f);
        countLabelB.setAlignment(Align.center);
        counterIcon.setOrigin(4 | 8);
        counterIcon.setScale(1.0f);
        counterIcon.setPosition(panelX + 6.0f, panelY + 10.0f);
        counterIcon.setHeight(6.0f);
        countLabelC.setVisible(false);
        // The level label takes whatever width remains right of the 105-pixel bars, on the health
        // row.
        float levelX = panelX + 6.0f + 105.0f;
        float levelWidth = anchorImage2.getWidth() - 6.0f - 105.0f;
        float levelY = panelY + 40.0f;
        levelLabel.setSize(levelWidth, 14.0f);
        levelLabel.setPosition(levelX, levelY);
        levelLabel.setAlignment(Align.center);
        countLabelA.setFontScale(1.0f);
        countLabelB.setFontScale(1.0f);
        if (levelLabel != null) {
            levelLabel.setFontScale(1.0f);
        }
        if (countLabelC != null) {
            countLabelC.setFontScale(1.0f);
        }
        layoutPanel2(panelWidth, panelHeight);

        // Width of the right-hand column: three tiles plus 4 pixels, which is 100 for 32-pixel
        // tiles. This local shadows the gridWidth field.
        float gridWidth = 3 * slotSizeFinal + (3 - 1) * 0.0f + 4.0f;
        anchorImage.setSize(gridWidth, panelHeight);
        anchorImage.setPosition((float) Math.round(panelWidth - gridWidth), 0.0f);

        float panelLeft = anchorImage.getX();
        float gridX = panelLeft + 2.0f;
        float gridY = anchorImage.getY() + 2.0f;

        // column and row of each slot stack within the 3x3 grid
        int[][] slotOffsets = new int[][]{{1, 2}, {0, 2}, {2, 1}, {0, 0}, {2, 2}, {0, 1}, {2, 0}
        };
        // Each offset is {column, row}, with row 0 at the bottom. Stack 0 (slot 10) sits
        // top-middle and stack 3 bottom-left. centerButton and backgroundImage fill the two cells
        // that remain, bottom-middle and centre.
        for (int i = 0; i < slotOffsets.length; ++i) {
            int ox = slotOffsets[i][0];
            int oy = slotOffsets[i][1];
            slotStacks[i].setSize(slotSizeFinal, slotSizeFinal);
            slotStacks[i].setPosition(gridX + ox * (slotSizeFinal + 0.0f),
                    gridY + oy * (slotSizeFinal + 0.0f));
        }
        centerButton.setSize(slotSizeFinal, slotSizeFinal);
        centerButton.setPosition(gridX + slotSizeFinal + 0.0f, gridY);
        // The skill buttons sit 2 pixels above the top row of the equipment grid.
        float arrowY = gridY + 2 * (slotSizeFinal + 0.0f) + slotSizeFinal + 2.0f;

        // This simplifies to panelLeft + 2 + tile / 2, which centres two tiles within three: with
        // 32-pixel tiles the first skill button starts 18 pixels in.
        float panelCenterX = panelLeft + 2.0f + (3 * slotSizeFinal + (3 - 1) * 0.0f - 2.0f * slotSizeFinal - 0.0f) / 2.0f;
        for (int i = 0; i < 2; ++i) {
            arrowButtons[i].setSize(slotSizeFinal, slotSizeFinal);
            arrowButtons[i].setPosition(panelCenterX + i * (slotSizeFinal + 0.0f),
                    arrowY);
        }
        backgroundImage.setSize(slotSizeFinal, slotSizeFinal);
        backgroundImage.setPosition(gridX + slotSizeFinal + 0.0f,
                gridY + slotSizeFinal + 0.0f);
        // The slot buttons form a second 3x3 block above the skill row. r = 0 is the top row, so
        // idx 0..2 run left to right along the top.
        float centerY = arrowY + slotSizeFinal + 2.0f;
        float centerX = panelLeft + 2.0f;
        for (int r = 0; r < 3; ++r) {
            for (int c = 0; c < 3; ++c) {
                int idx = r * 3 + c;
                slotButtons[idx].setSize(slotSizeFinal, slotSizeFinal);
                slotButtons[idx].setPosition(centerX + c * (slotSizeFinal + 0.0f),
                        centerY + (2 - r) * (slotSizeFinal + 0.0f));
            }
        }
        // The grid map box is two tiles plus 2 pixels square, 66 pixels for 32-pixel tiles. The
        // image inside loses the container padding on both sides, giving 58.
        float targetSize = slotSizeFinal * 2 + 2.0f;
        float borderSize = targetSize - gridContainer.getPadTop() - gridContainer.getPadBottom();
        borderImage.setSize(borderSize, borderSize);
        float contentWidth = borderSize + gridContainer.getPadLeft() + gridContainer.getPadRight();
        gridContainer.setSize(contentWidth, targetSize);
        // The grid map box is right-aligned in the column, 2 pixels below the stage top.
        float containerX = panelLeft + gridWidth - 2.0f - contentWidth;
        float containerY = panelHeight - 2.0f - targetSize;
        gridContainer.setPosition(containerX, containerY);

        float cursorW, cursorH;
        if (Assets.minimapPlayer != null) {
            cursorW = Assets.minimapPlayer.getWidth();
            cursorH = Assets.minimapPlayer.getHeight();
        } else {
            cursorW = cursorH = this.compact ? (float) 8 : (float) 3;
        }
        cursorImage.setSize(cursorW, cursorH);
        // The marker is centred in the grid map because updateMinimap always centres that grid on
        // the player's tile.
        float cursorX = gridContainer.getX() + gridContainer.getPadLeft() + (borderSize - cursorW) * 0.5f;
        float cursorY = gridContainer.getY() + gridContainer.getPadBottom() + (borderSize - cursorH) * 0.5f;
        cursorImage.setPosition(cursorX, cursorY);

        // The two request buttons stack left of the grid map, top-aligned with it, 2 pixels apart.
        float buttonX = gridContainer.getX() - 2.0f - slotSizeFinal;
        float containerTop = gridContainer.getY() + targetSize;
        plusButton.setPosition(buttonX, containerTop - slotSizeFinal);
        minusButton.setPosition(buttonX, containerTop - 2 * slotSizeFinal - 2.0f);
        bottomGroup.setSize(background.getWidth(), background.getHeight());
        // The target panel sits left of the right column, with its top 10 pixels below the stage
        // top.
        bottomGroup.setPosition(panelLeft - 2.0f - background.getWidth(),
                panelHeight - 10.0f - background.getHeight());
        background.setPosition(0.0f, 0.0f);
        bottomLabelImage.setPosition(30.0f, 11.0f);
        bottomLabelImage.setHeight(14.0f);
        footerLabel.setSize(105.0f, 24.0f);
        footerLabel.setPosition(30.0f, 30.0f);
        footerLabel.setAlignment(Align.center);
        footerLabel.setFontScale(1.0f);

        float mapAreaHeight = 3 * slotSizeFinal + 0.0f;
        float mapAreaWidth = 3 * slotSizeFinal + 0.0f;
        // The description area would fill the gap between the top of the slot block and the bottom
        // of the grid map. With 32-pixel tiles the gap has to reach 16 pixels.
        float mapStartY = centerY + mapAreaHeight;
        float mapEndY = gridContainer.getY() - 2.0f;
        float mapHeight = mapEndY - mapStartY;
        // the map area is only shown when at least half a slot of room is left
        if (mapHeight >= slotSizeFinal / 2.0f) {
            float mapX = panelLeft + 2.0f;

            mapStack.setVisible(true);
            if (infoScroll != null && infoScroll.getStyle() != null) {
                // This scrollbar width overrides the 10 pixels set in the constructor.
                float scrollbarWidth = compact ? 15f : 20f;
                Drawable vScroll = infoScroll.getStyle().vScroll;
                Drawable vScrollKnob = infoScroll.getStyle().vScrollKnob;
                if (vScroll instanceof BaseDrawable) {
                    ((BaseDrawable) vScroll).setMinWidth(scrollbarWidth);
                }
                if (vScrollKnob instanceof BaseDrawable) {
                    ((BaseDrawable) vScrollKnob).setMinWidth(scrollbarWidth);
                }
                infoScroll.invalidate();
            }
            mapStack.setBounds(Math.round(mapX), Math.round(mapStartY), Math.round(mapAreaWidth), Math.round(mapHeight));
            mapButton.setSize(Math.round(mapAreaWidth), Math.round(mapHeight));
            infoContainer.setSize(Math.round(mapAreaWidth), Math.round(mapHeight));
            infoScroll.layout();
        } else {
            mapStack.setVisible(false);
        }
        centerButton3.setPosition(10.0f, 10.0f);
        centerButton3.setPosition(10.0f, 10.0f);

        // The chat panel runs from just right of the toggle button to 10 pixels short of the right
        // column, and is three tiles plus 8 pixels high.
        float chatX = centerButton3.getX() + slotSizeFinal + 2.0f;
        float chatWidth = anchorImage.getX() - chatX - 10.0f;
        float chatHeight = slotSizeFinal * 3 + 8;
        float chatY = centerButton3.getY() - 2.0f;
        chatPanel2.setBounds(Math.round(chatX), Math.round(chatY), Math.round(chatWidth), Math.round(chatHeight));
        panelBackground.setSize(Math.round(chatWidth), Math.round(chatHeight));
        panelBackground.setPosition(0.0f, 0.0f);
        // The tool column is one tile wide plus room for its own scrollbar: 10 extra pixels, or 20
        // in compact mode.
        float panelW = slotSizeFinal + (compact ? 20 : 10);
        float panelH = slotSizeFinal * 3;
        // New scroll styles are built on every layout pass. The knob's minimum height is its width
        // plus 10 pixels.
        ScrollPane.ScrollPaneStyle paneStyle = new ScrollPane.ScrollPaneStyle();
        paneStyle.vScroll = new NinePatchDrawable(Assets.scrollbarBackdropPatch);
        paneStyle.vScrollKnob = new NinePatchDrawable(Assets.scrollbarPatch);
        float scrollbarW = compact ? 35.0f : 16.0f;
        if (paneStyle.vScroll instanceof BaseDrawable) {
            ((BaseDrawable) paneStyle.vScroll).setMinWidth(scrollbarW);
        }
        if (paneStyle.vScrollKnob instanceof BaseDrawable) {
            ((BaseDrawable) paneStyle.vScrollKnob).setMinWidth(scrollbarW);
            ((BaseDrawable) paneStyle.vScrollKnob).setMinHeight(scrollbarW + 10.0f);
        }
        if (listPane != null) {
            listPane.setStyle(paneStyle);
        }
        ScrollPane.ScrollPaneStyle buttonPaneStyle = new ScrollPane.ScrollPaneStyle();
        buttonPaneStyle.vScroll = new NinePatchDrawable(Assets.scrollbarBackdropPatch);
        buttonPaneStyle.vScrollKnob = new NinePatchDrawable(Assets.scrollbarPatch);
        float buttonScrollW = compact ? 20f : 8f;
        if (buttonPaneStyle.vScroll instanceof BaseDrawable) {
            ((BaseDrawable) buttonPaneStyle.vScroll).setMinWidth(buttonScrollW);
        }
        if (buttonPaneStyle.vScrollKnob instanceof BaseDrawable) {
            ((BaseDrawable) buttonPaneStyle.vScrollKnob).setMinWidth(buttonScrollW);
            ((BaseDrawable) buttonPaneStyle.vScrollKnob).setMinHeight(buttonScrollW + 10.0f);
        }
        if (buttonScroll != null) {
            buttonScroll.setStyle(buttonPaneStyle);
        }
        if (buttonScroll != null) {
            buttonScroll.setBounds(2.0f, 2.0f, panelW, panelH);
            Actor content = buttonScroll.getWidget();
            if (content instanceof Table) {
                Table buttonsTable = (Table) content;
                // Each tool button cell is sized to exactly one tile.
                for (Cell slot : buttonsTable.getCells()) {
                    slot.size(slotSizeFinal, slotSizeFinal);
                }
                buttonsTable.invalidate();
            }
            // The arrow indicators are repositioned right after the pane moves, so they match its
            // new bounds.
            updateScrollArrows();
        }
        // The log list sits right of the tool column. The input row sits on the panel's top edge
        // at the same x and width, so it extends above the panel.
        float listX = 2.0f + panelW + 2.0f;
        float listWidth = chatWidth - listX - 2.0f;
        float listHeight = chatHeight - 4.0f;
        listPane.setBounds(listX, 2.0f, listWidth, listHeight);
        float inputHeight = slotSizeFinal * 0.7f;
        inputStack.setSize(listWidth, inputHeight);
        inputStack.setPosition(listX, 2.0f + listHeight + 2.0f);
        inputField.setBounds(0.0f, 0.0f, listWidth, inputHeight);
        placeholderContainer.setSize(listWidth, inputHeight);
        privatePanel.pack();
        float privWidth = privatePanel.getWidth();
        float privHeight = privatePanel.getHeight();
        // The private partner box is at least two tiles wide and at least as tall as the input
        // row. It is right-aligned with the input row, 2 pixels above it, and drawn in front of
        // it.
        float finalPrivWidth = Math.max(privWidth, slotSizeFinal * 2.0f);
        float finalPrivHeight = Math.max(privHeight, inputHeight);
        float privX = inputStack.getX() + inputStack.getWidth() - finalPrivWidth;
        float privY = inputStack.getY() + inputStack.getHeight() + 2.0f;
        privatePanel.setSize(finalPrivWidth, finalPrivHeight);
        privatePanel.setPosition(privX, privY);
        privatePanel.setZIndex(inputStack.getZIndex() + 1);

        // The status icons run left to right, 29 pixels apart, in a row 29 pixels below
        // anchorImage2, and hidden containers take no space. layoutSlots uses the same spacing.
        float placeSlotY = anchorImage2.getY() - 27.0f - 2.0f;
        float placeSlotX = anchorImage2.getX() + 6.0f;
        for (Container c : (List<Container>) this.slotContainers) {
            if (!c.isVisible()) {
                continue;
            }
            c.setPosition(placeSlotX, placeSlotY);
            placeSlotX += 29.0f;
        }
        // The depot panel and the overlay map lay themselves out only when they exist and are
        // visible.
        layoutPanel3(panelWidth, panelHeight);
        layoutPanels(panelWidth, panelHeight);
    }

    /**
     * Updates skill slot 101 or 102. count is used as the icon id and stored in extraItems, and a
     * usable value above 0 disables the button. Slot numbers outside 101..102 change nothing.
     */
    public final void updateSlot(int index, int count, int usable) {
        // slot indices start at 101
        int idx = index - 101;
        if (idx >= 0 && idx < this.extraItems.length) {
            this.extraItems[idx] = count;
        }
        ButtonCooldowns panel = this.slotPanel;
        int amount = usable;
        int id = count;
        int slot = index;
        ButtonCooldowns s = panel;
        // An id of 0 resets the slot's timer, restores the idle images and clears the image
        // drawable, then ButtonCooldowns.clearSlot runs for the slot.
        if (id == 0) {
            int idx2 = slot - 101;
            if (idx2 >= 0 && idx2 < s.buttons.length) {
                s.timers[idx2] = 0;
                ImageButton btn = s.buttons[idx2];
                ImageButton.ImageButtonStyle style0 = btn.getStyle();
                style0.imageUp = s.upDrawables[idx2];
                style0.imageDown = s.downDrawables[idx2];
                btn.setStyle(style0);
                btn.getImage().setDrawable(null);
                s.clearSlot(slot);
            }
        } else {
            int idx2 = slot - 101;
            if (idx2 >= 0 && idx2 < s.buttons.length) {
                s.timers[idx2] = id;
                ImageButton btn = s.buttons[idx2];

                Image scaledImage = btn.getImage();

                scaledImage.setScaling(Scaling.none);

                btn.getImageCell().expand().center();
                ImageButton.ImageButtonStyle style = btn.getStyle();
                // The icon's first frame is used; if the icon cannot be found, the idle images
                // stay.
                FrameAnimation2 animated = (Assets.iconLoaderInstance != null)
                        ? Assets.iconLoaderInstance.getIcon(id) : null;
                if (animated != null) {
                    TextureRegion region = animated.frameAt(0.0f);
                    TextureRegionDrawable drawable = new TextureRegionDrawable(region);
                    style.imageUp = drawable;
                    style.imageDown = drawable;
                } else {
                    Drawable up = s.upDrawables[idx2];
                    Drawable down = s.downDrawables[idx2];
                    style.imageUp = up;
                    style.imageDown = down;
                }
                btn.setStyle(style);
                btn.getImage().setSize(btn.getWidth(), btn.getHeight());
                btn.getImage().setPosition(0.0f, 0.0f);
                // Example: updateSlot(101, 40, 3) shows icon 40 on the first skill button and
                // disables it; a later call with usable 0 enables it again.
                if (amount > 0) {
                    btn.setDisabled(true);
                } else {
                    btn.setDisabled(false);
                }
            }
        }
    }

    public final void setBoardSlot(int index, int count, int usable) {
        this.slotPanel.showCooldown(index, count, usable);
    }

    /**
     * Needs exactly 16 ids; null or any other length is ignored. Ids 0..8 go to the slot buttons
     * and ids 9..15 to the equipment stacks.
     */
    public final void applySlotIds(int[] ids) {
        if (ids == null || ids.length != 16) return;

        System.arraycopy(ids, 0, this.slotIds, 0, 16);

        // the first nine ids fill the slot buttons, the remaining seven the bag icons
        for (int i = 0; i < 9; ++i) {
            int id = ids[i];
            ImageButton btn = this.slotButtons[i];
            ImageButton.ImageButtonStyle style = btn.getStyle();
            // An item the loader does not know falls back to the default images, the same as an
            // empty slot.
            if (id != 0) {
                AnimatedItem frame = (Assets.itemLoaderInstance != null)
                        ? Assets.itemLoaderInstance.getItem(id) : null;
                if (frame != null) {
                    AnimatedItem sf = frame;
                    sf.isAnimated();
                    TextureRegion region = sf.getFrame(0.0f);
                    TextureRegionDrawable drawable = new TextureRegionDrawable(region);
                    style.imageUp = drawable;
                    style.imageDown = drawable;
                } else {
                    style.imageUp = this.defaultUpImages[i];
                    style.imageDown = this.defaultDownImages[i];
                }
            } else {
                style.imageUp = this.defaultUpImages[i];
                style.imageDown = this.defaultDownImages[i];
            }
            btn.setStyle(style);
        }

        int size = this.config.tileSize;
        for (int i = 0; i < 7; ++i) {
            int id = ids[9 + i];
            Image img = this.bagIcons[i];
            if (id != 0) {
                AnimatedItem frame = (Assets.itemLoaderInstance != null)
                        ? Assets.itemLoaderInstance.getItem(id) : null;
                if (frame != null) {
                    AnimatedItem sf = frame;
                    sf.isAnimated();
                    TextureRegion region = sf.getFrame(0.0f);

                    img.setDrawable(new TextureRegionDrawable(region));
                    float regionW = (float) region.getRegionWidth();
                    float regionH = (float) region.getRegionHeight();
                    img.setSize(regionW, regionH);

                    img.setScaling(Scaling.none);
                    // Equipment icons are centred in a tile: a 24x20 region in a 32-pixel tile
                    // lands at (4, 6).
                    img.setPosition((size - regionW) / 2.0f,
                            (size - regionH) / 2.0f);
                } else {
                    img.setDrawable(null);
                }
            } else {
                img.setDrawable(null);
            }
        }
    }

    /**
     * Passes the layout values unchanged to Assets.buildMinimap, then points backgroundImage at
     * the rebuilt texture. If the texture comes back null, the old image stays.
     */
    public final void applyConfig(int w, int h, int cellW, int cellH,
                                  int x, int y, int centerX, int centerY, int flags, int width, int height) {
        Assets.buildMinimap(this.config, w, h, cellW, cellH, x, y, centerX, centerY, flags, width, height);
        Texture tex = Assets.minimapTexture;
        if (tex != null) {
            this.backgroundImage.setDrawable(new TextureRegionDrawable(new TextureRegion(tex)));
        }
    }
    /**
     * showDepot and leaveShop toggle these controls, so the map and request buttons ignore touches
     * while the depot is open.
     */
    private void setControlsTouchable(Touchable t) {
        if (plusButton != null) plusButton.setTouchable(t);
        if (minusButton != null) minusButton.setTouchable(t);
        if (centerButton3 != null) centerButton3.setTouchable(t);
        if (gridContainer != null) gridContainer.setTouchable(t);
        if (borderImage != null) borderImage.setTouchable(t);
        if (mapButton != null) mapButton.setTouchable(t);
        if (infoContainer != null) infoContainer.setTouchable(t);
    }

    /**
     * Hides the depot without sending a leave request, unlike leaveShop. Scroll focus is dropped
     * only if the depot pane held it.
     */
    public final void hidePanel() {
        if (overlayGroup2 != null) overlayGroup2.setVisible(false);
        expanded = false;
        if (stage != null && stage.getScrollFocus() == scrollPane) stage.setScrollFocus(null);
    }

    /**
     * The index is 1-based. Before showDepot has sized slotItemIds the call is dropped, and each
     * accepted update redraws every depot icon.
     */
    public final void setSlotValue(int index, int iconIndex) {
        if (slotItemIds == null || slotItemIds.length == 0) return;
        int i = index - 1;
        if (i >= 0 && i < slotItemIds.length) {
            slotItemIds[i] = iconIndex;
            refreshSlotIcons();
        }
    }

    protected final void layoutPanel3(float w, float h) {
        // True on Android or iOS unless the layout reports a phone-like device; a portrait stage
        // also makes the layout compact.
        boolean isMobile = !((Gdx.app.getType() != Application.ApplicationType.Android && Gdx.app.getType() != Application.ApplicationType.iOS) || LayoutConfig.isPhoneLike());
        boolean isPortrait = h > w;
        boolean useCompact = isMobile || isPortrait;
        compact = useCompact;

        // Runs only while the depot panel is visible.
        if (overlayGroup2 != null && overlayGroup2.isVisible()) {
            float uiScale = LayoutConfig.getUiScale();
            float slotSize = config.tileSize * (useCompact || LayoutConfig.isPhoneLike() ? config.densityScale : uiScale);
            float iconSize = useCompact ? LayoutConfig.getBaseWidth() : UiHelper.getMinSlotSize(config) * uiScale;
            float slotRow = slotSize;
            float gap = useCompact ? 6f : 6f * uiScale;
            float pad = useCompact ? 30f : 8f * uiScale;
            float actionH = useCompact ? iconSize * 0.8f : iconSize * 1.02f;
            float actionW = actionH * (Assets.closeButtonIdle != null ? ((float) Assets.closeButtonIdle.getWidth() / Math.max(1f, (float) Assets.closeButtonIdle.getHeight())) : 0.71875f);
            // Counts the slot rows that fit in 60 % of the stage height (65 % in compact mode),
            // clamped to 6..10 (3..10 in compact mode). Example: a 720-pixel stage with 32-pixel
            // slots on desktop gives 432 / 32 = 13, clamped to 10.
            int rawSlots = (int) Math.floor((h * (useCompact ? 0.65f : 0.60f)) / slotSize);
            int minSlots = useCompact ? 3 : 6;
            int maxSlots = 10;
            int slotCount = Math.max(minSlots, Math.min(maxSlots, rawSlots));
            // Seven columns plus a scrollbar margin. Outside compact mode, at a UI scale other
            // than 1, the sum is shrunk by 3 %.
            float gridW = columnCount * slotSize;
            float scrollPad = useCompact ? 45f : 20f * uiScale;
            float gridW2 = (useCompact || uiScale == 1f) ? (gridW + scrollPad) : (gridW + scrollPad) * 0.97f;
            if (useCompact || uiScale == 1f) {
                pageTitleLabel.setFontScale(1f);
            } else {
                pageTitleLabel.setFontScale(uiScale > 1f ? 1.15f : 1f);
            }
            pageTitleLabel.pack();
            float titleW = pageTitleLabel.getWidth();
            float headerH = iconSize;
            float scrollH = slotCount * slotSize;
            float offset = useCompact ? 1f : uiScale;
            float basePanW = gridW2 + 2f * pad;
            // On desktop at scale 1 the panel widens until the title fits with a button-sized
            // margin on each side.
            if (!useCompact && uiScale == 1f) {
                float minPanW = titleW + 2f * (actionW + 8f * offset);
                if (basePanW < minPanW) basePanW = minPanW;
            }
            // Height adds the header, the scroll area and the page-button row, separated by gaps,
            // plus padding at top and bottom.
            float basePanH = headerH + gap + scrollH + gap + slotRow + 2f * pad;
            float panW, panH, panX, panY;
            if (useCompact) {
                boolean fullW = !isPortrait;
                float offY;
                float offX;
                // In compact landscape the panel is centred between World's left and right insets.
                // In compact portrait it starts offY above the bottom: 32-pixel tiles at density 1
                // give (96 + 4) * 2 + 28 = 228.
                if (fullW) {
                    offX = World.leftInset;
                    w = World.rightInset - World.leftInset;
                    offY = 0f;
                } else {
                    offY = (3f * (config.tileSize * config.densityScale) + 4f) * 2f + 28f;
                    offX = 0f;
                }
                float availH = (h - offY) * 0.95f;
                float desiredW = Math.min(basePanW, w * 0.95f);
                panH = Math.min(basePanH, availH);
                panX = offX + (w - desiredW) * 0.5f;
                panY = offY + (h - offY - panH) * 0.5f;
                panW = desiredW;
            } else {
                panW = Math.min(basePanW, w * 0.95f);
                panH = Math.min(basePanH, h * 0.95f);
                panX = (w - panW) * 0.5f;
                panY = (h - panH) * 0.5f;
            }
            // The bounds are rounded to whole pixels before being applied.
            panX = Math.round(panX);
            panY = Math.round(panY);
            panW = Math.round(panW);
            panH = Math.round(panH);
            overlayGroup2.setBounds(panX, panY, panW, panH);

            depotBackground.setBounds(0f, 0f, panW, panH);
            float contentPad = pad;
            float contentW = panW - 2f * contentPad;
            float headerX = contentPad;
            float headerY = panH - contentPad - headerH;
            depotFrame.setBounds(headerX, headerY, contentW, headerH);
            actionButton.setSize(actionW, actionH);
            // In compact mode the close button moves 15 pixels left. Otherwise it moves half the
            // padding to the right, into the margin.
            float actionOffset = useCompact ? 15f : -pad / 2f;
            actionButton.setPosition(panW - contentPad - actionW - actionOffset, headerY + (headerH - actionH) / 2f);

            float outerGap = 6f * offset;
            // The title gets the space left after the close button's width, offset and gap are
            // reserved on both sides, and never less than 40 pixels.
            float titleSpace = contentW - (actionW + Math.abs(actionOffset) + outerGap) * 2f;
            float titleW2 = Math.max(40f, Math.min(titleW, titleSpace));
            pageTitleLabel.setSize(titleW2, headerH);
            pageTitleLabel.setPosition(headerX + (contentW - titleW2) * 0.5f, headerY);

            float slotX = contentPad;
            float slotY = contentPad;
            float scrollX = slotSize * 1.5f;
            float scrollY = slotSize * 1.5f;
            float scrollAvail = gridW2;
            float listX = slotX;
            if (contentW > scrollAvail) {
                listX += (contentW - scrollAvail) * 0.5f;
            }
            // The page buttons share the bottom row, previous at the left and next at the right.
            // Each is 80 % of the row high and centred in it vertically.
            leftButton.setSize(scrollX, slotRow * 0.8f);
            leftButton.setPosition(slotX, slotY + (slotRow - (slotRow * 0.8f)) / 2f);
            // On page 0 the previous button ignores touches and is drawn at 35 % alpha.
            leftButton.setTouchable(pageIndex <= 0 ? Touchable.disabled : Touchable.enabled);
            leftButton.getColor().a = pageIndex <= 0 ? 0.35f : 1f;
            nextButton.setSize(scrollY, slotRow * 0.8f);
            nextButton.setPosition(slotX + contentW - scrollY, slotY + (slotRow - (slotRow * 0.8f)) / 2f);

            float listY = slotY + slotRow + gap;
            float listW = gridW2;
            // The slot list fills the space between the page-button row and the header. When the
            // content is wider than the grid it is centred horizontally.
            float listH = headerY - listY - gap;
            scrollPane.setBounds(listX, listY, listW, listH);
            scrollPane.setScrollingDisabled(true, false);
            scrollPane.invalidate();
            scrollPane.layout();
            slotTable.invalidateHierarchy();
            slotTable.layout();
            // The header, title and close button are raised above the list after every layout.
            depotFrame.toFront();
            pageTitleLabel.toFront();
            actionButton.toFront();
        }
    }

    private void rebuildDragAndDrop() {
        // A missing or empty depot grid returns before anything is cleared, so existing sources
        // and targets stay as they were.
        if (dragAndDrop == null || extraButtons == null || extraButtons.length == 0) return;
        if (!dragEnabled) { dragAndDrop.clear(); return; }
        dragAndDrop.clear();
        // Slot buttons 1..9 accept drops and also act as sources, and equipment stacks 10..16 are
        // sources only. Each depot slot is both a target and a source, given its 0-based index and
        // its 1-based number.
        for (int i = 0; i < 9; i++) dragAndDrop.addTarget(new DepotDropTarget(this, slotButtons[i], i + 1));
        int[] backpackSlots = {10, 11, 12, 13, 14, 15, 16};
        for (int i = 0; i < backpackSlots.length; i++) {
            dragAndDrop.addSource(new DepotDragSource(this, slotStacks[backpackSlots[i] - 10], backpackSlots[i]));
        }
        for (int i = 0; i < 9; i++) dragAndDrop.addSource(new BackpackDragSource(this, slotButtons[i], i + 1));
        for (int i = 0; i < extraButtons.length; i++) {
            dragAndDrop.addTarget(new DepotDropTarget2(this, extraButtons[i], i, i + 1));
            dragAndDrop.addSource(new DepotDragSource2(this, extraButtons[i], i, i + 1));
        }
    }

    protected final boolean isMinimapVisible() {
        return contentGroup != null && contentGroup.isVisible();
    }

    /**
     * Hides the overlay if it is showing; otherwise opens it centred on the player. The layout
     * pass runs before redrawMap so contentGroup2 already has its final width when the marker is
     * placed.
     */
    public final void toggleMinimap() {
        if (isMinimapVisible()) { hideMinimap(); return; }
        buildMinimap();
        backdrop.setVisible(true);
        contentGroup.setVisible(true);
        backdrop.toFront();
        contentGroup.toFront();
        floor = config.posZ;
        centerX = config.posX;
        centerY = config.posY;
        layoutPanel(stage.getWidth(), stage.getHeight());
        redrawMap();
    }

    final void hideMinimap() {
        if (contentGroup != null) contentGroup.setVisible(false);
        if (backdrop != null) backdrop.setVisible(false);
    }

    private void buildMinimap() {
        // Runs once. After the first call contentGroup is set, so every later call returns here.
        if (contentGroup != null) return;

        if (clearDrawable == null) clearDrawable = solidDrawable(0f, 0f, 0f, 0f);

        // A dark grey 1x1 drawable stands behind the button backgrounds only when the grid patches
        // are not loaded.
        if (buttonDrawable == null) {
            TextureRegionDrawable fallback = solidDrawable(0.18f, 0.18f, 0.18f, 0.95f);
            Drawable n = Assets.gridIdlePatch != null ? Assets.gridIdlePatch : fallback;
            buttonDrawable = n;
            Drawable a = Assets.gridActivePatch != null ? Assets.gridActivePatch : buttonDrawable;
            pressedBg = a;
        }

        if (backgroundPatch == null) {
            backgroundPatch = new NinePatchDrawable(Assets.mainmenuBackdrop);
        }

        if (borderPatch == null) {
            borderPatch = new NinePatchDrawable(Assets.headerBackdrop);
        }

        backdrop = new Actor();
        backdrop.setTouchable(Touchable.enabled);
        backdrop.addListener(new ConsumeInputListener(this));
        backdrop.setVisible(false);
        stage.addActor(backdrop);

        contentGroup = new Group();
        contentGroup.setVisible(false);
        contentGroup.setTouchable(Touchable.enabled);
        stage.addActor(contentGroup);

        backgroundImage2 = new Image(backgroundPatch);
        contentGroup.addActor(backgroundImage2);

        borderFrame = new Image(borderPatch);
        contentGroup.addActor(borderFrame);

        mapLabel = new Label(Assets.translate(config.language, "id_minimap"), new Label.LabelStyle(Assets.fontFor(null), Color.WHITE));
        mapLabel.setAlignment(Align.center);
        mapLabel.setEllipsis(true);
        contentGroup.addActor(mapLabel);

        // 35 already lies within 5..60, so the default of 40 applies only when radius was set
        // outside that range.
        int defaultRadius = MathUtils.clamp(40, 5, 60);
        if (radius < 5 || radius > 60) radius = defaultRadius;

        contentGroup2 = new Group();
        contentGroup.addActor(contentGroup2);

        // recreateTexture sizes highlightPixmap and mapTexture for the radius; the drawable made
        // from it has its region flipped vertically.
        recreateTexture();
        if (mapDrawable == null) {
            TextureRegion region = new TextureRegion(mapTexture);
            region.flip(false, true);
            mapDrawable = new TextureRegionDrawable(region);
        }

        // closeImage is the map picture itself: Scaling.fill makes it cover contentGroup2, and
        // PanTouchListener is attached to it below.
        closeImage = new Image(mapDrawable);
        closeImage.setScaling(Scaling.fill);
        contentGroup2.addActor(closeImage);

        markerGroup = new Group();
        markerGroup.setTouchable(Touchable.enabled);
        contentGroup2.addActor(markerGroup);

        TextureRegionDrawable closeUp = toDrawable(Assets.closeButtonIdle);
        TextureRegionDrawable closeDown = toDrawable(Assets.closeButtonActive);
        ImageButton.ImageButtonStyle closeStyle = new ImageButton.ImageButtonStyle();
        closeStyle.imageUp = closeUp;
        closeStyle.imageDown = closeDown;
        closeButton = new ImageButton(closeStyle);
        closeButton.getImage().setScaling(Scaling.fit);
        closeButton.getImageCell().pad(0f).expand().fill();
        closeButton.addListener(new ActionClickListener3(this));
        contentGroup.addActor(closeButton);

        // Trim a one-pixel border off the magnifier icon
        TextureRegion magnifierRegion = Assets.contextLookMagnifier != null ? new TextureRegion(Assets.contextLookMagnifier) : null;
        if (magnifierRegion != null && magnifierRegion.getRegionWidth() > 2 && magnifierRegion.getRegionHeight() > 2) {
            magnifierRegion.setRegion(magnifierRegion.getRegionX() + 1, magnifierRegion.getRegionY() + 1, magnifierRegion.getRegionWidth() - 2, magnifierRegion.getRegionHeight() - 2);
        }
        TextureRegionDrawable magnifierDrawable = magnifierRegion != null ? new TextureRegionDrawable(magnifierRegion) : null;

        // The centre button sits inside markerGroup, with the grid patches as its background and
        // the trimmed magnifier as its image.
        centerButton2 = createButton(buttonDrawable, pressedBg, magnifierDrawable);
        centerButton2.addListener(new ZoomClickListener(this));
        markerGroup.addActor(centerButton2);

        if (Assets.minimapPlayer != null) {
            playerMarker = new Image(new TextureRegionDrawable(new TextureRegion(Assets.minimapPlayer)));
            playerMarker.setScaling(Scaling.none);
        } else {
            // The fallback marker is a 7x7 black square with a 5x5 white centre, filtered with
            // Nearest so it stays sharp when scaled.
            Pixmap pix = new Pixmap(7, 7, Pixmap.Format.RGBA8888);
            pix.setColor(0f, 0f, 0f, 1f);
            pix.fill();
            pix.setColor(1f, 1f, 1f, 1f);
            pix.fillRectangle(1, 1, 5, 5);
            Texture tex = new Texture(pix);
            tex.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
            pix.dispose();
            playerMarker = new Image(new TextureRegionDrawable(new TextureRegion(tex)));
        }
        contentGroup2.addActor(playerMarker);

        if (highlight == null) {
            highlight = new Image(createPingDrawable());
            highlight.setVisible(false);
            highlight.setTouchable(Touchable.disabled);
            contentGroup2.addActor(highlight);
            // After both toBack calls the map picture is lowest in contentGroup2 and the ping
            // circle sits just above it.
            highlight.toBack();
            closeImage.toBack();
        }

        closeImage.setTouchable(Touchable.enabled);
        closeImage.addListener(new PanTouchListener(this));

        redrawMap();
    }

    /**
     * Uses Manhattan distance from the player: dx 20 and dy 15 give 35, which passes the default
     * 30. Being on another layer always counts as moved, and a brushSize of 0 or less never does.
     */
    final boolean hasMovedBeyondThreshold(IntTriple worldPos) {
        if (brushSize <= 0) return false;
        if (worldPos.z != config.posZ) return true;
        int dx = Math.abs(worldPos.x - config.posX);
        int dy = Math.abs(worldPos.y - config.posY);
        return (dx + dy) > brushSize;
    }

    /**
     * Recentres on the player, then fades in over 0.08 s, holds 0.28 s, fades out over 0.28 s and
     * hides. clearActions restarts the sequence if a ping is already running.
     */
    final void showPing() {
        if (highlight == null) return;
        floor = config.posZ;
        centerX = config.posX;
        centerY = config.posY;
        redrawMap();
        highlight.clearActions();
        highlight.setVisible(true);
        highlight.getColor().a = 0f;
        highlight.addAction(Actions.sequence(
                Actions.fadeIn(0.08f),
                Actions.delay(0.28f),
                Actions.fadeOut(0.28f),
                Actions.visible(false)
        ));
    }

    // Translucent filled circle with a brighter outline
    private static Drawable createPingDrawable() {
        // Draws a 128-pixel square with a circle of radius 62, filled at 12 % alpha and outlined
        // at 35 %, and uses Linear filtering for smooth scaling. Each call creates a new texture.
        int size = 128;
        Pixmap pix = new Pixmap(size, size, Pixmap.Format.RGBA8888);
        pix.setColor(1f, 1f, 1f, 0f);
        pix.fill();
        pix.setColor(1f, 1f, 1f, 0.12f);
        pix.fillCircle(size / 2, size / 2, (size / 2) - 2);
        pix.setColor(1f, 1f, 1f, 0.35f);
        pix.drawCircle(size / 2, size / 2, (size / 2) - 2);
        Texture tex = new Texture(pix);
        tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        pix.dispose();
        return new TextureRegionDrawable(new TextureRegion(tex));
    }


    /**
     * Trata o botão "voltar". Retorna true quando o evento foi consumido.
     */
    public final boolean handleBack() {
        // One step per press, checked in this order: a locked dialog swallows the key, then the
        // overlay map, the depot, a slot popup, a pending action and finally any open dialog
        // closes.
        if (locked && dialogOpen) return true;
        if (isMinimapVisible())  { hideMinimap();  return true; }
        if (isShown())           { leaveShop();    return true; }
        if (menuGroup != null)   { hidePopup();    return true; }
        if (actionPending) {
            if (onDone != null) onDone.run();
            actionPending = false;
            return true;
        }
        if (Dialogs.isOpen())    { Dialogs.dismiss(); return true; }
        return false;
    }

    /**
     * The dialog does not close itself. Choosing yes runs doLogout, which resets all dialogs.
     */
    protected final void confirmLogout() {
        MenuBuilder builder = Dialogs.newMenuBuilder(config);
        builder.title = Assets.translate(config.language, "id_sure_header");
        MenuBuilder withSummary = builder.setSummary(Assets.translate(config.language, "id_sure_save_and_logout_text"));
        withSummary.autoClose = false;
        Dialog confirm = withSummary.setButtons(Assets.translate(config.language, "id_yes"),
                Assets.translate(config.language, "id_no"),
                this::doLogout, null)
            .build();
        Dialogs.show(stage, confirm);
    }

    private void doLogout() {
        // logoutPending is never cleared here, so repeated confirmations send the logout only
        // once.
        if (logoutPending) return;
        logoutPending = true;
        Dialogs.reset();
        try {
            if (connection != null) {
                // The session cache is flushed and reset before the logout packet, code 20, is
                // written.
                SessionCache.flush();
                SessionCache.reset();
                PacketWriter packet = new PacketWriter();
                packet.writeByte(20);
                connection.send(packet.toBytes());
            }
        }
        catch (IOException e) { Gdx.app.error("Net", "Falha ao enviar logout", e); }
        // The disconnect runs even if sending failed, and any exception it throws is ignored.
        try { if (connection != null) connection.disconnect(); } catch (Exception ignored) {}
        // The screen switch is posted to the next frame instead of running inside the dialog
        // callback.
        Gdx.app.postRunnable(() -> context.setScreen(new MenuScreen(context)));
        // The game screen left behind is freed; its dispose also clears the Discord activity.
        if (world != null) Gdx.app.postRunnable(world::dispose);
    }

    // -----------------------------------------------------------------------
    // Flags de status
    // -----------------------------------------------------------------------
    public final void applyStatusFlags(int flags) {
        // Atualiza os slots de status
        setSlotFromFlags(0, flags, 8, 12);
        // Slot 0 follows bit 0x8 with frame 12, and slot 2 follows bit 0x100 with frame 6; a clear
        // bit hides its slot.
        setSlotFromFlags(2, flags, 256,    6);
        // ambos os bits -> ícone combinado (índice 5)
        boolean  hasted   = (flags & 0x40) != 0;
        boolean  pzStatus = (flags & 0x80) != 0;
        if (hasted && pzStatus)
            setSlotIcon(3, true, 5);
        else if (hasted)
            setSlotIcon(3, true, 3);
        else if (pzStatus)
            setSlotIcon(3, true, 4);
        else
            setSlotIcon(3, false, -1);

        // oculta o slot 1 (fora do modo compacto) e o slot 4
        if (!compact && slotContainers.size() > 1)
            ((Container) slotContainers.get(1)).setVisible(false);
        if (slotContainers.size() > 4)
            ((Container) slotContainers.get(4)).setVisible(false);

        // emote bar
        boolean hasEmote = (flags & 0x10) != 0;
        // Bit 0x10 shows the emote bar and brings it in front of the anchor it overlays.
        if (emoteBar != null) {
            emoteBar.setVisible(hasEmote);
            if (hasEmote) emoteBar.toFront();
        }

        // ícone de status
        int    iconFrame = -1;
        final int finalFlags = flags;
        // The first match wins, tested in the order 0x200, 2, 4, 1. Flags 6 give frame 2, because
        // bit 2 is tested before bit 4.
        if      ((finalFlags & 0x200) != 0) iconFrame = 7;
        else if ((finalFlags & 2)     != 0) iconFrame = 2;
        else if ((finalFlags & 4)     != 0) iconFrame = 1;
        else if ((finalFlags & 1)     != 0) iconFrame = 0;

        // The icon in the currency row shows the chosen frame. It is hidden when no bit matched or
        // the frame lies past the loaded frames.
        if (iconImage != null) {
            if (iconFrame != -1 && iconFrame < Assets.statusIconFrames.length) {
                iconImage.setDrawable(new TextureRegionDrawable(Assets.statusIconFrames[iconFrame]));
                iconImage.setVisible(true);
            } else {
                iconImage.setDrawable(null);
                iconImage.setVisible(false);
            }
        }
        // In compact mode slot 1 carries the same icon, so it is visible only when a frame was
        // chosen.
        if (compact && slotContainers.size() > 1) {
            Container slotC = (Container) slotContainers.get(1);
            Image slotImg   = (Image) slotC.getActor();
            if (iconFrame != -1 && iconFrame < Assets.statusIconFrames.length) {
                slotImg.setDrawable(new TextureRegionDrawable(Assets.statusIconFrames[iconFrame]));
                slotImg.setSize(23, 23);
                slotC.setVisible(true);
            } else {
                slotImg.setDrawable(null);
                slotC.setVisible(false);
            }
        }
        // Bits 0x2 and 0x1 are also copied into config.fullscreen and config.vsyncEnabled on every
        // call.
        if (config != null) config.fullscreen = (flags & 0x02) != 0;
        if (config != null) config.vsyncEnabled = (flags & 0x01) != 0;

        // Visibility changed above, so the visible containers are packed again from the left.
        layoutSlots();
    }

    private void setSlotFromFlags(int index, int flags, int flagBit, int frameIdx) {
        setSlotIcon(index, (flags & flagBit) != 0, frameIdx);
    }

    private void setSlotIcon(int index, boolean active, int frameIdx) {
        // Indices past the list are ignored. When the slot is inactive only its visibility
        // changes, so the last drawable stays until the slot is shown again.
        if (index >= slotContainers.size()) return;
        Container slotC = (Container) slotContainers.get(index);
        Image  img   = (Image) slotC.getActor();
        if (active && frameIdx >= 0 && frameIdx < Assets.statusIconFrames.length) {
            TextureRegion tr = Assets.statusIconFrames[frameIdx];
            img.setDrawable(new TextureRegionDrawable(tr));
            img.setSize(23, 23);
        }
        slotC.setVisible(active);
    }

    protected void layoutSlots() {
        if (anchorImage2 == null) return;
        // Same row as layoutPanel: 27 plus slotSpacing (2) below anchorImage2, with icons 29
        // pixels apart starting 6 pixels in.
        float slotY = anchorImage2.getY() - 27 - slotSpacing;
        float curX  = anchorImage2.getX() + 6f;
        for (Container c : (List<Container>) slotContainers) {
            if (c == null || !c.isVisible()) continue;
            c.setPosition(curX, slotY);
            curX += 27 + slotSpacing;
        }
    }

    // -----------------------------------------------------------------------
    // Mensagens de chat
    // -----------------------------------------------------------------------
    public void addLocalMessage(String msg) {
        // Shows the line only if local mode is current: normally by appending one label, but when
        // the 26th line pushes the oldest out, the log is rebuilt so the dropped line disappears
        // too. The three other add methods work the same way for their own mode.
        String formatted = formatChatPrefix(msg, ChatMode.LOCAL);
        localHistory.add(formatted);
        if (localHistory.size() > 25) {
            localHistory.remove(0);
            if (chatMode == ChatMode.LOCAL) rebuildLog();
        } else if (chatMode == ChatMode.LOCAL) {
            appendLogLabel(formatted);
        }
    }

    public void addPrivateMessage(String msg) {
        String formatted = formatChatPrefix(msg, ChatMode.PRIVATE);
        privateHistory.add(formatted);
        if (privateHistory.size() > 25) {
            privateHistory.remove(0);
            if (chatMode == ChatMode.PRIVATE) rebuildLog();
        } else if (chatMode == ChatMode.PRIVATE) {
            appendLogLabel(formatted);
        }
    }

    public void addGuildMessage(String msg) {
        String formatted = formatChatPrefix(msg, ChatMode.GUILD);
        guildHistory.add(formatted);
        if (guildHistory.size() > 25) {
            guildHistory.remove(0);
            if (chatMode == ChatMode.GUILD) rebuildLog();
        } else if (chatMode == ChatMode.GUILD) {
            appendLogLabel(formatted);
        }
    }

    public void addGlobalMessage(String msg) {
        String formatted = formatChatPrefix(msg, ChatMode.GLOBAL);
        globalHistory.add(formatted);
        if (globalHistory.size() > 25) {
            globalHistory.remove(0);
            if (chatMode == ChatMode.GLOBAL) rebuildLog();
        } else if (chatMode == ChatMode.GLOBAL) {
            appendLogLabel(formatted);
        }
    }

    private void appendLogLabel(String msg) {
        if (logTable == null) return;
        Label lbl = UiHelper.createLabel(msg, Color.WHITE, true, Align.left);
        // Markup is switched on for the label's font so the colour tags added by formatChatPrefix
        // render instead of showing as text.
        lbl.getStyle().font.getData().markupEnabled = true;
        lbl.setText(msg);
        lbl.setWrap(true);
        lbl.setAlignment(Align.left);
        // Each line is 25 pixels narrower than the pane, which leaves room for the scrollbar, and
        // wraps within that width.
        logTable.add(lbl).width(listPane.getWidth() - 25f).expandX().fillX().left().padBottom(2f).row();
        logTable.layout();

        // The view follows new lines only when it is already within 5 % of the bottom, so
        // scrolling back through older lines is not interrupted.
        if (listPane.getScrollPercentY() >= 0.95f) {
            listPane.layout();
            listPane.setScrollPercentY(1f);
        }
    }

    public final void sendInput(String msg) {
        // After trimming, colour tags such as [#00ff00] or [RED] are removed, so "[#00ff00]hi "
        // becomes "hi". An empty result sends nothing.
        String text = msg.trim().replaceAll("\\[(#[0-9a-fA-F]{6}|[a-zA-Z]+)\\]", "");
        if (text.isEmpty()) return;

        // While private mode awaits a partner, the line becomes the partner name, cut to 15
        // characters, and nothing is sent.
        if (chatMode == ChatMode.PRIVATE && awaitingName) {
            if (text.length() > 15) text = text.substring(0, 15);
            this.label    = text;
            this.awaitingName = false;
            Assets.setLabelText(privateTitle, Assets.translate(config.language, "id_chat_with") + ": " + label);
            updatePrivatePanel();
            layoutPanel(stage.getWidth(), stage.getHeight());
            inputField.setText("");
            refreshPrompt();
            updatePromptVisibility();
            stage.setKeyboardFocus(inputField);
            return;
        }

        // Private mode without a partner switches to name entry and drops the typed line.
        if (chatMode == ChatMode.PRIVATE && (label == null || label.trim().isEmpty())) {
            this.awaitingName = true;
            inputField.setText("");
            refreshPrompt();
            updatePromptVisibility();
            updatePrivatePanel();
            stage.setKeyboardFocus(inputField);
            return;
        }

        // Every mode echoes the line locally, prefixed with config.characterName, before sending.
        // Send failures are swallowed, so the echo stays either way.
        switch (chatMode) {
            case GLOBAL:
                addGlobalMessage(config.characterName + ": " + text);
                try { connection.sendChat("World", text); } catch (Exception ignored) {}
                break;
            case LOCAL: {
                addLocalMessage(config.characterName + ": " + text);
                try {
                    PacketWriter packet = new PacketWriter();
                    packet.writeByte(150);
                    packet.writeString(text);
                    connection.send(packet.toBytes());
                    // The speech line is set after the send inside the same try, so a failed send
                    // skips it.
                    chatLog.setSpeech(config.characterName, text, 0); } catch (Exception ignored) {}
                break;
            }
            case PRIVATE:
                addPrivateMessage(config.characterName + ": " + text);
                try { connection.sendChat(this.label, text); } catch (Exception ignored) {}
                break;
            case GUILD: {
                addGuildMessage(config.characterName + ": " + text);
                try { connection.sendChat("*g", text); } catch (Exception ignored) {}
                break;
            }
        }

        // After any send the field is cleared and keeps keyboard focus for the next line.
        inputField.setText("");
        refreshPrompt();
        updatePromptVisibility();
        stage.setKeyboardFocus(inputField);
    }

    // -----------------------------------------------------------------------
    // Helpers de UI genéricos
    // -----------------------------------------------------------------------
    static boolean isDescendant(Actor actor, Actor potentialAncestor) {
        // Walks parent links upward from actor, so an actor counts as a descendant of itself.
        if (actor == null || potentialAncestor == null) return false;
        Actor curr = actor;
        while (curr != null) {
            if (curr == potentialAncestor) return true;
            curr = curr.getParent();
        }
        return false;
    }

    // -----------------------------------------------------------------------
    // Texto de instrução do campo de entrada
    // -----------------------------------------------------------------------
    protected final void refreshPrompt() {
        if (inputPrompt == null) return;
        // The hint is the name prompt while a private partner name is awaited and the message
        // prompt otherwise. Both the overlay label and the field's message text get it, and
        // updateInputStyle then matches the font to it.
        String text = (chatMode == ChatMode.PRIVATE && awaitingName)
            ? Assets.translate(config.language, "id_enter_name")
            : Assets.translate(config.language, "id_enter_message");
        Assets.setLabelText(inputPrompt, text);
        if (inputField != null) {
            inputField.setMessageText(text);
            inputField.invalidate();
        }
        updateInputStyle();
    }

    // -----------------------------------------------------------------------
    // Log de chat visível?
    // -----------------------------------------------------------------------
    public final boolean isLogVisible() {
        return (chatPanel2 != null && chatPanel2.isVisible());
    }

    final void updateInputStyle() {
        if (inputField == null || fieldStyle == null || focusFieldStyle == null) return;

        String text = inputField.getText();
        if (text == null) text = "";
        String hint = inputPrompt != null ? inputPrompt.getText().toString() : "";
        if (hint == null) hint = "";
        // The font is chosen for the typed text, or for the hint when the field is empty.
        String txt = !text.isEmpty() ? text : hint;

        BitmapFont font = Assets.fontFor(txt);

        boolean changed = false;
        // Each style is copied before its font changes, so the previous style objects stay
        // untouched. The field switches to the copy for its current focus state only when a font
        // actually changed.
        if (fieldStyle.font != font || fieldStyle.messageFont != font) {
            TextField.TextFieldStyle s1 = new TextField.TextFieldStyle(fieldStyle);
            s1.font        = font;
            s1.messageFont = font;
            fieldStyle     = s1;
            changed        = true;
        }
        if (focusFieldStyle.font != font || focusFieldStyle.messageFont != font) {
            TextField.TextFieldStyle s2 = new TextField.TextFieldStyle(focusFieldStyle);
            s2.font        = font;
            s2.messageFont = font;
            focusFieldStyle = s2;
            changed         = true;
        }

        if (changed) {
            inputField.setStyle(inputField.hasKeyboardFocus() ? focusFieldStyle : fieldStyle);
            inputField.invalidate();
        }
    }

    protected void updatePromptVisibility() {
        if (inputPrompt == null || inputField == null) return;
        // The overlay prompt is visible only while the field holds no text.
        inputPrompt.setVisible(inputField.getText().isEmpty());
    }

    protected void updateScrollArrows() {
        // Both indicators hide when the panel or pane is hidden, or when the tool column fits and
        // the scroll range is 1 pixel or less.
        if (cursorPreviewA == null || cursorPreviewB == null || buttonScroll == null) return;
        if (!chatPanel2.isVisible() || !buttonScroll.isVisible()) {
            cursorPreviewA.setVisible(false);
            cursorPreviewB.setVisible(false);
            return;
        }
        if (buttonScroll.getMaxY() <= 1f) {
            cursorPreviewA.setVisible(false);
            cursorPreviewB.setVisible(false);
            return;
        }
        // Exactly one indicator shows. A, placed at the bottom edge, shows until the list reaches
        // its bottom; after that B, the flipped copy, shows at the top edge.
        boolean atBottom = buttonScroll.isBottomEdge();
        cursorPreviewA.setVisible(!atBottom);
        cursorPreviewB.setVisible(atBottom);
        float scaledH = buttonScroll.getHeight() * buttonScroll.getScaleY();
        float arrowW  = cursorPreviewA.getWidth();
        float arrowH  = cursorPreviewA.getHeight();

        // centraliza as setas em relação ao widget da rolagem, se houver
        float labelCenterX;
        Actor channelLabel = buttonScroll.getWidget();
        if (channelLabel != null) {
            // The centre of the scrolled content is carried through stage coordinates into
            // chatPanel2's space. Without content the pane's own centre is used.
            dragStart.set(channelLabel.getWidth() / 2f, 0);
            channelLabel.localToStageCoordinates(dragStart);
            chatPanel2.stageToLocalCoordinates(dragStart);
            labelCenterX = dragStart.x - (arrowW / 2f);
        } else {
            labelCenterX = buttonScroll.getX()
                + ((buttonScroll.getWidth() * buttonScroll.getScaleX()) - arrowW) / 2f;
        }

        cursorPreviewA.setPosition(Math.round(labelCenterX), Math.round(buttonScroll.getY() + 1f));
        cursorPreviewB.setPosition(Math.round(labelCenterX), Math.round(buttonScroll.getY() + scaledH - arrowH - 1f));
        cursorPreviewA.toFront();
        cursorPreviewB.toFront();
    }

    // -----------------------------------------------------------------------
    // Chat / entrada de texto
    // -----------------------------------------------------------------------
    public void openPrivateChat(String player) {
        // Opens the panel in private mode with the given partner, checks the matching mode button,
        // rebuilds the log from privateHistory and gives focus to an enabled input. dirty2 makes
        // later showChat calls reopen the input.
        if (!chatPanel2.isVisible()) chatPanel2.setVisible(true);
        this.chatMode = ChatMode.PRIVATE;
        this.fillButton.setChecked(true);
        this.label = player;
        this.privateTitle.setText(Assets.translate(config.language, "id_chat_with") + ": " + player);
        rebuildLog();
        this.awaitingName = false;
        inputField.setText("");
        inputStack.setVisible(true);
        inputField.setVisible(true);
        inputField.setDisabled(false);
        refreshPrompt();
        updatePromptVisibility();
        updatePrivatePanel();
        stage.setKeyboardFocus(inputField);
        dirty2 = true;
    }

    final void rebuildLog() {
        // Replaces the log with the current mode's history and scrolls to the last line.
        // updateVisualScroll jumps there without the smooth scroll.
        logTable.clear();
        List src;
        switch (chatMode) {
            case LOCAL:   src = localHistory;   break;
            case PRIVATE: src = privateHistory; break;
            case GUILD:   src = guildHistory;   break;
            case GLOBAL:  src = globalHistory;  break;
            default:      src = localHistory;   break;
        }
        for (Object o : src) appendLogLabel((String) o);
        logTable.pack();
        listPane.layout();
        listPane.setScrollPercentY(1f);
        listPane.updateVisualScroll();
    }

    public void showChat() {
        chatPanel2.setVisible(true);
        rebuildLog();
        // The input reopens only if it was open when the panel was last hidden. Otherwise the
        // field is disabled and keyboard focus is cleared.
        if (dirty2) {
            inputStack.setVisible(true);
            inputField.setVisible(true);
            inputField.setDisabled(false);
            stage.setKeyboardFocus(inputField);
        } else {
            inputStack.setVisible(false);
            inputField.setVisible(true);
            inputField.setDisabled(true);
            stage.setKeyboardFocus(null);
        }
        refreshPrompt();
        updatePromptVisibility();
        updatePrivatePanel();
        layoutPanel(stage.getWidth(), stage.getHeight());
    }

    public void hideChat() {
        // Returning early when both are hidden keeps a second hide from overwriting dirty2.
        if (!chatPanel2.isVisible() && !inputStack.isVisible()) return;
        // The input row's visibility is recorded before it is hidden, so showChat can restore it.
        dirty2 = inputStack.isVisible();
        chatPanel2.setVisible(false);
        inputStack.setVisible(false);
        inputField.setVisible(true);
        inputField.setDisabled(true);
        stage.setKeyboardFocus(null);
        refreshPrompt();
        updatePromptVisibility();
        updatePrivatePanel();
    }

    protected void focusInput() {
        activateInput();
    }

    public void activateInput() {
        inputStack.setVisible(true);
        inputField.setVisible(true);
        inputField.setDisabled(false);
        refreshPrompt();
        updatePromptVisibility();
        updatePrivatePanel();
        stage.setKeyboardFocus(inputField);
        dirty2 = true;
        layoutPanel(stage.getWidth(), stage.getHeight());
    }

    public void deactivateInput() {
        stage.setKeyboardFocus(null);
        inputStack.setVisible(false);
        inputField.setVisible(true);
        inputField.setDisabled(true);
        dirty2 = false;
        refreshPrompt();
        updatePromptVisibility();
        updatePrivatePanel();
    }

    protected void updatePrivatePanel() {
        // The partner box shows only when the input row is visible, private mode is current, a
        // partner name is set and no name entry is pending.
        boolean show = (inputStack != null && inputStack.isVisible())
            && chatMode == ChatMode.PRIVATE
            && (label != null && !awaitingName);
        if (privatePanel != null) privatePanel.setVisible(show);
    }

    // -----------------------------------------------------------------------
    // Menu principal
    // -----------------------------------------------------------------------
    final void showMenu() {
        // Three entries send action codes 0x0D, 0x0E and 0x0F, each with a first argument of 0.
        // The options and logout entries open their own dialogs, and the dialog closes on a
        // choice.
        MenuBuilder builder = Dialogs.newMenuBuilder(config);
        builder.title = Assets.translate(config.language, "id_showmenu_tooltip");
        builder.autoClose = true;
        Dialog dialog = builder
            .addAction(1, Assets.translate(config.language, "id_premium"), 617, () -> connection.sendAction(0, 0x0D))
            .addAction(2, Assets.translate(config.language, "id_characterinfo"), 528, () -> connection.sendAction(0, 0x0E))
            .addAction(3, Assets.translate(config.language, "id_support"), 616, () -> connection.sendAction(0, 0x0F))
            .addActionOption(4, Assets.translate(config.language, "id_options"), 606, () -> buildOptions())
            .addActionOption(5, Assets.translate(config.language, "id_logout"), 618, () -> confirmLogout())
            .build();
        Dialogs.show(stage, dialog);
    }

    

    // スロットのポップアップメニューを表示
    final void showSlotPopup(int slot, float x, float y) {
        if (isShown())
            return;
        if (this.menuGroup != null)
            this.hidePopup();
        int idx;
        int grp;
        // Slots 101 and 102 index extraItems; any other number indexes slotIds from 1, so numbers
        // out of range return below.
        if ((grp = (slot >= 101 && slot <= 102) ? 1 : 0) != 0) {
            idx = slot - 101;
        }
        else {
            idx = slot - 1;
        }
        if (idx < 0)
            return;
        if (grp != 0 ? idx >= this.extraItems.length : idx >= this.slotIds.length)
            return;
        boolean occupied = grp != 0 ? this.extraItems[idx] != 0 : this.slotIds[idx] != 0;
        // An empty slot offers only the take popup, and only when hasUnit finds something at the
        // player's cell.
        if (!occupied) {
            // 空きスロット: 単独ボタンのポップアップを表示
            if (!this.hasUnit())
                return;
            this.showPlainPopup(slot, x, y);
            return;
        }
        this.menuGroup = new Group();
        this.popupSlot = slot;
        this.stage.addActor(this.menuGroup);
        this.menuGroup.toFront();
        this.menuGroup.setTouchable(Touchable.enabled);
        // A button still marked by an earlier popup gets its saved backgrounds back before a new
        // one is marked.
        if (this.pressedButton != null) {
            this.pressedButton.getStyle().up = this.savedUp;
            this.pressedButton.getStyle().down = this.savedDown;
            this.pressedButton = null;
            this.savedUp = null;
            this.savedDown = null;
        }
        ImageButton slotActor = null;
        int s = slot;
        if (s > 0 && s <= 9) {
            slotActor = this.slotButtons[s - 1];
        } else if (s >= 10 && s <= 16) {
            int bi = s - 10;
            if (bi >= 0 && bi < this.slotStacks.length) {
                Stack stackActor = this.slotStacks[bi];
                ImageButton child = null;
                // An equipment slot marks the first ImageButton child of its stack.
                Iterator it = stackActor.getChildren().iterator();
                while (it.hasNext()) {
                    Actor actor = (Actor)it.next();
                    if (!(actor instanceof ImageButton))
                        continue;
                    child = (ImageButton)actor;
                    break;
                }
                if (child != null) {
                    slotActor = child;
                }
            }
        } else if (s < 101 || s > 102) {
            slotActor = null; // 不正なslot番号
        } else {
            int ai = s - 101;
            slotActor = ai >= 0 && ai < this.arrowButtons.length ? this.arrowButtons[ai] : null;
        }
        if (slotActor != null) {
            this.pressedButton = slotActor;
            this.savedUp = this.pressedButton.getStyle().up;
            this.savedDown = this.pressedButton.getStyle().down;
            // The pressed slot shows the active patch in both states until hidePopup restores it.
            this.pressedButton.getStyle().up = Assets.gridActivePatch;
            this.pressedButton.getStyle().down = Assets.gridActivePatch;
        }
        boolean isAndroid = Gdx.app.getType() == Application.ApplicationType.Android;
        // On Android the cells and the pointer scale by densityScale.
        float scale = isAndroid ? this.config.densityScale : 1.0f;
        float cell = this.config.tileSize * scale;
        float stageW = this.stage.getWidth();
        float stageH = this.stage.getHeight();
        Texture sliverTex = Assets.triangleMarkerIcon;
        float sliverW = (float)sliverTex.getWidth() * scale;
        float sliverH = (float)sliverTex.getHeight() * scale;
        this.popupIcon = new Image(new TextureRegionDrawable(new TextureRegion(sliverTex)));
        this.popupIcon.setSize(sliverW, sliverH);
        this.menuGroup.addActor(this.popupIcon);
        boolean unitHere = this.hasUnit();
        // For ordinary slots the drop entry is left out when hasUnit is true; skill slots always
        // get it.
        boolean dropColSkip = grp == 0 && unitHere;
        float startX = x + cell / 2.0f;
        float startY = y + cell + sliverH + 2.0f;
        // The menu goes above the slot when a tile-high row fits under the stage top; otherwise it
        // drops below the slot, at least 2 pixels up from the bottom. Example: a 480-pixel stage,
        // slot y 440, 32-pixel cells and an 8-pixel pointer give startY 482, which does not fit,
        // so drawY = 440 - 8 - 2 - 32 = 398.
        boolean showBelow = startY + cell <= stageH;
        float drawY = showBelow ? startY : Math.max(2.0f, y - sliverH - 2.0f - cell);
        float iconSize = cell;
        ArrayList actions = new ArrayList();
        if (!dropColSkip) {
            actions.add(0);
        }
        actions.add(1);
        actions.add(2);
        // One cell holds the item icon and one more is added per action. The row is centred on the
        // slot, then clamped inside the stage width.
        int columns = 1 + actions.size();
        float totalW = (float)columns * iconSize;
        float desiredX = startX - totalW / 2.0f;
        float drawX = MathUtils.clamp((float)desiredX, (float)0.0f, (float)(stageW - totalW));
        int drawXi = Math.round(drawX);
        int drawYi = Math.round(drawY);
        this.menuGroup.setPosition(drawXi, drawYi);
        float targetIconX = startX;
        // The pointer follows the slot's centre but is clamped to the menu's span, so it never
        // points past either end.
        targetIconX = MathUtils.clamp((float)targetIconX, (float)(drawX + sliverW / 2.0f), (float)(drawX + totalW - sliverW / 2.0f));
        float sliverX = targetIconX - drawX - sliverW / 2.0f;
        // The pointer hangs under the menu when the menu is above the slot, and on top of it
        // otherwise.
        float sliverY = showBelow ? -sliverH - 2.0f : iconSize + 2.0f;
        this.popupIcon.setPosition(sliverX, sliverY);
        
        // Builds one menu cell: a backdrop button that takes the click, with a touch-disabled icon
        // group over it. On Android the icon group scales by densityScale around its centre, since
        // origin 1 is Align.center.
        BiFunction makeCell = (BiFunction<Drawable, ClickListener, Actor>) (icon,  clickListener) -> {
            float scaleInner = scale;
            NinePatchDrawable patch = new NinePatchDrawable(Assets.contextMenuBackdrop);
            ImageButton.ImageButtonStyle btnStyle = new ImageButton.ImageButtonStyle();
            btnStyle.up = patch;
            btnStyle.down = patch;
            ImageButton btn = new ImageButton(btnStyle);
            btn.setSize(cell, cell);
            btn.setPosition(0.0f, 0.0f);
            if (clickListener != null) {
                btn.addListener(clickListener);
            }
            Image img = new Image(icon);
            img.setScaling(Scaling.none);
            float imgSize = this.config.tileSize;
            img.setSize(imgSize, imgSize);
            Group imgGroup = new Group();
            imgGroup.setTransform(true);
            imgGroup.setSize(imgSize, imgSize);
            imgGroup.addActor(img);
            img.setPosition(0.0f, 0.0f);
            if (isAndroid) {
                imgGroup.setScale(scaleInner);
                imgGroup.setOrigin(1);
            }
            float imgPad = (cell - imgSize) / 2.0f;
            float imgYPad = (cell - imgSize) / 2.0f;
            imgGroup.setPosition(imgPad, imgYPad);
            imgGroup.setTouchable(Touchable.disabled);
            Group outer = new Group();
            outer.setSize(cell, cell);
            outer.addActor(btn);
            outer.addActor(imgGroup);
            return outer;
        };

        Drawable baseIcon;
        if (grp != 0) {
            // The first cell shows the slot's item and runs PreviewClickListener when pressed; if
            // the item icon is missing, the cell is empty.
            FrameAnimation2 region = Assets.iconLoaderInstance != null ? (FrameAnimation2)Assets.iconLoaderInstance.getIcon(this.extraItems[idx]) : null;
            baseIcon = region != null ? new TextureRegionDrawable(region.frameAt(0.0f)) : null;
        } else {
            AnimatedItem frame = Assets.itemLoaderInstance != null ? Assets.itemLoaderInstance.getItem((int)this.slotIds[idx]) : null;
            baseIcon = frame != null ? new TextureRegionDrawable(frame.getFrame(0.0f)) : null;
        }
        Actor baseIconActor = (Actor)makeCell.apply(baseIcon, new PreviewClickListener(this, slot));
        baseIconActor.setPosition(0.0f, 0.0f);
        this.menuGroup.addActor(baseIconActor);
        float xCursor = iconSize;
        for (Integer entry : (ArrayList<Integer>)actions) {
            int action = entry;
            // Action 0 gets the drop texture, 1 the magnifier and 2 the use texture. The cells
            // follow left to right in list order.
            Texture tex = action == 0 ? Assets.contextDrop : (action == 1 ? Assets.contextLookMagnifier : Assets.contextUseEquip);
            TextureRegionDrawable drawable = new TextureRegionDrawable(new TextureRegion(tex));
            Actor iconGroup = (Actor)makeCell.apply(drawable, new DepotActionListener(this, action, slot));
            iconGroup.setPosition(xCursor, 0.0f);
            this.menuGroup.addActor(iconGroup);
            xCursor += iconSize;
        }
        // The menu starts transparent and fades in over 0.1 seconds.
        this.menuGroup.getColor().a = 0.0f;
        this.menuGroup.addAction(Actions.fadeIn((float)0.1f));
    }

    final void showPlainPopup(int slot, float x, float y) {
        if (this.menuGroup != null)
            this.hidePopup();
        this.menuGroup = new Group();
        this.popupSlot = slot;
        boolean isAndroid = Gdx.app.getType() == Application.ApplicationType.Android;
        float scale = isAndroid ? this.config.densityScale : 1.0f;
        float cell = this.config.tileSize * scale;
        Texture sliverTex = Assets.triangleMarkerIcon;
        float sliverW = (float)sliverTex.getWidth() * scale;
        float sliverH = (float)sliverTex.getHeight() * scale;
        this.popupIcon = new Image(new TextureRegionDrawable(new TextureRegion(sliverTex)));
        this.popupIcon.setSize(sliverW, sliverH);
        float totalW = (float)1 * cell;
        float stageW = this.stage.getWidth();
        float stageH = this.stage.getHeight();
        float desiredX = x;
        float desiredY = y + cell + sliverH + 2.0f;
        float posX = desiredX;
        float posY = desiredY;
        // The single take button keeps the preferred spot above the slot when it fits, is pushed
        // inside the stage horizontally, and drops below the slot when the top would overflow.
        if (posX + totalW > stageW)
            posX = stageW - totalW;
        if (posX < 0.0f)
            posX = 0.0f;
        if (posY + cell > stageH) {
            posY = y - sliverH - cell - 2.0f;
            if (posY < 0.0f)
                posY = 2.0f;
        }
        this.menuGroup.setPosition(Math.round(posX), Math.round(posY));
        float targetIconX = x + cell / 2.0f;
        targetIconX = MathUtils.clamp((float)targetIconX, (float)(posX + sliverW / 2.0f), (float)(posX + totalW - sliverW / 2.0f));
        float localIconX = targetIconX - posX - sliverW / 2.0f;
        // If posY kept its preferred value, the pointer hangs below the menu toward the slot; once
        // the menu has moved below the slot, the pointer sits on top of it.
        float localIconY = Math.abs(desiredY - posY) < 1.0f ? -sliverH - 2.0f : cell + 2.0f;
        this.popupIcon.setPosition(localIconX, localIconY);
        this.menuGroup.addActor(this.popupIcon);
        NinePatchDrawable patch = new NinePatchDrawable(Assets.contextMenuBackdrop);
        ImageButton.ImageButtonStyle btnStyle = new ImageButton.ImageButtonStyle();
        btnStyle.up = patch;
        btnStyle.down = patch;
        btnStyle.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.contextTake));
        btnStyle.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.contextTake));
        ImageButton btn = new ImageButton(btnStyle);
        btn.setSize(cell, cell);
        if (isAndroid) {
            btn.getImageCell().size(cell, cell);
            btn.getImage().setScaling(Scaling.fit);
        }
        // TakeRequestListener receives the slot number the popup was opened for.
        btn.addListener(new TakeRequestListener(this, slot));
        btn.setPosition(0.0f, 0.0f);
        this.menuGroup.addActor(btn);
        this.menuGroup.getColor().a = 0.0f;
        this.stage.addActor(this.menuGroup);
        this.menuGroup.toFront();
        this.menuGroup.addAction(Actions.fadeIn((float)0.1f));
        this.menuGroup.setTouchable(Touchable.enabled);
    }

    // ポップアップを非表示
    final void hidePopup() {
        if (this.menuGroup == null) return;
        // menuGroup is cleared at once, so a new popup can open while the old one fades. The old
        // group is removed after its 0.2-second fade.
        Group g = this.menuGroup;
        this.menuGroup = null;
        this.popupSlot = 0;
        g.addAction(Actions.sequence(Actions.fadeOut((float)0.2f), Actions.run(new RemoveActorRunnable(this, g))));
        if (this.pressedButton != null) {
            this.pressedButton.getStyle().up = this.savedUp;
            this.pressedButton.getStyle().down = this.savedDown;
            this.pressedButton = null;
            this.savedUp = null;
            this.savedDown = null;
        }
        if (this.popupIcon != null) {
            this.popupIcon = null;
        }
    }

    // スロット（1-16）を空に戻す
    public final void clearSlot(int slot) {
        // Slots outside 1..16 are ignored. Slots 1..9 get their default images back, slots 10..16
        // lose their overlay icon, and slotIds[slot - 1] becomes 0.
        if (slot <= 0 || slot > 16)
            return;
        if (slot <= 9) {
            int idx = slot - 1;
            ImageButton btn = this.slotButtons[idx];
            ImageButton.ImageButtonStyle st = btn.getStyle();
            st.imageUp = this.defaultUpImages[idx];
            st.imageDown = this.defaultDownImages[idx];
            btn.setStyle(st);
            this.slotIds[idx] = 0;
        } else {
            int bagIdx = slot - 10;
            if (bagIdx < 0 || bagIdx > 6)
                return;
            this.bagIcons[bagIdx].setDrawable(null);
            this.slotIds[slot - 1] = 0;
        }
    }

    // スロット（1-16）に物アイテムを設定
    public final void setSlot(int slot, int itemId) {
        if (slot <= 0 || slot > 16)
            return;
        // Item ids of 0 or less clear the slot instead of setting it.
        if (itemId <= 0) {
            this.clearSlot(slot);
            return;
        }
        if (slot <= 9) {
            int idx = slot - 1;
            ImageButton btn = this.slotButtons[idx];
            ImageButton.ImageButtonStyle st = btn.getStyle();
            Drawable d = null;
            AnimatedItem anim = Assets.itemLoaderInstance != null ? Assets.itemLoaderInstance.getItem(itemId) : null;
            if (anim != null) {
                anim.isAnimated();
                TextureRegion tr = anim.getFrame(0.0f);
                d = new TextureRegionDrawable(tr);
                st.imageUp = d;
                st.imageDown = d;
            } else {
                st.imageUp = this.defaultUpImages[idx];
                st.imageDown = this.defaultDownImages[idx];
            }
            btn.setStyle(st);
            // The slot button stores itemId even when no icon could be loaded; the equipment
            // branch below stores 0 in that case.
            this.slotIds[idx] = itemId;
        } else {
            int bagIdx = slot - 10;
            if (bagIdx < 0 || bagIdx > 6)
                return;
            Image img = this.bagIcons[bagIdx];
            AnimatedItem anim = Assets.itemLoaderInstance != null ? Assets.itemLoaderInstance.getItem(itemId) : null;
            if (anim != null) {
                anim.isAnimated();
                TextureRegion tr = anim.getFrame(0.0f);
                img.setDrawable(new TextureRegionDrawable(tr));
                float w = tr.getRegionWidth();
                float h = tr.getRegionHeight();
                img.setSize(w, h);
                img.setScaling(Scaling.none);
                // The icon is centred in the tile the same way applySlotIds does it.
                img.setPosition((this.config.tileSize - w) / 2.0f, (this.config.tileSize - h) / 2.0f);
                this.slotIds[slot - 1] = itemId;
            } else {
                img.setDrawable(null);
                this.slotIds[slot - 1] = 0;
            }
        }
    }

    // スロットを使用
    public final void useSlot(int slot) {
        // 表示されていれば何もしない
        if (this.isShown()) {
            return;
        }
        if (this.locked) {
            return;
        }
        // An open popup absorbs the press: the popup closes and no slot is used.
        if (this.menuGroup != null) {
            this.hidePopup();
            return;
        }
        int idx = slot - 1;
        // Only slot numbers 1 to 9 are used here.
        if (idx < 0 || idx >= 9) {
            return;
        }
        int itemId = this.slotIds[idx];
        // An occupied slot requests use, and an empty one requests take when something lies at the
        // player's cell. Exceptions from either request are dropped.
        if (itemId != 0) {
            try {
                this.connection.requestUse(slot);
            }
            catch (Exception ignored) {
                // 例外は無視
            }
        } else if (this.hasUnit()) {
            try {
                this.connection.requestTake(slot);
            }
            catch (Exception ignored) {
                // 例外は無視
            }
        }
    }

    // 現在位置のセルに対象があるか確認
    final boolean hasUnit() {
        int tx = this.config.posX;
        int ty = this.config.posY;
        int tz = this.config.posZ;
        // Looks up the world cell at the player's tile and layer; the result is true when that
        // cell exists and its cursor field is above 0.
        ChunkIndex cell = this.world.getCell(tx, ty, tz);
        return cell != null && cell.cursor > 0;
    }

    public void setLeftValue(long v) {
        this.leftValue.setText(UiHelper.formatNumber(v));
        // The formatted number is fitted into 72 pixels, and the row is laid out again because its
        // packed width can change.
        UiHelper.fitLabelText(this.leftValue, 72.0f, 1.0f);
        this.layoutPanel2(this.stage.getWidth(), this.stage.getHeight());
    }

    public void setRightValue(long v) {
        this.rightValue.setText(UiHelper.formatNumber(v));
        UiHelper.fitLabelText(this.rightValue, 72.0f, 1.0f);
        this.layoutPanel2(this.stage.getWidth(), this.stage.getHeight());
    }

    /**
     * Widens the int to the long setter for the first currency box; setSpeed does the same for the
     * second.
     */
    public final void setPan(int value) {
        setLeftValue(value);
    }

    public final void setSpeed(int value) {
        setRightValue(value);
    }

    public void resize(int width, int height) {
        float w = width;
        float h = height;
        // layoutPanel already includes a layoutPanel2 step; this second call places the currency
        // row again for the same size.
        this.layoutPanel(w, h);
        this.layoutPanel2(w, h);
    }

    final void layoutPanel2(float w, float h) {
        if (this.infoTable == null) return;
        this.infoTable.pack();
        float pw = this.infoTable.getWidth();
        float ph = this.infoTable.getHeight();
        // The row is top-aligned with the status background, 2 pixels down. Without that
        // background it sits 10 pixels below the stage top.
        float topY = this.anchorImage2 != null ? this.anchorImage2.getY() + this.anchorImage2.getHeight() - ph - 2.0f : h - ph - 10.0f;
        // The row is centred on World.stageMouseX when that is positive, otherwise on the stage,
        // and kept 10 pixels from both edges. Example: an 800-pixel stage, a 260-pixel row and no
        // mouse x give 270.
        float centerX = Math.max(10.0f, Math.min((World.stageMouseX > 0.0f ? World.stageMouseX : w / 2.0f) - pw / 2.0f, w - 10.0f - pw));
        this.infoTable.setPosition(Math.round(centerX), Math.round(topY));

        // 同じ親ならアンカーより前面に
        if (this.anchorImage2 != null && this.infoTable.getParent() == this.anchorImage2.getParent()) {
            this.infoTable.setZIndex(this.anchorImage2.getZIndex() + 1);
        }
    }

    public void showTip(int npcId, float ratio) {
        BattleUnitView unit = (BattleUnitView)this.itemMap.get(npcId);
        // An unknown unit id leaves the panel as it was.
        if (unit == null) return;
        this.footerLabel.setText(unit.name);
        // 0.0〜1.0をバー幅にマッピング
        int barW = (int)MathUtils.round((float)(105.0f * MathUtils.clamp((float)ratio, (float)0.0f, (float)1.0f)));
        // Example: a ratio of 0.5 gives 105 * 0.5 = 52.5, which MathUtils.round turns into 53. The
        // region is cut from the left of the texture at that width.
        TextureRegion fill = new TextureRegion(Assets.statusMonster, 0, 0, barW, 14);
        this.bottomLabelImage.setDrawable(new TextureRegionDrawable(fill));
        this.bottomLabelImage.setSize((float)barW, (float)14);

        // Show & single animation timeline (clear existing)
        bottomGroup.clearActions();
        bottomGroup.setVisible(true);
        // The panel hides after 5 seconds. clearActions above restarts that timer on every call.
        SequenceAction act = Actions.sequence(
            Actions.delay(5.0f),
            Actions.run(() -> bottomGroup.setVisible(false))
        );
        bottomGroup.addAction(act);
    }

 

    public final void setCardButton(int iconNo) {
        String server = this.config.characterName;
        int site = this.config.selectedServer;
        int animId = UiHelper.mapBodyType((int)iconNo);
        // The selection is saved before the id check, so it is stored even when no icon ends up
        // shown.
        UiHelper.saveBodySelection((int)iconNo, (LayoutConfig)this.config);
        // A mapped id of 0 or less, or a missing icon, leaves the button unchanged.
        if (animId <= 0) return;
        FrameAnimation2 anim = Assets.iconLoaderInstance != null ? (FrameAnimation2)Assets.iconLoaderInstance.getIcon(animId) : null;
        if (anim == null) return;
        anim.isAnimated();
        TextureRegion frame = anim.frameAt(0.0f);
        TextureRegionDrawable drawable = new TextureRegionDrawable(frame);
        ImageButton.ImageButtonStyle style = this.anchor.getStyle();
        style.imageUp = drawable;
        style.imageDown = drawable;
        this.anchor.setStyle(style);
        this.cardWidth = frame.getRegionWidth();
        this.cardHeight = frame.getRegionHeight();
        this.anchor.setSize(this.config.tileSize, this.config.tileSize);
        float w = this.stage.getWidth();
        float h = this.stage.getHeight();
        // Layout runs again because the anchor's style and size were just reset.
        this.layoutPanel((float)w, (float)h);
    }

    public final void updateCounters(int hpNow, int hpMax, int mpNow, int mpMax, int lvNow, long expNow, long expMax, long byteVal, int authState, int status) {
        float fraction;
        int barW;
        TextureRegion region;
        this.countA = hpNow;
        this.maxA = hpMax;
        this.countB = mpNow;
        this.max = mpMax;
        // Example: 30 of 120 health gives 0.25, so a 100-pixel texture shows a 25-pixel strip cut
        // from its left edge.
        fraction = com.badlogic.gdx.math.MathUtils.clamp(hpNow / (float)hpMax, 0.0f, 1.0f);
        barW = Math.round(Assets.statusHealth.getWidth() * fraction);
        region = new TextureRegion(Assets.statusHealth, 0, 0, barW, Assets.statusHealth.getHeight());
        this.leftBar.setDrawable(new TextureRegionDrawable(region));
        this.leftBar.setSize(barW, Assets.statusHealth.getHeight());
        // 第二ゲージ (Mana)
        float grad = com.badlogic.gdx.math.MathUtils.clamp(mpNow / (float)mpMax, 0.0f, 1.0f);
        // When authState is above 0 the second bar uses the grey texture and its width instead of
        // the mana texture.
        int maxBarW = authState > 0 ? Assets.statusGrey.getWidth() : Assets.statusMana.getWidth();
        int mpBarW = Math.round(maxBarW * grad);
        int barH = Assets.statusMana.getHeight();
        Texture tex = authState > 0 ? Assets.statusGrey : Assets.statusMana;
        region = new TextureRegion(tex, 0, 0, mpBarW, barH);
        this.fillBar.setDrawable(new TextureRegionDrawable(region));
        this.fillBar.setSize(mpBarW, barH);
        // テキスト更新
        this.countLabelA.setText(hpNow + "/" + this.maxA);
        this.countLabelB.setText(this.countB + "/" + this.max);
        // レベル表示/進捗/Byte統合更新
        this.setLevel(lvNow);
        this.setProgress(expNow, expMax);
        this.setLeftValue(byteVal);
        this.applyStatusFlags(status);
    }

    public final void setLevel(int numVal) {
        this.levelLabel.setText(Integer.toString(numVal));
    }

    

    public final void setProgressA(int numVal) {
        float maxW = 105.0f;
        // The width is measured against 105 pixels and maxA. It resizes over 0.1 s, cancelling any
        // resize still running.
        int barW = (int)Math.round((double)(maxW * MathUtils.clamp((float)((float)numVal / (float)this.maxA), (float)0.0f, (float)1.0f)));
        this.leftBar.clearActions();
        this.leftBar.addAction(Actions.sizeTo((float)((float)barW), (float)14.0f, (float)0.1f));
        this.countA = numVal;
        this.countLabelA.setText(numVal + "/" + this.maxA);
    }


    public final void setValue(int value) {
        countB = value;
        // Unlike setProgressA, this sets the width at once and cancels any running action.
        float ratio = MathUtils.clamp(countB / (float) max, 0f, 1f);
        int width = Math.round(105f * ratio);
        fillBar.clearActions();
        fillBar.setSize(width, 14f);
        countLabelB.setText(countB + "/" + max);
    }

    public final void setUnlocked(int value) {
        flagOn = value > 0;
        // The full texture region is used; the width is recomputed from countB and max at 105
        // pixels.
        Texture texture = flagOn ? Assets.statusGrey : Assets.statusMana;
        fillBar.setDrawable(new TextureRegionDrawable(new TextureRegion(texture)));
        float ratio = MathUtils.clamp(countB / (float) max, 0f, 1f);
        int width = Math.round(105f * ratio);
        fillBar.setSize(width, 14f);
    }

    // Binary search for the highest level whose XP threshold has been reached.
    private static int findTierIndex(long xp) {
        int low = 1;
        int high = Math.max(1, 9999);
        while (low < high) {
            // Taking the upper middle, (low + high + 1) / 2, keeps the loop from stalling when
            // high = low + 1. The search assumes getXpForLevel never decreases with level, and any
            // XP below level 2's threshold returns 1.
            int mid = (low + high + 1) >>> 1;
            if (xp >= XpCurve.getXpForLevel(mid)) low = mid; else high = mid - 1;
        }
        return low;
    }

    public final void setProgress(long currentXp, long nextLevelXp) {
        final int tier = findTierIndex(currentXp);
        final long baseXp = XpCurve.getXpForLevel(tier);
        // nextLevelXp is used only when it lies above the current level's threshold. Example:
        // thresholds 1000 and 2000 with 1500 XP give a ratio of 0.5 and a width of
        // Math.round(52.5) = 53. A zero span fills the bar.
        long nextXp = (nextLevelXp > baseXp) ? nextLevelXp : XpCurve.getXpForLevel(tier + 1);
        long delta = Math.max(0L, currentXp - baseXp);
        long span  = nextXp - baseXp;
        float ratio = (span <= 0) ? 1f : MathUtils.clamp((float)delta / (float)span, 0f, 1f);
        int width = Math.round(105f * ratio);

        float currentWidth = counterIcon.getWidth();
        counterIcon.clearActions();
        // Growth animates over 0.1 s, while a shrink, such as the reset after a level change,
        // applies at once.
        if (width > currentWidth) {
            counterIcon.addAction(Actions.sizeTo(width, 6f, 0.1f));
        } else if (width < currentWidth) {
            counterIcon.setSize(width, 6f);
        } else {
            counterIcon.setHeight(6f);
        }
    }

    private static TextureRegionDrawable solidDrawable(float r, float g, float b, float a) {
        // Each call uploads a new 1x1 texture of the given colour; the pixmap is freed after the
        // upload.
        Pixmap pixmap = new Pixmap(1,1, Pixmap.Format.RGBA8888);
        pixmap.setColor(r,g,b,a); pixmap.fill();
        TextureRegionDrawable out =
            new TextureRegionDrawable(new TextureRegion(new Texture(pixmap)));
        pixmap.dispose(); return out;
    }

    private TextureRegionDrawable toDrawable(Texture texture) {
        // A null texture yields the shared transparent drawable, which is created on first use.
        if (texture != null) return new TextureRegionDrawable(new TextureRegion(texture));
        if (clearDrawable == null) clearDrawable = solidDrawable(0,0,0,0);
        return clearDrawable;
    }

    private static ImageButton createButton(Drawable up, Drawable down, Drawable imageUp) {
        ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
        style.up = up; style.down = down; style.imageUp = imageUp; style.imageDown = imageUp;
        return new ImageButton(style);
    }

    private void refreshSlotIcons() {
        // Walks extraButtons and reads slotItemIds at the same index. An id of 0, or an item the
        // loader does not know, leaves the button without an image.
        for (int i = 0; i < extraButtons.length; i++) {
            ImageButton ib = extraButtons[i];
            if (ib == null) continue;
            int id = slotItemIds[i];
            ImageButton.ImageButtonStyle style = ib.getStyle();
            if (id != 0) {
                AnimatedItem anim = (Assets.itemLoaderInstance != null) ? Assets.itemLoaderInstance.getItem(id) : null;
                if (anim != null) {
                    TextureRegion frame = anim.getFrame(0f);
                    TextureRegionDrawable drawable = new TextureRegionDrawable(frame);
                    style.imageUp = drawable;
                    style.imageDown = drawable;
                } else {
                    style.imageUp = null;
                    style.imageDown = null;
                }
            } else {
                style.imageUp = null;
                style.imageDown = null;
            }
            ib.setStyle(style);
        }
    }

    public final boolean isShown() {
        // True only after showDepot while the panel is visible; leaveShop and hidePanel clear
        // expanded.
        return expanded && overlayGroup2 != null && overlayGroup2.isVisible();
    }

    final void prevPage() {
        if (!isShown()) return;
        // The button shows its pressed look for 0.15 s even when the request is then skipped.
        if (leftButton != null && pageIndex > 0) {
            leftButton.clearActions();
            leftButton.getStyle().up = pressedBg;
            leftButton.getStyle().imageUp = prevPressedIcon;
            leftButton.addAction(Actions.sequence(
                Actions.delay(0.15f),
                Actions.run(() -> {
                    leftButton.getStyle().up = buttonDrawable;
                    leftButton.getStyle().imageUp = prevIcon;
                })
            ));
        }
        // Only one request runs at a time: switchPending blocks further requests until showDepot
        // answers or the send throws.
        if (switchPending) { System.out.println("[DEPOT] Prev ignorado: aguardando página."); return; }
        if (pageIndex <= 0) { System.out.println("[DEPOT] Já está na primeira página."); return; }
        final int target = pageIndex - 1;
        // The flag is set before the request is sent; an exception resets it, so the buttons work
        // again.
        switchPending = true;
        try { AudioManager.playSound(3); connection.requestSwitchDepotPage(target); }
        catch (Exception ex) { switchPending = false; Gdx.app.error("Depot", "RequestSwitchDepotPage (prev)", ex); }
    }

    final void nextPage() {
        if (!isShown()) return;
        if (nextButton != null) {
            nextButton.clearActions();
            nextButton.getStyle().up = pressedBg;
            nextButton.getStyle().imageUp = nextPressedIcon;
            nextButton.addAction(Actions.sequence(
                Actions.delay(0.15f),
                Actions.run(() -> {
                    nextButton.getStyle().up = buttonDrawable;
                    nextButton.getStyle().imageUp = nextIcon;
                })
            ));
        }
        if (switchPending) { System.out.println("[DEPOT] Next ignorado: aguardando página."); return; }
        // No upper bound is checked here, so the next page number is always requested.
        final int target = pageIndex + 1;
        switchPending = true;
        try { AudioManager.playSound(3); connection.requestSwitchDepotPage(target); }
        catch (Exception ex) { switchPending = false; Gdx.app.error("Depot", "RequestSwitchDepotPage (next)", ex); }
    }

    final void leaveShop() {
        // Hides the depot, restores touches on the map controls and drops scroll focus before
        // telling the server.
        if (overlayGroup2 != null) overlayGroup2.setVisible(false);
        expanded = false;
        if (backdrop2 != null) { backdrop2.setVisible(false); backdrop2.setBounds(0, 0, stage.getWidth(), stage.getHeight()); }
        setControlsTouchable(Touchable.enabled);
        if (stage != null && stage.getScrollFocus() == scrollPane) stage.setScrollFocus(null);

        // The flag on the connection is set before requestLeaveShop. A failed request is only
        // logged.
        connection.leaveShopRequested = true;

        try {
            AudioManager.playSound(3);
            if (connection != null) connection.requestLeaveShop();
        } catch (Exception ex) {
            Gdx.app.error("Depot", "RequestLeaveShop", ex);
        }
    }

    final int findEmptySlot() {
        // Returns the first free slot number from 1 to 9, or 0 when all nine hold items.
        for (int i = 1; i <= 9; i++) if (slotIds[i-1] == 0) return i;
        return 0;
    }

    final int findTargetSlot() {
        // Returns a 1-based depot slot number, or 0 when every unlocked depot slot is taken.
        for (int i = 1; i <= slotItemIds.length; i++) if (!slotLocked[i-1] && slotItemIds[i-1] == 0) return i;
        return 0;
    }

    /**
     * Shows one depot page from the server: its title, page number, unlocked count, slot count and
     * item ids in slot order. The panel is built on the first call and the slot grid is rebuilt
     * when the slot count changes.
     */
    public final void showDepot(String title, int page, int unlocked, int slots, int[] itemIds) {
        // While setOpen has locked the screen, a page is accepted only if a dialog is open or the
        // depot is already shown.
        if (locked && !dialogOpen && !expanded) {
            return;
        }
        boolean mobile = (Gdx.app.getType() == Application.ApplicationType.Android
                || Gdx.app.getType() == Application.ApplicationType.iOS) && !LayoutConfig.isPhoneLike();
        boolean portrait = Gdx.graphics.getHeight() > Gdx.graphics.getWidth();
        compact = mobile || portrait;
        // Each page that is shown clears dialogOpen.
        dialogOpen = false;

        // Build the depot panel once.
        if (overlayGroup2 == null) {
            if (clearDrawable == null) {
                clearDrawable = solidDrawable(0f, 0f, 0f, 0f);
            }
            Drawable buttonUp = Assets.gridIdlePatch;
            TextureRegionDrawable fallback = solidDrawable(0.18f, 0.18f, 0.18f, 0.95f);
            buttonDrawable = buttonUp != null ? buttonUp : fallback;
            Drawable buttonDown = Assets.gridActivePatch;
            Drawable upDrawable = buttonDrawable;
            pressedBg = buttonDown != null ? buttonDown : upDrawable;
            lockedSlotDrawable = toDrawable(Assets.lockIdle);
            // The back arrow image serves both page buttons; the next button uses a horizontally
            // flipped copy.
            TextureRegion prevRegion = new TextureRegion(Assets.backButtonIdle);
            TextureRegion prevPressedRegion = new TextureRegion(Assets.backButtonActive);
            prevIcon = new TextureRegionDrawable(prevRegion);
            prevPressedIcon = new TextureRegionDrawable(prevPressedRegion);
            TextureRegion nextRegion = new TextureRegion(Assets.backButtonIdle);
            TextureRegion nextPressedRegion = new TextureRegion(Assets.backButtonActive);
            nextRegion.flip(true, false);
            nextPressedRegion.flip(true, false);
            nextIcon = new TextureRegionDrawable(nextRegion);
            nextPressedIcon = new TextureRegionDrawable(nextPressedRegion);

            overlayGroup2 = new Group();
            overlayGroup2.setVisible(false);
            overlayGroup2.setTouchable(Touchable.enabled);
            stage.addActor(overlayGroup2);
            // ViewportWatchAction is attached once, together with the panel.
            overlayGroup2.addAction(new ViewportWatchAction(this));

            depotBackgroundPatch = new NinePatchDrawable(Assets.mainmenuBackdrop);
            depotFramePatch = new NinePatchDrawable(Assets.headerBackdrop);
            depotBackground = new Image(depotBackgroundPatch);
            overlayGroup2.addActor(depotBackground);
            depotFrame = new Image(depotFramePatch);
            overlayGroup2.addActor(depotFrame);

            ImageButton.ImageButtonStyle prevStyle = new ImageButton.ImageButtonStyle();
            prevStyle.up = buttonDrawable; prevStyle.down = pressedBg;
            prevStyle.imageUp = prevIcon; prevStyle.imageDown = prevPressedIcon;
            leftButton = new ImageButton(prevStyle);
            leftButton.getImage().setScaling(Scaling.fit);
            leftButton.getImageCell().pad(0f).expand().fill();
            leftButton.addListener(new PagePrevListener(this));
            overlayGroup2.addActor(leftButton);

            pageTitleLabel = new Label("", new Label.LabelStyle(Assets.fontFor(null), Color.WHITE));
            pageTitleLabel.setAlignment(Align.center);
            pageTitleLabel.setEllipsis(true);
            overlayGroup2.addActor(pageTitleLabel);

            ImageButton.ImageButtonStyle nextStyle = new ImageButton.ImageButtonStyle();
            nextStyle.up = buttonDrawable; nextStyle.down = pressedBg;
            nextStyle.imageUp = nextIcon; nextStyle.imageDown = nextPressedIcon;
            nextButton = new ImageButton(nextStyle);
            nextButton.getImage().setScaling(Scaling.fit);
            nextButton.getImageCell().pad(0f).expand().fill();
            nextButton.addListener(new PageNextListener(this));
            overlayGroup2.addActor(nextButton);

            TextureRegionDrawable closeUp = toDrawable(Assets.closeButtonIdle);
            TextureRegionDrawable closeDown = toDrawable(Assets.closeButtonActive);
            ImageButton.ImageButtonStyle closeStyle = new ImageButton.ImageButtonStyle();
            closeStyle.imageUp = closeUp; closeStyle.imageDown = closeDown;
            actionButton = new ImageButton(closeStyle);
            actionButton.getImage().setScaling(Scaling.fit);
            actionButton.getImageCell().pad(0f).expand().fill();
            actionButton.addListener(new CloseOverlayListener(this));
            overlayGroup2.addActor(actionButton);

            slotTable = new Table();
            slotTable.top().left();
            slotTable.defaults().pad(0f).space(0f);
            if (scrollStyle == null) {
                scrollStyle = new ScrollPane.ScrollPaneStyle();
                scrollStyle.vScroll = new NinePatchDrawable(Assets.scrollbarBackdropPatch);
                scrollStyle.vScrollKnob = new NinePatchDrawable(Assets.scrollbarPatch);
                // The scrollbar width is 45 pixels in compact mode, otherwise 20 times the UI
                // scale. It is fixed when the panel is first built.
                float barWidth = compact ? 45f : 20f * LayoutConfig.getUiScale();
                if (scrollStyle.vScroll instanceof BaseDrawable) {
                    ((BaseDrawable) scrollStyle.vScroll).setMinWidth(barWidth);
                }
                if (scrollStyle.vScrollKnob instanceof BaseDrawable) {
                    ((BaseDrawable) scrollStyle.vScrollKnob).setMinWidth(barWidth);
                }
            }
            scrollPane = new ScrollPane(slotTable, scrollStyle);
            scrollPane.setTouchable(Touchable.enabled);
            scrollPane.setScrollingDisabled(true, false);
            scrollPane.setFadeScrollBars(false);
            scrollPane.setScrollbarsOnTop(false);
            scrollPane.setForceScroll(false, false);
            // Flick scrolling is on, and presses that move less than a 20-pixel square still count
            // as taps.
            scrollPane.setFlickScroll(true);
            scrollPane.setFlickScrollTapSquareSize(20f);
            scrollPane.setCancelTouchFocus(true);
            scrollPane.setOverscroll(false, false);
            overlayGroup2.addActor(scrollPane);

            // The arrays start empty, so the size check below rebuilds the grid for the first
            // page.
            extraButtons = new ImageButton[0];
            slotItemIds = new int[0];
            slotLockOverlays = new Image[0];
            slotLocked = new boolean[0];
        }

        // A page has arrived, so the page buttons may send requests again.
        switchPending = false;
        depotTitle = title != null ? title : "";
        pageIndex = page;
        // Negative counts are treated as 0.
        unlockedSlots = Math.max(0, unlocked);
        slotCount = Math.max(0, slots);

        // Rebuild the slot grid when the slot count changes.
        if (slotItemIds == null || slotItemIds.length != slotCount || columnCount != 7) {
            columnCount = 7;
            int count = slotCount;
            slotTable.clearChildren();
            slotTable.align(Align.topLeft);
            extraButtons = new ImageButton[count];
            slotItemIds = new int[count];
            slotLockOverlays = new Image[count];
            slotLocked = new boolean[count];
            int columns = columnCount;
            // Rows round up: 20 slots fill two rows of 7 and a third row of 6.
            int rows = (int) Math.ceil((float) count / columns);
            float cellSize = config.tileSize;
            // Slots scale by densityScale in compact or phone-like layouts, and otherwise stay at
            // tile size.
            float scale = !compact && !LayoutConfig.isPhoneLike() ? 1f : config.densityScale;
            float scaledSize = cellSize * scale;
            int index = 0;
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < columns && index < count; index++, col++) {
                    ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
                    style.up = buttonDrawable;
                    style.down = pressedBg;
                    ImageButton button = new ImageButton(style);
                    button.getImage().setScaling(Scaling.none);
                    button.getImageCell().expand().center();
                    int slotIndex = index;
                    Image overlay = new Image();
                    overlay.setTouchable(Touchable.disabled);
                    overlay.setVisible(false);
                    overlay.setScaling(Scaling.stretch);
                    slotLockOverlays[slotIndex] = overlay;
                    Stack stack = new Stack();
                    stack.add(button);
                    stack.add(overlay);
                    // Scaled stacks pivot on the bottom-left corner, since 12 is Align.bottom |
                    // Align.left; this matches the container's bottom-left alignment.
                    if (scale != 1f) {
                        stack.setTransform(true);
                        stack.setScale(scale);
                        stack.setOrigin(12);
                    }
                    Container<Stack> container = new Container<>(stack);
                    container.align(Align.bottomLeft);
                    container.width(cellSize).height(cellSize);
                    // DepotTakeListener receives the slot's 0-based index.
                    button.addListener(new DepotTakeListener(this, slotIndex));
                    extraButtons[index] = button;
                    slotTable.add(container).size(scaledSize, scaledSize);
                }
                slotTable.row();
            }
            // A hidden row one slot high ends the table, leaving space below the last real row
            // when the list is scrolled to the end.
            Actor spacer = new Actor();
            spacer.setVisible(false);
            slotTable.add(spacer).colspan(columns).height(scaledSize).width(1f).row();
            scrollPane.setScrollX(0f);
            scrollPane.updateVisualScroll();
            slotTable.invalidateHierarchy();
            slotTable.layout();
            updateSlotLayout();
        }

        // The item ids are copied only when their count matches the slot count. Otherwise the
        // earlier ids stay, which are all 0 after a rebuild.
        if (itemIds != null && itemIds.length == slotCount) {
            System.arraycopy(itemIds, 0, slotItemIds, 0, slotCount);
        }
        refreshSlotIcons();
        updateSlotLayout();

        // Slots beyond the unlocked count are shown locked and disabled.
        if (slotLocked != null) {
            int length = slotLocked.length;
            // Slots at or past the unlocked count are locked: 12 unlocked of 20 locks indices 12
            // to 19.
            int open = Math.max(0, Math.min(unlockedSlots, length));
            for (int slot = 0; slot < length; slot++) {
                boolean lockedSlot = slot >= open;
                if (slotLocked != null && slot >= 0 && slot < slotLocked.length) {
                    slotLocked[slot] = lockedSlot;
                    ImageButton button = extraButtons[slot];
                    Image overlay = slotLockOverlays[slot];
                    if (overlay != null) {
                        if (lockedSlot) {
                            // If no lock image is loaded, a 45 % black square is used instead.
                            overlay.setDrawable(lockedSlotDrawable != null ? lockedSlotDrawable : solidDrawable(0f, 0f, 0f, 0.45f));
                            overlay.setVisible(true);
                            overlay.setColor(1f, 1f, 1f, 1f);
                            overlay.toFront();
                        } else {
                            overlay.setVisible(false);
                            overlay.setDrawable(null);
                        }
                    }
                    if (button != null) {
                        // Locked slot buttons are disabled as well as covered.
                        button.setDisabled(lockedSlot);
                    }
                }
            }
        }

        String caption;
        // Page numbers of 100 or more show the title alone; lower numbers append the page in
        // parentheses, so page 2 reads "Title (2)".
        if (pageIndex >= 100) {
            caption = depotTitle;
        } else {
            caption = depotTitle + " (" + pageIndex + ")";
        }
        Assets.setLabelText(pageTitleLabel, caption);
        pageTitleLabel.setFontScale(1f);
        // The order is: close any popup, re-enable the page controls and dragging, lay the panel
        // out, then mark it shown.
        refreshPanels();
        refreshDepotControls();
        refreshDepotLayout();
        expanded = true;
        // The drop catcher covers the stage left of the right column, so the slot panel there
        // stays reachable.
        if (backdrop2 != null) {
            backdrop2.setVisible(true);
            float right = anchorImage != null ? anchorImage.getX() : stage.getWidth();
            backdrop2.setBounds(0f, 0f, right, stage.getHeight());
            backdrop2.toFront();
        }
        setControlsTouchable(Touchable.disabled);
        overlayGroup2.setVisible(true);
        overlayGroup2.toFront();
        layoutPanel(stage.getWidth(), stage.getHeight());
        if (stage != null) {
            // The scroll wheel goes to the slot list while the depot is open.
            stage.setScrollFocus(scrollPane);
        }
    }

    private void updateSlotLayout() {
        // The pane takes the new height of the slot table, so it scrolls over every row.
        scrollPane.layout();
    }

    private void refreshPanels() {
        // A slot popup left open from the backpack closes when a depot page shows.
        hidePopup();
    }

    private void refreshDepotControls() {
        // A shown page ends the page request, so the page buttons take touches again. The first
        // page has no previous page. Items drag between the backpack and the slots of the page.
        leftButton.setTouchable(pageIndex <= 0 ? Touchable.disabled : Touchable.enabled);
        nextButton.setTouchable(Touchable.enabled);
        dragEnabled = true;
        rebuildDragAndDrop();
    }

    private void refreshDepotLayout() {
        layoutPanel3(stage.getWidth(), stage.getHeight());
    }

  protected final void layoutPanels(float w, float h) {
    // The backdrop is resized even while hidden; everything else is laid out only while the
    // overlay is visible.
    if (backdrop == null || contentGroup == null) return;

    backdrop.setBounds(0, 0, w, h);
    if (!contentGroup.isVisible()) return;

    boolean isAndroid =
        (Gdx.app.getType() == Application.ApplicationType.Android
                || Gdx.app.getType() == Application.ApplicationType.iOS)
            && !LayoutConfig.isPhoneLike();
    compact = isAndroid || h > w;
    // Compact mode uses densityScale when it is above 1, otherwise 1.5; desktop uses 1.
    float baseScale =
        compact ? (config.densityScale > 1f ? config.densityScale : 1.5f) : (1f);
    float maxSizeRatio = compact ? 0.95f : 0.75f;
    float marginBase = 8f * baseScale;
    float headerHBase =
        compact ? LayoutConfig.getBaseWidth() : UiHelper.getMinSlotSize(config);
    float sizeFromW = w * maxSizeRatio - marginBase * 2f;
    float sizeFromH = h * maxSizeRatio - headerHBase - marginBase * 3f;
    float fixedMinSize = 200f * baseScale;
    // Example: a 1280x720 desktop stage with a 32-pixel header gives fromW 944 and fromH 540 - 32
    // - 24 = 484. The map is then 484 square inside a 500x540 panel placed at (390, 90). The map
    // never drops below 200 times the scale.
    float size = Math.max(fixedMinSize, Math.min(sizeFromW, sizeFromH));
    float panelW = size + marginBase * 2f;
    float panelH = size + headerHBase + marginBase * 3f;
    float px = MathUtils.round((w - panelW) * 0.5f);
    float py = MathUtils.round((h - panelH) * 0.5f);
    contentGroup.setPosition(px, py);
    contentGroup.setSize(panelW, panelH);
    backgroundImage2.setBounds(0, 0, panelW, panelH);
    float headerY = panelH - marginBase - headerHBase;
    float headerW = panelW - marginBase * 2f;
    borderFrame.setBounds(marginBase, headerY, headerW, headerHBase);
    float btnH = compact ? headerHBase * 0.8f : headerHBase * 1.02f;
    // 23 / 32 is 0.71875, the same fallback ratio layoutPanel3 uses.
    float aspectRatio = 23f / 32f;
    if (Assets.closeButtonIdle != null) {
      aspectRatio =
          Assets.closeButtonIdle.getWidth()
              / Math.max(1f, Assets.closeButtonIdle.getHeight());
    }
    float btnW = btnH * aspectRatio;
    closeButton.setSize(btnW, btnH);
    // As in layoutPanel3, the close button moves 15 pixels left in compact mode, and half the
    // margin to the right otherwise.
    float rightMargin = compact ? 15 : -marginBase / 2;
    closeButton.setPosition(
        panelW - marginBase - btnW - rightMargin, headerY + (headerHBase - btnH) / 2f);
    mapLabel.setFontScale(1f);
    mapLabel.pack();
    // The title gets the header width minus the close button's reserved space on both sides, and
    // never less than 40 pixels.
    float titleMaxW = headerW - (btnW + Math.abs(rightMargin) + 6f) * 2f;
    float titleW = Math.max(40f, Math.min(mapLabel.getWidth(), titleMaxW));
    mapLabel.setSize(titleW, headerHBase);
    mapLabel.setAlignment(Align.center);
    mapLabel.setPosition(
        MathUtils.round(borderFrame.getX() + (headerW - titleW) * 0.5f),
        MathUtils.round(headerY));
    contentGroup2.setPosition(marginBase, marginBase);
    contentGroup2.setSize(size, size);
    closeImage.setBounds(0, 0, size, size);
    // The centre button is at least 30 pixels, or 95 % of a tile, times the scale. It sits in the
    // top-right corner of the map, 6 scaled pixels in.
    float centerButtonSize =
        Math.max(30f, config.tileSize * (0.95f)) * baseScale;
    float margin = 6f * baseScale;
    if (centerButton2 != null) {
      centerButton2.setSize(centerButtonSize, centerButtonSize);
      centerButton2.setPosition(
          MathUtils.round(size - margin - centerButtonSize),
          MathUtils.round(size - margin - centerButtonSize));
    }
    if (playerMarker != null) {
      float mw, mh;
      if (Assets.minimapPlayer != null) {
        mw = Assets.minimapPlayer.getWidth();
        mh = Assets.minimapPlayer.getHeight();
      } else {
        // Without marker art the marker is 60 % of a cell, clamped to 7..12 pixels (12..24 in
        // compact mode). A 355-pixel map of 71 cells gives 3, which the clamp raises to 7.
        float cell = size / (float) (radius * 2 + 1);
        float minW = compact ? 12f : 7f;
        float maxW = compact ? 24f : 12f;
        mw = mh = MathUtils.clamp(cell * 0.6f, minW, maxW);
      }
      playerMarker.setSize(mw, mh);
    }
    // The background goes to the back and the map, header, title and buttons are stacked in front
    // of it, in that order.
    backgroundImage2.toBack();
    contentGroup2.toFront();
    borderFrame.toFront();
    mapLabel.toFront();
    closeButton.toFront();
    if (centerButton2 != null) centerButton2.toFront();
    if (playerMarker != null) playerMarker.toFront();
  }

  private void recreateTexture() {
    // Uses two pixels per cell: radius 35 gives 71 cells and a 142x142 pixmap. A pixmap of that
    // size already in place is kept.
    int kernelW = radius * 2 + 1;
    int kernelH = radius * 2 + 1;
    int targetW = kernelW * 2;
    int targetH = kernelH * 2;
    if (highlightPixmap != null
        && highlightPixmap.getWidth() == targetW
        && highlightPixmap.getHeight() == targetH) return;
    // The old texture and pixmap are freed before their replacements are made.
    if (mapTexture != null) mapTexture.dispose();
    if (highlightPixmap != null) highlightPixmap.dispose();
    highlightPixmap = new Pixmap(targetW, targetH, Pixmap.Format.RGBA8888);
    highlightPixmap.setColor(palette[0]);
    highlightPixmap.fill();
    mapTexture = new Texture(highlightPixmap);
    mapTexture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
    // The drawable's region is swapped in place, so closeImage shows the new texture without
    // needing a new drawable.
    if (mapDrawable != null) {
      TextureRegion tr = new TextureRegion(mapTexture);
      tr.flip(false, true);
      mapDrawable.setRegion(tr);
    }
  }

  final void setRadius(int r) {
    // The radius is clamped to 5..60, and an unchanged value skips the rebuild.
    int newR = MathUtils.clamp(r, 5, 60);
    if (newR == radius) return;
    radius = newR;
    int oldR = radius;
    for (int i = 0; i < PALETTE_SIZES.length; i++) {
      int diff = Math.abs(oldR - PALETTE_SIZES[i]);
    }
    recreateTexture();
    redrawMap();
  }

  final void redrawMap() {
    // Does nothing until recreateTexture has run.
    if (highlightPixmap == null || mapTexture == null) return;
    // With config.useLighting off the map is cleared to the background colour only.
    if (!config.useLighting) {
      highlightPixmap.setColor(palette[0]);
      highlightPixmap.fill();
      mapTexture.draw(highlightPixmap, 0, 0);
      return;
    }

    // Re-center the map when the player changes floor
    if (config.posZ != floor) {
      floor = config.posZ;
      centerX = config.posX;
      centerY = config.posY;
    }
    highlightPixmap.setColor(palette[0]);
    highlightPixmap.fill();
    int kernelW = radius * 2 + 1;
    int kernelH = radius * 2 + 1;
    // For odd sizes the offset equals the radius, so the view spans centerX - radius to centerX +
    // radius.
    int offsetX = kernelW / 2 - (kernelW % 2 == 0 ? 1 : 0);
    int offsetY = kernelH / 2 - (kernelH % 2 == 0 ? 1 : 0);
    int startX = centerX - offsetX;
    int startY = centerY - offsetY;
    int cellSize = highlightPixmap.getWidth() / kernelW;
    for (int wx = 0; wx < kernelW; wx++) {
      for (int wy = 0; wy < kernelH; wy++) {
        int worldX = startX + wx;
        int worldY = startY + wy;
        long key = packKey(worldX, worldY, floor);
        // Only cells seen before are painted. Index 0, or an index past the palette, gives the
        // background colour.
        if (cellColors.containsKey(key)) {
          int colorIndex = ((Integer) cellColors.get(key, Integer.valueOf(0))).intValue();

          Color baseColor = (colorIndex > 0 && colorIndex < palette.length) ? palette[colorIndex] : palette[0];
          Color mapColor = baseColor;
          highlightPixmap.setColor(mapColor);
          // Rows are written bottom-up: wy 0 goes to pixmap row kernelH - 1. paintHighlight and
          // drawFocusOnMap apply the same flip.
          int gridY = kernelH - 1 - wy;
          highlightPixmap.fillRectangle(
              wx * cellSize, (int) (gridY * cellSize), (int) cellSize, (int) cellSize);
        }
      }
    }
    // The cursor cross and then the focus cross are painted over the cells, followed by a single
    // upload.
    paintHighlight(startX, startY, kernelW, kernelH, cellSize);

    drawFocusOnMap(startX, startY, kernelW, kernelH, cellSize);
    mapTexture.draw(highlightPixmap, 0, 0);
    // The marker is placed only once contentGroup2 has a real width.
    if (playerMarker != null && contentGroup2 != null && contentGroup2.getWidth() > 1f) {
      float s = contentGroup2.getWidth();
      int mapWorldX = config.posX;
      int mapWorldY = config.posY;
      int pixelX = mapWorldX - startX;
      int pixelY = mapWorldY - startY;
      if (pixelX >= 0 && pixelX < kernelW && pixelY >= 0 && pixelY < kernelH) {
        playerMarker.setVisible(true);
        int gridY = kernelH - 1 - pixelY;
        float step = s / kernelW;
        float w = playerMarker.getWidth();
        // The marker is centred in the player's cell: with 5-pixel steps and pixelX 35 the centre
        // is 177.5. It is floored after half the marker width is subtracted, and that width is
        // used for both axes.
        float x = step * pixelX + step * 0.5f;
        float y = step * gridY + step * 0.5f;
        playerMarker.setPosition(
            (float) Math.floor(x - w * 0.5f), (float) Math.floor(y - w * 0.5f));
        playerMarker.toFront();
      } else {
        playerMarker.setVisible(false);
      }
    }
    updateHighlight(startX, startY, kernelW, kernelH);
  }

  private void updateHighlight(int startX, int startY, int gridW, int gridH) {
    if (highlight == null || contentGroup2 == null) return;
    float s = contentGroup2.getWidth();
    // Nothing happens until the overlay has a width greater than 1 pixel.
    if (s <= 1f) return;
    float cellSize = s / gridW;
    int mapWorldX = config.posX;
    int mapWorldY = config.posY;
    int pixelX = mapWorldX - startX;
    int pixelY = mapWorldY - startY;
    if (pixelX >= 0 && pixelX < gridW && pixelY >= 0 && pixelY < gridH) {
      int gridY = gridH - 1 - pixelY;
      float centerX = cellSize * pixelX + cellSize * 0.5f;
      float centerY = cellSize * gridY + cellSize * 0.5f;
      // The ping square is 2 * brushSize cells wide, centred on the player: at 5 pixels per cell,
      // 30 cells make a 300x300 square.
      float velSize = brushSize * cellSize;
      highlight.setSize(velSize * 2f, velSize * 2f);
      highlight.setPosition(
          (float) MathUtils.floor(centerX - velSize),
          (float) MathUtils.floor(centerY - velSize));
      highlight.toBack();
      closeImage.toBack();
      if (playerMarker != null) playerMarker.toFront();
    } else {
      // A player outside the view hides the ping. Showing it again is left to showPing.
      highlight.setVisible(false);
    }
  }

  public final void setFocusTarget(IntTriple target) {
    this.focusTarget = target;
  }

  private void drawFocusOverlay(int startX, int startY, int depth) {
    if (focusTarget == null) return;
    if (focusTarget.z != depth) return;
    // startX and startY here are the player's tile, so subtracting the centre index gives the grid
    // origin, exactly as in drawBrushPreview.
    int offsetX = gridWidth / 2 - (gridWidth % 2 == 0 ? 1 : 0);
    int offsetY = gridHeight / 2 - (gridHeight % 2 == 0 ? 1 : 0);
    int startX_map = startX - offsetX;
    int startY_map = startY - offsetY;
    int targetX = focusTarget.x - startX_map;
    int targetY = focusTarget.y - startY_map;
    if (targetX < 0 || targetX >= gridWidth || targetY < 0 || targetY >= gridHeight) return;
    // The red cross is painted without a y flip, matching updateMinimap's row order.
    int cellSize = gridPixmap.getWidth() / gridWidth;
    gridPixmap.setColor(Color.RED);

    // Target cell plus its four neighbours
    int[][] cross = {{0, 0}, {-1, 0}, {1, 0}, {0, -1}, {0, 1}};
    for (int i = 0; i < 5; i++) {

      int dx = cross[i][0], dy = cross[i][1];
      int x = targetX + dx;
      int y = targetY + dy;
      if (x >= 0 && x < gridWidth && y >= 0 && y < gridHeight) {
        gridPixmap.fillRectangle(x * cellSize, y * cellSize, cellSize, cellSize);
      }
    }
  }

  private void drawFocusOnMap(int startX, int startY, int gridW, int gridH, int cellSize) {
    if (focusTarget == null) return;
    int targetDepth = focusTarget.z;
    // Only a target on the overlay's own layer is drawn, with rows flipped as in redrawMap.
    if (targetDepth != floor) return;
    highlightPixmap.setColor(Color.RED);
    int[][] cross = {{0, 0}, {-1, 0}, {1, 0}, {0, -1}, {0, 1}};
    for (int i = 0; i < 5; i++) {
      int dx = cross[i][0];
      int dy = cross[i][1];
      int worldX = focusTarget.x + dx;
      int worldY = focusTarget.y + dy;
      int pixelX = worldX - startX;
      int pixelY = worldY - startY;
      if (pixelX >= 0 && pixelX < gridW && pixelY >= 0 && pixelY < gridH) {
        int gridY = gridH - 1 - pixelY;
        highlightPixmap.fillRectangle(
            pixelX * cellSize, gridY * cellSize, cellSize, (int) cellSize);
      }
    }
  }

  protected void layoutChatLog() {
    if (chatPanel == null) return;
    if (anchor == null) return;
    TimedBarGroup panel = chatPanel;
    float anchorWorldX = anchor.getX();
    float anchorWorldY = anchor.getY();
    float ts = config.tileSize;
    // An empty bar list hides the group and shrinks it to zero size.
    if (panel.order.isEmpty()) {
      panel.group.setVisible(false);
      panel.group.setSize(0f, 0f);
      return;
    }
    panel.group.setVisible(true);
    // If any bar carries an icon, every bar reserves room for one, so all the bars stay the same
    // width.
    boolean anyIcon = false;
    for (String key : (ArrayList<String>) panel.order) {
      if (((TimedIconBar) panel.barsByKey.get(key)).icon != null) {
        anyIcon = true;
        break;
      }
    }
    float barBaseW = Math.max(8f, ts);
    // Bars are 20 pixels high with icons and 10 without. Their width is a tile (at least 8
    // pixels), plus 21 when icons are shown.
    float barH = anyIcon ? Math.max(10f, 20f) : 10f;
    float barW = barBaseW + (anyIcon ? 21f : 0f);
    int count = panel.order.size();
    // Bars have 1-pixel gaps between them: three bars of 10 total 32.
    float totalH = count * barH + (count - 1) * 1f;
    // Bars stack downwards below the anchor button
    panel.group.setPosition(Math.round(anchorWorldX), Math.round(anchorWorldY - 50f - totalH));
    panel.group.setSize(barW, totalH);
    for (int i = 0; i < count; i++) {
      String key = (String) panel.order.get(i);
      TimedIconBar bar = (TimedIconBar) panel.barsByKey.get(key);
      if (bar != null) {
        bar.showIcon = anyIcon;
        bar.iconSize = 20f;
        bar.iconPadding = 1f;
        bar.setSize(barW, barH);
        // The first key in order ends up on top: with three bars of 10, bar 0 sits at y 22 and bar
        // 2 at 0.
        bar.setPosition(0f, (count - 1 - i) * (barH + 1f));
      }
    }
  }

  public final void addChatMessage(
      String msg, float duration, float fadeStart, Color color) {
    // Adds or updates a bar without an icon, then lays the bars out again.
    chatPanel.setBar(msg, duration, fadeStart, color, null);
    layoutChatLog();
  }

  public void addChatMessage(
      String msg, float duration, float fadeStart, Color color, TextureRegion icon) {
    chatPanel.setBar(msg, duration, fadeStart, color, icon);
    layoutChatLog();
  }

  protected final String formatChatPrefix(String text, ChatMode mode) {
    int colonIdx = text.indexOf(": ");
    // A line without ": " is returned unchanged and gets no colour.
    if (colonIdx == -1) return text;
    // The content keeps its leading ": ", so the result still reads name, separator, message.
    String name = text.substring(0, colonIdx);
    // Escape markup brackets in the message body
    String content = text.substring(colonIdx).replace("[", "[[");
    int teamID = 1;
    // A name matching characterName keeps team 1 and skips the unit lookup.
    if (config != null && name.equalsIgnoreCase(config.characterName)) {
      teamID = 1;
    } else if (itemMap != null) {
      // The first unit whose name matches, ignoring case, supplies the teamId; with no match the
      // team stays 1.
      Iterator iterator = itemMap.values().iterator();
      while (iterator.hasNext()) {
        BattleUnitView p = (BattleUnitView) iterator.next();
        if (p.name.equalsIgnoreCase(name)) {
          teamID = p.teamId;
          break;
        }
      }
    }
    String color;
    // Precedence: the name prefixes "GM-" and "PM-" first, then teams 3 and 4, then the chat mode.
    if (name.startsWith("GM-")) {
      color = "[#FF0000]";
    } else if (name.startsWith("PM-")) {
      color = "[#4169E1]";
    } else if (teamID == 3) {
      color = "[#FFFF00]";
    } else if (teamID == 4) {
      color = "[#FF0000]";
    } else if (mode == ChatMode.LOCAL) {
      color = "[#FFD700]";
    } else if (mode == ChatMode.PRIVATE) {
      color = "[#AAAAAA]";
    } else if (mode == ChatMode.GUILD) {
      color = "[#00FFFF]";
    } else {
      color = "[#00FF00]";
    }
    // "[]" ends the name's colour, so the message uses the label's own colour. Example in local
    // mode: "Name: a[b" becomes "[#FFD700]Name[]: a[[b".
    return color + name + "[]" + content;
  }

  /**
   * Empty hooks; the mobile layout options call them when this object is a ChatPanel.
   */
  public void onShow() {}

  public void onHide() {}

  private void openControlsLater() {
    // Defers opening the controls screen to the next frame through postRunnable. openControls
    // passes buildOptions to showControls as its callback.
    Gdx.app.postRunnable(this::openControls);
  }

  private void openControls() {
    OptionsMenus.showControls(context, stage, this::buildOptions);
  }

  /**
   * Each container is 27x27 with 2 pixels of padding around a fresh Image. It is added to the
   * stage and appended to slotContainers, so the order of calls fixes each container's index.
   */
  private Container createSlotContainer(NinePatchDrawable bg) {
    Image icon = new Image();
    Container c = new Container<>(icon);
    c.setBackground(bg);
    c.setSize(27f, 27f);
    c.pad(2f);
    stage.addActor(c);
    slotContainers.add(c);
    return c;
  }

	// ------------------------------------------------------------------
	// MENU DE OPÇÕES
	// ------------------------------------------------------------------
	private void buildOptions() {
		// Each text looks up its translation and falls back to a built-in string when the lookup
		// returns null.
		String dTitle = Assets.translate(config.language, "id_options") != null ? Assets.translate(config.language, "id_options") : "Options";
		String dInitialHelp = Assets.translate(config.language, "id_help_options_default") != null ? Assets.translate(config.language, "id_help_options_default") : "Select an option to view its details.";

		MenuBuilder mb = Dialogs.newMenuBuilder(config);
		mb.title = dTitle;
		mb.autoClose = true;
		mb.header = dInitialHelp;

		// ── CONTROLES & COMANDOS ──
		if (!Assets.isMobilePlatform()) {
			// Keyboard controls appear only off mobile platforms. Category header rows carry a
			// null action.
			mb.addIconAction(10, 1, " " + (Assets.translate(config.language, "id_cat_controls") != null ? Assets.translate(config.language, "id_cat_controls") : "CONTROLES").toUpperCase(), null);
			String kLabel = Assets.translate(config.language, "id_controls_keybinds") != null ? Assets.translate(config.language, "id_controls_keybinds") : "Controls";
			String kDesc = Assets.translate(config.language, "id_help_controls");
			// Before each entry is added, pendingLabel is set to that entry's description.
			mb.pendingLabel = kDesc;
			mb.addIconAction(11, 0, kLabel, this::openControlsLater);
		}

		// ── VÍDEO & GRÁFICOS ──
		mb.addIconAction(20, 1, " " + (Assets.translate(config.language, "id_cat_video") != null ? Assets.translate(config.language, "id_cat_video") : "VÍDEO E GRÁFICOS").toUpperCase(), null);

		String fpsLabel = Assets.translate(config.language, "id_show_fps") != null ? Assets.translate(config.language, "id_show_fps") : "Show FPS";
		String fpsDesc = Assets.translate(config.language, "id_help_fps") != null ? Assets.translate(config.language, "id_help_fps") : "Displays your current Frames Per Second and Ping on the screen.";
		mb.pendingLabel = fpsDesc;
		// Each change writes the value into config and saves the settings at once.
		mb.addToggle(21, fpsLabel, config.showFps, (Consumer<Boolean>) val -> {
			config.setShowFps(val);
			ConfigManager.saveSettings(config);
		});

		String[] fpsOptions = { "V-Sync", "30 FPS", "60 FPS", "120 FPS", "Ilimitado" };
		String pLabel = Assets.translate(config.language, "id_fps_limit") != null ? Assets.translate(config.language, "id_fps_limit") : "FPS Limit";
		String pDesc = Assets.translate(config.language, "id_help_fps_limit") != null ? Assets.translate(config.language, "id_help_fps_limit") : "Controla o limite de quadros. Valores menores economizam bateria.";
		mb.pendingLabel = pDesc;
		// The chosen index becomes the FPS mode, and applyFrameLimit applies it immediately.
		mb.addChoice(22, pLabel, fpsOptions, config.fpsMode, (Consumer<Integer>) val -> {
			config.setFpsMode(val);
			config.applyFrameLimit();
			ConfigManager.saveSettings(config);
		});

		String enableLightsLabel = Assets.translate(config.language, "id_enable_lights") != null
				? Assets.translate(config.language, "id_enable_lights") : "Enable Lights";
		String enableLightsDesc = Assets.translate(config.language, "id_help_enable_lights") != null
				? Assets.translate(config.language, "id_help_enable_lights")
				: "Ativa ou desativa a iluminação dinâmica. Desligue para melhorar o desempenho.";
		mb.pendingLabel = enableLightsDesc;
		mb.addToggle(23, enableLightsLabel, config.lightsEnabled, (Consumer<Boolean>) val -> {
			config.setLightsEnabled(val);
			ConfigManager.saveSettings(config);
		});

		String perfModeLabel = Assets.translate(config.language, "id_performance_mode") != null
				? Assets.translate(config.language, "id_performance_mode") : "Performance Mode";
		String perfModeDesc = Assets.translate(config.language, "id_help_performance_mode") != null
				? Assets.translate(config.language, "id_help_performance_mode")
				: "Congela as animações dos tiles do mapa para melhorar o desempenho.";
		mb.pendingLabel = perfModeDesc;
		mb.addToggle(24, perfModeLabel, config.performanceMode, (Consumer<Boolean>) val -> {
			config.setPerformanceMode(val);
			ConfigManager.saveSettings(config);
			// Besides saving, turning performance mode on or off marks world dirty.
			if (world != null) {
				world.dirty = true;
			}
		});

		// ── INTERFACE & HUD ──
		mb.addIconAction(30, 1, " " + (Assets.translate(config.language, "id_cat_interface") != null ? Assets.translate(config.language, "id_cat_interface") : "INTERFACE E HUD").toUpperCase(), null);

		String clickMoveLabel = Assets.translate(config.language, "id_click_to_walk") != null ? Assets.translate(config.language, "id_click_to_walk") : "Click to Walk";
		String clickMoveDesc = Assets.translate(config.language, "id_help_click_to_walk") != null ? Assets.translate(config.language, "id_help_click_to_walk") : "Enables or disables moving by tapping on the screen.";
		mb.pendingLabel = clickMoveDesc;
		mb.addToggle(31, clickMoveLabel, config.clickWalk, (Consumer<Boolean>) val -> {
			config.setClickWalk(val);
			ConfigManager.saveSettings(config);
		});

		// Indicador Analógico
		String analogIndicatorLabel = Assets.translate(config.language, "id_analog_indicator") != null ? Assets.translate(config.language, "id_analog_indicator") : "Movement Indicator";
		String analogIndicatorDesc = Assets.translate(config.language, "id_help_analog_indicator") != null ? Assets.translate(config.language, "id_help_analog_indicator") : "Exibe um indicador visual abaixo do personagem ao se movimentar.";
		mb.pendingLabel = analogIndicatorDesc;
		mb.addToggle(32, analogIndicatorLabel, config.analogIndicator, (Consumer<Boolean>) val -> {
			config.setAnalogIndicator(val);
			ConfigManager.saveSettings(config);
		});

		// Níveis de criatura
		String debugOverlayLabel = Assets.translate(config.language, "id_show_creature_levels") != null
				? Assets.translate(config.language, "id_show_creature_levels") : "Show Creature Levels";
		String debugOverlayDesc = Assets.translate(config.language, "id_help_creature_levels");
		mb.pendingLabel = debugOverlayDesc;
		mb.addToggle(33, debugOverlayLabel, config.showCreatureLevels, (Consumer<Boolean>) val -> {
			config.showCreatureLevels = val;
			ConfigManager.saveSettings(config);
		});

		// Barra Circular
		String radialBarLabel = Assets.translate(config.language, "id_circular_bars") != null ? Assets.translate(config.language, "id_circular_bars") : "Circular HP/MP Bar";
		String radialBarDesc = Assets.translate(config.language, "id_help_circular_bars");
		mb.pendingLabel = radialBarDesc;
		mb.addToggle(34, radialBarLabel, config.circleBars, (Consumer<Boolean>) val -> {
			config.circleBars = val;
			ConfigManager.saveSettings(config);
		});

		// Distância das barras
		String zoomOptions[] = new String[21];
		// The labels run from 0% to 100% in steps of 5. Bar distance and both volume choices share
		// them.
		for (int i = 0; i <= 20; i++) zoomOptions[i] = (i * 5) + "%";

		String opacityLabel = Assets.translate(config.language, "id_bar_distance") != null ? Assets.translate(config.language, "id_bar_distance") : "Bar Distance";
		String opacityDesc = Assets.translate(config.language, "id_help_bar_distance") != null ? Assets.translate(config.language, "id_help_bar_distance") : "Ajusta a distância das barras de HP e MP em relação ao personagem.";

		// Converte o config.hudArcSpacing atual (0.5 a 2.5) para o índice do slider (0 a 20)
		int currentZoomIndex = MathUtils.clamp(Math.round((config.hudArcSpacing - 0.5f) / 0.1f), 0, 20);

		mb.pendingLabel = opacityDesc;
		// Choices map back as 0.5 + index * 0.1: a spacing of 1.2 starts at index 7 (labelled
		// 35%), and picking index 10 stores 1.5.
		mb.addChoice(35, opacityLabel, zoomOptions, currentZoomIndex, (Consumer<Integer>) val -> {
			float c_zoom = 0.5f + val * 0.1f;
			config.setHudArcSpacing(c_zoom);
			ConfigManager.saveSettings(config);
		});

		// Editar Layout (apenas Android e iOS)
		boolean isMobile = (Gdx.app.getType() == Application.ApplicationType.Android) ||
				(Gdx.app.getType() == Application.ApplicationType.iOS);

		// Layout editing and tap-to-use appear only on Android and iOS.
		if (isMobile) {
			String editLabel = Assets.translate(config.language, "id_edit_layout") != null ? Assets.translate(config.language, "id_edit_layout") : "Edit UI Layout";
			String editDesc = Assets.translate(config.language, "id_help_edit_layout") != null ? Assets.translate(config.language, "id_help_edit_layout") : "Mova e organize os painéis da interface livremente.";
			mb.pendingLabel = editDesc;
			mb.addAction(36, editLabel, 606, () -> {
				Dialogs.reset();
				if (DepotWindow.this instanceof ChatPanel) {
					((ChatPanel) DepotWindow.this).onShow();
				}
			});

			String restoreLabel = Assets.translate(config.language, "id_restore_layout") != null ? Assets.translate(config.language, "id_restore_layout") : "Restore Default Layout";
			String restoreDesc = Assets.translate(config.language, "id_help_restore_layout") != null ? Assets.translate(config.language, "id_help_restore_layout") : "Restaura todos os painéis para as posições originais.";
			mb.pendingLabel = restoreDesc;
			mb.addAction(37, restoreLabel, 616, () -> {
				Dialogs.reset();
				if (DepotWindow.this instanceof ChatPanel) {
					((ChatPanel) DepotWindow.this).onHide();
				}
			});

			String tapToUseLabel = Assets.translate(config.language, "id_tap_to_use") != null ? Assets.translate(config.language, "id_tap_to_use") : "Tap to Use";
			String tapToUseDesc = Assets.translate(config.language, "id_help_tap_to_use") != null ? Assets.translate(config.language, "id_help_tap_to_use") : "Ativado: tocar num item do inventário já usa ele direto. Desativado: tocar abre as opções (Usar/Largar/etc).";
			mb.pendingLabel = tapToUseDesc;
			mb.addToggle(38, tapToUseLabel, config.tapToUse, (Consumer<Boolean>) val -> {
				config.setTapToUse(val);
				ConfigManager.saveSettings(config);
			});
		}


		// ── ÁUDIO ──
		mb.addIconAction(40, 1, " " + (Assets.translate(config.language, "id_cat_audio") != null ? Assets.translate(config.language, "id_cat_audio") : "ÁUDIO").toUpperCase(), null);

		String sfxLabel = Assets.translate(config.language, "id_sound_effect_volume") != null ? Assets.translate(config.language, "id_sound_effect_volume") : "SFX Volume";
		// The starting index is the volume times 20, rounded: 0.75 starts at 15 ("75%"), and a
		// choice maps back as index * 0.05.
		int initialSfxIdx = Math.round(config.effectsVolume * 20f);
		String sfxDesc = Assets.translate(config.language, "id_help_sfx_volume");
		mb.pendingLabel = sfxDesc;
		mb.addChoice(41, sfxLabel, zoomOptions, initialSfxIdx, (Consumer<Integer>) val -> {
			float newVol = val * 0.05f;
			config.setEffectsVolume(newVol);
			AudioManager.setSoundVolume(newVol);
			ConfigManager.saveSettings(config);
		});

		String musicLabel = Assets.translate(config.language, "id_ambient_volume") != null ? Assets.translate(config.language, "id_ambient_volume") : "Music Volume";
		int initialMusicIdx = Math.round(config.musicVolume * 20f);
		String musicDesc = Assets.translate(config.language, "id_help_music_volume");
		mb.pendingLabel = musicDesc;
		mb.addChoice(42, musicLabel, zoomOptions, initialMusicIdx, (Consumer<Integer>) val -> {
			float newVol = val * 0.05f;
			config.setMusicVolume(newVol);
			AudioManager.setMusicVolume(newVol);
			ConfigManager.saveSettings(config);
		});

		// The dialog closes itself when an entry is chosen, as set by autoClose above.
		Dialogs.show(stage, mb.build());
	}

	public final void updateMinimap() {
		// Does nothing while config.useLighting is false, so no cells are collected and nothing is
		// saved or drawn.
		if (!config.useLighting) return;

		final int tileX = config.posX;
		final int tileY = config.posY;
		final int layer = config.posZ;

		boolean hasNewData = false;

		// 1. COLETA DE DADOS
		for (int i = -viewRadius; i <= viewRadius; i++) {
			for (int j = -viewRadius; j <= viewRadius; j++) {
				final int worldX = tileX + i;
				final int worldY = tileY + j;

				final long coord = packKey(worldX, worldY, layer);

				// Only cells not yet cached are looked up, so a cell keeps its first colour. Cells
				// the world does not have are tried again on the next call.
				if (!cellColors.containsKey(coord)) {
					ChunkIndex c = world.getCell(worldX, worldY, layer);

					if (c != null) {
						int colorIdx = findTileColorIndex(c);
						cellColors.put(coord, colorIdx);
						hasNewData = true;
					}
				}
			}
		}

		// Any new cell triggers saveMinimapCache, which throttles itself.
		if (hasNewData) saveMinimapCache();

		// With nothing new and the player on the same tile and layer, the grid is left as it is.
		if (!hasNewData && tileX == lastTileX && tileY == lastTileY && layer == lastLayer) return;

		lastTileX = tileX;
		lastTileY = tileY;
		lastLayer = layer;

		// Fundo (cor 0 da paleta)
		gridPixmap.setColor(palette[0]);
		gridPixmap.fill();

		// Each cell is 82 / 41 = 2 pixels.
		int cellSize = gridPixmap.getWidth() / gridWidth;
		int dr = drawRadius;

		for (int i = -dr; i <= dr; i++) {
			for (int j = -dr; j <= dr; j++) {
				long key = packKey(tileX + i, tileY + j, layer);

				if (cellColors.containsKey(key)) {
					int idx = cellColors.get(key, 0);
					Color color;
					if (idx >= 0 && idx < palette.length) {
						color = palette[idx];
					} else {
						color = palette[0];
					}

					gridPixmap.setColor(color);

					// Column i + dr and row j + dr, with no y flip, so the player's own tile (0,
					// 0) lands at pixel (40, 40).
					int px = (i + dr) * cellSize;
					int py = (j + dr) * cellSize;
					gridPixmap.fillRectangle(px, py, cellSize, cellSize);
				}
			}
		}

		// The focus cross and then the brush cross are painted over the cells, followed by a
		// single upload.
		drawFocusOverlay(tileX, tileY, layer);
		drawBrushPreview(tileX, tileY, layer);

		gridTexture.draw(gridPixmap, 0, 0);

		// The overlay is repainted as well when it is showing, since both maps read the same
		// cache.
		if (isMinimapVisible()) redrawMap();
	}

	private static int findTileColorIndex(ChunkIndex c) {
		// Scans the cell's tile ids from last to first and returns the mirrorCount of the first
		// tile whose value is not -1. With no such tile, or no tiles at all, the result is 0.
		for (int idx = c.shortIndices.size - 1; idx >= 0; idx--) {
			int id = c.shortIndices.get(idx);
			VariantRegions t = Assets.tileLoaderInstance.getTile(id);
			if (t != null && t.mirrorCount != -1) {
				return t.mirrorCount;
			}
		}
		return 0;
	}

	private void saveMinimapCache() {
		final long now = TimeUtils.millis();
		// Skips when the last write began less than 10 seconds ago or a write is still running.
		if (now - lastSaveTime < 10000 || saving) {
			return;
		}
		lastSaveTime = now;
		saving = true;

		final int count = cellColors.size;
		// Needs 4 bytes for the count plus 10 per cell: 500 cells take 5004 bytes.
		final ByteBuffer buf = ByteBuffer.allocate(4 + (count * 10)) // Int contagem + (Int x + Int y + Byte z + Byte idx) * N
				.order(ByteOrder.LITTLE_ENDIAN);

		buf.putInt(count);

		int writtenCount = 0;
		for (LongMap.Entry<Integer> entry : cellColors.entries()) {
			// The loop never writes more records than the count at the head of the buffer.
			if (writtenCount >= count) break;

			long key = entry.key;
			int colorIndex = entry.value;

			// Chave: z nos bits 60-63, x nos bits 30-59, y nos bits 0-29
			int z = (int) ((key >>> 60) & 0xF);

			// x and y are written as their 30-bit fields, the same values packKey rebuilds into
			// the same key when the file is loaded.
			int x = (int) ((key >>> 30) & 0x3FFFFFFF);
			int y = (int) (key & 0x3FFFFFFF);

			buf.putInt(x);
			buf.putInt(y);

			buf.put((byte) z);
			buf.put((byte) colorIndex);

			writtenCount++;
		}

		// The buffer is filled on the calling thread; only the file write runs on a new thread,
		// and that thread clears saving when it ends, whether the write succeeded or failed.
		new Thread(() -> {
			try {
				FileHandle minimapFile = Gdx.files.local("JTME/map/minimap.dat");
				minimapFile.parent().mkdirs();
				minimapFile.writeBytes(buf.array(), false);
			} catch (Exception e) {
				Gdx.app.error("Minimap", "Error async save", e);
			} finally {
				saving = false;
			}
		}).start();
	}

	final void flushMinimapCache() {
		// Saves now, even within 10 seconds of the last save, unless a write is still running.
		lastSaveTime = 0L;
		saveMinimapCache();
	}

	public final void setOpen(final boolean open) {
		// locked follows open, and the popup, the chat and the depot panel all close.
		this.locked = open;
		hidePopup();
		hideChat();

		if (overlayGroup2 != null) {
			overlayGroup2.setVisible(false);
		}

		if (backdrop2 != null) {
			// The depot panel was hidden just above, so the catcher shows exactly when open is
			// true.
			final boolean shouldShow = open && (overlayGroup2 == null || !overlayGroup2.isVisible());
			backdrop2.setVisible(shouldShow);
			backdrop2.toFront();
			backdrop2.setSize(stage.getWidth(), stage.getHeight());
			backdrop2.setPosition(0, 0);
		}

		// Keyboard focus is cleared so no field keeps receiving keys.
		stage.setKeyboardFocus(null);
	}

	public final boolean isOpen() {
		return locked;
	}

	public final void setLocked(boolean locked) {
		// Sets dialogOpen, not locked; handleBack and showDepot both read dialogOpen together with
		// locked.
		this.dialogOpen = locked;
	}

	public final void setDescription(String s) {
		// A null description shows as empty text.
		if (s == null) s = "";

		BitmapFont font = Assets.fontFor(s);

		if (titleLabel != null) {
			Label.LabelStyle ls = titleLabel.getStyle();

			// The style is replaced only when the font differs, and a copy is made so any other
			// label sharing the old style keeps it. The colour is forced to black.
			if (ls == null || ls.font != font) {
				ls = (ls == null) ? new Label.LabelStyle(font, Color.BLACK) : new Label.LabelStyle(ls);
				ls.font = font;
				if (ls.fontColor == null) ls.fontColor = new Color(Color.BLACK);
				else ls.fontColor.set(Color.BLACK);

				titleLabel.setStyle(ls);
			}

			titleLabel.setText(s);
			titleLabel.invalidateHierarchy();
		}

		if (infoScroll != null) {
			infoScroll.invalidateHierarchy();
			infoScroll.layout();
			// Every new description scrolls back to the top.
			infoScroll.setScrollPercentY(0);
		}
	}
}
