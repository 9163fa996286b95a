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

public class DepotWindow {
    private World world;
    public final ClientGame context;
    protected final LayoutConfig config;
    protected final Stage stage;
    protected final ChatState connection;
    protected Image anchorImage;
    protected final ChatLog chatLog;
    protected final Map itemMap;
    protected boolean compact = false;
    protected ButtonCooldowns slotPanel;
    protected final ImageButton[] slotButtons = new ImageButton[9];
    protected final ImageButton[] arrowButtons = new ImageButton[2];
    protected final Stack[] slotStacks = new Stack[7];
    protected final Image[] bagIcons = new Image[7];
    protected ImageButton centerButton;
    protected final Drawable[] defaultUpImages = new Drawable[9];
    protected final Drawable[] defaultDownImages = new Drawable[9];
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
     * Read during field initialization, so Assets.statusMonster must already be loaded when the
     * window is constructed.
     */
    protected final float defaultHeight = Assets.statusMonster.getHeight();
    protected Pixmap gridPixmap;
    protected Texture gridTexture;
    protected Image borderImage;
    protected Color[] palette = new Color[10];
    protected Image cursorImage;
    protected int gridWidth;
    protected int gridHeight;
    /**
     * Maps a packed x, y, z key to a palette index.
     */
    protected final LongMap cellColors = new LongMap<>();
    /**
     * Starting value of the cached revision. The load path below sets it back to this value.
     */
    private int cachedRevision = Integer.MIN_VALUE;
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

    /**
     * Builds every actor and adds it to the stage. Actors added later draw above earlier ones, so
     * the order of these steps sets the stacking. Because textures are created here, this must run
     * on the rendering thread after Assets are loaded.
     */
    public DepotWindow(World world, Stage stage, ClientGame context, ChatState conn, LayoutConfig cfg, Map items, ChatLog log) {
        this.context = context;
        this.world = world;
        this.stage = stage;
        this.config = cfg;
        this.connection = conn;
        this.itemMap = items;
        this.chatLog = log;
        // A 1x1 white texture. The pixmap can be disposed once the Texture is created because the
        // pixel data has already been uploaded.
        Pixmap basePixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        basePixmap.setColor(Color.WHITE);
        basePixmap.fill();
        this.baseTexture = new Texture(basePixmap);
        basePixmap.dispose();
        this.anchorImage = new Image(Assets.interfacePatch);
        stage.addActor(this.anchorImage);
        Drawable idleDrawable = Assets.gridIdlePatch;
        Drawable activeDrawable = Assets.gridActivePatch;
        // Each call builds a fresh style object. Later code mutates a button's style through
        // getStyle, and that change stays with that one button.
        java.util.function.Supplier<ImageButton> createSlot = () -> {
            ImageButton.ImageButtonStyle slotStyle = new ImageButton.ImageButtonStyle();
            slotStyle.up = idleDrawable;
            slotStyle.down = activeDrawable;
            return new ImageButton(slotStyle);
        };
        int idx;
        for (idx = 0; idx < this.slotButtons.length; idx++) {
            final int slotPos = idx;
            // Plain slots use ids 1..9, arrows 101 and 102, and bag slots 10..16. The ranges must
            // stay disjoint because ToolClickListener is told only the id.
            final int slotId = idx + 1;
            this.slotButtons[slotPos] = createSlot.get();
            ImageButton btn = this.slotButtons[slotPos];
            btn.getImage().setScaling(Scaling.none);
            btn.getImageCell().expand().center();
            btn.addListener(new ToolClickListener(this, slotId, false, btn));
            this.stage.addActor(this.slotButtons[slotPos]);
            // createSlot sets only the up and down backgrounds, so these two arrays hold null
            // image drawables at this point.
            this.defaultUpImages[slotPos] = this.slotButtons[slotPos].getStyle().imageUp;
            this.defaultDownImages[slotPos] = this.slotButtons[slotPos].getStyle().imageDown;
        }
        for (idx = 0; idx < this.arrowButtons.length; idx++) {
            final int arrIdx = idx;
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
            // The arrow buttons alone are built with the true flag.
            this.arrowButtons[idx].addListener(new ToolClickListener(this, arrSlotId, true, this.arrowButtons[idx]));
            this.stage.addActor(this.arrowButtons[idx]);
        }
        this.slotPanel = new ButtonCooldowns(this.arrowButtons, this.arrowDrawables, this.extraDrawables);
        Texture mapTex = Assets.minimapTexture;
        // The transparent 1x1 fallback here stays local. The card branch below instead stores its
        // fallback in Assets.minimapTexture.
        if (mapTex == null) {
            Pixmap pm = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
            pm.setColor(0, 0, 0, 0);
            pm.fill();
            mapTex = new Texture(pm);
            pm.dispose();
        }
        this.backgroundImage = new Image(new TextureRegionDrawable(new TextureRegion(mapTex)));
        this.stage.addActor(this.backgroundImage);
        // There is one id per entry of slotStacks and bagIcons, so this list must not grow beyond
        // their length of 7.
        int[] bagIds = new int[]{10, 11, 12, 13, 14, 15, 16};
        for (idx = 0; idx < bagIds.length; idx++) {
            final int bagPos = idx;
            final int bagButtonId = bagIds[idx];
            ImageButton bagBtn = createSlot.get();
            ImageButton.ImageButtonStyle bagStyle = bagBtn.getStyle();
            // There is no default branch. An id outside 10..16 would leave the slot without
            // images.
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
            // Created with no drawable and made untouchable, so touches on this overlay reach the
            // bag button beneath it in the stack.
            Image countImg = new Image((Drawable) null);
            countImg.setTouchable(Touchable.disabled);
            this.bagIcons[bagPos] = countImg;
            Stack slotStack = new Stack();
            slotStack.add(bagBtn);
            slotStack.add(countImg);
            this.slotStacks[bagPos] = slotStack;
            this.stage.addActor(slotStack);
        }
        this.centerButton = createSlot.get();
        ImageButton.ImageButtonStyle centerStyle = this.centerButton.getStyle();
        centerStyle.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.inventoryIdle));
        centerStyle.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.inventoryActive));
        this.centerButton.setStyle(centerStyle);
        this.centerButton.addListener(new UndoClickListener(this));
        this.stage.addActor(this.centerButton);
        // The same nine-patch is used for up and down, so the button does not change look when
        // pressed.
        ImageButton.ImageButtonStyle start = new ImageButton.ImageButtonStyle();
        NinePatchDrawable questBack = new NinePatchDrawable(Assets.questLogBackdrop);
        start.up = questBack;
        start.down = questBack;
        this.mapButton = new ImageButton(start);
        this.titleLabel = UiHelper.createLabel("", Color.BLACK, true, Align.center);
        this.titleLabel.setWrap(true);
        ScrollPane.ScrollPaneStyle vst = new ScrollPane.ScrollPaneStyle();
        vst.vScroll = new NinePatchDrawable(Assets.nextLanguage);
        vst.vScrollKnob = new NinePatchDrawable(Assets.scrollbarPatch);
        // compact is still false here, so the constructor always uses 10-pixel scrollbars.
        float barW = compact ? 20f : 10;
        // Only BaseDrawable exposes setMinWidth, so other drawable types keep their own width.
        if (vst.vScroll instanceof BaseDrawable) ((BaseDrawable) vst.vScroll).setMinWidth(barW);
        if (vst.vScrollKnob instanceof BaseDrawable) ((BaseDrawable) vst.vScrollKnob).setMinWidth(barW);
        this.infoScroll = new ScrollPane(this.titleLabel, vst);
        // Horizontal scrolling is off and vertical scrolling is on, so wrapped title text scrolls
        // only up and down.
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
        this.chatPanel = new TimedBarGroup(this.overlayGroup);
        TextureRegion cardRegion = null;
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
                // Stored back into Assets, so later readers of minimapTexture see this placeholder
                // instead of null.
                Assets.minimapTexture = mm;
            }
            cardRegion = new TextureRegion(mm);
        }
        // Stored from the region so the card's native pixel size is still available after the
        // region goes into a drawable.
        this.cardWidth = cardRegion.getRegionWidth();
        this.cardHeight = cardRegion.getRegionHeight();
        Drawable cardDrawable = new TextureRegionDrawable(cardRegion);
        ImageButton.ImageButtonStyle stillStyle = new ImageButton.ImageButtonStyle();
        stillStyle.up = null;
        stillStyle.down = null;
        stillStyle.imageUp = cardDrawable;
        stillStyle.imageDown = cardDrawable;
        this.anchor = new ImageButton(stillStyle);
        // A square button one tile wide. Scaling.none keeps the card at its native size, centred,
        // rather than stretched.
        this.anchor.setSize(config.tileSize, config.tileSize);
        this.anchor.getImageCell().align(Align.center);
        this.anchor.getImage().setScaling(Scaling.none);
        this.stage.addActor(this.anchor);
        this.emoteBar = new EmoteBar();
        this.emoteBar.setVisible(false);
        this.emoteBar.setTouchable(Touchable.disabled);
        this.stage.addActor(this.emoteBar);
        this.anchor.addListener(new FitClickListener(this));
        this.anchorImage2 = new Image(new TextureRegionDrawable(new TextureRegion(Assets.playerStatusBackground)));
        this.stage.addActor(this.anchorImage2);
        this.nameBar = new Image(new TextureRegionDrawable(new TextureRegion(Assets.statusGrey)));
        this.stage.addActor(this.nameBar);
        this.nameBar.setVisible(false);
        this.leftBar = new Image(new TextureRegionDrawable(new TextureRegion(Assets.statusHealth)));
        this.stage.addActor(this.leftBar);
        this.fillBar = new Image(new TextureRegionDrawable(new TextureRegion(Assets.statusMana)));
        this.stage.addActor(this.fillBar);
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
        this.background = new Image(new TextureRegionDrawable(new TextureRegion(Assets.monsterStatusBackdrop)));
        this.bottomGroup.addActor(this.background);
        this.bottomLabelImage = new Image(new TextureRegionDrawable(new TextureRegion(Assets.statusMonster)));
        this.bottomGroup.addActor(this.bottomLabelImage);
        this.footerLabel = UiHelper.createLabel("", Color.WHITE, false, Align.center);
        this.bottomGroup.addActor(this.footerLabel);
        this.bottomGroup.setVisible(false);
        this.stage.addActor(this.bottomGroup);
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
        Table globalContainer = new Table();
        globalContainer.setBackground(goldGoldBorder);
        globalContainer.pad(2, 3, 2, 6);
        // The 23-pixel icon plus 2 pixels of top and bottom padding matches the 27-pixel cell
        // height used for this container in infoTable.
        globalContainer.add(this.globalIcon).size(23f, 23f).padRight(4);
        globalContainer.add(this.leftValue).expandX().right();
        this.iconImage = new Image();
        this.iconImage.setScaling(Scaling.none);
        this.iconImage.setVisible(false);
        this.chatTable = new Table();
        this.chatTable.setBackground(blackGreyBorder);
        this.chatTable.pad(3);
        // The 23-pixel icon plus 3 pixels of padding on each side gives the 29 x 29 cell this
        // table gets below.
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
        rightMenuBtn.addListener(new ToolbarClickListener(this));
        this.infoTable = new Table();
        // Only children take touches, so the gaps between the toolbar cells do not block actors
        // underneath.
        this.infoTable.setTouchable(Touchable.childrenOnly);
        this.infoTable.center();
        this.infoTable.add(globalContainer).size(108f, 27f).padRight(4);
        this.infoTable.add(this.chatTable).size(29f, 29f).padRight(4);
        this.infoTable.add(guildContainer).size(108f, 27f).padRight(4);
        this.infoTable.add(rightMenuBtn).size(26f, 26f);
        // Packs to the cell total of 108+4+29+4+108+4+26 = 283 wide, so the size is known before
        // layoutPanel2 runs.
        this.infoTable.pack();
        this.stage.addActor(this.infoTable);
        // Runs ToolbarRefreshAction on every act for as long as the table stays on the stage.
        this.infoTable.addAction(Actions.forever(new ToolbarRefreshAction(this)));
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
        // Replaces the 10-element array from the field initializer. The palette length is the hex
        // list length, currently 12.
        palette = new Color[hex.length];
        int h2;
        for (h2 = 0; h2 < hex.length; h2++) {
            String s = hex[h2].startsWith("#") ? hex[h2].substring(1) : hex[h2];
            palette[h2] = Color.valueOf(s);
        }
        // Cells span drawRadius on each side of the centre plus the centre itself. With drawRadius
        // 20 that is 41 x 41 cells.
        int cols = drawRadius * 2 + 1;
        int rows = drawRadius * 2 + 1;
        gridWidth = cols;
        gridHeight = rows;
        // Two pixels per cell, so 41 cells give an 82 x 82 pixmap.
        int pmW = gridWidth * 2;
        int pmH = gridHeight * 2;
        gridPixmap = new Pixmap(pmW, pmH, Pixmap.Format.RGBA8888);
        // Every cell starts as palette[0], opaque black, until loaded or drawn data replaces it.
        gridPixmap.setColor(palette[0]);
        gridPixmap.fill();
        gridTexture = new Texture(gridPixmap);
        borderImage = new Image(new TextureRegionDrawable(new TextureRegion(gridTexture)));
        borderImage.setScaling(Scaling.fill);
        NinePatchDrawable gp = new NinePatchDrawable(Assets.goldPlatinumStatus);
        gridContainer = new Container<>(borderImage);
        gridContainer.setBackground(gp);
        gridContainer.pad(4);
        gridContainer.fill();
        stage.addActor(gridContainer);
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

        // The same listener is attached to both the container and the image, so touches on the
        // border padding and on the grid itself both reach it.
        gridContainer.setTouchable(Touchable.enabled);
        borderImage.setTouchable(Touchable.enabled);
        GridInputListener inputListener = new GridInputListener(this);
        gridContainer.addListener(inputListener);
        borderImage.addListener(inputListener);
        if (gridPixmap != null && palette != null) {
            // Load saved minimap data
            FileHandle fh = Gdx.files.local("JTME/map/minimap.dat");
            if (fh.exists()) {
                byte[] data = fh.readBytes();
                // A file shorter than the 4-byte count header is skipped entirely, leaving
                // cellColors as it was and skipping the minimap update.
                if (data.length >= 4) {
                    // The saved file is little-endian, so the header and coordinates must be
                    // written in the same order or every value comes back byte-swapped.
                    ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                    int count = buf.getInt();
                    // Cleared only once the header is known to be present, so a truncated or empty
                    // file never wipes the map.
                    cellColors.clear();
                    // each record: int x, int y, byte z, byte palette index
                    for (int i = 0; i < count && buf.remaining() >= 10; i++) {
                        int tx = buf.getInt();
                        int ty = buf.getInt();
                        // Masking turns the signed byte into 0..255, so a stored 0xFF reads as 255
                        // rather than -1. The same applies to the palette index below.
                        int z = buf.get() & 0xFF;
                        int colorIdx = buf.get() & 0xFF;
                        long key = packKey(tx, ty, z);
                        // A coordinate that repeats in the file overwrites the earlier entry, so
                        // the last record for a cell wins.
                        cellColors.put(key, colorIdx);
                    }
                    // Put back to the same sentinel the field starts with before updateMinimap
                    // runs on the freshly loaded cells.
                    cachedRevision = Integer.MIN_VALUE;
                    updateMinimap();
                }
            }
        }
        // Runs whether or not a saved file was found or readable.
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
        this.plusButton.addListener(new ZoomInListener(this));
        this.stage.addActor(this.plusButton);
        ImageButton.ImageButtonStyle minusStyle = new ImageButton.ImageButtonStyle();
        minusStyle.up = bgUp;
        minusStyle.down = bgDown;
        minusStyle.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.marketplaceIdle));
        minusStyle.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.marketplaceActive));
        this.minusButton = new ImageButton(minusStyle);
        this.minusButton.setSize(bs, bs);
        this.minusButton.addListener(new ZoomOutListener(this));
        this.stage.addActor(this.minusButton);
        ImageButton.ImageButtonStyle centerStyle2 = new ImageButton.ImageButtonStyle();
        centerStyle2.up = bgUp;
        centerStyle2.down = bgDown;
        centerStyle2.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.showChatIdle));
        centerStyle2.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.showChatActive));
        this.centerButton3 = new ImageButton(centerStyle2);
        this.centerButton3.setSize(bs, bs);
        this.centerButton3.addListener(new CenterListener(this));
        this.stage.addActor(this.centerButton3);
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
        updatePrivatePanel();
        this.privatePanel.addListener(new StatusClickListener(this));
        this.chatPanel2.addActor(this.privatePanel);
        ImageButton.ImageButtonStyle baseMode = new ImageButton.ImageButtonStyle();
        baseMode.up = Assets.gridIdlePatch;
        baseMode.down = Assets.gridActivePatch;
        baseMode.checked = Assets.gridActivePatch;
        // The copy constructor gives each tool its own style, so setting one tool's images leaves
        // the shared backgrounds in baseMode untouched.
        ImageButton.ImageButtonStyle brushStyle = new ImageButton.ImageButtonStyle(baseMode);
        brushStyle.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.chatGlobalIdle));
        brushStyle.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.chatGlobalActive));
        // The checked image reuses the pressed image, so the selected tool keeps its active look
        // after release.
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
        // Exactly one tool is checked at any time. With uncheck-last, pressing another tool moves
        // the check instead of being refused.
        ButtonGroup<ImageButton> group = new ButtonGroup<ImageButton>(this.brushButton, this.eraserButton, this.fillButton, this.emptyButton);
        group.setMinCheckCount(1);
        group.setMaxCheckCount(1);
        group.setUncheckLast(true);
        // The initial check happens before the mode listeners are attached, so it does not trigger
        // any of them.
        this.eraserButton.setChecked(true);
        this.brushButton.addListener(new BrushModeListener(this));
        this.eraserButton.addListener(new EraserModeListener(this));
        this.fillButton.addListener(new FillModeListener(this));
        this.emptyButton.addListener(new PickModeListener(this));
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
        if (this.cursorPreviewA == null && this.buttonScroll != null && Assets.scrollArrow != null) {
            float arrowW = Assets.isMobilePlatform() ? 30f : 20f;
            // Keeps the arrow texture's aspect ratio. For a 40 x 20 texture, a width of 20 gives a
            // height of 10.
            float arrowH = arrowW * ((float) Assets.scrollArrow.getHeight() / Assets.scrollArrow.getWidth());
            TextureRegion upRegion = new TextureRegion(Assets.scrollArrow);
            this.cursorPreviewA = new Image(new TextureRegionDrawable(upRegion));
            this.cursorPreviewA.setSize(arrowW, arrowH);
            this.cursorPreviewA.setTouchable(Touchable.disabled);
            this.cursorPreviewA.setVisible(false);
            this.chatPanel2.addActor(this.cursorPreviewA);
            TextureRegion downRegion = new TextureRegion(Assets.scrollArrow);
            // The down arrow reuses the same texture, flipped vertically.
            downRegion.flip(false, true);
            this.cursorPreviewB = new Image(new TextureRegionDrawable(downRegion));
            this.cursorPreviewB.setSize(arrowW, arrowH);
            this.cursorPreviewB.setTouchable(Touchable.disabled);
            this.cursorPreviewB.setVisible(false);
            this.chatPanel2.addActor(this.cursorPreviewB);
            if (!this.animating) {
                this.animating = true;
                // A 0.033-second delay refreshes the arrows about 30 times a second while the
                // panel acts.
                this.chatPanel2.addAction(Actions.forever(Actions.sequence(Actions.delay(0.033f), Actions.run(() -> this.updateScrollArrows()))));
            }
        }
        this.logTable = new Table();
        this.logTable.top().left().pad(4);
        this.listPane = new ScrollPane(logTable);
        this.listPane.setFadeScrollBars(false);
        this.listPane.setScrollingDisabled(true, false);
        this.listPane.setFlickScroll(false);
        // This first pane does not respond to touch or flicks.
        this.listPane.setTouchable(Touchable.disabled);
        this.chatPanel2.addActor(this.listPane);
        // On mobile the cursor width scales with density but never drops below 2 pixels. A density
        // of 2.0 gives round(6) = 6, and 0.75 is lifted to 1, which gives 3. Desktop always uses
        // 2.
        int cursorW = Assets.isMobilePlatform() ? Math.max(2, Math.round(3f * Math.max(1f, Gdx.graphics.getDensity()))) : 2;
        // The cursor is as tall as the UI font's cap height, truncated to whole pixels.
        Pixmap cursorPix = new Pixmap(cursorW, (int) Assets.uiFont.getCapHeight(), Pixmap.Format.RGBA8888);
        cursorPix.setColor(Color.WHITE);
        cursorPix.fill();
        Texture cursorTex = new Texture(cursorPix);
        cursorPix.dispose();
        Drawable cursorDrawable = new TextureRegionDrawable(new TextureRegion(cursorTex));
        Pixmap selPix = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        // White at 35% alpha, so selected text stays readable under the highlight.
        selPix.setColor(1f, 1f, 1f, 0.35f);
        selPix.fill();
        Texture selTex = new Texture(selPix);
        selPix.dispose();
        Drawable selDrawable = new TextureRegionDrawable(new TextureRegion(selTex));
        BitmapFont font = Assets.fontFor("\u0E81\u0E01");
        this.fieldStyle = new TextField.TextFieldStyle();
        this.fieldStyle.font = font;
        this.fieldStyle.fontColor = Color.WHITE;
        this.fieldStyle.cursor = cursorDrawable;
        this.fieldStyle.selection = selDrawable;
        this.fieldStyle.background = new NinePatchDrawable(Assets.userTextIdlePatch);
        this.fieldStyle.messageFontColor = new Color(1f, 1f, 1f, 0.5f);
        this.fieldStyle.messageFont = font;
        this.focusFieldStyle = new TextField.TextFieldStyle();
        this.focusFieldStyle.font = font;
        this.focusFieldStyle.fontColor = Color.WHITE;
        this.focusFieldStyle.cursor = cursorDrawable;
        this.focusFieldStyle.selection = selDrawable;
        this.focusFieldStyle.background = new NinePatchDrawable(Assets.userTextActivePatch);
        this.focusFieldStyle.messageFontColor = this.fieldStyle.messageFontColor;
        this.focusFieldStyle.messageFont = font;
        this.inputField = new SpaceAwareTextField("", this.fieldStyle);
        // Input is capped at 40 characters.
        this.inputField.setMaxLength(40);
        // Tab does not move focus to another field.
        this.inputField.setFocusTraversal(false);
        // The field starts disabled and is enabled elsewhere.
        this.inputField.setDisabled(true);
        // Characters missing from the font are still accepted.
        this.inputField.setOnlyFontChars(false);
        this.inputPrompt = UiHelper.createLabel("", new Color(1f, 1f, 1f, 0.5f), false, Align.left);
        this.inputPrompt.setAlignment(Align.left);
        this.inputPrompt.setTouchable(Touchable.disabled);
        this.placeholderContainer = new Container<Label>(inputPrompt);
        this.placeholderContainer.setTouchable(Touchable.disabled);
        this.placeholderContainer.align(Align.left);
        this.placeholderContainer.padLeft(8);
        this.placeholderContainer.padBottom(1);
        this.inputStack = new com.badlogic.gdx.scenes.scene2d.ui.Stack();
        this.inputStack.setTouchable(Touchable.childrenOnly);
        // Hidden until the panel shows it.
        this.inputStack.setVisible(false);
        this.inputStack.addActor(this.inputField);
        this.inputStack.addActor(this.placeholderContainer);
        // The prompt text is set first, so the visibility check that follows sees the current
        // prompt.
        refreshPrompt();
        updatePromptVisibility();
        this.chatPanel2.addActor(this.inputStack);
        this.inputField.addListener(new NameFieldFocusListener(this));
        this.inputField.addListener(new NameFieldKeyListener(this));
        this.inputField.addListener(new NameFieldChangeListener(this));
        this.chatPanel2.addListener(new PanelListener2(this));
        this.chatPanel2.setVisible(false);
        this.stage.addActor(this.chatPanel2);
        this.logTable = new Table();
        this.logTable.top().left().pad(4);
        this.listPane = new ScrollPane(logTable);
        this.listPane.setFadeScrollBars(false);
        this.listPane.setScrollingDisabled(true, false);
        this.listPane.setFlickScroll(true);
        this.listPane.setTouchable(Touchable.enabled);
        this.chatPanel2.addActor(this.listPane);
        NinePatchDrawable baseBg = new NinePatchDrawable(Assets.goldPlatinumStatus);
        java.util.function.Supplier<Container> makeContainer = () -> this.createContainer(baseBg);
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
        // Runs only after every panel child exists, since the layout places all of them.
        layoutPanel(stage.getWidth(), stage.getHeight());
        stage.addListener(new StageResizeListener(this));
        this.backdrop2 = new Actor();
        this.backdrop2.setTouchable(Touchable.enabled);
        // Sized from the window's pixel dimensions rather than the stage size, so it matches the
        // stage only when the viewport maps one unit to one pixel.
        this.backdrop2.setBounds(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        this.backdrop2.addListener(new DropAreaListener(this));
        this.backdrop2.setVisible(false);
        stage.addActor(this.backdrop2);
        // Raised above every actor added so far, so while visible it receives touches first.
        this.backdrop2.toFront();
        this.dragAndDrop = new DragAndDrop();
        // A drag must last 120 milliseconds before a drop counts, so a quick click is not treated
        // as a drop.
        this.dragAndDrop.setDragTime(120);
    }

}
