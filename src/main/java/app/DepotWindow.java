package app;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.LongMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * State for a depot window made of scene2d actors, plus the pixmaps behind its map grid and cursor
 * highlight. Nothing here is synchronized.
 */
public class DepotWindow {

    private World world;
    protected final int buttonWidth = 105;
    protected final int buttonHeight = 14;
    protected final int tabWidth = 105;
    protected final int tabHeight = 14;
    protected final int barWidth = 105;
    protected final int barHeight = 6;
    public final ClientGame client;
    protected final Resources resources;
    protected final Stage stage;
    protected final LayoutConfig settings;
    protected Image background;
    protected final Player player;
    protected final Map values;
    protected boolean shown = false;
    protected float scale = 1.0F;
    protected final float padZero = 0.0F;
    protected final float padX = 2.0F;
    protected final float padY = 2.0F;
    protected final float padLarge = 10.0F;
    protected MapView mapView;
    protected final ImageButton[] slotButtons = new ImageButton[9];
    protected final ImageButton[] tabButtons = new ImageButton[2];
    protected final Stack[] slotStacks = new Stack[7];
    protected final Image[] slotIcons = new Image[7];
    protected ImageButton toggleButton;
    protected final Drawable[] slotUp = new Drawable[9];
    protected final Drawable[] slotDown = new Drawable[9];
    protected final int[] counts = new int[16];
    protected final int[] tabIndices = new int[2];
    protected final Drawable[] tabUp = new Drawable[2];
    protected final Drawable[] tabDown = new Drawable[2];
    protected final Texture baseTexture;
    protected final Actor[] tabActors = new Actor[2];
    private int visibleSlots = 7;
    private Table slotTable;
    private ScrollPane slotScroll;
    private ScrollPane.ScrollPaneStyle scrollStyle;
    protected Group root;
    public int selectedTab = 0;
    protected ImageButton mapButton;
    protected Drawable mapButtonUp;
    protected Drawable mapButtonDown;
    protected Image mapFrame;
    protected Stack mapStack;
    protected ImageButton infoButton;
    protected Label titleLabel;
    protected ScrollPane infoScroll;
    protected Container infoContainer;
    protected Image infoBackground;
    protected Image infoIcon;
    protected Image infoBorder;
    protected Minimap minimap;
    protected Image firstStatIcon;
    protected Image secondStatIcon;
    protected Image thirdStatIcon;
    protected Image fourthStatIcon;
    protected Label firstStatLabel;
    protected Label secondStatLabel;
    protected Label thirdStatLabel;
    protected Label fourthStatLabel;
    protected final float fadeDuration = 0.1F;
    public int pageIndex = 0;
    public int pageCount = 1;
    protected int subPageIndex = 0;
    protected int subPageCount = 1;
    protected boolean expanded = false;
    protected Group detailGroup;
    protected Editor editor;
    protected Table detailTable;
    protected Table actionTable;
    protected Image detailBackground;
    protected Image detailIcon;
    protected Image detailBorder;
    protected Label detailTitle;
    protected Label detailText;
    protected Group tooltipGroup;
    protected Image tooltipBackground;
    protected Image tooltipIcon;
    protected Label tooltipLabel;
    /**
     * Read once when the object is created; a later viewport resize does not change these values.
     */
    protected final float screenWidth = Display.viewport.getWidth();
    protected final float screenHeight = Display.viewport.getHeight();
    protected Pixmap gridPixmap;
    protected Texture gridTexture;
    protected Image gridImage;
    protected Color[] gridColors = new Color[10];
    protected Image gridOverlay;
    protected int gridWidth;
    protected int gridHeight;
    protected final LongMap cellColors = new LongMap<>();
    private int cachedRevision = Integer.MIN_VALUE;
    private int lastTileY = Integer.MIN_VALUE;
    private int lastLayer = Integer.MIN_VALUE;
    private long lastSaveTime = 0L;
    private boolean saving = false;

    protected int viewRadius = 4;
    protected int drawRadius = 20;


    protected Container gridContainer;
    protected Group contentGroup;
    protected Actor backdrop;
    protected Image backgroundImage2;
    protected Image borderFrame;
    protected Label mapLabel;

    protected ImageButton closeButton;
    protected ImageButton centerButton2;

    protected Group contentGroup2;
    protected Image closeImage;

    protected Image playerMarker;

    protected Group markerGroup;

    protected Pixmap highlightPixmap;

    protected Texture mapTexture;
    protected TextureRegionDrawable mapDrawable;

    /**
     * Half-width of the map view in cells. toCell spans 2 * radius + 1 cells, 71 for the default
     * 35, with the centre cell in the middle.
     */
    protected int radius = 35;
    protected int centerX;
    protected int centerY;
    protected int floor;
    protected boolean hovering = false;

    protected float logOffsetX;
    protected float logOffsetY;
    protected boolean dirty = false;
    protected int brushSize = 30;
    protected Image highlight;

    protected static final int[] PALETTE_SIZES = {25, 40, 60};

    protected IntTriple focusTarget = null;
    protected IntTriple cursor = null;

    protected Consumer listener = null;

    protected ImageButton plusButton;
    protected ImageButton minusButton;

    protected ImageButton centerButton3;
    protected ImageButton anchor;

    protected float cardWidth;
    protected float cardHeight;

    protected Group chatPanel2;

    protected Image panelBackground;
    protected ImageButton eraserButton;
    protected ImageButton fillButton;
    protected ImageButton emptyButton;
    protected ImageButton brushButton;

    protected ScrollPane listPane;
    protected Table logTable;
    protected ScrollPane buttonScroll;

    protected Image cursorPreviewA;
    protected Image cursorPreviewB;

    private boolean animating = false;
    private final Vector2 dragStart = new Vector2();
    protected SourceMode sourceMode = SourceMode.LOCAL;
    protected List localEntries = new ArrayList<>();
    protected List remoteEntries = new ArrayList<>();
    protected List filteredEntries = new ArrayList<>();
    protected List selectedEntries = new ArrayList<>();
    protected TextField searchField;
    protected TextField.TextFieldStyle searchStyle;
    protected TextField.TextFieldStyle searchFocusedStyle;
    protected boolean searching = false;
    protected String searchQuery = null;
    protected Label statusLabel;
    protected Container statusContainer;
    protected Stack statusStack;
    protected Label hintLabel;
    protected Container hintContainer;
    protected boolean hintShown = false;
    public Container quickSlotContainer1;
    public Image quickSlotImage1;
    public Container quickSlotContainer2;
    public Image quickSlotImage2;
    public Container quickSlotContainer3;
    public Image quickSlotImage3;
    public Container quickSlotContainer4;
    public Image quickSlotImage4;
    public Container quickSlotContainer5;
    public Image quickSlotImage5;
    public final List quickSlots = new ArrayList<>();
    protected Actor dragActor;
    protected DragAndDrop dragAndDrop;
    protected boolean dragging = false;
    protected boolean dropped = false;
    protected boolean actionPending = false;
    protected Runnable onDone;
    protected boolean locked = false;
    protected boolean confirmed = false;
    protected Group dialogGroup;
    private Image dialogBackground;
    private Label dialogLabel;
    private ImageButton confirmButton;
    private ImageButton cancelButton;
    private ImageButton dialogCloseButton;
    private NinePatchDrawable panelPatch;
    private NinePatchDrawable highlightPatch;
    private Image dialogIcon;
    ImageButton[] choiceButtons;
    private Image[] choiceIcons;
    int[] choiceValues;
    boolean[] choiceEnabled;
    private boolean choicesBuilt = false;
    boolean choiceMade = false;
    private String choiceText = "";
    private int choiceIndex = 0;
    int choiceCount = 0;
    private int choiceOffset = 0;
    private TextureRegionDrawable choiceUp;
    Drawable choiceDown;
    private Drawable choiceDisabled;
    private TextureRegionDrawable arrowLeft;
    private TextureRegionDrawable arrowRight;
    private TextureRegionDrawable arrowUp;
    private TextureRegionDrawable arrowDown;
    private TextureRegionDrawable checkMark;

    public final void setListener(Consumer listener) {
        this.listener = listener;
    }

    /**
     * A null cursor makes both highlight painters return without drawing anything.
     */
    public final void setCursor(IntTriple cursor) {
        this.cursor = cursor;
    }


    // Marks the cursor cell and its four neighbours on the grid pixmap, then uploads it to the texture.
    private void drawBrushPreview(int startX, int startY, int currentZoom2) {
        if (cursor == null) return;
        if (cursor.z != currentZoom2) return;

        // For an even width the left of the two middle columns is the centre. Width 10 gives 4,
        // and width 9 also gives 4.
        int center = gridWidth / 2;
        if (gridWidth % 2 == 0) center -= 1;

        int centerY = gridHeight / 2;
        if (gridHeight % 2 == 0) centerY -= 1;

        // This is the map coordinate shown by grid column 0 and row 0. Subtracting it turns cursor
        // coordinates into grid cells.
        int offsetX = startX - center;
        int offsetY = startY - centerY;

        int cx = cursor.x - offsetX;
        int cy = cursor.y - offsetY;

        // A cursor outside the grid leaves both the pixmap and the texture untouched.
        if (cx < 0 || cx >= gridWidth || cy < 0 || cy >= gridHeight) return;

        // Integer division: a 100-pixel pixmap over 7 columns gives cells of 14 and leaves the
        // last 2 pixels unpainted.
        int cellSize = gridPixmap.getWidth() / gridWidth;

        gridPixmap.setColor(Color.WHITE);

        // Each of the five cells is clipped on its own, so at an edge only part of the cross is
        // drawn.
        for (int[] offset : new int[][]{{0, 0}, {-1, 0}, {1, 0}, {0, -1}, {0, 1}}) {
            int nx = cx + offset[0];
            int ny = cy + offset[1];
            if (nx < 0 || nx >= gridWidth || ny < 0 || ny >= gridHeight) continue;
            // Rows are not flipped here. With the pixmap origin at the top left, a larger cy lands
            // lower in the image.
            gridPixmap.fillRectangle(nx * cellSize, ny * cellSize, cellSize, cellSize);
        }

        // Uploads the whole pixmap. This is a GL call, so it has to run on the render thread.
        gridTexture.draw(gridPixmap, 0, 0);
    }

    // Marks the cursor cell and its four neighbours on the highlight pixmap, with the y axis flipped.
    private void paintHighlight(int startX, int startY, int gridWidth, int gridHeight, int cellSize) {
        // The gridWidth and gridHeight parameters hide the fields of the same name, so the
        // caller's sizes are used. Only the pixmap changes here; no texture is updated.
        if (cursor == null) return;
        if (cursor.z != floor) return;

        highlightPixmap.setColor(Color.WHITE);

        for (int[] offset : new int[][]{
                {0, 0}, {-1, 0}, {1, 0}, {0, -1}, {0, 1}
        }) {
            int gx = cursor.x + offset[0];
            int gy = cursor.y + offset[1];

            int px = gx - startX;
            int py = gy - startY;

            if (px < 0 || px >= gridWidth || py < 0 || py >= gridHeight) continue;

            // Row py counts up from startY, but pixmap rows count down from the top, so py 0 is
            // drawn in the bottom row. With gridHeight 71 and cellSize 2 it starts at pixel y 140.
            highlightPixmap.fillRectangle(
                    px * cellSize,
                    (gridHeight - 1 - py) * cellSize,
                    cellSize, cellSize
            );
        }
    }

    /**
     * Maps a point in contentGroup2's local coordinates to the map cell under it, on the current
     * floor.
     */
    final IntTriple toCell(float mouseX, float mouseY) {
        float size = contentGroup2.getWidth();
        int span = radius * 2 + 1;
        // With radius 35 and a width of 710, each cell is 10 units wide. The point (355, 355) then
        // falls in cell 35, 35, which maps to centerX, centerY.
        float cell = size / (float) span;

        // Points beyond the widget snap to the nearest edge cell. Small negatives truncate toward
        // zero, so -5 also gives cell 0.
        int cellX = MathUtils.clamp((int) (mouseX / cell), 0, span - 1);
        int cellY = MathUtils.clamp((int) (mouseY / cell), 0, span - 1);

        int mapX = centerX - radius + cellX;
        // Local y grows upward but map y runs the other way. The bottom cell row (cellY 0) is
        // centerY + radius and the top row is centerY - radius.
        int mapY = centerY - radius + (span - 1 - cellY);

        return new IntTriple(mapX, mapY, floor);
    }

    // Layer in the top bits, then 30 bits each for x and y.
    private static long packKey(int x, int y, int layer) {
        // y is masked before it is widened, so a negative y cannot sign-extend into the x and
        // layer bits. Negative values keep their low 30 bits, so -1 becomes 0x3FFFFFFF. With x 1,
        // y 2 and layer 0 the key is 2^30 + 2 = 1073741826.
        return ((long)(layer & 0xFF) << 60) | ((long)(x & 0x3FFFFFFF) << 30) | (y & 0x3FFFFFFF);

    }

    /**
     * Both accessors read and write actionPending; the dragging field is left untouched.
     */
    public final void setDragging(boolean val) {
        actionPending = val;
    }

    public final boolean getDragging() {
        return actionPending;
    }
    private boolean switchPending = false;



public final void setOnDone(Runnable cb) {
    onDone = cb;
}


}
