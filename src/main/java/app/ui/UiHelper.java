/*
 * Collects static helpers for the scene2d UI: drawing a texture to cover an area, sizing tiles,
 * slots and outlines from a LayoutConfig, building buttons and labels whose font Assets.fontFor
 * picks per text, and fitting or scaling label fonts. It also maps numeric codes to categories and
 * body types, saves a body choice through ConfigManager, normalizes web addresses, formats large
 * counts, and converts strings to and from an XOR-keyed bit string. No method keeps state between
 * calls.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class UiHelper {

    private static final List<String> blankPair = Arrays.asList("", "");
    
    /**
     * Lookup table read only by isGlConstant.
     */
    private static final Set<Integer> glConstants = new HashSet(
        Arrays.asList(
            0x00000A05,0x00000A06,0x00000A07,0x00000A08,
            0x00000A09,0x00000A0A,0x00000A0B,0x00000A0C,
            0x00000A0D,0x00000A0E,0x00001401,0x00001402,
            0x00001403,0x00001404,0x00001405,0x00001406,
            0x00001407,0x00001408,0x00001409,0x0000140A,
            0x0000140B,0x0000140C,0x00001501,0x00001502,
            0x00001503,0x00001504,0x00001505,0x00001506,
            0x00001507,0x00001508,0x00001509,0x0000150A,
            0x0000150B,0x0000150C,0x00001601,0x00001602,
            0x00001603,0x00001604,0x00001605,0x00001606,
            0x00001607,0x00001608,0x00001609,0x0000160A,
            0x0000160B,0x0000160C,0x00001701,0x00001702,
            0x00001703,0x00001704,0x00001705,0x00001706,
            0x00001707,0x00001708,0x00001709,0x0000170A,
            0x0000170B,0x0000170C,0x00001801,0x00001802,
            0x00001803,0x00001804,0x00001805,0x00001806,
            0x00001807,0x00001808,0x00001809,0x0000180A,
            0x0000180B,0x0000180C,0x00001901,0x00001902,
            0x00001903,0x00001904,0x00001905,0x00001906,
            0x00001907,0x00001908,0x00001909,0x0000190A,
            0x0000190B,0x0000190C,0x00001A01,0x00001A02,
            0x00001A03,0x00001A04,0x00001A05,0x00001A06,
            0x00001A07,0x00001A08,0x00001A09,0x00001A0A,
            0x00001A0B,0x00001B01,0x00001B02,0x00001B03,
            0x00001B04,0x00001B05,0x00001B06,0x00002101,
            0x00002102,0x00002103,0x00002104,0x00002105,
            0x00002106,0x00002107,0x00002108));

    public static void drawFilled(SpriteBatch batch, Texture sprite, float sx, float sy) {
        // Scaling.fill resizes the texture, keeping its aspect ratio, until it covers the whole sx
        // by sy area; halving the overflow centres it, and a negative offset crops the edges.
        // Example: a 100x50 texture in 200x200 scales by 4 to 400x200 and is drawn at x -100, y 0.
        Vector2 adj = Scaling.fill.apply(
            sprite.getWidth(), sprite.getHeight(), sx, sy);
        batch.draw(sprite, (sx - adj.x) / 2f, (sy - adj.y) / 2f, adj.x, adj.y);
    }

    public static boolean isGlConstant(int value) {
        return glConstants.contains(value);
    }

    public static int toSlotCategory(int num) {
        // Each pair of inputs maps to num / 2, so 9 gives 4 and 14 gives 7; 0, 1 and anything
        // outside 0..15 give -1.
        switch(num) {
            case 0:
            case 1:
                return -1;
            case 2:
            case 3:
                return 1;
            case 4:
            case 5:
                return 2;
            case 6:
            case 7:
                return 3;
            case 8:
            case 9:
                return 4;
            case 10:
            case 11:
                return 5;
            case 12:
            case 13:
                return 6;
            case 14:
            case 15:
                return 7;
            default:
                return -1;
        }   // end switch
    }

    public static float getTileSize(LayoutConfig set) {
        return (null != set) ? set.tileSize : 37.0f;
    }

    public static float getMinSlotSize(LayoutConfig set) {
        // Slots are 55% of a tile but never below 37, so the null-config tile of 37 gives 37
        // (20.35 is raised) and a tile of 100 gives 55.
        float min = getTileSize(set) * 0.55f;
        return (min < 37) ? 37 : min;
    }

    public static float getOutlineWidth(float max) {
        // Outlines are 4% of the size, rounded, with a floor of 2: 100 gives 4, and 30 gives 2
        // because 1.2 rounds to 1.
        return Math.max(2, Math.round(max * 0.04f));
    }

    public static String capitalize(String str) {
        // Trimming comes first, so whitespace is dropped even when nothing is capitalized; a null
        // argument throws NullPointerException here.
        str = str.trim();
        if (str.length() > 0 && Character.isLetter(str.charAt(0))) {
            return str.substring(0, 1).toUpperCase() + str.substring(1);
        } else {
            return str;
        }
    }

    public static String applyXor(String str) {
        final String key = "HACKINGISCRIME";
        StringBuilder sb = new StringBuilder(str.length());
        // Each char is XORed with the key char at the same index modulo the key length; applying
        // this twice restores the input, which is how fromBits undoes toBits.
        for(int i = 0, length = str.length(); i < length; ++i) {
            char c = str.charAt(i);
            char k = key.charAt(i % key.length());
            sb.append((char)(c ^ k));
        }
        return sb.toString();
    }

    public static String toBits(String str) {
        str = applyXor(str);
        StringBuilder sb = new StringBuilder(str.length() * 8);
        for(char item : str.toCharArray()) {
            // Each XORed char is written as its low 8 bits, zero-padded to eight digits, so the
            // output is 8 times the input length; only chars below 256 come back unchanged from
            // fromBits.
            sb.append(String.format("%8s", Integer.toBinaryString(item & 0xFF)).replace(' ', '0'));
        }
        return sb.toString();
    }

    public static String fromBits(String b) {
        int len = b.length() / 8;
        StringBuilder sb = new StringBuilder(len);
        // The length must be a multiple of 8, or substring throws on the last group; a non-binary
        // digit makes parseInt throw NumberFormatException.
        for(int i = 0; i < b.length(); i += 8) {
            int byteVal = Integer.parseInt(b.substring(i, i + 8), 2);
            sb.append((char)byteVal); 
        }
        return applyXor(sb.toString());
    }

    public static int mapBodyType(int bodyKind) {
        switch (bodyKind) {
            case 0xA01:
                return 0x210;
            case 0xA02:
                return 0x212;
            case 0xA03:
                return 0x211;
            case 0xA04:
                return 0x213;
            // Unknown kinds get the same result as 0xA01.
            default:
                return 0x210;
        }   // end of switch(bodyKind)
    }

    public static void saveBodySelection(int selected, app.ui.LayoutConfig set) {

        if (null == set) {
            return;
        }

        String blue = null, red = null;

        // A value outside the four cases leaves both strings null, and the save below still runs
        // with them.
        switch (selected) {
            case 0xA01:
                blue = "";
                red = "male";
                break;
            case 0xA02:
                blue = "";
                red = "male";
                break;
            case 0xA03:
                blue = "";
                red = "female";
                break;
            case 0xA04:
                blue = "";
                red = "female";
                break;
        }   // end of switch(selected)
        app.ui.ConfigManager.saveCharacter(set, set.characterName,
            set.selectedServer, blue, red);
    }

    public static String normalizeUrl(String raw) {
        if (raw == null) {
            return null;
        }
        raw = raw.trim();
        if (raw.isEmpty()) {
            return null;
        }
        // Input with no scheme separator gets https prefixed; one with another scheme, such as
        // ftp, keeps it and is rejected by the check below.
        if (!raw.contains("://")) {
            raw = "https://" + raw;
        }
        // The scheme test is case-insensitive through a ROOT-locale lowercase copy, while the
        // returned string keeps its original case.
        String lower = raw.toLowerCase(java.util.Locale.ROOT);
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
            return null;
        }
        // Only spaces are escaped; every other character is returned as given.
        return raw.replace(" ", "%20");
    }

    public static TextButton createButton(final String txt) {
        // Each call builds new drawables and a new style, so changing one button's style never
        // affects another; the pressed look falls back to the idle patch when no active patch is
        // loaded.
        NinePatchDrawable black = new NinePatchDrawable(Assets.defaultButtonIdle);
        NinePatchDrawable red = new NinePatchDrawable((Assets.defaultButtonActive != null)
            ? Assets.defaultButtonActive : Assets.defaultButtonIdle);

        TextButton.TextButtonStyle style = new TextButton.TextButtonStyle();
        style.font = Assets.fontFor(txt);
        style.up = black;
        style.down = red;
        style.over = black;

        TextButton temp = new TextButton(txt, style);
        temp.getLabel().setAlignment(Align.center);
        temp.getLabel().setColor(Color.WHITE);
        // The button and its label cell both get zero padding, so callers must add any spacing.
        temp.pad(0);
        temp.getLabelCell().pad(0);
        temp.getLabel().setWrap(false);
        return temp;
    }

    public static Label createLabel(String txt, Color c, boolean wrap, int a) {
        txt = (null != txt) ? txt : "";
        BitmapFont font = Assets.fontFor(txt);
        Label.LabelStyle style = new Label.LabelStyle(font, c);
        Label lblFeed = new Label(txt, style);
        lblFeed.setWrap(wrap);
        lblFeed.setAlignment(a);
        // The label ignores touch, so input reaches the actors behind it.
        lblFeed.setTouchable(Touchable.disabled);
        return lblFeed;
    }

    public static String formatNumber(long num) {
        // Values below 10,000,000, negatives included, print in full; larger ones are cut by
        // integer division: 12,345,678 gives 12M and 2,500,000,000 gives 2B.
        if (num < 10_000_000L) {
            return Long.toString(num);
        } else {
            return ((num < 1_000_000_000L) ?
                Long.toString(num / 1_000_000L) + "M" : Long.toString(num / 1_000_000_000L) + "B");
        }
    }

    public static void fitLabelText(Label label, float maxWidth, float desiredScale) {
        if (label == null || maxWidth <= 0f) {
            return;
        }

        // Width is measured with the style font, not the label's current font scale, so repeated
        // calls give the same result.
        GlyphLayout layout = new GlyphLayout(label.getStyle().font, label.getText());
        float textWidth = layout.width;

        // Empty text measures zero and leaves the scale untouched, which also avoids dividing by
        // zero below.
        if (textWidth <= 0f) {
            return;
        }

        float scale = desiredScale;
        // This only shrinks: width 200 with maxWidth 150 and desiredScale 1 gives 0.75, while text
        // that already fits gets desiredScale.
        if (textWidth * scale > maxWidth) {
            scale = maxWidth / textWidth;
        }

        label.setFontScale(scale);
    }

    public static void applyFontScale(Actor actor, float factor) {

        if (null == actor || factor <= 1.0f) {
            return;
        }   // end of if (actor)

        // The value replaces each label's font scale rather than multiplying it: factor 2 sets
        // 0.575, and a factor of 1.1 sets about 1.045, which enlarges.
        float scale = (1.15f / factor);
        if (actor instanceof Label) {
            ((Label) actor).setFontScale(scale);
        }

        // Recursion reaches Labels in nested groups, including those inside buttons.
        if (actor instanceof Group) {
            for (Actor child : ((Group) actor).getChildren()) {
                applyFontScale(child, factor);
            }
        }
    }

    /**
     * Sets a TextButton's text, replacing its style with a copy only when the text needs a different font.
     */
    public static void setButtonText(TextButton btn, String str) {
        if (btn == null) {
            return;
        }
        str = (str != null) ? str : "";
        
        TextButton.TextButtonStyle style = btn.getStyle();
        BitmapFont font = Assets.fontFor(str);
        
        // Only update the font if it actually changed
        if (style.font != font) {
            // The current style is copied, not edited, so any other button holding the same style
            // object keeps its font.
            TextButton.TextButtonStyle newStyle = new TextButton.TextButtonStyle(style);
            newStyle.font = font;
            btn.setStyle(newStyle);
        }
        
        // Text is set after the style, so the label lays out with the font chosen for it.
        btn.setText(str);
    }

}   // end of class UiHelper
