package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;

// ──────────────────────────────────────────────────────────────────────
// Overlay with an input-blocking dimming background and a Cancel button
// ──────────────────────────────────────────────────────────────────────
public final class CancelOverlay {
    private static com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup overlayRoot;
    private static Texture whitePixel;
    private static com.badlogic.gdx.scenes.scene2d.ui.Image dimImage;
    private static com.badlogic.gdx.scenes.scene2d.ui.Table outerTable;
    private static com.badlogic.gdx.scenes.scene2d.ui.Table innerTable;
    private static boolean largeLayout;

    public static void showCancelOverlay(final ClientGame game, Stage stage, boolean large) {
        hideOverlay();
        largeLayout = large;

        overlayRoot = new OverlayGroup();
        overlayRoot.setFillParent(true);

        // Create a 1x1 white pixel texture for the dimming background
        if (whitePixel == null) {
            Pixmap pix = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
            pix.setColor(Color.WHITE);
            pix.fill();
            whitePixel = new Texture(pix);
            pix.dispose();
        }

        // Dimming background blocker image filling the parent
        dimImage = new com.badlogic.gdx.scenes.scene2d.ui.Image(whitePixel);
        dimImage.setColor(0f, 0f, 0f, large ? 1.0f : 0.6f);
        
        // Ensure it consumes all touch input to block interaction with background
        dimImage.addListener(new TouchBlocker2());
        overlayRoot.addActor(dimImage);

        // Outer table to align inner content
        outerTable = new com.badlogic.gdx.scenes.scene2d.ui.Table();
        innerTable = new com.badlogic.gdx.scenes.scene2d.ui.Table();
        
        if (Assets.pleaseWaitBackdrop != null) {
                innerTable.setBackground(new NinePatchDrawable(Assets.pleaseWaitBackdrop));
        }

        // Determine orientation based on stage size
        float screenW = stage.getWidth();
        float screenH = stage.getHeight();
        boolean isPortrait = screenH > screenW;

        // Create cancel button text
        String buttonText = "Cancelar";
        if (game.settings != null) {
            String translated = Assets.translate(game.settings.language, "id_cancel");
            if (translated != null && !translated.isEmpty()) {
                buttonText = translated;
            }
        }
        // Cancel button placed at the bottom-left of the panel


        TextButton.TextButtonStyle style = new TextButton.TextButtonStyle();
        style.font = Assets.fontFor(buttonText);
        style.up = new NinePatchDrawable(Assets.defaultButtonIdle);
        style.down = new NinePatchDrawable((Assets.defaultButtonActive != null) ? 
            Assets.defaultButtonActive : Assets.defaultButtonIdle);
        style.over = style.up;

        TextButton btnCancel = new TextButton(buttonText, style);
        
        // Scaled text font padding based on layout mode
        if (large) {
            if (isPortrait) {
                btnCancel.pad(15f * 2f, 50f * 2f, 15f * 2f, 50f * 2f);
            } else {
                btnCancel.pad(15f, 40f, 15f, 40f);
            }
            btnCancel.getLabel().setFontScale(1.5f);
        } else {
            if (isPortrait) {
                btnCancel.pad(12f * 2f, 40f * 2f, 12f * 2f, 40f * 2f);
            } else {
                btnCancel.pad(8f, 20f, 8f, 20f);
            }
            btnCancel.getLabel().setFontScale(1.0f);
        }
        btnCancel.getLabel().setAlignment(Align.center);

        btnCancel.addListener(new CancelClickListener(game));

        float pad = isPortrait ? (12f * 2f) : 15f;
        innerTable.add(btnCancel).expand().bottom().left().pad(pad);

        // Add inner table into outerTable to center it
        outerTable.add(innerTable).center();
        
        overlayRoot.addActor(outerTable);

        // Attach to stage and layout background image
        stage.addActor(overlayRoot);
        overlayRoot.setSize(stage.getWidth(), stage.getHeight());
        layoutOverlay(stage.getWidth(), stage.getHeight());
        overlayRoot.toFront();
    }

    static void layoutOverlay(float w, float h) {
        if (dimImage != null) {
            dimImage.setSize(w, h);
        }

        if (outerTable != null) {
            outerTable.setSize(w, h);
            
            // Dynamically size the inner table based on screen dimensions
            if (innerTable != null) {
                if (outerTable.getCell(innerTable) != null) {
                    if (largeLayout) {
                        // In large mode, snap inner table to cover 100% of the screen
                        outerTable.getCell(innerTable).width(w).height(h);
                    } else {
                        // Otherwise keep centered scaled allocations
                        boolean isPortrait = h > w;
                        float maxW, maxH;
                        if (isPortrait) {
                            maxW = Math.min(w * 0.85f, 650.0f);
                            maxH = Math.min(h * 0.60f, 850.0f);
                        } else {
                            maxW = Math.min(w * 0.70f, 300.0f);
                            maxH = Math.min(h * 0.8f, 450.0f);
                        }
                        outerTable.getCell(innerTable).width(maxW).height(maxH);
                    }
                    outerTable.invalidate();
                }
            }
        }
    }

    public static void hideOverlay() {
        if (overlayRoot != null) {
            overlayRoot.remove();
            overlayRoot = null;
        }
    }
}   // end of class CancelOverlay
