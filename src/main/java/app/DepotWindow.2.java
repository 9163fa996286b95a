package app;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.BaseDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Scaling;
import java.util.ArrayList;
import java.util.List;

public class DepotWindow {
    private World world;
    protected final LayoutConfig config;
    protected Image anchorImage;
    protected boolean compact = false;
    protected float uiScale = 1.0f;
    protected IconButtonPanel slotPanel;
    protected final ImageButton[] slotButtons = new ImageButton[9];
    protected final ImageButton[] arrowButtons = new ImageButton[2];
    protected final Stack[] slotStacks = new Stack[7];
    protected final Image[] bagIcons = new Image[7];
    protected ImageButton centerButton;
    protected final Drawable[] defaultUpImages = new Drawable[9];
    protected final Drawable[] defaultDownImages = new Drawable[9];
    protected final int[] slotIds = new int[16];
    protected final int[] extraItems = new int[2];
    protected final Drawable[] extraDrawables = new Drawable[2];
    private int columnCount = 7;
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
    protected Group overlayGroup;
    protected TimedBarGroup chatPanel;
    protected Table chatTable;
    protected Image globalIcon;
    protected Image guildIcon;
    protected Group bottomGroup;
    protected Image background;
    protected Image bottomLabelImage;
    protected Label footerLabel;
    protected final float defaultHeight = Assets.panelTexture.getHeight();
    protected Image borderImage;
    protected Image cursorImage;
    protected Container gridContainer;
    protected ImageButton plusButton;
    protected ImageButton minusButton;
    protected ImageButton centerButton3;
    protected ImageButton anchor;
    protected Group chatPanel2;
    protected Image panelBackground;
    protected ScrollPane listPane;
    protected ScrollPane buttonScroll;
    protected TextField inputField;
    protected Container privatePanel;
    protected Stack inputStack;
    protected Container placeholderContainer;
    public final List slotContainers = new ArrayList();

    protected void layoutPanel(float panelWidth, float panelHeight) {
        // Compact mode is used on Android and whenever the panel is taller than it is wide.
        // uiScale is 1.3 in compact mode and 1.0 otherwise.
        this.compact = Gdx.app.getType() == Application.ApplicationType.Android || panelHeight > panelWidth;
        this.uiScale = this.compact ? 1.3f : 1.0f;
        this.columnCount = 7;
        int slotSizeFinal = config.tileSize;

        anchor.setSize(slotSizeFinal, slotSizeFinal);
        // Align.bottom | Align.left (4 | 8) puts the origin at the bottom-left corner. With the
        // scale reset to 1, any earlier scaling is undone.
        anchor.setOrigin(4 | 8);
        anchor.setScale(1.0f);
        if (anchor.getImage() != null) {
            anchor.getImage().setScaling(Scaling.none);
        }
        // Keeps the anchor in the top-left corner with a 10 px margin from the left and top edges.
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
        anchorImage2.setPosition(anchor.getX() + slotSizeFinal * 1.0f + 5.0f, panelHeight - 10.0f - anchorImage2.getHeight() * 1.0f);
        if (frameImage != null) {
            // The anchor was just sized to slotSizeFinal, so both centring offsets are 0 here. The
            // frame ends up 2 px below the anchor and is rounded to whole pixels.
            float frameX = anchor.getX() - (slotSizeFinal - anchor.getWidth()) / 2.0f;
            float frameY = anchor.getY() - (slotSizeFinal - anchor.getHeight()) / 2.0f - 2.0f;
            frameImage.setSize(slotSizeFinal, slotSizeFinal);
            frameImage.setOrigin(4 | 8);
            frameImage.setScale(1.0f);
            frameImage.setPosition((float) Math.round(frameX), (float) Math.round(frameY));
            // Draws the frame just behind the anchor. Math.max keeps the index from going negative
            // when the anchor is already at index 0.
            frameImage.setZIndex(Math.max(0, anchor.getZIndex() - 1));
        }
        if (chatPanel != null && anchor != null) {
            layoutChatLog();
            try {
                // The overlay is raised two places above the anchor. Any exception is ignored so
                // that the rest of the layout still runs.
                overlayGroup.setZIndex(anchor.getZIndex() + 2);
            } catch (Exception e) {
            }
        }
        float panelX = anchorImage2.getX();
        float panelY = anchorImage2.getY();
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
        countLabelA.setAlignment(1);
        fillBar.setOrigin(4 | 8);
        fillBar.setScale(1.0f);
        fillBar.setPosition(panelX + 6.0f, panelY + 21.0f);
        fillBar.setHeight(14.0f);
        countLabelB.setSize(105.0f, 14.0f);
        countLabelB.setPosition(panelX + 6.0f, panelY + 21.0f);
        countLabelB.setAlignment(1);
        counterIcon.setOrigin(4 | 8);
        counterIcon.setScale(1.0f);
        counterIcon.setPosition(panelX + 6.0f, panelY + 10.0f);
        counterIcon.setHeight(6.0f);
        countLabelC.setVisible(false);
        // The level label fills whatever width of anchorImage2 is left to the right of the 105 px
        // bars that start 6 px in.
        float levelX = panelX + 6.0f + 105.0f;
        float levelWidth = anchorImage2.getWidth() - 6.0f - 105.0f;
        float levelY = panelY + 40.0f;
        levelLabel.setSize(levelWidth, 14.0f);
        levelLabel.setPosition(levelX, levelY);
        levelLabel.setAlignment(1);
        countLabelA.setFontScale(1.0f);
        countLabelB.setFontScale(1.0f);
        if (levelLabel != null) {
            levelLabel.setFontScale(1.0f);
        }
        if (countLabelC != null) {
            countLabelC.setFontScale(1.0f);
        }
        layoutPanel2(panelWidth, panelHeight);

        // The grid is three tiles wide plus 4 px of padding. For example, a 32 px tile gives 100
        // px. It is pinned to the right edge at a whole pixel.
        float gridWidth = 3 * slotSizeFinal + (3 - 1) * 0.0f + 4.0f;
        anchorImage.setSize(gridWidth, panelHeight);
        anchorImage.setPosition((float) Math.round(panelWidth - gridWidth), 0.0f);

        float panelLeft = anchorImage.getX();
        float gridX = panelLeft + 2.0f;
        float gridY = anchorImage.getY() + 2.0f;

        // column and row of each slot stack within the 3x3 grid
        int[][] slotOffsets = new int[][]{{1, 2}, {0, 2}, {2, 1}, {0, 0}, {2, 2}, {0, 1}, {2, 0}
        };
        // The seven stacks fill every cell of the 3x3 grid except the bottom-middle one, which is
        // centerButton, and the middle one, which is backgroundImage.
        for (int i = 0; i < slotOffsets.length; ++i) {
            int ox = slotOffsets[i][0];
            int oy = slotOffsets[i][1];
            slotStacks[i].setSize(slotSizeFinal, slotSizeFinal);
            slotStacks[i].setPosition(gridX + ox * (slotSizeFinal + 0.0f),
                    gridY + oy * (slotSizeFinal + 0.0f));
        }
        centerButton.setSize(slotSizeFinal, slotSizeFinal);
        centerButton.setPosition(gridX + slotSizeFinal + 0.0f, gridY);
        // Puts the arrow row 2 px above the top row of the grid: three tiles above gridY plus the
        // gap.
        float arrowY = gridY + 2 * (slotSizeFinal + 0.0f) + slotSizeFinal + 2.0f;

        // (3 tiles - 2 tiles) / 2 is half a tile, so the two arrows are centred over the grid.
        // With a 32 px tile they start 18 px right of panelLeft.
        float panelCenterX = panelLeft + 2.0f + (3 * slotSizeFinal + (3 - 1) * 0.0f - 2.0f * slotSizeFinal - 0.0f) / 2.0f;
        for (int i = 0; i < 2; ++i) {
            arrowButtons[i].setSize(slotSizeFinal, slotSizeFinal);
            arrowButtons[i].setPosition(panelCenterX + i * (slotSizeFinal + 0.0f),
                    arrowY);
        }
        backgroundImage.setSize(slotSizeFinal, slotSizeFinal);
        backgroundImage.setPosition(gridX + slotSizeFinal + 0.0f,
                gridY + slotSizeFinal + 0.0f);
        float centerY = arrowY + slotSizeFinal + 2.0f;
        float centerX = panelLeft + 2.0f;
        // Row 0 of the slot buttons is the top row, hence (2 - r). Buttons are indexed left to
        // right, top to bottom.
        for (int r = 0; r < 3; ++r) {
            for (int c = 0; c < 3; ++c) {
                int idx = r * 3 + c;
                slotButtons[idx].setSize(slotSizeFinal, slotSizeFinal);
                slotButtons[idx].setPosition(centerX + c * (slotSizeFinal + 0.0f),
                        centerY + (2 - r) * (slotSizeFinal + 0.0f));
            }
        }
        // The container is two tiles plus 2 px tall. Its content is kept square by sizing the
        // border from the height left after the vertical padding, then adding the horizontal
        // padding to get the width.
        float targetSize = slotSizeFinal * 2 + 2.0f;
        float borderSize = targetSize - gridContainer.getPadTop() - gridContainer.getPadBottom();
        borderImage.setSize(borderSize, borderSize);
        float contentWidth = borderSize + gridContainer.getPadLeft() + gridContainer.getPadRight();
        gridContainer.setSize(contentWidth, targetSize);
        // Places the container in the top-right corner of the panel with a 2 px margin.
        float containerX = panelLeft + gridWidth - 2.0f - contentWidth;
        float containerY = panelHeight - 2.0f - targetSize;
        gridContainer.setPosition(containerX, containerY);

        float cursorW, cursorH;
        if (Assets.minimapPlayer != null) {
            cursorW = Assets.minimapPlayer.getWidth();
            cursorH = Assets.minimapPlayer.getHeight();
        } else {
            // Used when no minimap player texture is loaded: 8 px in compact mode, 3 px otherwise.
            cursorW = cursorH = this.compact ? (float) 8 : (float) 3;
        }
        cursorImage.setSize(cursorW, cursorH);
        // Centres the cursor inside the bordered content area, not the padded container.
        float cursorX = gridContainer.getX() + gridContainer.getPadLeft() + (borderSize - cursorW) * 0.5f;
        float cursorY = gridContainer.getY() + gridContainer.getPadBottom() + (borderSize - cursorH) * 0.5f;
        cursorImage.setPosition(cursorX, cursorY);

        // Plus and minus sit in a column 2 px left of the container. Plus is level with its top
        // edge, and minus is one tile plus 2 px lower.
        float buttonX = gridContainer.getX() - 2.0f - slotSizeFinal;
        float containerTop = gridContainer.getY() + targetSize;
        plusButton.setPosition(buttonX, containerTop - slotSizeFinal);
        minusButton.setPosition(buttonX, containerTop - 2 * slotSizeFinal - 2.0f);
        bottomGroup.setSize(background.getWidth(), background.getHeight());
        bottomGroup.setPosition(panelLeft - 2.0f - background.getWidth(),
                panelHeight - 10.0f - background.getHeight());
        background.setPosition(0.0f, 0.0f);
        bottomLabelImage.setPosition(30.0f, 11.0f);
        bottomLabelImage.setHeight(14.0f);
        footerLabel.setSize(105.0f, 24.0f);
        footerLabel.setPosition(30.0f, 30.0f);
        footerLabel.setAlignment(1);
        footerLabel.setFontScale(1.0f);

        // The map fills the gap between the top of the slot-button grid and 2 px below
        // gridContainer. For example, with a 32 px tile it is hidden when less than 16 px of
        // height remains.
        float mapAreaHeight = 3 * slotSizeFinal + 0.0f;
        float mapAreaWidth = 3 * slotSizeFinal + 0.0f;
        float mapStartY = centerY + mapAreaHeight;
        float mapEndY = gridContainer.getY() - 2.0f;
        float mapHeight = mapEndY - mapStartY;
        // the map area is only shown when at least half a slot of room is left
        if (mapHeight >= slotSizeFinal / 2.0f) {
            float mapX = panelLeft + 2.0f;

            mapStack.setVisible(true);
            if (infoScroll != null && infoScroll.getStyle() != null) {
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
            // Bounds are rounded to whole pixels so the scroll content is not drawn at fractional
            // offsets.
            mapStack.setBounds(Math.round(mapX), Math.round(mapStartY), Math.round(mapAreaWidth), Math.round(mapHeight));
            mapButton.setSize(Math.round(mapAreaWidth), Math.round(mapHeight));
            infoContainer.setSize(Math.round(mapAreaWidth), Math.round(mapHeight));
            infoScroll.layout();
        } else {
            mapStack.setVisible(false);
        }
        centerButton3.setPosition(10.0f, 10.0f);
        centerButton3.setPosition(10.0f, 10.0f);

        float chatX = centerButton3.getX() + slotSizeFinal + 2.0f;
        float chatWidth = anchorImage.getX() - chatX - 10.0f;
        float chatHeight = slotSizeFinal * 3 + 8;
        float chatY = centerButton3.getY() - 2.0f;
        chatPanel2.setBounds(Math.round(chatX), Math.round(chatY), Math.round(chatWidth), Math.round(chatHeight));
        panelBackground.setSize(Math.round(chatWidth), Math.round(chatHeight));
        panelBackground.setPosition(0.0f, 0.0f);
        // The button column is one tile wide plus room for its scrollbar: 20 px extra in compact
        // mode and 10 px otherwise.
        float panelW = slotSizeFinal + (compact ? 20 : 10);
        float panelH = slotSizeFinal * 3;
        // Fresh drawables are built on every layout, so the minimum sizes set below affect only
        // these styles. The knob is always 10 px taller than it is wide.
        ScrollPane.ScrollPaneStyle paneStyle = new ScrollPane.ScrollPaneStyle();
        paneStyle.vScroll = new NinePatchDrawable(Assets.nextLanguage);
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
        buttonPaneStyle.vScroll = new NinePatchDrawable(Assets.nextLanguage);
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
                // Every cell in the button table is forced to one tile square so that the column
                // matches the slot size.
                for (Cell slot : buttonsTable.getCells()) {
                    slot.size(slotSizeFinal, slotSizeFinal);
                }
                buttonsTable.invalidate();
            }
            updateScrollArrows();
        }
        // The list sits to the right of the button column, with 2 px gaps on both sides and at the
        // right edge.
        float listX = 2.0f + panelW + 2.0f;
        float listWidth = chatWidth - listX - 2.0f;
        float listHeight = chatHeight - 4.0f;
        listPane.setBounds(listX, 2.0f, listWidth, listHeight);
        float inputHeight = slotSizeFinal * 0.7f;
        inputStack.setSize(listWidth, inputHeight);
        // The input row sits 2 px above the list inside the chat panel.
        inputStack.setPosition(listX, 2.0f + listHeight + 2.0f);
        inputField.setBounds(0.0f, 0.0f, listWidth, inputHeight);
        placeholderContainer.setSize(listWidth, inputHeight);
        // pack() measures the preferred size first. The panel is then made at least two tiles wide
        // and as tall as the input row.
        privatePanel.pack();
        float privWidth = privatePanel.getWidth();
        float privHeight = privatePanel.getHeight();
        float finalPrivWidth = Math.max(privWidth, slotSizeFinal * 2.0f);
        float finalPrivHeight = Math.max(privHeight, inputHeight);
        // Right-aligns the panel with the input row, places it 2 px above, and draws it over the
        // input.
        float privX = inputStack.getX() + inputStack.getWidth() - finalPrivWidth;
        float privY = inputStack.getY() + inputStack.getHeight() + 2.0f;
        privatePanel.setSize(finalPrivWidth, finalPrivHeight);
        privatePanel.setPosition(privX, privY);
        privatePanel.setZIndex(inputStack.getZIndex() + 1);

        // Visible slot containers run in a row starting 29 px below anchorImage2, spaced 29 px
        // apart. Hidden containers take up no space.
        float placeSlotY = anchorImage2.getY() - 27.0f - 2.0f;
        float placeSlotX = anchorImage2.getX() + 6.0f;
        for (Container c : (List<Container>) this.slotContainers) {
            if (!c.isVisible()) {
                continue;
            }
            c.setPosition(placeSlotX, placeSlotY);
            placeSlotX += 29.0f;
        }
        layoutPanel3(panelWidth, panelHeight);
        layoutPanels(panelWidth, panelHeight);
    }

    /**
     * index is 101-based and count is the item id, where 0 empties the slot. Any usable value
     * above 0 disables the button. Indices outside the panel's buttons are ignored.
     */
    public final void updateSlot(int index, int count, int usable) {
        // slot indices start at 101
        int idx = index - 101;
        // Only the first two slots (101 and 102) are remembered in extraItems.
        if (idx >= 0 && idx < this.extraItems.length) {
            this.extraItems[idx] = count;
        }
        IconButtonPanel panel = this.slotPanel;
        int amount = usable;
        int id = count;
        int slot = index;
        IconButtonPanel s = panel;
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
                FrameAnimation2 animated = (Assets.iconLoaderInstance != null)
                        ? Assets.iconLoaderInstance.get(id) : null;
                // The first frame of an animated icon is used as a still image. If no icon is
                // found, the slot's default drawables are restored.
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
                // Stretches the image actor over the whole button, with Scaling.none keeping the
                // region at its natural size.
                btn.getImage().setSize(btn.getWidth(), btn.getHeight());
                btn.getImage().setPosition(0.0f, 0.0f);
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
     * Anything other than exactly 16 ids is ignored. Ids 0–8 go to the slot buttons and ids 9–15
     * to the bag icons. An id of 0, or one with no sprite, falls back to the defaults or to an
     * empty icon.
     */
    public final void applySlotIds(int[] ids) {
        if (ids == null || ids.length != 16) return;

        System.arraycopy(ids, 0, this.slotIds, 0, 16);

        // the first nine ids fill the slot buttons, the remaining seven the bag icons
        for (int i = 0; i < 9; ++i) {
            int id = ids[i];
            ImageButton btn = this.slotButtons[i];
            ImageButton.ImageButtonStyle style = btn.getStyle();
            if (id != 0) {
                SpriteFrame frame = (Assets.itemLoaderInstance != null)
                        ? Assets.itemLoaderInstance.get(id) : null;
                if (frame != null) {
                    SpriteFrame sf = frame;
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
                SpriteFrame frame = (Assets.itemLoaderInstance != null)
                        ? Assets.itemLoaderInstance.get(id) : null;
                if (frame != null) {
                    SpriteFrame sf = frame;
                    sf.isAnimated();
                    TextureRegion region = sf.getFrame(0.0f);

                    img.setDrawable(new TextureRegionDrawable(region));
                    float regionW = (float) region.getRegionWidth();
                    float regionH = (float) region.getRegionHeight();
                    img.setSize(regionW, regionH);

                    img.setScaling(Scaling.none);
                    // Centres the icon at its natural size within one tile. For example, a 24 px
                    // region in a 32 px tile sits 4 px in; a region larger than the tile gets a
                    // negative offset.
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
     * Rebuilds the minimap from these parameters. If no texture results, the background keeps its
     * previous drawable.
     */
    public final void applyConfig(int w, int h, int cellW, int cellH,
                                  int x, int y, int centerX, int centerY, int flags, int width, int height) {
        Assets.buildMinimap(this.config, w, h, cellW, cellH, x, y, centerX, centerY, flags, width, height);
        Texture tex = Assets.minimapTexture;
        if (tex != null) {
            this.backgroundImage.setDrawable(new TextureRegionDrawable(new TextureRegion(tex)));
        }
    }
}
