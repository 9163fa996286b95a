package com.badlogic.gdx.scenes.scene2d.ui;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.FloatArray;

/**
 * A TextField whose displayed text shows characters missing from the font
 * as spaces. updateDisplayText is re-implemented here to do that
 * substitution (count-preserving) before laying out the text.
 */
public class SpaceAwareTextField extends TextField {
    private static final String SENTINEL = " ";

    public SpaceAwareTextField(String text, TextFieldStyle style) {
        super(text, style);
    }

    /**
     * updateDisplayText is package-private in TextField, so overriding it requires this class to
     * sit in the same package.
     */
    @Override
    void updateDisplayText() {
        BitmapFont font = style.font;
        BitmapFont.BitmapFontData data = font.getData();

        String text = this.text;
        int textLength = text.length();
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < textLength; i++) {
            char c = text.charAt(i);
            // One output char per input char keeps cursor and selection indices into text valid
            // against displayText and glyphPositions.
            buffer.append(data.hasGlyph(c) ? c : ' ');
        }
        String newDisplayText = buffer.toString();
        displayText = newDisplayText;

        // The layout is measured with markup disabled; the previous setting
        // is restored right after.
        boolean previousMarkupEnabled = data.markupEnabled;
        data.markupEnabled = false;
        // A trailing space is appended to the measured text.
        layout.setText(font, newDisplayText.replace('\r', ' ').replace('\n', ' ') + SENTINEL);
        data.markupEnabled = previousMarkupEnabled;

        glyphPositions.clear();
        float width = 0;
        if (layout.runs.size > 0) {
            FloatArray xAdvances = layout.runs.first().xAdvances;
            fontOffset = xAdvances.first();
            // At most one position per character, never past the run's advances.
            int realGlyphAdvances = Math.min(xAdvances.size, textLength + 1);
            for (int i = 1; i < realGlyphAdvances; i++) {
                glyphPositions.add(width);
                width += xAdvances.get(i);
            }
        } else
            fontOffset = 0;
        glyphPositions.add(width);

        visibleTextStart = Math.min(visibleTextStart, glyphPositions.size - 1);
        visibleTextEnd = MathUtils.clamp(visibleTextEnd, visibleTextStart, glyphPositions.size - 1);

        if (selectionStart > newDisplayText.length()) selectionStart = textLength;
    }
}
