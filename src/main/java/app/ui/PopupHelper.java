/*
 * Builds and shows one short-lived popup: an optional item or icon image beside a header, an
 * optional right-hand quantity, and wrapped extra text that may hold inline icons. showPopup
 * builds the table, places it near the mouse x, adds it to a shared overlay group kept last among
 * the stage root's children, then runs fade-in, a 4-second hold, fade-out and removal alongside a
 * PopupFollowAction. tokenize splits text into tokens, and buildWrappedText lays them out in rows.
 * The static activePopup and overlay are shared, so one popup shows at a time.
 */
package app.ui;

import com.badlogic.gdx.Application.ApplicationType;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

/**
 * Handles the transient popup UI.
 */
public final class PopupHelper {

    // auto-removal implemented via Actions (snappy fade in/out)

    // Track the active popup so we can remove it promptly if needed
    private static Actor activePopup;

    // Overlay group used as the top-most container for all popups
    static Group overlay;

    /**
     * Only raises the overlay within its current parent; it does nothing before the first
     * showPopup creates it.
     */
    public static void bringOverlayToFront() {
        if (overlay != null)
            overlay.toFront();
    }

    // Map inline font icon codes to creature indices
    private static final java.util.Map iconCodes = new java.util.HashMap<>();
    static {
        // Each key is the third character of an inline icon marker and maps to an index into
        // Assets.iconFrames; the 24 keys are consecutive characters mapped in order to 0 through
        // 23.
        iconCodes.put('\u0081', 0);
        iconCodes.put('\u0082', 1);
        iconCodes.put('\u0083', 2);
        iconCodes.put('\u0084', 3);
        iconCodes.put('\u0085', 4);
        iconCodes.put('\u0086', 5);
        iconCodes.put('\u0087', 6);
        iconCodes.put('\u0088', 7);
        iconCodes.put('\u0089', 8);
        iconCodes.put('\u008a', 9);
        iconCodes.put('\u008b', 10);
        iconCodes.put('\u008c', 11);
        iconCodes.put('\u008d', 12);
        iconCodes.put('\u008e', 13);
        iconCodes.put('\u008f', 14);
        iconCodes.put('\u0090', 15);
        iconCodes.put('\u0091', 16);
        iconCodes.put('\u0092', 17);
        iconCodes.put('\u0093', 18);
        iconCodes.put('\u0094', 19);
        iconCodes.put('\u0095', 20);
        iconCodes.put('\u0096', 21);
        iconCodes.put('\u0097', 22);
        iconCodes.put('\u0098', 23);
    }

    /**
     * Scans once left to right, collecting plain characters in cur and flushing them as a TEXT
     * token whenever a newline or icon marker interrupts. A marker is a fixed two-character
     * lead-in followed by a key of iconCodes; a partial marker or one with an unknown key stays
     * literal text. Example: "ab\nc" yields TEXT "ab", NEWLINE, TEXT "c". Empty input gives an
     * empty list.
     */
    private static java.util.List tokenize(String text) {
        java.util.List tokens = new java.util.ArrayList();
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                if (cur.length() > 0) {
                    tokens.add(TextToken.plainText(cur.toString()));
                    cur.setLength(0);
                }
                // Each newline becomes its own token even when cur is empty, so two newlines in a
                // row give two tokens and later a blank row.
                tokens.add(new TextToken(TokenType.NEWLINE, null, -1));
                continue;
            }

            // The bound check guarantees that all three marker characters exist before charAt
            // reads them.
            if (i + 2 < text.length() &&
                text.charAt(i) == '\u00ee' &&
                text.charAt(i+1) == '\u0080' &&
                iconCodes.containsKey(text.charAt(i+2))) {
                if (cur.length() > 0) {
                    tokens.add(TextToken.plainText(cur.toString()));
                    cur.setLength(0);
                }
                int idx = (Integer) iconCodes.get(text.charAt(i+2));
                tokens.add(new TextToken(TokenType.ICON, null, idx));
                // Skips the two remaining marker characters; the loop's own increment passes the
                // first.
                i += 2;
                continue;
            }

            cur.append(c);
        }
        if (cur.length() > 0) {
            tokens.add(TextToken.plainText(cur.toString()));
        }
        return tokens;
    }

    /**
     * Lays out tokens greedily into the rows of a vertical table: each row is a nested Table, and
     * currentWidth tracks the measured width already placed on it. A row closes and a new one
     * begins on NEWLINE, when an icon or word would push currentWidth past wrapWidth, or when an
     * over-wide word must be split. Labels never wrap themselves, so all wrapping happens here; a
     * wrapWidth of positive infinity therefore yields one row per newline-separated segment.
     */
    private static Table buildWrappedText(String combined, LabelStyle style, float wrapWidth) {
        Table t = new Table();
        t.top().left();
        t.defaults().left();
        com.badlogic.gdx.graphics.g2d.GlyphLayout gl = new com.badlogic.gdx.graphics.g2d.GlyphLayout();

        Table currentLine = new Table().left();
        currentLine.defaults().left();
        float currentWidth = 0;
        // Icons occupy 23 units plus 2 of padding on each side, so each placed icon adds 27 to
        // currentWidth.
        float iconSize = 23f;
        // Fixed at 1, so measured widths and label scale equal the font's natural size.
        float layoutScale = 1f;

        java.util.List<TextToken> tokens = tokenize(combined);

        for (TextToken token : tokens) {
            if (token.type == TokenType.NEWLINE) {
                // Even an empty row is added, which gives a blank line for consecutive newlines.
                t.add(currentLine).left().row();
                currentLine = new Table().left();
                currentLine.defaults().left();
                currentWidth = 0;
                continue;
            }

            if (token.type == TokenType.ICON) {
                // The currentWidth > 0 test lets an icon start an empty row even when wrapWidth is
                // smaller than the icon.
                if (currentWidth > 0 && currentWidth + iconSize > wrapWidth) {
                    // Current line is full, wrap before icon
                    t.add(currentLine).left().row();
                    currentLine = new Table().left();
                    currentLine.defaults().left();
                    currentWidth = 0;
                }

                // Render icon
                com.badlogic.gdx.graphics.g2d.TextureRegion region = null;
                if (app.ui.Assets.iconFrames != null &&
                    token.iconIndex >= 0 && token.iconIndex < app.ui.Assets.iconFrames.length) {
                    region = app.ui.Assets.iconFrames[token.iconIndex];
                }
                // An icon whose index has no frame, or any icon when no frames are loaded, is
                // skipped and takes no width.
                if (region != null && region.getTexture() != null) {
                    // Filter and wrap are set on the whole texture, so every region drawn from it
                    // gets nearest-neighbour sampling.
                    region.getTexture().setFilter(com.badlogic.gdx.graphics.Texture.TextureFilter.Nearest,
                                                   com.badlogic.gdx.graphics.Texture.TextureFilter.Nearest);
                    region.getTexture().setWrap(com.badlogic.gdx.graphics.Texture.TextureWrap.ClampToEdge,
                                                com.badlogic.gdx.graphics.Texture.TextureWrap.ClampToEdge);
                    com.badlogic.gdx.scenes.scene2d.ui.Image icon =
                        new com.badlogic.gdx.scenes.scene2d.ui.Image(new com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable(region));
                    icon.setScaling(com.badlogic.gdx.utils.Scaling.none);
                    currentLine.add(icon).size(iconSize).padLeft(2f).padRight(2f).center();
                    currentWidth += iconSize + 4f;
                }
                continue;
            }

            // Text token - split by words and whitespace, letting Label wrap internally
            String[] words = token.text.split("(?<=\\s)|(?=\\s)");
            for (String word : words) {
                if (word.isEmpty()) continue;

                gl.setText(style.font, word);
                float wordWidth = gl.width * layoutScale;

                // If word alone is wider than wrapWidth, break it character by character
                if (wordWidth > wrapWidth) {
                    if (currentLine.getChildren().size > 0) {
                        t.add(currentLine).left().row();
                        currentLine = new Table().left();
                        currentLine.defaults().left();
                        currentWidth = 0;
                    }

                    // Break word character by character
                    StringBuilder charBuffer = new StringBuilder();
                    for (int i = 0; i < word.length(); i++) {
                        char c = word.charAt(i);
                        charBuffer.append(c);

                        gl.setText(style.font, charBuffer);
                        float charWidth = gl.width * layoutScale;

                        if (charWidth > wrapWidth) {
                            // Flush the line before adding this character
                            if (charBuffer.length() > 1) {
                                // Has content beyond current char, flush it
                                char lastChar = charBuffer.charAt(charBuffer.length() - 1);
                                charBuffer.setLength(charBuffer.length() - 1);

                                Label chLabel = new Label(charBuffer.toString(), style);
                                chLabel.setFontScale(layoutScale);
                                chLabel.setWrap(false);
                                chLabel.setAlignment(Align.left);
                                currentLine.add(chLabel).left();
                                t.add(currentLine).left().row();
                                currentLine = new Table().left();
                                currentLine.defaults().left();
                                currentWidth = 0;
                                charBuffer.setLength(0);
                                charBuffer.append(lastChar);
                            } else {
                                // Character itself is too wide, just add it anyway
                                Label chLabel = new Label(charBuffer.toString(), style);
                                chLabel.setFontScale(layoutScale);
                                chLabel.setWrap(false);
                                chLabel.setAlignment(Align.left);
                                currentLine.add(chLabel).left();
                                t.add(currentLine).left().row();
                                currentLine = new Table().left();
                                currentLine.defaults().left();
                                currentWidth = 0;
                                charBuffer.setLength(0);
                            }
                        }
                    }

                    // The leftover tail stays on the open row, and currentWidth is set to its
                    // width rather than added to, because that row was emptied before slicing or
                    // at the last flush.
                    if (charBuffer.length() > 0) {
                        Label chLabel = new Label(charBuffer.toString(), style);
                        chLabel.setFontScale(layoutScale);
                        chLabel.setWrap(false);
                        chLabel.setAlignment(Align.left);
                        currentLine.add(chLabel).left();
                        gl.setText(style.font, charBuffer);
                        currentWidth = gl.width * layoutScale;
                    }
                } else if (currentWidth > 0 && currentWidth + wordWidth > wrapWidth) {
                    // Word exceeds remaining space on current line, start a new line
                    t.add(currentLine).left().row();
                    currentLine = new Table().left();
                    currentLine.defaults().left();
                    currentWidth = 0;
                    Label wLabel = new Label(word, style);
                    wLabel.setFontScale(layoutScale);
                    wLabel.setWrap(false);
                    wLabel.setAlignment(Align.left);
                    currentLine.add(wLabel).left();
                    currentWidth += wordWidth;
                } else {
                    // Word fits on current line
                    Label wLabel = new Label(word, style);
                    wLabel.setFontScale(layoutScale);
                    wLabel.setWrap(false);
                    wLabel.setAlignment(Align.left);
                    currentLine.add(wLabel).left();
                    currentWidth += wordWidth;
                }
            }
        }

        // The last row is only added when it holds something, so text ending in a newline leaves
        // no extra empty row after it.
        if (currentLine.getChildren().size > 0) {
            t.add(currentLine).left().row();
        }

        return t;
    }

    /**
     * Replaces any showing popup with a new one. kind 4 takes the image from the icon loader and
     * any other kind from the item loader, both at frame time 0; a missing entry just drops the
     * icon column. qtyText may be null or empty to omit the quantity, but extraBelow goes straight
     * into tokenize and must not be null. On Android and iOS it uses L.densityScale, the inset
     * content width and the compact placement; elsewhere it uses scale 1 and a width of at most
     * 500.
     */
    public static void showPopup(Stage stage, int effectIdx, int kind, String headerText, String qtyText, String extraBelow, LayoutConfig L) {
        // Removing the previous popup first keeps at most one popup on screen.
        if (activePopup != null) { activePopup.remove(); activePopup = null; }

        // Lazily create or recreate the overlay if the stage changed
        if (overlay == null || overlay.getStage() != stage) {
            if (overlay != null) overlay.remove();
            overlay = new Group();
            overlay.setName("PopupOverlay");
            overlay.setTransform(false);
            // Disabling touch on the overlay, and below on the popup, lets input reach the actors
            // beneath.
            overlay.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.disabled);
            stage.addActor(overlay);
        }
        overlay.toFront();
        // Keep overlay as the last child of the root
        overlay.setZIndex(stage.getRoot().getChildren().size - 1);

        boolean mobile = (Gdx.app.getType() == ApplicationType.Android || Gdx.app.getType() == ApplicationType.iOS);

        LabelStyle st = new LabelStyle(app.ui.Assets.fontFor(headerText), Color.WHITE);

        TextureRegion iconReg = null;
        if (kind == 4) {
            FrameAnimation2 anim = app.ui.Assets.iconLoaderInstance.getIcon(effectIdx);
            if (anim != null)
                iconReg = anim.frameAt(0f);
        } else {
            AnimatedItem eff = app.ui.Assets.itemLoaderInstance.getItem(effectIdx);
            if (eff != null)
                iconReg = eff.getFrame(0f);
        }

        // Prepare icon region if present
        if (iconReg != null && iconReg.getTexture() != null) {
            // Nearest filtering avoids blending between texels when the icon box is scaled on
            // mobile.
            iconReg.getTexture().setFilter(com.badlogic.gdx.graphics.Texture.TextureFilter.Nearest,
                    com.badlogic.gdx.graphics.Texture.TextureFilter.Nearest);
            iconReg.getTexture().setWrap(com.badlogic.gdx.graphics.Texture.TextureWrap.ClampToEdge,
                    com.badlogic.gdx.graphics.Texture.TextureWrap.ClampToEdge);
        }

        float sw = stage.getViewport().getWorldWidth();
        float sh = stage.getViewport().getWorldHeight();
        float textScale = mobile ? L.densityScale : 1f;

        // Icon column size: scaled tileSize, or none without an icon
        float iconSize = L.tileSize;
        // Without an icon the icon column has zero width, which also drops its 8-unit gap from the
        // wrap width.
        float iconBoxSize = iconReg != null ? iconSize * textScale : 0f;
        float maxTextW = mobile ? (World.rightInset - World.leftInset) * 0.9f : Math.min(500f, sw * 0.9f);
        // Text width is what remains after the icon column, its 8 gap and 12 for padding, but
        // never below 150. Example on desktop with sw 1280, tileSize 32 and an icon: min(500,
        // 1152) = 500, minus 40, minus 12 gives 448.
        float wrapWidth = Math.max(150f, maxTextW - (iconBoxSize > 0 ? iconBoxSize + 8f : 0f) - 12f);

    Table popup = new Table();
    popup.setTransform(false);
        popup.setBackground(new NinePatchDrawable(app.ui.Assets.smallBoxBackdrop));
        // Reduce internal padding to keep the popup snug; rely on NinePatch corners for look
        popup.pad(6f);

        popup.setTouchable(com.badlogic.gdx.scenes.scene2d.Touchable.disabled);

        // Add icon box first if icon exists
        if (iconReg != null) {
            // The box stays tileSize square while the image keeps its native region size and is
            // centred with rounded offsets; e.g. a 24-pixel region in a 32 box sits at 4,4.
            float fixedIcon = L.tileSize;
            Image img = new Image(new TextureRegionDrawable(iconReg));
            img.setScaling(com.badlogic.gdx.utils.Scaling.none);
            img.setSize(iconReg.getRegionWidth(), iconReg.getRegionHeight());
            Group iconBox = new Group();
            iconBox.setTransform(true);
            iconBox.setSize(fixedIcon, fixedIcon);
            iconBox.addActor(img);
            img.setPosition(MathUtils.round((fixedIcon - iconReg.getRegionWidth()) / 2f),
                            MathUtils.round((fixedIcon - iconReg.getRegionHeight()) / 2f));
            // On mobile the box is scaled around its centre instead of resized, which matches the
            // iconBoxSize cell reserved for it below.
            if (mobile) {
                iconBox.setScale(textScale);
                iconBox.setOrigin(Align.center);
            }
            Table iconWrap = new Table();
            iconWrap.defaults().center();
            iconWrap.add(iconBox).size(fixedIcon, fixedIcon).center();
            popup.add(iconWrap).width(iconBoxSize).height(iconBoxSize).padRight(8f).expandY().center();
        }

        // Add text content to a column
        Table textCol = new Table();
        Label lbl1 = new Label(headerText, st);
        lbl1.setAlignment(Align.left);
        lbl1.setFontScale(1f);  // No scaling for header
        // The header wraps inside the fixed cell width given to it below.
        lbl1.setWrap(true);  // Enable wrapping for first line
        // With a quantity, the header gets 70% of wrapWidth and the quantity sits right-aligned in
        // a second column laid out with infinite width, so it breaks only at its own newlines.
        if (qtyText != null && !qtyText.isEmpty()) {
            // Header on left at 70% width, qty on the right
            textCol.add(lbl1).width(wrapWidth * 0.7f).expandX().left();
            textCol.add(buildWrappedText(qtyText, st, Float.POSITIVE_INFINITY)).right().padRight(4f);
        } else {
            // Just header at full width
            textCol.add(lbl1).width(wrapWidth).expandX().left();
        }
        textCol.row();
        Table extrasTable = buildWrappedText(extraBelow, st, wrapWidth);
        // Extras span both columns and are at least wrapWidth wide, so short extra text does not
        // narrow the popup.
        textCol.add(extrasTable).colspan(2).minWidth(wrapWidth).padTop(6f).left();
        // Column itself can expand and center vertically within the row height
        popup.add(textCol).expandY().center().row();

        // pack sizes the popup to its content before the minimum height and position are applied,
        // since both read the packed size.
        popup.pack();
        float minBoxH = L.tileSize; // icon size baseline
        if (popup.getHeight() < minBoxH) {
            popup.setHeight(minBoxH);
        }

        // position near current mouse x; y centered, shifted down by 90
        float cx = (World.stageMouseX > 0) ? World.stageMouseX : sw / 2f;
        // This placement must match PopupFollowAction, which repeats it on resize. The mobile
        // branch clamps x between the insets with margins of 10. The other branch centres on the
        // mouse x and sits 90 below mid-screen; e.g. sh 600 and height 100 give y 160.
        if (mobile) {
            float pw = popup.getWidth();
            float ph = popup.getHeight();
            // Horizontally center under finger but clamp within the content area
            float px = cx - pw / 2f;
            float minX = World.leftInset + 10f;
            float maxX = World.rightInset - pw - 10f;
            px = Math.max(minX, Math.min(px, maxX));
            // Pick a higher anchor in portrait
            boolean landscape = sw >= sh;
            float anchorY = landscape ? 0.16f : 0.50f;
            float py = sh * anchorY - ph / 2f;
            // Keep above the bottom edge
            if (py < 10f) py = 10f;
            popup.setPosition(Math.round(px), Math.round(py));
        } else {
            float left = cx - popup.getWidth() / 2f;
            float bottom = (sh - popup.getHeight()) / 2f - 90f;
            popup.setPosition(Math.round(left), Math.round(bottom));
        }

        // add with alpha 0 for instant fade in
        popup.getColor().a = 0f;
        // Always attach into the overlay
        overlay.addActor(popup);
        // The popup goes last among the overlay's children and the overlay is raised, so the popup
        // draws above the rest of the stage.
        overlay.toFront();
    popup.toFront();
    popup.setZIndex(overlay.getChildren().size - 1);

        // animate: follow, hold 4s, then quick fade out
        activePopup = popup;
        // The sequence and the follow action run side by side: the popup fades in over 0.05 s,
        // holds 4 s, fades out over 0.05 s and removes itself. The run step clears activePopup
        // only if it still points at this popup, so a newer popup shown in the meantime keeps its
        // reference.
        popup.addAction(Actions.parallel(
            Actions.sequence(
                Actions.fadeIn(0.05f),
                Actions.delay(4.0f),
                Actions.fadeOut(0.05f),
                Actions.run(() -> { popup.remove(); if (activePopup == popup) activePopup = null; })
            ),
            Actions.forever(new PopupFollowAction(stage, popup, mobile))
        ));
    }

}
