/*
 * Shows short-lived message popups on a libGDX Stage, with icons embedded in the message as
 * three-character codes. showPopup puts each popup in a shared overlay Group kept as the stage's
 * top child. It builds the content with parseSegments and buildTextTable (text wrapped to a width
 * limit, icons as fixed-size images), wraps it in a nine-patch panel, positions it, then fades it
 * in, holds it, fades it out and removes it. The static currentPopup and overlay are shared state:
 * one popup is tracked at a time, a new request fades the tracked one out first, and
 * PopupFollowAction2 reads overlay to keep it in front.
 */
package app.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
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

// UI helpers for stage-only popups (pure stage-root layout)
public final class Dialogs2 {
    // Track current popup actor for fade transitions across states
    public static Actor currentPopup = null;

    // Overlay layer that holds popups above the other actors of the stage
    static Group overlay;

    /**
     * Creates the overlay on first use or when the stage changes, detaching the old one from its
     * previous stage. Disabled touchability keeps the overlay and its popups from taking input
     * meant for actors below. Both toFront and setZIndex run on every call, so stage actors added
     * since the last popup end up beneath it.
     */
    private static void attachOverlay(Stage stage) {
        if (overlay == null || overlay.getStage() != stage) {
            if (overlay != null) overlay.remove(); // remove from any previous stage
            overlay = new Group();
            overlay.setName("PopupMessageOverlay");
            overlay.setTransform(false);
            overlay.setTouchable(Touchable.disabled);
            stage.addActor(overlay); // added last, so it renders on top
        }
        overlay.toFront();
        overlay.setZIndex(stage.getRoot().getChildren().size - 1);
    }

    /**
     * Does nothing until the first popup has created the overlay.
     */
    public static void bringOverlayToFront() {
        if (overlay != null) overlay.toFront();
    }

    public static void show(Stage stage, String message) {
        showPopup(stage, message, null);
    }

    private static void showPopup(Stage stage, String message, LayoutConfig settings) {
        // If a popup exists from an older stage, remove it and start fresh on the new stage
        if (currentPopup != null && currentPopup.getStage() != stage) {
            // A popup left on another stage is dropped at once, with no fade, so the new one is
            // built on the given stage.
            currentPopup.remove();
            currentPopup = null;
        }

        // A popup is still showing on this stage. Clearing its actions cancels its own timed fade
        // and its follow action, and it fades out over 0.35 s. The run step then clears
        // currentPopup and calls showPopup again, which now takes the build path below. Nothing
        // new is built until that fade ends.
        if (currentPopup != null) {
            final Stage pendingStage = stage;
            final String pendingMsg = message;
            currentPopup.clearActions();
            currentPopup.addAction(Actions.sequence(
                Actions.fadeOut(0.35f),
                Actions.run(() -> { currentPopup.remove(); currentPopup = null; showPopup(pendingStage, pendingMsg, settings); })
            ));
            return;
        }

        // Ensure overlay exists and is on top
        attachOverlay(stage);

        // Build a compact popup panel with text and inline icons using the game's font
        final boolean mobile = (Gdx.app.getType() == Application.ApplicationType.Android || Gdx.app.getType() == Application.ApplicationType.iOS);
        // Mobile: width taken from the world's left and right bounds
        float maxWidth = mobile
            ? Math.max(150f, (World.rightInset - World.leftInset) * 0.9f)
            : Math.max(150f, Math.min(350f, stage.getViewport().getWorldWidth() * 0.9f));
        // The font is chosen from the text with icon codes removed, while buildTextTable gets the
        // full message so it can still place the icons.
        String strippedMsg = stripIconCodes(message);
        Label.LabelStyle labelStyle = new Label.LabelStyle(Assets.fontFor(strippedMsg), Color.WHITE);
        // maxWidth is the wrap limit for each row. On desktop a world width of 1000 gives min(350,
        // 900) = 350, a width of 300 gives 270, and a width of 100 gives 90, raised to the floor
        // of 150. On mobile it is 90% of the span between World.leftInset and World.rightInset,
        // also at least 150.
        Table textTable = buildTextTable(message, labelStyle, maxWidth);
        textTable.pack();
        textTable.align(Align.center);

        // Panel: backdrop around the text table
        Table panel = new Table();
        panel.setBackground(new NinePatchDrawable(Assets.smallBoxBackdrop));
        panel.defaults().center();
        panel.setClip(true);
        panel.pad(4);
        panel.add(textTable).pad(4).center().row();
        // pack sizes the panel to its content, so the width and height read for positioning below
        // are already final.
        panel.pack();

        // Position: centered on the pointer x (or the middle); center vertically on mobile, slightly lower on desktop
        float width = stage.getViewport().getWorldWidth();
        float height = stage.getViewport().getWorldHeight();
        // A stored pointer x of zero or below counts as unset, and the popup centers horizontally
        // instead.
        float centerX = (World.stageMouseX > 0f) ? World.stageMouseX : width / 2f;
        if (mobile) {
            // Vertically center; but keep within the world's left and right bounds
            float pw = panel.getWidth();
            float ph = panel.getHeight();
            // The x is clamped to keep 10 units between the panel and each inset. For example,
            // leftInset 0, rightInset 400, panel width 200 and pointer 380 give min(280, 190) =
            // 190, then max(10, 190) = 190.
            float px = Math.max(World.leftInset + 10f, Math.min(centerX - pw / 2f, World.rightInset - pw - 10f));
            float py = (height - ph) / 2f;
            panel.setPosition(Math.round(px), Math.round(py));
        } else {
            float px = centerX - panel.getWidth() / 2f;
            // Scene2d y grows upward, so 40% of the free height puts the panel below center:
            // height 600 and panel height 100 give y = 200, against 250 when centered.
            float py = (height - panel.getHeight()) * 0.4f; // Slightly below center
            panel.setPosition(Math.round(px), Math.round(py));
        }

        // Start transparent; faded in below
        panel.getColor().a = 0f;

        // The panel was made fully transparent before being added, so it never shows at full
        // opacity before its fade-in starts.
        overlay.addActor(panel);
        overlay.toFront();
        panel.toFront();
        panel.setZIndex(overlay.getChildren().size - 1);

    // Tracking the panel lets the next show call fade it out. Its lifetime below is a 0.35 s
    // fade-in, a 3 s hold and a 0.35 s fade-out, about 3.7 s in all. The panel then removes itself
    // and clears currentPopup only if it still points to this panel, so a newer popup stays
    // tracked.
    currentPopup = panel;

        // Auto-fade after delay
        panel.addAction(Actions.parallel(
            Actions.sequence(
                Actions.fadeIn(0.35f),
                Actions.delay(3.0f),
                Actions.fadeOut(0.35f),
                Actions.run(() -> { panel.remove(); if (currentPopup == panel) currentPopup = null; })
            ),
            // Continuously keep on top and follow bounds while visible
            Actions.forever(new PopupFollowAction2(stage, panel, mobile))
        ));
    }

    // Third character of an icon code (after 0xEE 0x80) mapped to Assets icon indices
    private static final Map<Character, Integer> iconCodes = new HashMap<>();
    static {
        // Third characters 0x81 through 0x98 map in order to indices 0 through 23, so each index
        // is the character minus 0x81. Any other third character leaves the sequence as ordinary
        // text.
        iconCodes.put((char)0x81, 0);
        iconCodes.put((char)0x82, 1);
        iconCodes.put((char)0x83, 2);
        iconCodes.put((char)0x84, 3);
        iconCodes.put((char)0x85, 4);
        iconCodes.put((char)0x86, 5);
        iconCodes.put((char)0x87, 6);
        iconCodes.put((char)0x88, 7);
        iconCodes.put((char)0x89, 8);
        iconCodes.put((char)0x8A, 9);
        iconCodes.put((char)0x8B, 10);
        iconCodes.put((char)0x8C, 11);
        iconCodes.put((char)0x8D, 12);
        iconCodes.put((char)0x8E, 13);
        iconCodes.put((char)0x8F, 14);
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
     * Scans the message once, buffering ordinary characters and flushing them as one TEXT segment
     * before each newline or icon and at the end. For example, "ab\nc" followed by an icon code
     * yields TEXT ab, NEWLINE, TEXT c, ICON. An empty message gives an empty list.
     */
    private static List<TextSegment2> parseSegments(String msg) {
        List<TextSegment2> out = new ArrayList<>();
        StringBuilder buf = new StringBuilder();
        int i = 0;
        while (i < msg.length()) {
            char c = msg.charAt(i);
            if (c == '\n') {
                if (buf.length() > 0) { out.add(TextSegment2.ofText(buf.toString())); buf.setLength(0); }
                out.add(new TextSegment2(SegmentType2.NEWLINE, null, -1));
                i++;
                continue;
            }
            // The i + 2 bound makes sure a full three-character code is present; a partial code at
            // the end of the message is kept as text.
            if (i + 2 < msg.length() && msg.charAt(i) == (char)0xEE && msg.charAt(i + 1) == (char)0x80 && iconCodes.containsKey(msg.charAt(i + 2))) {
                if (buf.length() > 0) { out.add(TextSegment2.ofText(buf.toString())); buf.setLength(0); }
                int idx = iconCodes.get(msg.charAt(i + 2));
                out.add(new TextSegment2(SegmentType2.ICON, null, idx));
                i += 3;
            } else {
                buf.append(c);
                i++;
            }
        }
        if (buf.length() > 0) out.add(TextSegment2.ofText(buf.toString()));
        return out;
    }

    // Appends a finished line as a centered row of the outer table
    private static void addRow(Table outer, Table row) {
        outer.add(row).center().row();
    }

    // Builds the inner text content table with wrapping and icons
    private static Table buildTextTable(String message, Label.LabelStyle labelStyle, float maxWidth) {
        // scale multiplies every measured width and each label's font scale, so at 1.0 measurement
        // and drawing agree. Each icon takes 23 + 2 × 2 = 27 units of row width.
        final float scale = 1.0f;
        final float iconBox = 23f;
        final float iconPad = 2f;
        Table textTbl = new Table();
        textTbl.top().center();
        textTbl.defaults().center();
        GlyphLayout gl = new GlyphLayout();
        Table line = new Table().center();
        line.defaults().center();
        float lineW = 0f;

        List<TextSegment2> segments = parseSegments(message);
        for (TextSegment2 seg : segments) {
            if (seg.type == SegmentType2.NEWLINE) {
                // A newline always closes the current row, even an empty one, and starts a fresh
                // row with the width count reset.
                addRow(textTbl, line);
                line = new Table().center(); line.defaults().center(); lineW = 0f; continue;
            }

            if (seg.type == SegmentType2.ICON) {
                // If icon wouldn't fit on current line, wrap to new line first
                if (lineW > 0f && lineW + iconBox > maxWidth) {
                    // An icon wraps only when the row already holds something and adding it would
                    // pass maxWidth, so an icon is never pushed onto an empty row of its own.
                    addRow(textTbl, line);
                    line = new Table().center(); line.defaults().center(); lineW = 0f;
                }
                // An index outside iconFrames, or missing frames, adds no image and no width, so
                // that code simply vanishes from the output.
                TextureRegion r = (Assets.iconFrames != null && seg.iconIndex >= 0 && seg.iconIndex < Assets.iconFrames.length)
                        ? Assets.iconFrames[seg.iconIndex] : null;
                if (r != null && r.getTexture() != null) {
                    // Filtering and wrap are set on the region's whole texture, which changes
                    // sampling for every region of that texture.
                    r.getTexture().setFilter(com.badlogic.gdx.graphics.Texture.TextureFilter.Nearest, com.badlogic.gdx.graphics.Texture.TextureFilter.Nearest);
                    r.getTexture().setWrap(com.badlogic.gdx.graphics.Texture.TextureWrap.ClampToEdge, com.badlogic.gdx.graphics.Texture.TextureWrap.ClampToEdge);
                    Image img = new Image(new TextureRegionDrawable(r));
                    img.setScaling(Scaling.none);
                    line.add(img).size(iconBox).padLeft(iconPad).padRight(iconPad).center();
                    lineW += iconBox + 2 * iconPad;
                }
                continue;
            }

            // Text segment wrapping
            String text = seg.text;
            // The lookbehind and lookahead split keeps each whitespace character as its own token,
            // so "go  on" becomes go, space, space, on; each token is measured and laid out as its
            // own label.
            String[] tokens = text.split("(?<=\\s)|(?=\\s)");
            for (String tok : tokens) {
                if (tok.isEmpty()) continue;
                gl.setText(labelStyle.font, tok);
                float tokenWidth = gl.width * scale;
                // A token wider than the whole limit is broken by characters. The current row is
                // closed first, then characters are added one at a time and measured. When the
                // fragment overflows, all but its last character go on a row of their own, and
                // that character starts the next fragment.
                if (tokenWidth > maxWidth) {
                    if (line.getChildren().size > 0) { addRow(textTbl, line); line = new Table().center(); line.defaults().center(); lineW = 0f; }
                    StringBuilder fragment = new StringBuilder();
                    for (int i = 0; i < tok.length(); i++) {
                        char ch = tok.charAt(i);
                        fragment.append(ch);
                        gl.setText(labelStyle.font, fragment);
                        float fragmentWidth = gl.width * scale;
                        if (fragmentWidth > maxWidth) {
                            if (fragment.length() > 1) {
                                char last = fragment.charAt(fragment.length() - 1);
                                fragment.setLength(fragment.length() - 1);
                                Label label = new Label(fragment.toString(), labelStyle);
                                label.setFontScale(scale); label.setWrap(false); label.setAlignment(Align.center);
                                line.add(label).center();
                                addRow(textTbl, line);
                                line = new Table().center(); line.defaults().center(); lineW = 0f;
                                fragment.setLength(0); fragment.append(last);
                            } else {
                                // A single character already wider than maxWidth is put alone on
                                // its own row rather than dropped.
                                Label label = new Label(fragment.toString(), labelStyle);
                                label.setFontScale(scale); label.setWrap(false); label.setAlignment(Align.center);
                                line.add(label).center();
                                addRow(textTbl, line);
                                line = new Table().center(); line.defaults().center(); lineW = 0f;
                                fragment.setLength(0);
                            }
                        }
                    }
                    // The leftover fragment stays on the open row, and lineW becomes its width
                    // alone, since earlier pieces went to rows already closed; following tokens
                    // can continue on that row.
                    if (fragment.length() > 0) {
                        Label label = new Label(fragment.toString(), labelStyle);
                        label.setFontScale(scale); label.setWrap(false); label.setAlignment(Align.center);
                        line.add(label).center();
                        gl.setText(labelStyle.font, fragment);
                        lineW = gl.width * scale;
                    }
                } else {
                    // A token wraps only when the row is not empty and the token would overflow
                    // it: with maxWidth 150, a row at 130 and a 30-wide word, the word starts a
                    // new row.
                    if (lineW > 0f && lineW + tokenWidth > maxWidth) {
                        addRow(textTbl, line);
                        line = new Table().center(); line.defaults().center(); lineW = 0f;
                    }
                    Label label = new Label(tok, labelStyle);
                    label.setFontScale(scale); label.setWrap(false); label.setAlignment(Align.center);
                    line.add(label).center();
                    lineW += tokenWidth;
                }
            }
        }
        // The last row is added only if it holds something, so an empty message gives a table with
        // no rows.
        if (line.getChildren().size > 0) addRow(textTbl, line);
        return textTbl;
    }

    // Removes icon codes from the message; null or empty gives ""
    private static String stripIconCodes(String msg) {
        // Uses the same three-character match as parseSegments, so the result is the message's
        // text segments joined with their newlines.
        if (msg != null && !msg.isEmpty()) {
            StringBuilder out = new StringBuilder(msg.length());
            int i = 0;
            while (i < msg.length()) {
                if (i + 2 < msg.length() && msg.charAt(i) == (char)0xEE && msg.charAt(i + 1) == (char)0x80 && iconCodes.containsKey(msg.charAt(i + 2))) {
                    i += 3;
                    continue;
                }
                out.append(msg.charAt(i++));
            }
            return out.toString();
        }
        return "";
    }
}
