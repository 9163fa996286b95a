/*
 * Builds, sizes, shows and tears down one modal menu dialog on a scene2d Stage from a Dialog
 * model. Every live widget sits in a static field, so there is only one dialog at a time. show
 * first calls reset, then works out scale and size from the stage and builds the panel from top to
 * bottom: header, caption row, optional text input, text lines, inline extras, the entry list with
 * a hidden group list stacked over it, and a footer. The finished panel slides in from the right.
 * Each row carries a Runnable that runs a callback, opens a group through showGroup, or closes
 * through animateOutAndRun. animateOutAndRun slides the panel away and then calls reset and the
 * follow-up runnable. Keyboard navigation goes through visibleEntries, moveSelection and
 * refreshSelection, which share selectedEntry and focusedEntry.
 */
package app.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextArea;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.utils.BaseDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * All members are static, and one set of fields serves whatever dialog is open. reset clears the
 * widget references, navigation fields and layout scales. It leaves activeGroup, uiScale,
 * labelWidth, model, stage and the tables behind the group list at their last values until the
 * next show overwrites them.
 */
public final class Dialogs {

	/**
	 * Kind of the submenu group now listed, or -1 for the main list. showGroup and the single-item
	 * shortcut in the entry actions set it. showMain and closeGroupPanel set it back to -1. When
	 * the model is not dismissable, visibleEntries uses it to choose which group items can be
	 * navigated.
	 */
	static int activeGroup = -1;

	private static Table footerTable;
	static Table groupTable;

	/**
	 * Textures created for the current dialog: the fallback panel background, the input cursor and
	 * the selection fill. reset disposes them and empties the list, so none may be used after the
	 * dialog closes. whitePixel and the icon cache are not added here and survive a reset.
	 */
	private static final List<Texture> ownedTextures = new ArrayList<>();
	/**
	 * Holds textures rendered by buildIcon, keyed by a string of every appearance field plus the
	 * tile size. Rows that show an identical creature share one texture. These textures are not
	 * registered for disposal, so reset does not free them.
	 */
	private static final LinkedHashMap iconCache = new TextureCache();

	/**
	 * Map from the third character of an inline icon marker to an index into Assets.iconFrames. A
	 * marker is only recognised when this map contains that character.
	 */
	private static final Map iconCodes = new HashMap();

    static {
        // Entries run over 24 consecutive char codes from 0x81 to 0x98 and map to indices 0 to 23
        // in order, so 0x8a maps to 9.
        iconCodes.put((char)0x81, 0);
        iconCodes.put((char)0x82, 1);
        iconCodes.put((char)0x83, 2);
        iconCodes.put((char)0x84, 3);
        iconCodes.put((char)0x85, 4);
        iconCodes.put((char)0x86, 5);
        iconCodes.put((char)0x87, 6);
        iconCodes.put((char)0x88, 7);
        iconCodes.put((char)0x89, 8);
        iconCodes.put((char)0x8a, 9);
        iconCodes.put((char)0x8b, 10);
        iconCodes.put((char)0x8c, 11);
        iconCodes.put((char)0x8d, 12);
        iconCodes.put((char)0x8e, 13);
        iconCodes.put((char)0x8f, 14);
        iconCodes.put((char)0x90, 15);
        iconCodes.put((char)0x91, 16);
        iconCodes.put((char)0x92, 17);
        iconCodes.put((char)0x93, 18);
        iconCodes.put((char)0x94, 19);
        iconCodes.put((char)0x95, 20);
        iconCodes.put((char)0x96, 21);
        iconCodes.put((char)0x97, 22);
        iconCodes.put((char)0x98, 23);
     }

    /**
     * selectedEntry is the row picked by keyboard navigation. focusedEntry is the row shown with
     * the focused background. Both are cleared whenever the list switches between the main and
     * group views, so a row that is no longer listed keeps neither role.
     */
    static MenuItemView selectedEntry = null;
    static MenuItemView focusedEntry = null;
    static int savedIndexA = -1;
    static int savedIndexB = -1;
    static float scrollOffset = 0f;
    static boolean dirty = false;
    private static Dialog model;
    /**
     * With no model padding, the desktop panel targets 800 × 0.7 = 560 wide and 600 × 0.95 = 570
     * tall, before clamping to 95 percent of the stage.
     */
    private static float maxHeightRatio = 0.95f;
    private static float maxWidthRatio = 0.7f;
    static boolean compactLayout = false;
    private static float iconScale = 1f;
    private static float basePadding = 8f;
    private static float scaleFactor = 1f;

    /**
     * Actor scale applied to the whole panel on desktop (it is 1 in compact layout). Available
     * sizes are divided by it, so after scaling the panel still fits within 95 percent of the
     * stage.
     */
    private static float uiScale = 1f;

    /**
     * Width allowed for labels. show and relayout recompute it as max(150, available width − side
     * padding − 30). For example, a 560 desktop width gives 560 − 20 − 30 = 510.
     */
    static float labelWidth = 800f;
    /**
     * show sets this to the tall row height, used for rows with icons.
     */
    private static float contentWidth;
    /**
     * Height of an ordinary entry row, kept so showGroup can build group rows the same height as
     * the main list.
     */
    private static float rowHeight;
    private static Table infoTable;
    private static Stack tabStack;
    private static Table primaryTable;
    static Table altTable;
    private static Table itemTable;
    static TextField inputField;
    private static ImageButton backButton;
    private static Table messageTable;
    /**
     * One scroll style is shared by every pane in the dialog, so the scrollbar width set in show
     * applies to all of them.
     */
    private static ScrollPane.ScrollPaneStyle scrollStyle;

	static Stage stage;
	private static Actor backdrop;

	private static Group root;
	private static Texture whitePixel;
	private static Table panel;
	/**
	 * Set when the exit animation starts. It stops a second animateOutAndRun or slideOutLeft and
	 * makes relayout a no-op until reset clears it.
	 */
	private static boolean closing = false;

	// Textures created for the open dialog; disposed on reset
	public static void registerTexture(Texture texture) {
		if (texture != null) {
			ownedTextures.add(texture);
		}
	}

	// Whether a dialog is currently shown
	public static boolean isOpen() {
		// root exists from show until reset. The dialog therefore still counts as open during the
		// 0.2 second exit animation, and isOpen only turns false once reset runs.
		return root != null;
	}

	// Utility to refresh the visual selection when navigating the tree
	static void refreshSelection() {
		// With no model there are no rows to repaint, so the method leaves everything unchanged.
		if (model == null) {
			return;
		}
		// Every item and extra row is first painted unfocused, so the previous highlight
		// disappears before the new one is drawn.
		if (model.items != null) {
			for (MenuOption entry1 : model.items) {
				MenuOption entry;
				entry = entry1;
				if (entry.view != null) {
					setTableBackground(entry.view, entry.type, false);
				}
			}
		}
		if (model.extras != null) {
			for (MenuButton entry1 : model.extras) {
				MenuButton entry;
				entry = entry1;
				if (entry.table != null) {
					setTableBackground(entry.table, 0, false);
				}
			}
		}
		// focusedEntry takes precedence and is drawn with its own type in the focused state.
		// Otherwise selectedEntry is drawn with kind 1 unfocused, which gives the highlighted idle
		// background.
		if ((focusedEntry != null) && (focusedEntry.getView() != null)) {
			setTableBackground(focusedEntry.getView(), focusedEntry.getType(), true);
		} else {
			if ((selectedEntry != null) && (selectedEntry.getView() != null)) {
				setTableBackground(selectedEntry.getView(), 1, false);
			}
		}
	}

	/**
	 * Returns, in display order, the rows that keyboard navigation can land on. The filters repeat
	 * those used when the rows were built, so the list matches what is on screen.
	 */
	static List visibleEntries() {
		List<Object> list = new ArrayList<>();
		if (model == null) {
			return list;
		}
		// When the group list is visible, only group items qualify. The test is requiresMenu plus
		// either a dismissable model or a match with activeGroup, which is the filter showGroup
		// uses to build that list.
		if (altTable != null && altTable.isVisible()) {
			// Submenu listing
			for (MenuButton entry : model.extras) {
				MenuButton item = entry;
				if (item.requiresMenu && (model.dismissable || item.index == activeGroup)) {
					list.add(item);
				}
			}
			return list;
		}
		if ((model.items != null) && !model.items.isEmpty()) {
			for (MenuOption entry1 : model.items) {
				MenuOption entry = entry1;
				// Type 2 rows are inert and are skipped, matching the early return in their
				// action.
				if (entry.type == 2) {
					continue;
				}
				// When the model is dismissable, countVisible ignores kind and counts every
				// menu-bound extra, so every entry then counts as having sub-items.
				int count = countVisible(model.extras, entry.kind);
				// An entry qualifies if it can act: it has a click callback, has group items
				// behind it, or is a toggle (3), slider (4) or option cycle (5) row.
				if ((entry.onClick != null) || (count > 0) || (entry.type == 3) || (entry.type == 5) || (entry.type == 4)) {
					list.add(entry);
				}
			}
		}
		// If no main entry qualifies, the extras shown outside groups (those without requiresMenu)
		// become the navigable rows. This is the case where they are drawn inline or in the
		// footer.
		if (list.isEmpty() && (model.extras != null)) {
			for (MenuButton entry : model.extras) {
				MenuButton item = entry;
				if (!item.requiresMenu) {
					list.add(item);
				}
			}
		}
		return list;
	}

	// Move selection relative to current focus
	static void moveSelection(int delta) {
		// Moves the selection with wrap-around, then scrolls it into view. For example, with 3
		// entries and index 2 selected, delta +1 gives 3, which wraps to 0. From index 0, delta −1
		// wraps to 2.
		List list;
		list = visibleEntries();
		if (list.isEmpty()) {
			return;
		}
		// indexOf returns -1 when nothing is selected or the selected row is no longer listed,
		// such as after switching views.
		int index = list.indexOf(selectedEntry);
		if (index == -1) {
			// With no current selection, moving forward starts at the first row and moving
			// backward starts at the last.
			index = (delta > 0) ? 0 : (list.size() - 1);
		} else {
			index = index + delta;
			if (index < 0) {
				index = list.size() - 1;
			}
			if (index >= list.size()) {index = 0;}
		}
		// The cast requires both MenuOption and MenuButton, the two types visibleEntries returns,
		// to be MenuItemView.
		selectedEntry = (MenuItemView) list.get(index);
		refreshSelection();
		if (selectedEntry.getView() != null) {
			// Walks up to the nearest ScrollPane ancestor. The row's x and y are relative to its
			// parent, and the rows built here sit directly inside the pane's scrolled table, so
			// they match the coordinates scrollTo expects.
			for (Actor parent = selectedEntry.getView().getParent(); parent != null; parent = parent.getParent()) {
				if (parent instanceof ScrollPane) {
					((ScrollPane) parent).scrollTo(selectedEntry.getView().getX(), selectedEntry.getView().getY(), selectedEntry.getView().getWidth(), selectedEntry.getView().getHeight());
					break;
				}
			}
		}
	}

	/**
	 * Plain text becomes one Label. Text with icon markers becomes a Table with one row per source
	 * line. Each row is a wrapping horizontal group of word labels and icon images, so wrapping
	 * happens between words and icons rather than inside a single label.
	 */
	private static Actor buildTextWithIcons(String text, int align, boolean wrap) {
        // Null text is treated as empty, which yields an empty plain Label.
        text = (text != null) ? text : "";

        // Quick check for icon codes
        String text1 = text;
        boolean hasIcons = false;
        // A marker is three chars: 0xEE, 0x80, then a key of iconCodes. The bound idx + 2 < length
        // guarantees all three exist. One valid marker is enough to take the segmented path.
        for (int idx = 0; idx + 2 < text1.length(); idx++) {
            if (text1.charAt(idx) == (char)0xEE &&
                text1.charAt(idx + 1) == (char)0x80 &&
                iconCodes.containsKey(Character.valueOf(text1.charAt(idx + 2)))) {
                hasIcons = true;
                break;
            }
        }

        if (!hasIcons) {
            Label label;
            label = UiHelper.createLabel(text, Color.WHITE, wrap, align);
            label.setFontScale(1f);
            return label;
        }

        // Parse segments with icons
        String plainText = stripIconCodes(text);
        BitmapFont font;
        font = Assets.fontFor(plainText);

        Label.LabelStyle style = new Label.LabelStyle(font, Color.WHITE);

        // The limit of -1 keeps trailing empty strings. Text ending in a newline therefore gets an
        // empty final row instead of losing it.
        String[] lines = text.split("\\n", -1);
        Table table = new Table();

        // Table alignment follows the requested align. Any value other than center or right is
        // laid out to the left.
        if (align == Align.center) table.top().center();
        else if (align == Align.right) table.top().right();
        else table.top().left();

        table.setTouchable(Touchable.disabled);
        // Reduces align to left, center or right for the rows. Values such as topLeft fall through
        // to left.
        int lineAlignment2far = align == Align.right ? Align.right : (align == Align.center ? Align.center : Align.left);

        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];

            HorizontalGroup group = new WrappingHorizontalGroup();
            group.space(0f);
            group.wrap(wrap);
            group.wrapSpace(0f);
            // OR-ing in Align.center centres items vertically within the row while keeping the
            // horizontal side chosen above.
            group.align(lineAlignment2far | Align.center);
            group.rowAlign(lineAlignment2far | Align.center);

            // Parse segments
            List<TextSegment> segments = new ArrayList<>();
            StringBuilder currentText = new StringBuilder();

            // Splits a line into text and icon segments. Text is flushed as a segment whenever an
            // icon marker starts, so order is preserved.
            for (int idx = 0; idx < line.length();) {
                char ch = line.charAt(idx);

                if (ch == '\n') {
                    if (currentText.length() > 0) {
                        segments.add(TextSegment.ofText(currentText.toString()));
                        currentText.setLength(0);
                    }
                    segments.add(new TextSegment(SegmentType.NEWLINE, null, -1));
                    idx++;
                    continue;
                }

                // Check for icon
                if (idx + 2 < line.length() &&
                    line.charAt(idx) == (char)0xEE &&
                    line.charAt(idx + 1) == (char)0x80 &&
                    iconCodes.containsKey(Character.valueOf(line.charAt(idx + 2)))) {

                    if (currentText.length() > 0) {
                        segments.add(TextSegment.ofText(currentText.toString()));
                        currentText.setLength(0);
                    }

                    // The marker's third char maps to a frame index. Three chars are consumed, so
                    // markers never appear in the text segments.
                    int iconIndex = ((Integer) iconCodes.get(Character.valueOf(line.charAt(idx + 2)))).intValue();
                    segments.add(new TextSegment(SegmentType.ICON, null, iconIndex));
                    idx += 3;
                } else {
                    currentText.append(ch);
                    idx++;
                }
            }

            if (currentText.length() > 0) {
                segments.add(TextSegment.ofText(currentText.toString()));
            }

            // Build actors from segments
            for (TextSegment segment : segments) {
                TextSegment seg1 = segment;
                if (seg1.type == SegmentType.ICON) {
                    TextureRegion region = null;
                    // Only indices inside Assets.iconFrames produce an image. An out-of-range
                    // index or a missing frame drops the icon and adds no actor.
                    if (Assets.iconFrames != null && seg1.iconIndex >= 0 && seg1.iconIndex < Assets.iconFrames.length) {
                        region = Assets.iconFrames[seg1.iconIndex];
                    }
                    if (region != null && region.getTexture() != null) {
                        // The filter and wrap are set on the texture itself, so they apply to
                        // every region that shares it, not just this icon.
                        region.getTexture().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
                        region.getTexture().setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);

                        Image image1 = new Image(new TextureRegionDrawable(region));
                        image1.setScaling(Scaling.none);

                        // Icons get a fixed 23 px box with 2 px on each side, whatever the layout
                        // scale. Scaling.none draws the region at its own pixel size within that
                        // box.
                        int iconSize = 23;
                        Container container = new Container(image1);
                        container.size(iconSize);
                        container.align(Align.center);
                        container.padLeft(2f).padRight(2f);

                        group.addActor(container);
                    }
                } else if (seg1.type == SegmentType.TEXT) {
                    String textStr = seg1.text;
                    int start = 0;
                    // Each word keeps its trailing space, and runs of spaces become separate " "
                    // labels. For example, "a  b" yields "a ", " " and "b". The spaces keep their
                    // width when the group wraps.
                    for (int idx = 0; idx < textStr.length(); idx++) {
                        if (textStr.charAt(idx) == ' ') {
                            String word = idx > start ? textStr.substring(start, idx + 1) : " ";
                            Label wordLabel = new Label(word, style);
                            wordLabel.setFontScale(1f);
                            wordLabel.setWrap(false);
                            wordLabel.setTouchable(Touchable.disabled);
                            group.addActor(wordLabel);
                            start = idx + 1;
                        }
                    }
                    // The text after the last space becomes the final label. An empty tail adds
                    // nothing.
                    if (start < textStr.length()) {
                        Label tailLabel = new Label(textStr.substring(start), style);
                        tailLabel.setFontScale(1f);
                        tailLabel.setWrap(false);
                        tailLabel.setTouchable(Touchable.disabled);
                        group.addActor(tailLabel);
                    }
                }
            }

            // Each source line is one table row that grows to the full width, so rows can wrap
            // independently.
            table.add(group).growX().row();
        }

        return table;
    }

    // Convenience factory
    public static MenuBuilder newMenuBuilder(LayoutConfig settings) {
        return new MenuBuilder(settings);
    }

    /**
     * Re-layouts the dialogs UI according to current stage size and settings
     */
    public static void relayout() {
        // Recomputes panel size and position for the current stage using the same rules as show.
        // It does nothing with no dialog, no panel or model, or while the exit animation runs.
        if (!isOpen() || stage == null || panel == null || model == null || closing) return;

        float sw = stage.getWidth();
        float sh = stage.getHeight();

        if (backdrop != null) backdrop.setSize(sw, sh);

        float availW;
        float availH;
        // Compact layout uses 95 by 90 percent of the stage. Desktop targets the model padding or
        // 560 wide and 570 tall, clamped to 95 percent of the stage divided by uiScale. For
        // example, at 1280×720 with uiScale 1 the result is 560×570.
        if (compactLayout) {
            availW = sw * 0.95f;
            availH = sh * 0.9f;
        } else {
            float targetW;
            targetW = model.padding > 0 ? model.padding : 800f * maxWidthRatio;
            float targetH = 600f * maxHeightRatio;
            availW = Math.min(targetW, (sw * 0.95f) / uiScale);
            availH = Math.min(targetH, (sh * 0.95f) / uiScale);
        }
        labelWidth = Math.max(150f, availW - (compactLayout ? (basePadding * 2f) : 20f) - 30f);

        float prefW = panel.getPrefWidth();
        float prefH = panel.getPrefHeight();
        // Counts extras that are not bound to a group. These are the rows drawn inline or in the
        // footer.
        int hiddenCount = model.extras != null ? (model.extras.size() - countVisibleItems(model.extras)) : 0;
        int itemCount = model.items != null ? model.items.size() : 0;
        boolean noLines = model.buttons == null || model.buttons.isEmpty();
        boolean noFooterLines = model.footers == null || model.footers.isEmpty();
        boolean noFooter = model.footer == null || model.footer.trim().isEmpty();
        boolean onlyDialog = model.buttonConfig != null && 
                            !model.buttonConfig.dismissOnTap && 
                            noLines && noFooterLines && noFooter && !model.hasAnyAction &&
                            hiddenCount == 0 && 
                            itemCount == 0;
        boolean onlySummary = (model.summary != null && !model.summary.isEmpty()) &&
                             noLines && noFooterLines &&
                             itemCount == 0 &&
                             hiddenCount == 0;
        boolean dialogOnly = onlyDialog || onlySummary;
        float minW = compactLayout ? sw * 0.9f : 450f;
        float minH = compactLayout ? sh * 0.75f : 220f;
        // A panel holding only a dialog or only a summary shrinks to its preferred size, but no
        // smaller than the minimum and no larger than the available size. For example, a preferred
        // width of 300 on desktop becomes 450. Any other panel always fills the available area.
        float w = dialogOnly ? Math.min(availW, Math.max(minW, prefW)) : availW;
        float h = dialogOnly ? Math.min(availH, Math.max(minH, prefH)) : availH;
        // Sizes are rounded to whole pixels so the centred position also lands on whole pixels.
        w = Math.round(w);
        h = Math.round(h);

        panel.setSize(w, h);
        panel.setTransform(true);
        panel.setScale(uiScale);
        // Fonts inside the panel are rescaled to uiScale alongside the actor scale set just above.
        UiHelper.applyFontScale(panel, uiScale);
        // Centring uses the scaled size, because the scale grows the panel from its bottom-left
        // origin. At 1280×720 with a 560×570 panel and scale 1, the position is (360, 75).
        float nx = Math.round((sw - (w * uiScale)) * 0.5f);
        float ny = Math.round((sh - (h * uiScale)) * 0.5f);
        // Clearing actions stops a running slide-in from moving the panel after it has been placed
        // here.
        panel.clearActions();
        panel.setPosition(nx, ny);
        panel.invalidateHierarchy();
    }

    /**
     * True only when the application listener is a ClientGame whose current screen is a World
     * reporting isBusy. Any other listener or screen gives false.
     */
    static boolean isGameplayPaused() {
        if (!(Gdx.app.getApplicationListener() instanceof ClientGame))
            return false;
        ClientGame game;
        game = (ClientGame)Gdx.app.getApplicationListener();
        return game.getScreen() instanceof World && ((World)game.getScreen()).isBusy();
    }

    /**
     * Builds and opens a dialog for model on stage, replacing any dialog already shown. The
     * previous dialog's root is removed and its textures disposed before the new fields are
     * assigned.
     */
    public static void show(Stage stage, Dialog model) {
        reset();
        Dialogs.stage = stage;
        Dialogs.model = model;
        // Compact layout applies to Android devices that LayoutConfig does not report as
        // phone-like, and to any portrait stage.
        boolean mobile = Gdx.app.getType() == Application.ApplicationType.Android && !LayoutConfig.isPhoneLike();
        boolean portrait = stage.getHeight() > stage.getWidth();
        compactLayout = mobile || portrait;
        scaleFactor = 1f;
        if (compactLayout) {
            // In compact layout scaleFactor is the stage height divided by a reference height,
            // clamped to 0.4 to 1. For example, a 1200 high portrait stage gives 1200/1920 =
            // 0.625.
            float referenceHeight = portrait ? 1920f : 1080f;
            scaleFactor = Math.max(0.4f, Math.min(1f, stage.getHeight() / referenceHeight));
        }
        // Only desktop uses the configured UI scale. Compact layout instead scales padding and
        // icons through scaleFactor.
        uiScale = !compactLayout ? LayoutConfig.getUiScale() : 1f;
        iconScale = compactLayout ? 2f * scaleFactor : 1f;
        basePadding = compactLayout ? 24f * scaleFactor : 8f;
        float tileSize = model.context.tileSize;
        float scaledTile = tileSize * (compactLayout ? model.context.densityScale : 1f);
        // Rows with icons use the model's minHeight when it is positive and differs from the tile
        // size. Otherwise they use the tile size, multiplied by the density scale in compact
        // layout.
        float tallRowHeight = model.minHeight > 0f && model.minHeight != tileSize ? model.minHeight : scaledTile;

        scrollStyle = new ScrollPane.ScrollPaneStyle();
        scrollStyle.vScroll = new NinePatchDrawable(Assets.scrollbarBackdropPatch);
        scrollStyle.vScrollKnob = new NinePatchDrawable(Assets.scrollbarPatch);
        // Sets the minimum width of both the track and the knob, and makes the knob at least 10 px
        // taller than it is wide, so it stays easy to grab on touch screens.
        float scrollBarWidth = compactLayout ? 25f : 20f;
        if (scrollStyle.vScroll instanceof BaseDrawable) {
            ((BaseDrawable) scrollStyle.vScroll).setMinWidth(scrollBarWidth);
        }
        if (scrollStyle.vScrollKnob instanceof BaseDrawable) {
            ((BaseDrawable) scrollStyle.vScrollKnob).setMinWidth(scrollBarWidth);
            ((BaseDrawable) scrollStyle.vScrollKnob).setMinHeight(scrollBarWidth + 10f);
        }

        // Every dialog actor goes under root, so reset removes the whole dialog with one remove
        // call. toFront keeps it above actors already on the stage.
        root = new Group();
        root.setTouchable(Touchable.enabled);
        stage.addActor(root);
        root.toFront();
        float width = stage.getWidth();
        float stageHeight = stage.getHeight();
        backdrop = null;
        // The dimmed backdrop exists only for fitToScreen models. It starts fully transparent,
        // fades to 55 percent black over 0.12 s, covers the whole stage and receives touches
        // through ConsumeTouchListener.
        if (model.fitToScreen) {
            ensureWhitePixel();
            Image dim = new Image(new TextureRegionDrawable(new TextureRegion(whitePixel)));
            dim.setSize(width, stageHeight);
            dim.setColor(0f, 0f, 0f, 0f);
            dim.setTouchable(Touchable.enabled);
            dim.addListener(new ConsumeTouchListener());
            root.addActor(dim);
            dim.addAction(Actions.color(new Color(0f, 0f, 0f, 0.55f), 0.12f, Interpolation.smooth));
            backdrop = dim;
        }

        // The same size rules as in relayout, computed here from the stage at open time.
        float maxWidth;
        float maxHeight;
        if (compactLayout) {
            maxWidth = width * 0.95f;
            maxHeight = stageHeight * 0.9f;
        } else {
            float targetW = model.padding > 0 ? model.padding : 800f * maxWidthRatio;
            float targetH = 600f * maxHeightRatio;
            maxWidth = Math.min(targetW, width * 0.95f / uiScale);
            maxHeight = Math.min(targetH, stageHeight * 0.95f / uiScale);
        }
        labelWidth = Math.max(150f, maxWidth - (compactLayout ? basePadding * 2f : 20f) - 30f);

        Table dialog = new Table();
        dialog.top();
        // Without the nine-patch asset, a 1×1 dark grey texture is made for the background. It is
        // registered so reset disposes it.
        if (Assets.questLogBackdrop != null) {
            dialog.setBackground(new NinePatchDrawable(Assets.questLogBackdrop));
        } else {
            Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
            pixmap.setColor(Color.DARK_GRAY);
            pixmap.fill();
            Texture backdropTexture = new Texture(pixmap);
            pixmap.dispose();
            registerTexture(backdropTexture);
            dialog.setBackground(new TextureRegionDrawable(new TextureRegion(backdropTexture)));
        }
        float outerPad = compactLayout ? 8f : 10f;
        root.addActor(dialog);
        // The header is LayoutConfig's base width tall in compact layout, and one base tile tall
        // on desktop.
        float headerHeight = compactLayout ? LayoutConfig.getBaseWidth() : model.context.tileSizeBase;

        // Header: back button, title, close button
        Table header = new Table();
        if (Assets.headerBackdrop != null) {
            header.setBackground(new NinePatchDrawable(Assets.headerBackdrop));
        }
        header.pad(0f);
        boolean hasGroupedExtras = model.extras != null && !model.extras.isEmpty() && countVisibleItems(model.extras) > 0;
        // The back button exists when there is a close callback or any group-bound extra. It
        // starts visible only when onClose is set. For group-only dialogs, showGroup reveals it
        // and showMain hides it again.
        boolean showBack = model.onClose != null || hasGroupedExtras;
        float buttonHeight = compactLayout ? headerHeight * 0.8f : headerHeight * 1.02f;
        // Buttons keep the close icon's width-to-height ratio, falling back to 0.71875. For
        // example, a 40 px high button is 28.75 px wide with the fallback.
        float aspect = 0.71875f;
        if (Assets.closeButtonIdle != null) {
            aspect = Assets.closeButtonIdle.getWidth() / Math.max(1f, Assets.closeButtonIdle.getHeight());
        }
        float buttonWidth = buttonHeight * aspect;
        // The negative desktop inset pulls the header buttons slightly past the header padding.
        // Compact layout pushes them 15 px inward.
        float buttonInset = compactLayout ? 15f : -4f;
        if (showBack) {
            TextureRegion up = asRegion(Assets.backButtonIdle);
            TextureRegion down = asRegion(Assets.backButtonActive);
            ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
            style.imageUp = new TextureRegionDrawable(up);
            style.imageDown = new TextureRegionDrawable(down);
            ImageButton button = new ImageButton(style);
            button.getImage().setScaling(Scaling.fit);
            button.getImageCell().pad(0f).expand().fill();
            button.addListener(new BackClickListener(model));
            backButton = button;
            button.setVisible(model.onClose != null);
            header.add(button).size(buttonWidth, buttonHeight).left().padLeft(buttonInset);
        } else {
            Actor spacer = new Actor();
            spacer.setTouchable(Touchable.disabled);
            header.add(spacer).size(buttonWidth, buttonHeight).left().padLeft(buttonInset);
        }
        // Expand with minWidth 0 lets a long title wrap inside the space between the two buttons
        // instead of widening the header.
        header.add(buildTextWithIcons(model.header, Align.center, true)).expand().fill().center().minWidth(0f);
        // The close button appears only when the model asks for autoClose. Otherwise a matching
        // spacer balances the left side.
        if (model.autoClose) {
            TextureRegion up = asRegion(Assets.closeButtonIdle);
            TextureRegion down = asRegion(Assets.closeButtonActive);
            ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
            style.imageUp = new TextureRegionDrawable(up);
            style.imageDown = new TextureRegionDrawable(down);
            ImageButton button = new ImageButton(style);
            button.getImage().setScaling(Scaling.fit);
            button.getImageCell().pad(0f).expand().fill();
            button.addListener(new ClearFocusClickListener(model));
            header.add(button).size(buttonWidth, buttonHeight).right().padRight(buttonInset);
        } else {
            Actor spacer = new Actor();
            spacer.setTouchable(Touchable.disabled);
            header.add(spacer).size(buttonWidth, buttonHeight).right().padRight(buttonInset);
        }

        // Column captions
        float captionHeight = 0f;
        Table captionRow = null;
        infoTable = null;
        boolean hasCaptions = false;
        // The caption row is built when any of the title, left or right caption has non-blank
        // text.
        if (model.captions != null) {
            if (model.captions.title != null && !model.captions.title.trim().isEmpty()) {
                hasCaptions = true;
            }
            if (model.captions.leftCaption != null && !model.captions.leftCaption.trim().isEmpty()) {
                hasCaptions = true;
            }
            if (model.captions.rightCaption != null && !model.captions.rightCaption.trim().isEmpty()) {
                hasCaptions = true;
            }
        }
        if (hasCaptions) {
            // The caption row is 65 percent of a base height: LayoutConfig's base height times
            // scaleFactor in compact layout, or one base tile on desktop.
            captionHeight = (compactLayout ? LayoutConfig.getBaseHeight() * scaleFactor : model.context.tileSizeBase) * 0.65f;
            captionRow = new Table();
            if (Assets.listboxHeader != null) {
                captionRow.setBackground(Assets.listboxHeader);
            }
            float hPad = compactLayout ? basePadding : 8f;
            float vPad = compactLayout ? 2f : 3f;
            captionRow.pad(vPad, hPad, vPad, hPad);
            // The column layout follows the hasLeftCaption and hasRightCaption flags, not whether
            // the caption text is blank. The title is always the first, left-aligned column.
            // buildEntryRowWithLabels uses the same four cases so entry columns line up under
            // these captions.
            if (model.hasLeftCaption && model.hasRightCaption) {
                Actor left = buildLabel(model.captions.title, Align.left);
                Actor center = buildLabel(model.captions.leftCaption, Align.center);
                Actor right = buildLabel(model.captions.rightCaption, Align.right);
                captionRow.add(left).left().expandX().fillX().minWidth(0f);
                captionRow.add(center).center().expandX().fillX().minWidth(0f);
                captionRow.add(right).right().expandX().fillX().minWidth(0f);
            } else if (!model.hasLeftCaption && model.hasRightCaption) {
                Actor left = buildLabel(model.captions.title, Align.left);
                Actor right = buildLabel(model.captions.rightCaption, Align.right);
                captionRow.add(left).left().expandX().fillX().minWidth(0f);
                captionRow.add(right).right().padLeft(10f).minWidth(0f);
            } else if (model.hasLeftCaption && !model.hasRightCaption) {
                Actor left = buildLabel(model.captions.title, Align.left);
                Actor center = buildLabel(model.captions.leftCaption, Align.center);
                captionRow.add(left).left().expandX().fillX().minWidth(0f);
                captionRow.add(center).center().expandX().fillX().minWidth(0f);
            } else {
                captionRow.add(buildLabel(model.captions.title, Align.left)).left().expandX().fillX().minWidth(0f);
            }
            infoTable = captionRow;
        }

        // Plain entries are the tall row height in compact layout and one base tile on desktop.
        float entryHeight = compactLayout ? tallRowHeight : model.context.tileSizeBase;

        // Text input
        Table inputRow = null;
        // The text input is built only when the button config has dismissOnTap set. Its
        // placeholder comes from config.icon and its initial text and font from config.tag.
        if (model.buttonConfig != null && model.buttonConfig.dismissOnTap) {
            float vPad = compactLayout ? 12f : 6f;
            float hPad = compactLayout ? basePadding : 8f;
            Table inputContainer = new Table();
            inputContainer.pad(vPad, hPad, vPad, hPad);
            String hint = model.buttonConfig.icon != null ? model.buttonConfig.icon : "";
            BitmapFont font = Assets.fontFor(model.buttonConfig.tag != null ? model.buttonConfig.tag : "");
            // The cursor is at least 14 px tall, otherwise 80 percent of the font's line height,
            // and 3 px wide in compact layout or 2 px on desktop.
            float cursorHeight = Math.max(14f, font.getLineHeight() * 0.8f);
            Pixmap cursorPixmap = new Pixmap(compactLayout ? 3 : 2, (int) cursorHeight, Pixmap.Format.RGBA8888);
            cursorPixmap.setColor(Color.WHITE);
            cursorPixmap.fill();
            Texture cursorTexture = new Texture(cursorPixmap);
            cursorPixmap.dispose();
            registerTexture(cursorTexture);
            TextureRegionDrawable cursor = new TextureRegionDrawable(new TextureRegion(cursorTexture));
            Pixmap selectionPixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
            selectionPixmap.setColor(1f, 1f, 1f, 0.35f);
            selectionPixmap.fill();
            Texture selectionTexture = new Texture(selectionPixmap);
            selectionPixmap.dispose();
            registerTexture(selectionTexture);
            TextureRegionDrawable selection = new TextureRegionDrawable(new TextureRegion(selectionTexture));
            TextField.TextFieldStyle fieldStyle = new TextField.TextFieldStyle(font, Color.WHITE, cursor, selection, null);
            TextField.TextFieldStyle focusStyle = new TextField.TextFieldStyle(font, Color.WHITE, cursor, selection, null);
            // A modal config that is not fullScreen gets a multi-line TextArea. A fullScreen
            // config gets a single-line field in password mode, masked with '*'.
            boolean multiline = model.buttonConfig.modal && !model.buttonConfig.fullScreen;
            String initialText = model.buttonConfig.tag != null ? model.buttonConfig.tag : "";
            TextField field = multiline ? new TextArea(initialText, fieldStyle) : new TextField(initialText, fieldStyle);
            field.setPasswordMode(model.buttonConfig.fullScreen);
            field.setPasswordCharacter('*');
            // A positive config width caps the text length. Zero or less leaves it uncapped.
            if (model.buttonConfig.width > 0) {
                field.setMaxLength(model.buttonConfig.width);
            }
            Label placeholder = new Label(hint, new Label.LabelStyle(font, new Color(1f, 1f, 1f, 0.5f)));
            placeholder.setEllipsis(true);
            placeholder.setTouchable(Touchable.disabled);
            int placeholderAlign = multiline ? Align.topLeft : Align.left;
            placeholder.setAlignment(placeholderAlign);
            Container<Label> placeholderHolder = new Container<>(placeholder);
            placeholderHolder.align(placeholderAlign);
            // The placeholder sits under the field in a Stack and is controlled by
            // PlaceholderVisibilityAction, which is given both the label and the field.
            placeholder.addAction(new PlaceholderVisibilityAction(placeholder, field));
            Stack inputStack = new Stack();
            inputStack.add(placeholderHolder);
            inputStack.add(field);
            Table inputWrapper = new Table();
            inputWrapper.setBackground(new NinePatchDrawable(Assets.userTextIdlePatch));
            // Clipping keeps long text and the cursor from drawing outside the rounded input
            // background.
            inputWrapper.setClip(true);
            inputWrapper.pad(compactLayout ? 16f : 8f);
            inputWrapper.add(inputStack).grow().left();
            inputField = field;
            field.addListener(new FocusStyleListener3(field, focusStyle, fieldStyle, inputWrapper));
            inputWrapper.setTouchable(Touchable.enabled);
            inputWrapper.setName("INPUT_WRAPPER");
            ClientGame game = (ClientGame) Gdx.app.getApplicationListener();
            Runnable onConfirm = model.buttonConfig.onConfirm;
            // Touch devices open the on-screen keyboard through the wrapper
            if (Gdx.app.getType() == Application.ApplicationType.Android
                    || Gdx.app.getType() == Application.ApplicationType.iOS) {
                field.setTouchable(Touchable.disabled);
                inputWrapper.setTouchable(Touchable.enabled);
                inputWrapper.addListener(new ClickActionListener(game, Dialogs.stage, field, onConfirm));
            }
            field.addListener(new EnterKeyListener4(field, multiline, model));
            if (!multiline) {
                // For a single-line field, Enter or Return drops keyboard focus, hides the
                // on-screen keyboard, runs onConfirm if set and then closes the dialog. The
                // multi-line branch only sets a 6-row preferred height.
                field.setTextFieldListener((textField, c) -> {
                    if (c == '\r' || c == '\n') {
                        if (Dialogs.stage != null) {
                            Dialogs.stage.setKeyboardFocus(null);
                            Gdx.input.setOnscreenKeyboardVisible(false);
                        }
                        if (model.buttonConfig.onConfirm != null) {
                            model.buttonConfig.onConfirm.run();
                        }
                        animateOutAndRun(null);
                    }
                });
            } else if (field instanceof TextArea) {
                ((TextArea) field).setPrefRows(6f);
            }
            // root gets OutsideClickListener only when a text input is built.
            if (root != null) {
                root.addListener(new OutsideClickListener());
            }
            // A single-line input in compact layout is at least 130 px tall. Other inputs use the
            // tall row height, or grow with a minimum of 90 percent of it.
            float inputHeight = compactLayout && !multiline ? Math.max(130f, tallRowHeight) : tallRowHeight;
            if (compactLayout && !multiline) {
                inputContainer.add(inputWrapper).growX().height(inputHeight);
            } else {
                inputContainer.add(inputWrapper).grow().minHeight(tallRowHeight * 0.9f);
            }
            inputContainer.pack();
            inputRow = inputContainer;
        }

        // The lists are copied so the swap below never changes the model's own lists.
        List<TextLine> lines = model.buttons != null ? new ArrayList<>(model.buttons) : new ArrayList<>();
        List<TextLine> footerLines = model.footers != null ? new ArrayList<>(model.footers) : new ArrayList<>();
        boolean hasFooter = model.footer != null && !model.footer.trim().isEmpty();
        boolean footerWrap = model.hasAnyAction;
        // The footer info row is 0 tall unless there is non-blank footer text or hasAnyAction is
        // set. Otherwise it uses the same 65 percent base height as the captions.
        float footerHeight = !hasFooter && !footerWrap ? 0f
                : compactLayout ? LayoutConfig.getBaseHeight() * scaleFactor * 0.65f : model.context.tileSizeBase * 0.65f;
        // Number of extras not bound to a group, computed as all extras minus the menu-bound ones.
        // A null list counts as 0.
        int extraCount = (model.extras != null ? model.extras.size() : 0) - countVisibleItems(model.extras);
        int itemCount = model.items != null ? model.items.size() : 0;
        // When there are no button lines but there are footer lines, the footer lines move to the
        // upper text area and the footer list is left empty.
        if (lines.isEmpty() && !footerLines.isEmpty()) {
            lines = footerLines;
            footerLines = Collections.emptyList();
        }

        // Text lines above the entries
        Table linesTable = null;
        Float linesHeight = null;
        // Each text line becomes a non-touchable row whose background follows its kind, at least
        // one entry tall. All rows go in a vertically scrolling pane.
        if (!lines.isEmpty()) {
            Table linesList = new CullingTable();
            linesList.top();
            linesList.defaults().growX().pad(0f).space(compactLayout ? 4f : 6f);
            for (TextLine line : lines) {
                float hPad = compactLayout ? basePadding : 8f;
                Table lineRow = new Table();
                setTableBackground(lineRow, line.kind, false);
                lineRow.setTouchable(Touchable.disabled);
                lineRow.pad(0f, hPad, 0f, hPad);
                lineRow.add(buildTextWithIcons(line.text != null ? line.text : "", Align.left, true)).expandX().fillX().left().minHeight(entryHeight);
                linesList.add(lineRow).growX().row();
            }
            ScrollPane linesPane = new ScrollPane(linesList, scrollStyle);
            linesPane.setScrollingDisabled(true, false);
            linesPane.setFadeScrollBars(false);
            linesPane.setForceScroll(false, false);
            linesPane.setFlickScroll(true);
            linesPane.setCancelTouchFocus(false);
            linesPane.setOverscroll(false, true);
            linesPane.setFlingTime(0f);
            linesTable = new Table();
            linesTable.add(linesPane).grow();
            // With entries below, the text area is capped at min(max(tall row, 8 entries), half
            // the max height). For example, with 32 px rows and a max height of 570 that is
            // min(256, 285) = 256. Without entries it grows into the free space.
            if (itemCount > 0) {
                linesHeight = Math.min(Math.max(tallRowHeight, 8f * entryHeight), maxHeight * 0.5f);
            }
        }

        // Extras shown inline when there is nothing else to list
        boolean inlineExtras = itemCount == 0 && extraCount > 0 && !hasFooter && lines.isEmpty() && footerLines.isEmpty() && !hasCaptions;
        if (hasCaptions && !compactLayout) {
            inlineExtras = false;
        }
        Table extrasTable = null;
        Float extrasHeight = null;
        if (inlineExtras) {
            Table extrasList = new CullingTable();
            extrasList.top();
            extrasList.defaults().growX().pad(0f).space(0f);
            for (MenuButton item : model.extras) {
                if (!item.requiresMenu) {
                    extrasList.add(buildItemRow(item, entryHeight)).growX().height(entryHeight).row();
                }
            }
            ScrollPane extrasPane = new ScrollPane(extrasList, scrollStyle);
            extrasPane.setScrollingDisabled(true, false);
            extrasPane.setFadeScrollBars(false);
            extrasPane.setForceScroll(false, false);
            extrasPane.setFlickScroll(true);
            extrasPane.setCancelTouchFocus(false);
            extrasPane.setOverscroll(false, true);
            extrasPane.setFlingTime(0f);
            extrasTable = new Table();
            extrasTable.top();
            extrasTable.add(extrasPane).grow();
            if (itemCount > 0) {
                extrasHeight = Math.min(extraCount * entryHeight, Math.min(maxHeight * 0.35f, (compactLayout ? 4 : 3) * entryHeight));
            }
        }

        // Main entries
        Table itemsList = new CullingTable();
        itemsList.top();
        itemsList.defaults().growX().pad(0f).space(compactLayout ? 2f : 0f);
        for (MenuOption entry : model.items != null ? model.items : Collections.<MenuOption>emptyList()) {
            // Rows with an icon source use the tall row height. Rows without an icon, creature
            // spec or full start/end id pair use the plain entry height.
            float height = entry.icon == null && (entry.startValue == null || entry.endValue == null) && entry.iconStyle == null
                    ? entryHeight : tallRowHeight;
            Table row;
            // Toggle row. The label takes the free width, and a checkbox image button on the right
            // shows entry.checked. The button is untouchable, so only the row listener changes it.
            if (entry.type == 3) {
                // Toggle row
                float sidePadding = compactLayout ? 0f : 8f;
                Table toggleRow = new Table();
                entry.view = toggleRow;
                setTableBackground(toggleRow, 0, false);
                toggleRow.setTouchable(Touchable.enabled);
                toggleRow.pad(0f, sidePadding, 0f, 1.1f);
                Actor label = buildTextWithIcons(entry.label != null ? entry.label : "", Align.left, true);
                float labelPad = compactLayout ? basePadding : 8f;
                toggleRow.add(label).expandX().fillX().left().padLeft(labelPad).minHeight(height);
                ImageButton.ImageButtonStyle toggleStyle = new ImageButton.ImageButtonStyle();
                toggleStyle.up = Assets.checkboxIdleDrawable;
                toggleStyle.checked = Assets.checkboxActiveDrawable;
                ImageButton toggle = new ImageButton(toggleStyle);
                toggle.setChecked(entry.checked);
                toggle.setTouchable(Touchable.disabled);
                // The checkbox is 2.5 times as wide as its drawable is tall and is scaled to at
                // least 80 percent of the row height. For example, a 48 px row and a 16 px
                // drawable give scale 2.4, so the holder is 96 by 38.4.
                float toggleHeight = toggleStyle.up.getMinHeight();
                float toggleWidth = toggleHeight * 2.5f;
                float toggleScale = Math.max(1f, height * 0.8f / toggleHeight);
                toggle.setSize(toggleWidth, toggleHeight);
                toggle.setTransform(true);
                toggle.setOrigin(0f, 0f);
                toggle.setScale(toggleScale);
                WidgetGroup toggleHolder = new WidgetGroup();
                toggleHolder.addActor(toggle);
                toggleRow.add(toggleHolder).size(toggleWidth * toggleScale, toggleHeight * toggleScale).right().padRight(0f);
                float dragThreshold = Math.max(10f, height * 0.25f);
                // Activation flips the checkbox, plays sound 4 and passes the new state to
                // onToggle. keyboard activation uses the same runnable, stored in entry.action.
                Runnable action = () -> {
                    boolean checked = !toggle.isChecked();
                    toggle.setChecked(checked);
                    AudioManager.playSound(4);
                    if (entry.onToggle != null) {
                        entry.onToggle.accept(checked);
                    }
                };
                entry.action = action;
                // Presses that move further than max(10, a quarter of the row height) count as
                // drags, so scrolling the list does not trigger the row.
                toggleRow.addListener(new PressHighlightListener(action, toggleRow, 0, dragThreshold));
                attachEntryListener(toggleRow, entry);
                toggleRow.pack();
                row = toggleRow;
            } else if (entry.type == 4) {
                // Sliders get their own row builder, which sets entry.action to null.
                row = buildSliderRow(entry, height);
            } else if (entry.type == 5) {
                // Option cycling row
                float sidePadding = compactLayout ? 0f : 8f;
                Table cycleRow = new Table();
                entry.view = cycleRow;
                setTableBackground(cycleRow, 0, false);
                cycleRow.setTouchable(Touchable.enabled);
                cycleRow.pad(0f, sidePadding, 0f, 1.1f);
                Actor label = buildTextWithIcons(entry.label != null ? entry.label : "", Align.left, true);
                float labelPad = compactLayout ? basePadding : 8f;
                cycleRow.add(label).expandX().fillX().left().padLeft(labelPad).minHeight(height);
                // An empty or null options array shows an empty button. Otherwise selectedOption
                // must already be a valid index.
                String current = entry.options != null && entry.options.length > 0 ? entry.options[entry.selectedOption] : "";
                TextButton.TextButtonStyle cycleStyle = new TextButton.TextButtonStyle();
                cycleStyle.font = Assets.fontFor(current);
                cycleStyle.up = new NinePatchDrawable(Assets.defaultButtonIdle);
                cycleStyle.down = new NinePatchDrawable(Assets.defaultButtonActive != null ? Assets.defaultButtonActive : Assets.defaultButtonIdle);
                TextButton cycle = new TextButton(current, cycleStyle);
                cycle.getLabel().setAlignment(Align.center);
                cycle.getLabel().setWrap(false);
                cycle.getLabel().setEllipsis("...");
                cycle.setTouchable(Touchable.disabled);
                float cycleHeight = Assets.checkboxIdleDrawable != null ? Assets.checkboxIdleDrawable.getMinHeight() : cycleStyle.up.getMinHeight();
                float cycleWidth = cycleHeight * 2.5f;
                float cycleScale = Math.max(1f, height * 0.8f / cycleHeight);
                cycle.setSize(cycleWidth, cycleHeight);
                cycle.setTransform(true);
                cycle.setOrigin(0f, 0f);
                cycle.setScale(cycleScale);
                // The label font scale is the inverse of the transform scale, so text keeps its
                // normal size while the button grows. For example, scale 2 gives a font scale of
                // 0.5.
                cycle.getLabel().setFontScale(1f / cycleScale);
                WidgetGroup cycleHolder = new WidgetGroup();
                cycleHolder.addActor(cycle);
                cycleRow.add(cycleHolder).size(cycleWidth * cycleScale, cycleHeight * cycleScale).right().padRight(0f);
                float dragThreshold = Math.max(10f, height * 0.25f);
                Runnable action = () -> {
                    if (entry.options != null && entry.options.length != 0) {
                        // The index wraps around. With 3 options, index 2 moves to 0. The font is
                        // picked again for each option's text before the style is reapplied.
                        entry.selectedOption = (entry.selectedOption + 1) % entry.options.length;
                        String option = entry.options[entry.selectedOption];
                        cycleStyle.font = Assets.fontFor(option);
                        cycle.setStyle(cycleStyle);
                        cycle.setText(option);
                        AudioManager.playSound(4);
                        if (entry.onSelect != null) {
                            entry.onSelect.accept(entry.selectedOption);
                        }
                    }
                };
                entry.action = action;
                cycleRow.addListener(new PressHighlightListener(action, cycleRow, 0, dragThreshold));
                attachEntryListener(cycleRow, entry);
                cycleRow.pack();
                row = cycleRow;
            } else {
                // When the model has captions, ordinary entries get the multi-column labels;
                // otherwise they get a single label.
                row = model.captions != null
                        ? buildEntryRowWithLabels(entry, height, model.hasLeftCaption, model.hasRightCaption)
                        : buildEntryRow(entry, height);
            }
            itemsList.add(row).growX().minHeight(height).row();
        }
        // Entries scroll only vertically, with the scrollbar always shown. Fling time 0 stops
        // scrolling as soon as the finger lifts. setCancelTouchFocus(false) keeps a press on a row
        // from being cancelled when the pane starts to scroll.
        ScrollPane entriesPane = new ScrollPane(itemsList, scrollStyle);
        entriesPane.setScrollingDisabled(true, false);
        entriesPane.setFadeScrollBars(false);
        entriesPane.setScrollbarsOnTop(false);
        entriesPane.setForceScroll(false, false);
        entriesPane.setFlickScroll(true);
        entriesPane.setCancelTouchFocus(false);
        entriesPane.setOverscroll(false, true);
        entriesPane.setFlingTime(0f);

        // Submenu group list, swapped in by showGroup
        itemTable = new CullingTable();
        itemTable.top();
        itemTable.defaults().growX().pad(0f).space(0f);
        ScrollPane groupPane = new ScrollPane(itemTable, scrollStyle);
        groupPane.setFadeScrollBars(false);
        groupPane.setScrollingDisabled(true, false);
        groupPane.setForceScroll(false, false);
        groupPane.setFlickScroll(true);
        groupPane.setCancelTouchFocus(false);
        groupPane.setOverscroll(false, true);
        groupPane.setFlingTime(0f);
        altTable = new CullingTable();
        altTable.top();
        altTable.defaults().growX().space(0f).pad(0f);
        altTable.add(groupPane).grow().row();
        altTable.setVisible(false);
        primaryTable = new CullingTable();
        primaryTable.add(entriesPane).grow();
        tabStack = new Stack();
        tabStack.add(primaryTable);
        tabStack.add(altTable);

        // Footer
        footerTable = null;
        // The footer is built when there is an info row, footer lines, extras not shown inline, or
        // a button config. Its pieces are stacked in that order.
        if (footerHeight > 0f || !footerLines.isEmpty() || (extraCount > 0 && !inlineExtras) || model.buttonConfig != null) {
            footerTable = new CullingTable();
            footerTable.top();
            footerTable.defaults().growX().space(0f).pad(0f);
            float defaultFooterHeight = compactLayout ? LayoutConfig.getBaseHeight() * scaleFactor * 0.65f : model.context.tileSizeBase * 0.65f;
            // When extras go in the footer but there is no footer text, an empty row of the
            // default height is added above them.
            if (footerHeight > 0f || (footerHeight == 0f && extraCount > 0 && !inlineExtras)) {
                float infoHeight = footerHeight > 0f ? footerHeight : defaultFooterHeight;
                Table infoRow;
                if (footerHeight > 0f) {
                    infoRow = buildInfoRow(model.footer, infoHeight, footerWrap);
                } else {
                    infoRow = new Table();
                }
                footerTable.add(infoRow).growX().height(infoHeight).row();
            }
            if (!footerLines.isEmpty()) {
                Table footerList = new CullingTable();
                footerList.top();
                footerList.defaults().growX().pad(0f).space(0f);
                for (TextLine line : footerLines) {
                    float hPad = compactLayout ? basePadding : 8f;
                    Table lineRow = new Table();
                    setTableBackground(lineRow, line.kind, false);
                    lineRow.setTouchable(Touchable.disabled);
                    lineRow.pad(0f, hPad, 0f, hPad);
                    lineRow.add(buildTextWithIcons(line.text != null ? line.text : "", Align.left, true)).expandX().fillX().left().minHeight(entryHeight);
                    lineRow.pack();
                    footerList.add(lineRow).growX().row();
                }
                ScrollPane footerPane = new ScrollPane(footerList, scrollStyle);
                footerPane.setFadeScrollBars(false);
                footerPane.setScrollingDisabled(true, false);
                footerPane.setForceScroll(false, false);
                footerPane.setFlickScroll(true);
                footerPane.setCancelTouchFocus(false);
                footerPane.setOverscroll(false, true);
                footerPane.setFlingTime(0f);
                // The footer line list is at least one tall row and otherwise min(35 percent of
                // max height, 4 entries).
                float footerListHeight = Math.max(tallRowHeight, Math.min(maxHeight * 0.35f, 4f * entryHeight));
                footerTable.add(footerPane).growX().height(footerListHeight).row();
            }
            if (extraCount > 0 && !inlineExtras) {
                Table extrasList = new CullingTable();
                extrasList.top();
                extrasList.defaults().growX().pad(0f).space(compactLayout ? 2f : 0f);
                for (MenuButton item : model.extras) {
                    if (!item.requiresMenu) {
                        extrasList.add(buildItemRow(item, entryHeight)).growX().height(entryHeight).row();
                    }
                }
                ScrollPane extrasPane = new ScrollPane(extrasList, scrollStyle);
                extrasPane.setScrollingDisabled(true, false);
                extrasPane.setFadeScrollBars(false);
                extrasPane.setForceScroll(false, false);
                extrasPane.setFlickScroll(true);
                extrasPane.setCancelTouchFocus(false);
                extrasPane.setOverscroll(false, true);
                extrasPane.setFlingTime(0f);
                // The footer extras list fits all its rows up to 35 percent of max height and 3
                // rows, or 4 in compact layout. For example, 5 extras of 32 px on desktop get 96
                // px.
                float extrasListHeight = Math.min(extraCount * entryHeight, Math.min(maxHeight * 0.35f, (compactLayout ? 4 : 3) * entryHeight));
                footerTable.add(extrasPane).growX().height(extrasListHeight).row();
            }
            if (model.buttonConfig != null) {
                Table buttons = buildDialog(model.buttonConfig, entryHeight);
                footerTable.add(buttons).growX().row();
            }
        }

        // relayout repeats these dialog-only rules. Its version of the first rule uses footer text
        // presence and hasAnyAction where this one uses footerHeight.
        boolean onlyDialog = model.buttonConfig != null && !model.buttonConfig.dismissOnTap && lines.isEmpty() && footerLines.isEmpty()
                && footerHeight == 0f && extraCount == 0 && itemCount == 0;
        boolean onlySummary = model.summary != null && !model.summary.isEmpty() && lines.isEmpty() && footerLines.isEmpty()
                && itemCount == 0 && extraCount == 0;
        // Dialog-only panels are sized to their content in the sizing step below and relayout.
        boolean dialogOnly = onlyDialog || onlySummary;
        float bottomPad = outerPad;
        // Compact layout reserves extra bottom space below the content: 24 percent of max height
        // when there is a text input, 12 percent when footer extras are shown. For example, a max
        // height of 648 gives about 155.5 px.
        if (compactLayout && !dialogOnly) {
            if (model.buttonConfig != null && model.buttonConfig.dismissOnTap) {
                bottomPad = Math.max(outerPad, maxHeight * 0.24f);
            } else if (extraCount > 0 && !inlineExtras) {
                bottomPad = Math.max(outerPad, maxHeight * 0.12f);
            }
        }
        dialog.pad(outerPad, outerPad, bottomPad, outerPad);
        // panel must be set before the size and position steps below, and relayout reads it later.
        panel = dialog;
        dialog.add(header).growX().minHeight(headerHeight).row();
        if (captionRow != null) {
            // VisibilityValue is given the caption row and its height for the cell. showGroup and
            // showMain hide and show that row.
            dialog.add(captionRow).growX().height(new VisibilityValue(captionRow, captionHeight)).row();
        }
        if (inputRow != null) {
            if (model.buttonConfig.modal && !model.buttonConfig.fullScreen) {
                // A multi-line input gets a fixed 40 percent of max height. A single-line input
                // keeps the height packed earlier.
                dialog.add(inputRow).growX().height(maxHeight * 0.4f).row();
            } else {
                dialog.add(inputRow).growX().row();
            }
        }
        if (linesTable != null) {
            if (linesHeight != null) {
                dialog.add(linesTable).growX().height(linesHeight.floatValue()).row();
            } else {
                dialog.add(linesTable).grow().row();
            }
        }
        if (extrasTable != null) {
            if (extrasHeight != null) {
                dialog.add(extrasTable).growX().height(extrasHeight.floatValue()).row();
            } else {
                dialog.add(extrasTable).grow().row();
            }
        }
        // The summary is centred and grows to take free space, so a summary-only dialog shows it
        // in the middle of the panel.
        if (model.summary != null && !model.summary.isEmpty()) {
            float vPad = compactLayout ? 15f : 10f;
            float hPad = compactLayout ? 15f : 12f;
            Table summaryBox = new Table();
            summaryBox.pad(vPad, hPad, vPad, hPad);
            summaryBox.add(buildTextWithIcons(model.summary, Align.center, true)).expand().fill().center();
            Table summaryRow = new Table();
            summaryRow.add(summaryBox).expand().center().growX();
            dialog.add(summaryRow).grow().row();
        }
        // The entry and group stack is skipped only when there are no items and a summary is
        // present.
        if (itemCount > 0 || model.summary == null || model.summary.isEmpty()) {
            dialog.add(tabStack).grow().row();
        }
        if (footerTable != null) {
            dialog.add(footerTable).growX().bottom().row();
        }
        contentWidth = tallRowHeight;
        rowHeight = entryHeight;
        // Packing first gives the preferred size that the dialog-only case uses below.
        dialog.pack();
        float prefW = dialog.getPrefWidth();
        float prefH = dialog.getPrefHeight();
        float minW = compactLayout ? width * 0.9f : 450f;
        float minH = compactLayout ? stageHeight * 0.75f : 220f;
        float w = Math.round(dialogOnly ? Math.min(maxWidth, Math.max(minW, prefW)) : maxWidth);
        float h = Math.round(dialogOnly ? Math.min(maxHeight, Math.max(minH, prefH)) : maxHeight);
        // Width and height follow the same rules as relayout, using the sizes captured at the
        // start of show.
        dialog.setSize(w, h);
        dialog.invalidateHierarchy();
        // Validation lays out the children at the final size before the transform and scale are
        // applied.
        dialog.validate();
        dialog.setTransform(true);
        dialog.setScale(uiScale);
        UiHelper.applyFontScale(dialog, uiScale);
        float targetX = Math.round((width - w * uiScale) * 0.5f);
        float targetY = Math.round((stageHeight - h * uiScale) * 0.5f);
        // Slide in from the right edge
        dialog.setPosition(Math.round(width), targetY);
        AudioManager.playSound(1);
        dialog.addAction(Actions.moveTo(targetX, targetY, 0.18f, Interpolation.smooth));
        panel = dialog;
        closing = false;
        // StageResizeAction runs on root with the stage.
        root.addAction(new StageResizeAction(stage));
        // Key navigation is a capture listener on root, so it sees key events before the focused
        // child does.
        root.addCaptureListener(new KeyNavigationListener(model, stage));
        // When there is a text input, it receives keyboard focus so typing goes straight into it.
        if (model.buttonConfig != null && inputField != null) {
            stage.setKeyboardFocus(inputField);
        } else {
            stage.setKeyboardFocus(root);
        }
        // Wheel scrolling goes to the main entry pane even while the group list is visible.
        stage.setScrollFocus(entriesPane);
        boolean hasCancel = model.buttonConfig != null && model.buttonConfig.cancelLabel != null;
        // Escape or back first runs onBack after the dialog closes. Without onBack, it acts like
        // the cancel button when one exists: onCancel runs, then the dialog closes. Otherwise the
        // key does nothing.
        Runnable onEscape = () -> {
            if (model.onBack != null) {
                animateOutAndRun(model.onBack);
                return;
            }
            if (hasCancel) {
                if (model.buttonConfig.onCancel != null) {
                    model.buttonConfig.onCancel.run();
                }
                animateOutAndRun(null);
            }
        };
        if (stage != null && root != null) {
            // This runs after the focus choice above, and gives root keyboard focus only when
            // there is no input field.
            if (inputField == null) {
                stage.setKeyboardFocus(root);
            }
            root.addCaptureListener(new BackKeyListener3(onEscape));
        }
    }

    /**
     * Creates the 1×1 white texture once and keeps it for later dialogs. It is not registered with
     * registerTexture, so reset leaves it alive.
     */
    private static void ensureWhitePixel() {
        if (whitePixel != null)
            return;
        Pixmap pm;
        pm = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pm.setColor(Color.WHITE);
        pm.fill();
        whitePixel = new Texture(pm);
        pm.dispose();
    }


    /**
     * Keeps the low 24 RGB bits and turns pure black into white. For example, 0xFF123456 becomes
     * 0x123456 and 0xFF000000 becomes 0xFFFFFF.
     */
    private static int opaqueColor(int rgb) {
        rgb = rgb & 0xFFFFFF;
        return rgb == 0 ? 0xFFFFFF : rgb;
    }

    /**
     * A null texture falls back to the shared white pixel, so header buttons always have an image
     * region.
     */
    static TextureRegion asRegion(Texture t) {
        if (t != null) return new TextureRegion(t);
        ensureWhitePixel();
        return new TextureRegion(whitePixel);
    }

    /**
     * An explicit fallback region always wins. Otherwise type selects the asset source and id the
     * asset. Types 1, 2, 4 and 5 give animated images, and type 3 a static creature frame. If
     * anything throws, the error is logged and a second pass tries a still frame. Null type or id,
     * an unknown type or a missing asset gives null.
     */
    private static Image resolveIcon(Integer type, Integer id, TextureRegion fallback) {
        if (fallback != null) {
            return new Image(new TextureRegionDrawable(fallback));
        }
        if (type == null || id == null) {
            return null;
        }
        try {
            switch (type) {
                case 1: {
                    VariantRegions vr = Assets.tileLoaderInstance != null ? Assets.tileLoaderInstance.getTile(id) : null;
                    if (vr != null) {
                        return new AnimatedImage(dt -> vr.getRegion(dt, 0, 0), dt -> vr.getOffset(dt, 0, 0), vr.getDefaultRegion());
                    }
                    break;
                }
                case 2: {
                    AnimatedItem item = Assets.itemLoaderInstance != null ? Assets.itemLoaderInstance.getItem(id) : null;
                    if (item != null) {
                        return new AnimatedImage(dt -> item.getFrame(dt), dt -> item.getOffset(dt), item.getFrame(0));
                    }
                    break;
                }
                case 3: {
                    MobSet ms = Assets.mobLoaderInstance != null && id != null ? Assets.mobLoaderInstance.getMobSet(id) : null;
                    if (ms == null) {
                        return null;
                    }
                    // Takes the first creature direction in this order that has a frame at time 0.
                    int[] preferred = new int[] {1, 3, 2, 4, 5, 7, 6, 8, 9, 11, 10, 12, 13};
                    TextureRegion resolved = null;
                    for (int dir : preferred) {
                        TextureRegion candidate = ms.getFrame(dir, 0f);
                        if (candidate != null) {
                            resolved = candidate;
                            break;
                        }
                    }
                    if (resolved == null) {
                        resolved = ms.getFrame(1, 0f);
                    }
                    if (resolved == null) {
                        return null;
                    }
                    return new Image(new TextureRegionDrawable(resolved));
                }
                case 4: {
                    FrameAnimation2 anim2 = Assets.iconLoaderInstance != null ? Assets.iconLoaderInstance.getIcon(id) : null;
                    if (anim2 != null) {
                        return new AnimatedImage(dt -> anim2.frameAt(dt), dt -> anim2.offsetAt(dt), anim2.frameAt(0));
                    }
                    break;
                }
                case 5: {
                    FrameAnimation fx = Assets.effectLoaderInstance != null ? Assets.effectLoaderInstance.getEffect(id) : null;
                    if (fx == null) {
                        // When the full id has no effect, the low 8 bits are tried instead. For
                        // example, 0x1234 retries 0x34.
                        int motionId = id & 0xFF;
                        fx = Assets.effectLoaderInstance != null ? Assets.effectLoaderInstance.getEffect(motionId) : null;
                    }
                    if (fx != null) {
                        final FrameAnimation effect = fx;
                        return new AnimatedImage(dt -> effect.getFrame(dt), dt -> effect.getOffset(dt), fx.getFrame(0));
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
            Gdx.app.error("GameMenuOverlay", "resolveIcon animado falhou para type=" + type + " id=" + id, e);
        }
        // Still-frame retry after an exception. It repeats the lookups for types 1, 2, 4 and 5 and
        // returns one frame at time 0 as a static image.
        try {
            TextureRegion fallback2 = null;
            switch (type) {
                case 1: {
                    VariantRegions vr = Assets.tileLoaderInstance != null ? Assets.tileLoaderInstance.getTile(id) : null;
                    if (vr != null) fallback2 = vr.getRegion(0, 0, 0);
                    break;
                }
                case 2: {
                    AnimatedItem item = Assets.itemLoaderInstance != null ? Assets.itemLoaderInstance.getItem(id) : null;
                    if (item != null) fallback2 = item.getFrame(0);
                    break;
                }
                case 4: {
                    FrameAnimation2 anim2 = Assets.iconLoaderInstance != null ? Assets.iconLoaderInstance.getIcon(id) : null;
                    if (anim2 != null) fallback2 = anim2.frameAt(0);
                    break;
                }
                case 5: {
                    FrameAnimation fx = Assets.effectLoaderInstance != null ? Assets.effectLoaderInstance.getEffect(id) : null;
                    if (fx == null) {
                        int motionId = id & 0xFF;
                        fx = Assets.effectLoaderInstance != null ? Assets.effectLoaderInstance.getEffect(motionId) : null;
                    }
                    if (fx != null) fallback2 = fx.getFrame(0);
                    break;
                }
                default:
                    break;
            }
            if (fallback2 != null) {
                return new Image(new TextureRegionDrawable(fallback2));
            }
            return null;
        } catch (Exception e) {
            Gdx.app.error("GameMenuOverlay", "resolveIcon fallback falhou para type=" + type + " id=" + id, e);
            return null;
        }
    }

    /**
     * Single-line text for caption cells. The ellipsis only applies when the result is a plain
     * Label. Text with icon markers comes back as a Table and is left as built.
     */
    private static Actor buildLabel(String text, int align) {
        Actor label;
        label = buildTextWithIcons(text == null ? "" : text, align, false);
        if (label instanceof Label) {
            ((Label)label).setEllipsis(true);
        }
        return label;
    }

    /**
     * Builds a standard entry row: optional icon, wrapping label, optional arrow. It records the
     * row in entry.view for refreshSelection and stores the click behaviour in entry.action for
     * keyboard activation.
     */
    private static Table buildEntryRow(final MenuOption entry, float height) {
        float sidePadding = compactLayout ? 0f : 8f;
        Image icon;
        Table row = new Table();

        entry.view = row;
        setTableBackground(row, entry.type, false);
        row.setTouchable(Touchable.enabled);
        row.pad(0f, sidePadding, 0f, sidePadding);

        // A creature spec in iconStyle takes precedence over the id-based icon. startValue and
        // endValue act as the type and id for resolveIcon.
        icon = entry.iconStyle != null ? buildIcon(entry.iconStyle) : resolveIcon(entry.startValue, entry.endValue, entry.icon);
        boolean hasIcon = icon != null;
        float iconSize = getIconSize();
        // A row with an icon is at least as tall as the icon cell. For example, a 32 px tile with
        // density 1.5 in compact layout gives 48.
        float rowMinHeight = hasIcon ? Math.max(height, iconSize) : height;
        if (hasIcon)
            addIconCell(row, icon, iconSize);

        Actor label = buildTextWithIcons(entry.label != null ? entry.label : "", Align.left, true);
        float pad = compactLayout ? basePadding : 8f;
        row.add(label).expandX().fillX().left()
            .minHeight(rowMinHeight)
            .padRight(pad)
            .padLeft(hasIcon ? 0f : pad);

        int subItems = countVisible(model != null ? model.extras : null, entry.kind);
        // The arrow shows when the entry has a callback or group items, except on inert type 2
        // rows. It is drawn from the checkboxActive texture.
        boolean showArrow = (entry.onClick != null || subItems > 0) && entry.type != 2;

        if (showArrow && Assets.checkboxActive != null) {
            Image arrow = new Image(new TextureRegionDrawable(new TextureRegion(Assets.checkboxActive)));
            arrow.setScaling(Scaling.fit);
            float scale = compactLayout ? (iconScale * 1.5f) : 1f;
            row.add(arrow).size(9f * scale, 23f * scale)
                .padRight(compactLayout ? 16f : 4f)
                .padLeft(8f)
                .right();
        }

        // The group size is counted again at click time, so the action reflects the model's extras
        // as they are then. With 0 items it plays sound 3, runs onClick and closes only when the
        // entry is enabled. With exactly 1 it runs that item directly without opening the group,
        // closing if the item says so. With more it opens the group.
        Runnable action = () -> {
            if (entry.type == 2) {
                return; // type 2 rows are inert
            }
            int submenuSize = countVisible(model != null ? model.extras : null, entry.kind);
            if (submenuSize <= 0) {
                AudioManager.playSound(3);
                if (entry.onClick != null) {
                    entry.onClick.run();
                    if (entry.enabled) {
                        animateOutAndRun(null);
                    }
                }
                return;
            }
            if (submenuSize == 1) {
                MenuButton single = findSingleVisible(model.extras, entry.kind);
                activeGroup = entry.kind;
                if (single != null && single.action != null) {
                    single.action.run();
                }
                if (single != null && single.dismissOnClick) {
                    animateOutAndRun(null);
                }
                return;
            }
            showGroup(entry.kind);
        };

        entry.action = action;
        // The type is passed so the press highlight uses the same kind as this row's background.
        row.addListener(new PressHighlightListener(action, row, entry.type, Math.max(10f, height * 0.25f)));
        attachEntryListener(row, entry);
        row.pack();
        return row;
    }

    /**
     * Same as buildEntryRow, but the label area holds columns under the captions: the main label,
     * then subLabel under the left caption and hint under the right one. The flags choose among
     * the same four layouts as the caption row.
     */
    private static Table buildEntryRowWithLabels(final MenuOption entry, float height, boolean hasLeftCaption, boolean hasRightCaption) {
        float sidePadding = compactLayout ? 0f : 8f;
        Image icon;
        Table row = new Table();

        entry.view = row;
        setTableBackground(row, entry.type, false);
        row.setTouchable(Touchable.enabled);
        row.pad(0f, sidePadding, 0f, sidePadding);

        icon = entry.iconStyle != null ? buildIcon(entry.iconStyle) : resolveIcon(entry.startValue, entry.endValue, entry.icon);
        boolean hasIcon = icon != null;

        float iconSize = getIconSize();
        float rowMinHeight = hasIcon ? Math.max(height, iconSize) : height;
        if (hasIcon)
            addIconCell(row, icon, iconSize);

        Table labelsTable = new Table();
        labelsTable.setTouchable(Touchable.disabled);
        Actor mainLabel = buildTextWithIcons(entry.label != null ? entry.label : "", Align.left, true);
        Actor leftLabel = hasLeftCaption ? buildTextWithIcons(entry.subLabel != null ? entry.subLabel : "", Align.center, false) : null;
        Actor rightLabel = hasRightCaption ? buildTextWithIcons(entry.hint != null ? entry.hint : "", Align.right, false) : null;
        if (leftLabel instanceof Label) {
            ((Label) leftLabel).setEllipsis(true);
        }
        if (rightLabel instanceof Label) {
            ((Label) rightLabel).setEllipsis(true);
        }
        // Compact layout pads the label block itself. On desktop the columns start right against
        // the icon or row edge.
        float pad = compactLayout ? basePadding : 0f;
        if (compactLayout) {
            labelsTable.padLeft(hasIcon ? 0f : pad).padRight(pad);
        }
        if (hasLeftCaption && hasRightCaption) {
            labelsTable.add(mainLabel).left().expandX().fillX();
            labelsTable.add(leftLabel).center().expandX().fillX().minWidth(0f);
            labelsTable.add(rightLabel).right().expandX().fillX().minWidth(0f);
        } else if (!hasLeftCaption && hasRightCaption) {
            labelsTable.add(mainLabel).left().expandX().fillX();
            labelsTable.add(rightLabel).right().padLeft(10f).minWidth(0f);
        } else if (hasLeftCaption && !hasRightCaption) {
            labelsTable.add(mainLabel).left().expandX().fillX();
            labelsTable.add(leftLabel).center().expandX().fillX().minWidth(0f);
        } else {
            labelsTable.add(mainLabel).left().expandX().fillX();
        }
        row.add(labelsTable)
            .expand().fill()
            .minHeight(rowMinHeight);

        int subItems = countVisible(model != null ? model.extras : null, entry.kind);
        boolean showArrow = (entry.onClick != null || subItems > 0) && entry.type != 2;
        if (showArrow && Assets.checkboxActive != null) {
            Image arrow = new Image(new TextureRegionDrawable(new TextureRegion(Assets.checkboxActive)));
            arrow.setScaling(Scaling.fit);
            float scale = compactLayout ? (iconScale * 1.5f) : 1f;
            row.add(arrow).size(9f * scale, 23f * scale)
                .padRight(compactLayout ? 16f : 4f)
                .padLeft(8f)
                .right();
        }

        // Same click rules as the single-label row: inert for type 2, direct callback for no group
        // items, shortcut for one item, showGroup for more.
        Runnable action = () -> {
            if (entry.type == 2) {
                return;
            }
            int submenuSize = countVisible(model != null ? model.extras : null, entry.kind);
            if (submenuSize <= 0) {
                AudioManager.playSound(3);
                if (entry.onClick != null) {
                    entry.onClick.run();
                    if (entry.enabled) {
                        animateOutAndRun(null);
                    }
                }
                return;
            }
            if (submenuSize == 1) {
                MenuButton single = findSingleVisible(model.extras, entry.kind);
                activeGroup = entry.kind;
                if (single != null && single.action != null) {
                    single.action.run();
                }
                if (single != null && single.dismissOnClick) {
                    animateOutAndRun(null);
                }
                return;
            }
            showGroup(entry.kind);
        };

        entry.action = action;
        row.addListener(new PressHighlightListener(action, row, entry.type, Math.max(10f, height * 0.25f)));
        attachEntryListener(row, entry);
        row.pack();
        return row;
    }

    /**
     * The icon keeps its tile size and is scaled by the density factor around its centre in
     * compact layout, while the cell is sized to getIconSize. For example, a 32 px icon at density
     * 1.5 fills a 48 px cell.
     */
    private static void addIconCell(Table row, Image icon, float size) {
        float tileSize = model != null && model.context != null ? model.context.tileSize : 32f;
        float iconScale = compactLayout ? (model != null && model.context != null ? model.context.densityScale : 1f) : 1f;
        icon.setScaling(Scaling.none);
        icon.setSize(tileSize, tileSize);
        icon.setTouchable(Touchable.disabled);
        icon.setOrigin(Align.center);
        icon.setScale(iconScale);
        Table iconHolder = new Table();
        iconHolder.defaults().center();
        iconHolder.add(icon).size(tileSize, tileSize).center();
        float leftPad = compactLayout ? basePadding : 0f;
        row.add(iconHolder).size(size, size).padRight(10f).padLeft(leftPad).center();
    }

    /**
     * The icon cell size is the tile size (32 with no model context), multiplied by the density
     * scale in compact layout.
     */
    private static float getIconSize() {
        float size = (model != null && model.context != null) ? model.context.tileSize : 32f;
        float scale = compactLayout ? (model != null && model.context != null ? model.context.densityScale : 1f) : 1f;
        return size * scale;
    }

	/**
	 * Raises the dialog above actors added to the stage after it opened.
	 */
	public static void bringToFront() {
		    if (root != null) {
		        root.toFront();
		    }
		}
	/**
	 * Does nothing without a game or game cache. Otherwise it creates an InputHolder for the field
	 * and gives the field keyboard focus.
	 */
	public static void bindKeyboard(ClientGame game, Stage stage, TextField input, Runnable onEnter) {
	    if (game == null || game.cache == null) {
	        return;
	    }
	    new InputHolder(input, game, stage, onEnter);
	    if (stage != null) {
	        stage.setKeyboardFocus(input);
	    }
	    input.getText();
	}

	/**
	 * Rows without a tooltip get no extra listener. A capture listener runs before the row's own
	 * press listener.
	 */
	private static void attachEntryListener(Table entry, MenuOption entry1) {
		if (entry1.tooltip == null || entry1.tooltip.isEmpty()) {
			return;
		}
        entry.addCaptureListener(new ButtonSelectListener(entry1));

	}

	/**
	 * Same rule as attachEntryListener, applied to group or extra items and keyed on their text.
	 */
	private static void attachItemListener(Table row, MenuButton item) {
		if (item.text == null || item.text.isEmpty()) {
			return;
		}
        row.addCaptureListener(new ItemSelectListener(item));

	}

	/**
	 * Two modes. Item info is left-aligned, wrapping and without background. A plain message is
	 * centred and ellipsised on a header background. The table is remembered as messageTable, so
	 * setMessage rewrites the most recently built info row.
	 */
	private static Table buildInfoRow(String text, float height, boolean isItemInfo) {
		Table table = new Table();

		if (!isItemInfo) {
			if (Assets.listboxHeaderDown != null) {
				table.setBackground(Assets.listboxHeaderDown);
            } else if (Assets.listboxHeader != null) {
				table.setBackground(Assets.listboxHeader);
			}
		}

		// Plain messages get more vertical padding than item info: 12 versus 6 in compact layout
		// and 4 versus 3 on desktop.
		float vPad = compactLayout ? (isItemInfo ? 6f : 12f) : (isItemInfo ? 3f : 4f);
		float hPad = compactLayout ? basePadding : 8f;
		table.pad(vPad, hPad, vPad, hPad);

		Actor instruction = buildTextWithIcons(
			text == null ? "" : text,
			isItemInfo ? Align.left : Align.center,
			isItemInfo
		);
		if (isItemInfo) {
			table.add(instruction).expandX().fillX().left().top();
		} else {
			if (instruction instanceof Label) {
				((Label) instruction).setEllipsis(true);
			}
			table.add(instruction).expandX().fillX().center().minWidth(0f);
		}
		// setHeight only sets the actor's current height. The height the footer shows comes from
		// the cell it is added to.
		table.setHeight(height);

        messageTable = table;
		return table;
	}

	/**
	 * Replaces the info row's content with new left-aligned, wrapping text. It does nothing when
	 * the dialog has no info row.
	 */
	static void setMessage(String text) {
		if (messageTable == null) {
			return;
		}
		messageTable.clearChildren();
		Actor msgActor;
		msgActor = buildTextWithIcons(text == null ? "" : text, Align.left, true);
        messageTable.add(msgActor)
					.expandX()
					.fillX()
					.left()
					.top();
		// Newly built labels start unscaled, so the UI font scale is applied again to match the
		// rest of the panel.
		UiHelper.applyFontScale(messageTable, uiScale);
	}

	/**
	 * Row for an extra or group item. Its Runnable, stored in item.callback, plays sound 3, runs
	 * item.action and closes the dialog when dismissOnClick is set. item.table holds the row so
	 * refreshSelection can repaint it.
	 */
	private static Table buildItemRow(final MenuButton item, float height) {
		float sidePadding = compactLayout ? 0f : 8f;
		Table row;
		row = new Table();
		item.table = row;
        setTableBackground(row, 0, false);
		row.setTouchable(Touchable.enabled);
		row.pad(0f, sidePadding, 0f, sidePadding);

		// The shortcut key label is shown only on desktop, in a fixed 20 px column ahead of the
		// centred label.
		if (!compactLayout && item.keyText != null && !item.keyText.isEmpty()) {
			BitmapFont keyFont = Assets.fontFor(item.keyText);
			Label.LabelStyle ls = new Label.LabelStyle(keyFont, Color.WHITE);
			Label key = new ShadowLabel(item.keyText, ls);
			key.setAlignment(Align.left);
            key.setFontScale(0.9f);
			row.add(key).padLeft(8f).width(20f).left();
		}

		Actor label = buildTextWithIcons(item.label != null ? item.label : "", Align.center, true);

		row.add(label)
           .expandX()
           .fillX()
           .center()
           .minHeight(height);

		// The right-hand marker appears only on items that have an action.
		if (item.action != null && Assets.checkboxActive != null) {
			Image tick = new Image(new TextureRegionDrawable(new TextureRegion(Assets.checkboxActive)));
			tick.setScaling(Scaling.fit);
			float scale = compactLayout ? (iconScale * 1.5f) : 1f;
			row.add(tick)
               .size(9f * scale, 23f * scale)
               .padRight(compactLayout ? 16f : 4f)
               .padLeft(8f)
               .right();
		}

		final Runnable action = () -> {
            AudioManager.playSound(3);
			if (item.action != null) {
				item.action.run();
			}
			if (item.dismissOnClick) {
				animateOutAndRun(null);
			}
		};

        item.callback = action;
        row.addListener(new PressHighlightListener(action, row, 0, Math.max(10f, height * 0.25f)));
		attachItemListener(row, item);
		row.pack();
		return row;
	}

	/**
	 * Swaps the panel to the group list for kind. The rows are rebuilt from the model each time
	 * using the same filter as countVisible. The entry list, caption row and footer are hidden.
	 * Selection is cleared because its rows are no longer on screen.
	 */
	private static void showGroup(int kind) {
        selectedEntry = null;
        focusedEntry = null;
		if (itemTable != null && model != null) {
            activeGroup = kind;
			itemTable.clearChildren();
			// A dismissable model lists every group-bound extra, whatever the kind, matching
			// countVisible.
			if (model.dismissable) {
				for (MenuButton item : model.extras) {
					if (item.requiresMenu) {
	                    Table row = buildItemRow(item, rowHeight);
	                    itemTable.add(row).growX().height(rowHeight).row();
	                }
	            }
			} else {
				for (MenuButton item : model.extras) {
					if (item.requiresMenu && item.index == kind) {
	                    Table row = buildItemRow(item, rowHeight);
	                    itemTable.add(row).growX().height(rowHeight).row();
	                }
	            }
			}
			itemTable.invalidateHierarchy();
		}
		if (primaryTable != null) {primaryTable.setVisible(false);}
		if (altTable != null) {altTable.setVisible(true);}
		if (infoTable != null) {infoTable.setVisible(false);}
		if (footerTable != null) {footerTable.setVisible(false);}
		// For dialogs without a close callback, the back button is the way out of the group and
		// becomes visible here. showMain hides it again.
		if (backButton != null && model != null && model.onClose == null) {backButton.setVisible(true);}

		if (panel != null) {panel.invalidateHierarchy();}
	}

	/**
	 * Reverses showGroup. The entry list, captions and footer come back, the group list hides and
	 * the active group returns to -1.
	 */
	static void showMain() {
        selectedEntry = null;
        focusedEntry = null;
		if (primaryTable != null) {primaryTable.setVisible(true);}
		if (altTable != null) {altTable.setVisible(false);}
		if (infoTable != null) {infoTable.setVisible(true);}
		if (footerTable != null) {footerTable.setVisible(true);}
		activeGroup = -1;
		if (backButton != null && model != null && model.onClose == null) {backButton.setVisible(false);}
		if (panel != null) {panel.invalidateHierarchy();}
	}

	/**
	 * Counts group items behind an entry. For a dismissable model every requiresMenu extra counts,
	 * whatever the kind. Otherwise only those whose index equals kind. A null list gives 0.
	 */
	private static int countVisible(List list, int kind) {
		if (list == null) {
			return 0;
		}
		if (model != null && model.dismissable) {
			int count = 0;
			for (MenuButton entry : (List<MenuButton>) list) {
				if (entry.requiresMenu) {
					count++;
				}
			}
			return count;
		}
		int count = 0;
		for (MenuButton item : (List<MenuButton>) list) {
			if (item.requiresMenu && item.index == kind) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Returns the one matching group item, or null when there are none or more than one. The
	 * search stops at the second match. Matching follows the same rules as countVisible.
	 */
	private static MenuButton findSingleVisible(List list, int kind) {
		if (list == null) {
			return null;
		}
		if (model != null && model.dismissable) {
			if (list == null) {
				return null;
			}
			MenuButton single = null;
			for (MenuButton item : (List<MenuButton>) list) {
				if (!item.requiresMenu) {
					continue;
				}
				if (single != null) {
					return null;
				}
				single = item;
			}
			return single;
		}
		MenuButton single = null;
		for (MenuButton item : (List<MenuButton>) list) {
			if (item.requiresMenu && item.index == kind) {
				if (single != null) {
					return null;
				}
				single = item;
			}
		}
		return single;
	}

	/**
	 * Counts requiresMenu extras of every kind. show and relayout subtract this from the list size
	 * to get the extras shown outside groups.
	 */
	private static int countVisibleItems(List list) {
		if (list == null) {
			return 0;
		}
		int count = 0;
		for (MenuButton entry : (List<MenuButton>) list) {
			if (entry.requiresMenu) {
				count++;
			}
		}
		return count;
	}

	// Hides the group panel and shows the footer again
	static void closeGroupPanel() {
		activeGroup = -1;
		if (footerTable != null) {footerTable.setVisible(true);}
		if (groupTable != null) {
			groupTable.setVisible(false);
		}
	}

	// Current submenu group, or -1
	public static int getActiveGroup() {
		return activeGroup;
	}

	/**
	 * Builds the confirm and cancel row. Compact layout gives both buttons equal shares of the
	 * width. Desktop puts cancel, or an empty cell of the same minimum width, on the left, a
	 * stretching gap in the middle and confirm on the right. Each button runs its callback and
	 * then closes the dialog.
	 */
	private static Table buildDialog(ButtonConfig config, float height) {
		Table row = new Table();
		row.pad(compactLayout ? (24f) : 10f);
		// Compact buttons are at least LayoutConfig's base width tall and otherwise 90 percent of
		// the row height. Desktop buttons are a fixed 44 px.
		float buttonHeight = compactLayout ? (Math.max(height * 0.9f, LayoutConfig.getBaseWidth())) : 44f;
		float spacing = compactLayout ? 16f : 15f;
		boolean hasCancel = config.cancelLabel != null;
		if (compactLayout) {
			if (hasCancel) {
				row.add(createButton(config.cancelLabel, () -> {
	                if (config.onCancel != null) {
	                    config.onCancel.run();
	                }
	                animateOutAndRun(null);
	            })).expandX().fillX().height(buttonHeight).padRight(spacing);
			}
            row.add(createButton(config.confirmLabel != null ? config.confirmLabel : "Ok", () -> {
                    if (config.onConfirm != null) {
                        config.onConfirm.run();
                    }
                    animateOutAndRun(null);
                }))
			   .expandX()
			   .fillX()
			   .height(buttonHeight);
		} else {
			if (hasCancel) {
	            row.add(createButton(config.cancelLabel, () -> {
	                if (config.onCancel != null) {
	                    config.onCancel.run();
	                }
	                animateOutAndRun(null);
	            })).left()
			   .height(buttonHeight).minWidth(120f).padRight(spacing);
			} else {
				row.add().left().height(buttonHeight).minWidth(120f).padRight(spacing);
			}
			row.add().expandX().fillX().height(buttonHeight);
			row.add(createButton(config.confirmLabel != null ? config.confirmLabel : "Ok", () -> {
	                if (config.onConfirm != null) {
	                    config.onConfirm.run();
	                }
	                animateOutAndRun(null);
	            }))
			   .right()
			   .height(buttonHeight)
			   .minWidth(120f);
		}
		return row;
	}

	/**
	 * The hover state reuses the idle patch, so only pressing changes the look. The font is chosen
	 * from the label text, so each button gets the font Assets picks for its own label.
	 */
	private static TextButton createButton(String label, Runnable action) {
		TextButton.TextButtonStyle style = new TextButton.TextButtonStyle();
		style.font = Assets.fontFor(label != null ? label : "");
		style.up = new NinePatchDrawable(Assets.defaultButtonIdle);
		style.down = new NinePatchDrawable((Assets.defaultButtonActive != null ? Assets.defaultButtonActive : Assets.defaultButtonIdle));
		style.over = style.up;
		TextButton btn = new TextButton(label != null ? label : "", style);
		if (compactLayout) {
			btn.pad(24f, 24f, 24f, 24f);
		} else {
			btn.pad(8f, 20f, 8f, 20f);
		}
		btn.getLabel().setAlignment(Align.center);
		btn.getLabel().setWrap(false);
        btn.getLabel().setFontScale(1f);
		btn.addListener(new RunnableClickListener(action));
		return btn;
	}

	/**
	 * Tears down the current dialog: stops pending panel and backdrop actions, removes root with
	 * everything under it, drops the widget references and disposes registered textures. It also
	 * runs from the exit sequence on root, before the follow-up runnable.
	 */
	public static void reset() {
		try {
			final ClientGame game;
			game = (ClientGame) Gdx.app.getApplicationListener();
			if (game != null && game.cache != null) {
				ChatHost chatHost = game.cache;
			}
		} catch (Throwable ignored) {
		}

		// Clearing actions stops a pending fade or slide from running on actors that are being
		// discarded.
		if (backdrop != null) {
			backdrop.clearActions();
		}
		if (panel != null) {
			panel.clearActions();
		}

		if (root != null) {
			root.remove();
		}
		backButton = null;
		root = null;
		panel = null;
		backdrop = null;
		inputField = null;
		messageTable = null;
		closing = false;
		selectedEntry = null;
		focusedEntry = null;
		savedIndexA = -1;
		savedIndexB = -1;
		scrollOffset = 0f;
		dirty = false;
		compactLayout = false;
		iconScale = 1f;
		basePadding = 8f;
		scaleFactor = 1f;

		// Each texture is disposed on its own, so a failure on one still lets the others be freed.
		// The list is emptied so nothing is disposed twice.
		if (!ownedTextures.isEmpty()) {
			for (Texture texture : ownedTextures) {
				try {
					if (texture != null) {
						texture.dispose();
					}
				} catch (Throwable ignored) {
				}
			}
			ownedTextures.clear();
		}

		// Focus returns to the stage root, so the removed input field and root no longer hold
		// keyboard or scroll focus.
		if (stage != null) {
			stage.setKeyboardFocus(stage.getRoot());
			stage.setScrollFocus(null);
		}
	}

	public static void dismiss() {
		animateOutAndRun(null);
	}

	/**
	 * Starts the exit: sound 2, then the panel moves straight up to the stage's top edge over 0.2
	 * s while the backdrop fades. after runs only once reset has finished, so it can open a new
	 * dialog with show. A second call while closing, or a call with nothing open, does nothing.
	 */
	public static void animateOutAndRun(Runnable after) {
		if (root == null || closing) {
			return;
		}
		closing = true;
		AudioManager.playSound(2);
		float targetY = stage != null ? stage.getHeight() : Gdx.graphics.getHeight();
		if (panel != null) {
			panel.addAction(Actions.moveTo(panel.getX(), targetY, 0.2f, Interpolation.smooth));
		}
		animateOut(after);
	}

	/**
	 * Same exit as animateOutAndRun, except the panel moves left by its scaled width so it leaves
	 * fully off the left edge.
	 */
	public static void slideOutLeft(Runnable after) {
		if (root == null || closing) {return;}
		closing = true;
		AudioManager.playSound(2);
		if (panel != null) {
			float targetX = -panel.getWidth() * uiScale;
			panel.addAction(Actions.moveTo(targetX, panel.getY(), 0.2f, Interpolation.smooth));
		}
		animateOut(after);
	}

	/**
	 * Kind 2 rows are drawn at 55 percent alpha to mark them inert. Every other kind is reset to
	 * full opacity, so a row reused with another kind does not stay dimmed.
	 */
	static void setTableBackground(Table table, int kind, boolean focused) {
        table.setBackground(backgroundFor(kind, focused));
		if (kind == 2) {
            table.setColor(1f, 1f, 1f, 0.55f);
		} else {
            table.setColor(1f, 1f, 1f, 1f);
		}
	}

	/**
	 * Kind 1 uses the highlighted pair, active when focused. Other kinds use listItemActive only
	 * when focused. Every remaining case, and any exception, falls back to the idle patch.
	 */
	private static NinePatchDrawable backgroundFor(int kind, boolean focused) {
		try {
			if (kind == 1) {
				if (focused && Assets.listItemHighlightedActive != null) {
					return new NinePatchDrawable(Assets.listItemHighlightedActive);
				}
				if (Assets.listItemHighlightedIdle != null) {
					return new NinePatchDrawable(Assets.listItemHighlightedIdle);
				}
			} else {
				if (focused && Assets.listItemActive != null) {
					return new NinePatchDrawable(Assets.listItemActive);
				}
			}
		} catch (Throwable ignored) {
		}
		return new NinePatchDrawable(Assets.listItemIdle);
	}

	/**
	 * Slider row. Its value is read and written through the listener objects, and entry.action is
	 * set to null, so slider entries have no activation runnable.
	 */
	private static Table buildSliderRow(MenuOption entry, float height) {
        float sidePadding = compactLayout ? basePadding : 8f;
		Table row;
		row = new Table();
		entry.view = row;

		entry.action = null;
		setTableBackground(row, 0, false);

		row.setTouchable(Touchable.enabled);
		row.pad(0f, sidePadding, 0f, sidePadding);

		Actor labelActor;
		labelActor = buildTextWithIcons(entry.label != null ? entry.label : "", Align.left, false);
		if (labelActor instanceof Label) {
			((Label) labelActor).setEllipsis(true);
		}
		row.add(labelActor)
           .expandX()
           .fillX()
           .left()
           .padRight(10f)
           .minWidth(0f);

		Drawable knob;
		// The knob reuses the list header drawable when present. Its minimum height is set on that
		// drawable, so it is larger in compact layout.
		if (Assets.listboxHeader != null) {
			knob = Assets.listboxHeader;
		} else {
			knob = new NinePatchDrawable(Assets.listItemIdle);
		}
		if (knob instanceof BaseDrawable) {
			((BaseDrawable) knob).setMinHeight(compactLayout ? 18f : 10f);
		}

		NinePatchDrawable track;
		track = new NinePatchDrawable(Assets.defaultButtonIdle != null ? Assets.defaultButtonIdle : Assets.listItemIdle);
		float bar = compactLayout ? 50f : 20f;
		track.setMinWidth(bar);
		track.setMinHeight(bar);

		Slider.SliderStyle sliderStyle;
		sliderStyle = new Slider.SliderStyle(knob, track);
        // offsetX, offsetY and scale are passed as the slider's minimum, maximum and step size.
        final Slider slider = new Slider(entry.offsetX, entry.offsetY, entry.scale, false, sliderStyle);
		float value = 0f;
		try {
			// The starting value comes from valueSupplier cast to Float. A missing supplier, a
			// null or a non-Float value, or a throwing supplier leaves it at 0.
			if (entry.valueSupplier != null) {
				value = (Float) entry.valueSupplier.get();
			}
		} catch (Throwable ignored) {
		}
		slider.setValue(value);
		float sliderWidth = compactLayout ? 350f : 120f;
		row.add(slider)
			.width(sliderWidth)
			.height(height * 0.8f)
			.padRight(12f);

		int pct;
		Label valueLabel;
		// The label shows the value times 100, rounded. For example, 0.35 shows "35%".
		// SliderPercentListener receives the label and the entry, along with the slider.
		pct = Math.round(slider.getValue() * 100f);
		valueLabel = UiHelper.createLabel(pct + "%", Color.WHITE, false, Align.right);
		row.add(valueLabel).minWidth(50f).right();

        slider.addListener(new SliderPercentListener(slider, valueLabel, entry));
        slider.addListener(new ButtonReleaseListener(entry));

		attachEntryListener(row, entry);
		row.pack();
		return row;
	}

	/**
	 * Removes every complete three-char icon marker and leaves all other chars, including an
	 * incomplete marker at the end, as they are. For example, "A" + marker + "B" becomes "AB".
	 */
	private static String stripIconCodes(String text) {
		if (text == null || text.isEmpty()) {
			return "";
		}
		StringBuilder builder = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); ) {
			if (i + 2 < text.length()
				&& text.charAt(i) == (char) 0xEE
				&& text.charAt(i + 1) == (char) 0x80
				&& iconCodes.containsKey(Character.valueOf(text.charAt(i + 2)))) {
				i += 3;
			} else {
				builder.append(text.charAt(i++));
			}
		}
		return builder.toString();
	}

	/**
	 * Renders a creature preview texture for an icon spec and wraps it in an image. It returns
	 * null when the unit key is a GL constant, when all four part ids are 0, or when rendering
	 * throws.
	 */
	private static Image buildIcon(IconSource iv) {
		if (iv == null) {
			return null;
		}
		try {
			if (UiHelper.isGlConstant(iv.unitKey)) {
				return null;
			}
			boolean hasSprite = !(iv.headId == 0 && iv.bodyId == 0 && iv.legsId == 0 && iv.handsId == 0);
			if (!hasSprite) {
				return null;
			}
			int c1 = opaqueColor(iv.color1);
			int c2 = opaqueColor(iv.color2);
			int c3 = opaqueColor(iv.color3);
			int c4 = opaqueColor(iv.color4);
			int ce = opaqueColor(iv.extraValue);
			int size = (model != null && model.context != null) ? model.context.tileSize : 32;
			// The key joins every appearance field after color normalisation plus the tile size.
			// Specs that look the same share one cached texture, and a change in tile size renders
			// again.
			String key = (iv.auxKey + "_" + iv.unitKey + "_" + iv.headId + "_" + iv.bodyId + "_" + iv.legsId + "_" + iv.handsId + "_" + c1 + "_" + c2 + "_" + c3 + "_" + c4 + "_" + ce + "_" + size);
			Texture texture = (Texture) iconCache.get(key);
			if (texture == null) {
				SpriteActor preview = new SpriteActor((model != null && model.context != null) ? model.context : null);
				preview.setKeys(iv.auxKey, iv.unitKey, iv.headId, iv.bodyId, iv.legsId, iv.handsId, c1, c2, c3, c4, ce);
				texture = preview.renderToTexture();
				iconCache.put(key, texture);
			}
			TextureRegion region = new TextureRegion(texture);
			Image image = new Image(new TextureRegionDrawable(region));
			image.setScaling(Scaling.none);
			image.setTouchable(Touchable.disabled);
			return image;
		} catch (Throwable t) {
			Gdx.app.error("GameMenuOverlay", "Falha ao renderizar CreatureIconSpec", t);
			return null;
		}
	}

	/**
	 * Fades the backdrop to transparent over 0.2 s. After the same 0.2 s delay, matching the panel
	 * slide, it runs reset and then after. With no root, neither reset nor after runs.
	 */
	private static void animateOut(Runnable after) {
		if (backdrop != null) {
			Color c = backdrop.getColor();
			backdrop.addAction(Actions.color(new Color(c.r, c.g, c.b, 0f), 0.2f, Interpolation.smooth));
		}
		if (root != null) {
			root.addAction(Actions.sequence(
				Actions.delay(0.2f),
				Actions.run(() -> {
					reset();
					if (after != null) {
						after.run();
					}
				})
			));
		}
	}

	/**
	 * Returns the current text of the dialog's input field, or an empty string when no input is
	 * shown.
	 */
	public static String getInputText() {
		if (inputField != null) {
			return inputField.getText();
		}
		return "";
	}

}
