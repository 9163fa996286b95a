/*
 * Shows a short toast message that can mix text and inline icons, on an untouchable overlay group
 * kept above the rest of the stage. showInternal parses the message into segments and lays them
 * out as centered rows of labels and images, wrapped to a width chosen per platform. It wraps the
 * result in a backdrop table and places it near the pointer's x. The popup fades in, waits, fades
 * out and removes itself, while a PopupRepositionAction runs beside it. Only one popup exists at a
 * time: a new message first fades out the current one and is then shown.
 */
package app.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All state is static, so every stage shares one current popup and one overlay.
 */
public final class PopupMessage2 {
    // One popup at a time
    public static Actor currentPopup;
    // Overlay so popups render above windows and other UI
    static Group overlay;

    /**
     * Rebuilds the overlay when there is none or it belongs to another stage, removing the old one
     * first. It then raises it above every other root child on each call.
     */
    private static void ensureOverlay(Stage stage) {
        if (overlay == null || overlay.getStage() != stage) {
            if (overlay != null) overlay.remove();
            overlay = new Group();
            overlay.setName("PopupMessageUpOverlay");
            overlay.setTransform(false);
            overlay.setTouchable(Touchable.disabled);
            stage.addActor(overlay);
        }
        overlay.toFront();
        overlay.setZIndex(stage.getRoot().getChildren().size - 1);
    }

    /**
     * Maps each marker character to a frame index in Assets.iconFrames, counting up from 0 in
     * character order.
     */
    private static final Map<Character, Integer> iconIndexByChar;
    static {
        iconIndexByChar = new HashMap<Character, Integer>();
        iconIndexByChar.put((char) 0x81, 0);
        iconIndexByChar.put((char) 0x82, 1);
        iconIndexByChar.put((char) 0x83, 2);
        iconIndexByChar.put((char) 0x84, 3);
        iconIndexByChar.put((char) 0x85, 4);
        iconIndexByChar.put((char) 0x86, 5);
        iconIndexByChar.put((char) 0x87, 6);
        iconIndexByChar.put((char) 0x88, 7);
        iconIndexByChar.put((char) 0x89, 8);
        iconIndexByChar.put((char) 0x8a, 9);
        iconIndexByChar.put((char) 0x8b, 10);
        iconIndexByChar.put((char) 0x8c, 11);
        iconIndexByChar.put((char) 0x8d, 12);
        iconIndexByChar.put((char) 0x8e, 13);
        iconIndexByChar.put((char) 0x8f, 14);
        iconIndexByChar.put((char) 0x90, 15);
        iconIndexByChar.put((char) 0x91, 16);
        iconIndexByChar.put((char) 0x92, 17);
        iconIndexByChar.put((char) 0x93, 18);
        iconIndexByChar.put((char) 0x94, 19);
        iconIndexByChar.put((char) 0x95, 20);
        iconIndexByChar.put((char) 0x96, 21);
        iconIndexByChar.put((char) 0x97, 22);
        iconIndexByChar.put((char) 0x98, 23);
    }

    public static void show(Stage stage, String msg) {
        showInternal(stage, msg, null);
    }

    /**
     * A popup on another stage is dropped at once. One on the same stage has its actions cleared,
     * which cancels its timer and repositioning, and then fades out for 0.35 s. After that it is
     * removed and this method runs again with the new message and layout, so the new text appears
     * only once the old one is gone.
     */
    private static void showInternal(Stage stage, String msg, final LayoutConfig layoutCfg) {
        if (currentPopup != null && currentPopup.getStage() != stage) {
            currentPopup.remove();
            currentPopup = null;
        }

        if (currentPopup != null) {
            final String queuedMsg = msg;
            final Stage returnStage = stage;
            currentPopup.clearActions();
            currentPopup.addAction(Actions.sequence(
                Actions.fadeOut(0.35f),
                Actions.run(() -> {
                    currentPopup.remove();
                    currentPopup = null;
                    showInternal(returnStage, queuedMsg, layoutCfg);
                })
            ));
            return;
        }

        ensureOverlay(stage);

        final boolean isMobile = Gdx.app.getType() == Application.ApplicationType.Android
            || Gdx.app.getType() == Application.ApplicationType.iOS;

        // Resolve inner play area for mobile wrap width
        final float maxW;
        if (isMobile) {
            // On mobile the wrap width is 90% of the inset play area, never below 150: insets 0
            // and 400 give 360.
            maxW = Math.max(150f, (World.rightInset - World.leftInset) * 0.9f);
        } else {
            // On desktop it is 90% of the world width, kept between 150 and 350: width 800 gives
            // 350, width 100 gives 150.
            maxW = Math.max(150f, Math.min(350f, stage.getViewport().getWorldWidth() * 0.9f));
        }

        // The font is picked from the text without icon codes, so the marker characters do not
        // affect the choice.
        String measureText = stripIconCodes(msg);
        BitmapFont font = Assets.fontFor(measureText);
        Label.LabelStyle lblStyle = new Label.LabelStyle(font, Color.WHITE);

        Table contentTable = buildMessageTable(msg, lblStyle, maxW);

        contentTable.pack();
        contentTable.align(Align.center);

        final Table container = new Table();
        container.setBackground(new NinePatchDrawable(Assets.smallBoxBackdrop));
        container.defaults().center();
        // Clipping keeps any content that overflows the packed size inside the backdrop.
        container.setClip(true);
        container.pad(4);
        container.add(contentTable).pad(4).center().row();
        container.pack();

        float sw = stage.getViewport().getWorldWidth();
        float sh = stage.getViewport().getWorldHeight();
        // A pointer x of 0 or less counts as unknown, and the popup is then centered on the
        // screen.
        float cx = World.stageMouseX > 0 ? World.stageMouseX : sw / 2f;
        if (isMobile) {
            // Mobile: horizontally centered on CX, vertically higher on screen
            float w = container.getWidth();
            float h = container.getHeight();
            float x = cx - w / 2f;
            // The box's top edge sits at 85% of the screen height: sh 600 and h 50 give y 460.
            float y = sh * 0.85f - h;
            // keep on screen
            x = Math.max(World.leftInset + 10, Math.min(x, World.rightInset - w - 10));
            container.setPosition(Math.round(x), Math.round(y));
        } else {
            float x = cx - container.getWidth() / 2f;
            // Desktop places the box 80% of the free vertical space up: sh 600 and h 50 give y
            // 440.
            float y = (sh - container.getHeight()) * 0.8f;
            container.setPosition(Math.round(x), Math.round(y));
        }

        // The popup starts fully transparent so the fade-in has something to raise.
        container.getColor().a = 0f;
        overlay.addActor(container);
        overlay.toFront();
        container.toFront();
        container.setZIndex(overlay.getChildren().size - 1);
        currentPopup = container;

        final Actor popup = container;
        // The identity check stops a late cleanup from clearing the reference to a newer popup.
        final Runnable cleanup = () -> {
            popup.remove();
            if (currentPopup == popup) currentPopup = null;
        };

        // The whole lifetime is 0.35 + 3.0 + 0.35 = 3.7 s before removal.
        Action main = Actions.sequence(
            Actions.fadeIn(0.35f),
            Actions.delay(3.0f),
            Actions.fadeOut(0.35f),
            Actions.run(cleanup)
        );

        // The forever branch never finishes, so the parallel action never completes. The popup
        // ends only through remove(), either in cleanup or in the replacement path above.
        container.addAction(Actions.parallel(main, Actions.forever(new PopupRepositionAction(stage, container, isMobile))));
    }

    /**
     * Splits the message into text runs, newline markers and icons. An icon is a three-character
     * sequence: the two fixed lead characters, then a character in the map. A lead pair followed
     * by anything else stays as text, and the i + 2 bound ensures all three characters exist. For
     * example, "ab\ncd" gives TEXT "ab", NEWLINE, TEXT "cd", and an empty string gives an empty
     * list.
     */
    private static List<TextSegment3> parseSegments(String msg) {
        List<TextSegment3> segments = new ArrayList<TextSegment3>();
        StringBuilder current = new StringBuilder();
        int i = 0;
        while (i < msg.length()) {
            char c = msg.charAt(i);
            if (c == '\n') {
                if (current.length() > 0) { segments.add(TextSegment3.createText(current.toString())); current.setLength(0); }
                segments.add(new TextSegment3(SegmentType3.NEWLINE, null, -1));
                i++;
            } else if (i + 2 < msg.length() && msg.charAt(i) == (char) 0xEE && msg.charAt(i+1) == (char) 0x80 && iconIndexByChar.containsKey(msg.charAt(i+2))) {
                // 3-char code: 0xEE 0x80 + icon char
                if (current.length() > 0) { segments.add(TextSegment3.createText(current.toString())); current.setLength(0); }
                char iconChar = msg.charAt(i+2);
                int iconIndex = iconIndexByChar.get(iconChar);
                segments.add(new TextSegment3(SegmentType3.ICON, null, iconIndex));
                i += 3;
            } else {
                current.append(c);
                i++;
            }
        }
        if (current.length() > 0) segments.add(TextSegment3.createText(current.toString()));
        return segments;
    }

    private static void addRow(Table container, Table row) {
        container.add(row).center().row();
    }

    /**
     * Lays out segments greedily: tokens are added to the current row until the next one would
     * pass maxTextWidth, and then a new row starts. Each NEWLINE closes the row even when it is
     * empty, so consecutive newlines produce blank rows.
     */
    private static Table buildMessageTable(String msg, Label.LabelStyle lblStyle, float maxTextWidth) {
        Table container = new Table();
        container.top().center();
        container.defaults().center();

        GlyphLayout layout = new GlyphLayout();
        float currentRowWidth = 0;
        Table currentRow = new Table();
        currentRow.center();
        currentRow.defaults().center();
        List<TextSegment3> segments = parseSegments(msg);
        for (TextSegment3 seg : segments) {
            if (seg.type == SegmentType3.NEWLINE) {
                addRow(container, currentRow);
                currentRow = new Table();
                currentRow.center();
                currentRow.defaults().center();
                currentRowWidth = 0;
                continue;
            }
            if (seg.type == SegmentType3.ICON) {
                // The wrap test counts 23 units for an icon, while the row width grows by 27 once
                // the 2-unit padding on each side is added.
                float iw = 23f;
                // The row is closed only if it already holds something, so an icon never leaves an
                // empty row behind.
                if (currentRowWidth > 0 && currentRowWidth + iw > maxTextWidth) {
                    addRow(container, currentRow);
                    currentRow = new Table();
                    currentRow.center();
                    currentRow.defaults().center();
                    currentRowWidth = 0;
                }
                TextureRegion img = null;
                if (Assets.iconFrames != null && seg.iconIndex >= 0 && seg.iconIndex < Assets.iconFrames.length) {
                    img = Assets.iconFrames[seg.iconIndex];
                }
                // An index without a loaded frame adds nothing and leaves the row width unchanged.
                if (img != null && img.getTexture() != null) {
                    // Filter and wrap are set on the shared texture, so they apply to every region
                    // cut from it.
                    img.getTexture().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
                    img.getTexture().setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
                    Image icon = new Image(new TextureRegionDrawable(img));
                    icon.setScaling(Scaling.none);
                    currentRow.add(icon).size(23).padLeft(2).padRight(2).center();
                    currentRowWidth += iw + 4;
                }
                continue;
            }
            String text = seg.text;
            // The lookaround split keeps each whitespace character as its own token: "hi  there"
            // becomes "hi", " ", " ", "there". Spaces are therefore laid out as labels and count
            // toward row width.
            String[] words = text.split("(?<=\\s)|(?=\\s)");
            for (int w = 0; w < words.length; w++) {
                String word = words[w];
                if (word.isEmpty()) continue;

                layout.setText(lblStyle.font, word);
                float wordWidth = layout.width * 1f;
                // A word wider than a whole row is split into characters, after closing any row in
                // progress.
                if (wordWidth > maxTextWidth) {
                    if (currentRow.getChildren().size > 0) {
                        addRow(container, currentRow);
                        currentRow = new Table();
                        currentRow.center();
                        currentRow.defaults().center();
                        currentRowWidth = 0;
                    }
                    StringBuilder chunk = new StringBuilder();
                    for (int i = 0; i < word.length(); i++) {
                        chunk.append(word.charAt(i));
                        layout.setText(lblStyle.font, chunk);
                        // When one more character overflows, everything but that character is
                        // emitted as a full row, and the character carries into the next chunk. A
                        // single character that alone exceeds the width is given a row of its own.
                        if (layout.width * 1f > maxTextWidth) {
                            if (chunk.length() > 1) {
                                char last = chunk.charAt(chunk.length() - 1);
                                chunk.setLength(chunk.length() - 1);
                                Label label = new Label(chunk.toString(), lblStyle);
                                label.setFontScale(1f);
                                label.setWrap(false);
                                label.setAlignment(Align.center);
                                currentRow.add(label).center();
                                addRow(container, currentRow);
                                currentRow = new Table();
                                currentRow.center();
                                currentRow.defaults().center();
                                currentRowWidth = 0;
                                chunk.setLength(0);
                                chunk.append(last);
                            } else {
                                Label label = new Label(chunk.toString(), lblStyle);
                                label.setFontScale(1f);
                                label.setWrap(false);
                                label.setAlignment(Align.center);
                                currentRow.add(label).center();
                                addRow(container, currentRow);
                                currentRow = new Table();
                                currentRow.center();
                                currentRow.defaults().center();
                                currentRowWidth = 0;
                                chunk.setLength(0);
                            }
                        }
                    }
                    // The leftover piece stays on the open row, and its measured width becomes the
                    // row width, so following words wrap against it.
                    if (chunk.length() > 0) {
                        Label label = new Label(chunk.toString(), lblStyle);
                        label.setFontScale(1f);
                        label.setWrap(false);
                        label.setAlignment(Align.center);
                        currentRow.add(label).center();
                        layout.setText(lblStyle.font, chunk);
                        currentRowWidth = layout.width * 1f;
                    }
                } else {
                    // A word that fits still starts a new row if adding it to a non-empty row
                    // would pass the limit.
                    if (currentRowWidth > 0 && currentRowWidth + wordWidth > maxTextWidth) {
                        addRow(container, currentRow);
                        currentRow = new Table();
                        currentRow.center();
                        currentRow.defaults().center();
                        currentRowWidth = 0;
                    }
                    Label label = new Label(word, lblStyle);
                    label.setFontScale(1f);
                    label.setWrap(false);
                    label.setAlignment(Align.center);
                    currentRow.add(label).center();
                    currentRowWidth += wordWidth;
                }
            }
        }
        // Only a non-empty last row is added, so a message with no content yields an empty table.
        if (currentRow.getChildren().size > 0) addRow(container, currentRow);
        return container;
    }

    /**
     * Applies the same three-character match as parseSegments and drops each icon code; null or
     * empty input gives "".
     */
    private static String stripIconCodes(String s) {
        if (s == null || s.isEmpty()) return "";
        StringBuilder sb = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            if (i + 2 < s.length() && s.charAt(i) == (char) 0xEE && s.charAt(i+1) == (char) 0x80 && iconIndexByChar.containsKey(s.charAt(i+2))) {
                i += 3;
            } else {
                sb.append(s.charAt(i++));
            }
        }
        return sb.toString();
    }

    /**
     * Does nothing until a popup has created the overlay.
     */
    public static void bringOverlayToFront() {
        if (overlay != null) overlay.toFront();
    }
}
