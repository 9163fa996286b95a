/*
 * Builds and runs a scene2d outfit editor panel. buildPanel assembles a header, a preview bar, a
 * stacked body and a save footer, and stores its live widgets in an OutfitPanel that also holds
 * all edit state. The body shows either a four-entry slot list or a scrolling grid: selectSlot
 * switches to the grid and resetToMain switches back. Each grid tile renders the whole outfit with
 * one piece or colour swapped in. A tap commits that choice to the OutfitPanel, refreshes the
 * preview image and moves between the item grid and one or two colour grids. requestLeave and
 * hideShop notify the ChatState and detach the host group, sliding the sheet away when one is set.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;

import java.io.IOException;

public final class OutfitShop {

    /** Loja atualmente aberta. */
    public static OutfitShop current;
    
    // Se for 0, usa a largura do host ou da tela.
    public float forcedWidth = 0;
    /**
     * Same rule as forcedWidth: a positive value overrides the host or screen height that
     * buildPanel sizes the panel from.
     */
    public float forcedHeight = 0;
    public static Texture placeholderTexture;

    /**
     * Group holding this shop on the stage. hideShop removes it and sets it to null, and a null
     * host makes hideShop return at once.
     */
    public Group host;
    /**
     * When set, hideShop slides this table left by its own width before detaching the host.
     */
    public Table sheet;
    /**
     * Reset to null together with host and sheet whenever the shop is hidden.
     */
    public Actor focusActor;

    final ChatState session;
    /**
     * Set once by requestLeave and never cleared here, so each instance sends the leave request at
     * most once.
     */
    private boolean leaving = false;
    /**
     * Makes buildPanel and the slot and grid builders use larger fractions of the host size and
     * different paddings.
     */
    public boolean compact = false;
    /**
     * Read only to scale the slot arrow images in compact mode.
     */
    public float layoutScale = 1f;
    /**
     * Multiplies the tile size for every square cell: the preview, the submit button, the slot
     * icons and the grid tiles.
     */
    public float uiScale = 1f;

    public OutfitShop(ChatState session) {
        this.session = session;
    }

    /**
     * Fecha a loja.
     */
    public final void close() {
        hideShop();
    }

    /**
     * Repeated calls do nothing once leaving is set. shopClosing is set before the send, so it is
     * already true if the send throws. The finally block hides the panel even when sendLeaveShop
     * fails.
     */
    final void requestLeave() {
        if (leaving) return;
        leaving = true;
        try {
            session.shopClosing = true;
            session.sendLeaveShop();
        } catch (Exception e) {
            Gdx.app.error("OutfitShop0", "Falha ao enviar RequestLeaveShop", e);
        } finally {
            hideShop();
        }
    }

    /** Fecha a loja, deslizando o painel para fora quando existir. */
    public final void hideShop() {
        // Returning on a null host covers both a shop that was never shown and one already hidden.
        if (host == null) return;
        if (current == this) current = null;
        // The stage is read now because after host is removed getStage no longer returns it, and
        // the stage is still needed to move keyboard focus back to the root.
        final Stage stage = host.getStage();

        try {
            if (sheet != null) {
                final float off = -sheet.getWidth();

                // Slides to x = -width over 0.2 s with smooth easing, so a 560-wide sheet ends at
                // x = -560. Cleanup runs only after the move finishes, so the fields stay set
                // during the slide.
                sheet.addAction(
                    Actions.sequence(
                        Actions.moveTo(off, sheet.getY(), 0.2f, Interpolation.smooth),
                        Actions.run(() -> {
                            if (host != null) host.remove();
                            // Focus moves to the root so that no removed actor keeps keyboard
                            // focus.
                            if (stage != null) stage.setKeyboardFocus(stage.getRoot());
                            host = null;
                            sheet = null;
                            focusActor = null;
                        })
                    )
                );
            } else {
                // Without a sheet there is nothing to animate, so the same cleanup runs
                // immediately.
                host.remove();
                if (stage != null) stage.setKeyboardFocus(stage.getRoot());
                host = null;
                sheet = null;
                focusActor = null;
            }
        } catch (Throwable ignored) { }
    }

    
    /**
     * Builds a complete, sized panel but does not attach it anywhere. The live widgets (title
     * label, close button, list, content and dialog tables, preview image) are stored into state
     * so the other methods can toggle them. The title is also kept in state so resetToMain can
     * restore it.
     */
    public final Table buildPanel(String title, final OutfitPanel state) {
        state.title = title;
        final float baseSize = UiHelper.getTileSize(state.game);
        final float itemSize = baseSize * uiScale;
        final float PAD = compact ? 8f : 10f;
        // Header height: the LayoutConfig base width in compact mode, otherwise the game's base
        // tile size.
        final float BORDER_THICK = compact ? LayoutConfig.getBaseWidth() : state.game.tileSizeBase;

        // Width comes from forcedWidth if it is positive, then the host width, then the screen
        // width. Height follows the same order.
        final float hostW = (forcedWidth > 0) ? forcedWidth : (host != null ? host.getWidth() : Gdx.graphics.getWidth());
        final float hostH = (forcedHeight > 0) ? forcedHeight : (host != null ? host.getHeight() : Gdx.graphics.getHeight());

        // No modo compacto o painel ocupa uma fração maior da tela.
        float panelW = compact ? hostW * 0.95f : Math.min(560f, hostW * 0.95f);
        // Non-compact panels are capped at 560 by 510. A 1000 by 600 host gives min(560, 950) =
        // 560 wide and min(510, 570) = 510 tall. Compact mode takes 95% of the width and 90% of
        // the height.
        float panelH = compact ? hostH * 0.90f : Math.min(510f, hostH * 0.95f);
        panelW = Math.round(panelW);
        panelH = Math.round(panelH);
        // The rounded panel width is kept as previewScale because fillGrid derives its column
        // count from it.
        state.previewScale = panelW;

        Table panel = new Table();
        panel.top();

        // ===== BACKGROUND GERAL =====
        if (Assets.questLogBackdrop != null) {
            panel.setBackground(new NinePatchDrawable(Assets.questLogBackdrop));
        } else {
            // With no backdrop asset, a new 1x1 dark grey texture is created for each panel built.
            Pixmap pm = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
            pm.setColor(Color.DARK_GRAY);
            pm.fill();
            panel.setBackground(new TextureRegionDrawable(new TextureRegion(new Texture(pm))));
            pm.dispose();
        }
        // Compact mode reserves bottom padding of 12% of the panel height, never less than PAD. A
        // panel height of 540 gives 64.8.
        panel.pad(PAD, PAD, compact ? Math.max(PAD, panelH * 0.12f) : PAD, PAD);
        panel.setSize(panelW, panelH);

        // ===== HEADER =====
        Table header = new Table();
        if (Assets.headerBackdrop != null) header.setBackground(new NinePatchDrawable(Assets.headerBackdrop));
        header.pad(0);

        // Side buttons are 80% of the header height in compact mode and 102% otherwise.
        float btnH = compact ? BORDER_THICK * 0.8f : BORDER_THICK * 1.02f;
        // proporção da imagem do botão de voltar
        float aspect = 23f / 32f; // fallback consistente
        if (Assets.closeButtonIdle != null) {
            float w = Assets.closeButtonIdle.getWidth();
            // The height is clamped to at least 1 so the aspect division never divides by zero.
            float h = Math.max(1f, Assets.closeButtonIdle.getHeight());
            aspect = w / h;
        }
        // Both side cells get this same width, so the title between them stays centred whether or
        // not the left button is visible. A btnH of 40 with the fallback aspect gives 28.75.
        float gapW = btnH * aspect; // fixa largura lateral independente do texto
        float headerPadX = compact ? 15f : -4f;

        // Botão de fechar usa as imagens de fechar (normal/pressionada)
        TextureRegion closeUp    = regionOf(Assets.backButtonIdle);
        TextureRegion closeDown  = regionOf(Assets.backButtonActive);
        ImageButton.ImageButtonStyle closeStyle = new ImageButton.ImageButtonStyle();
        closeStyle.imageUp = new TextureRegionDrawable(closeUp);
        closeStyle.imageDown = new TextureRegionDrawable(closeDown);
        // This left button starts hidden. selectSlot shows it and resetToMain hides it again, so
        // it appears only while a slot's grid is open. regionOf substitutes a white texture for
        // missing images.
        state.closeButton = new ImageButton(closeStyle);
        state.closeButton.getImage().setScaling(Scaling.fit);
        state.closeButton.getImageCell().pad(0f).expand().fill();
        state.closeButton.setVisible(false);
        state.closeButton.addListener(new ItemClickListener(this, state));
        // The untouchable spacer keeps an actor in the left cell while the button is invisible.
        Actor closeSpacer = new Actor();
        closeSpacer.setTouchable(Touchable.disabled);
        Stack closeStack = new Stack();
        closeStack.add(closeSpacer);
        closeStack.add(state.closeButton);

        // A null title becomes an empty label, and the font is chosen from the title text.
        state.titleLabel = new Label(title != null ? title : "", new Label.LabelStyle(Assets.fontFor(title), Color.WHITE));
        state.titleLabel.setAlignment(Align.center);

        Drawable transparent = transparentDrawable();
        // Seta padrão (ou textura branca quando não houver)
        TextureRegion backRegion = Assets.closeButtonIdle != null
                ? new TextureRegion(Assets.closeButtonIdle) : new TextureRegion(createWhiteTexture());
        // Linear filtering smooths the arrow when it is scaled into its gapW by btnH cell. This
        // changes the filter on the asset texture itself, not on a copy.
        if (backRegion.getTexture() != null) {
            backRegion.getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        }
        TextureRegionDrawable backUp = new TextureRegionDrawable(backRegion);
        // Imagem pressionada (ou a seta padrão)
        TextureRegion backDownRegion = Assets.closeButtonActive != null
                ? new TextureRegion(Assets.closeButtonActive) : backRegion;
        if (backDownRegion.getTexture() != null) {
            backDownRegion.getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        }
        TextureRegionDrawable backDown = new TextureRegionDrawable(backDownRegion);
        ImageButton.ImageButtonStyle backStyle = new ImageButton.ImageButtonStyle();
        backStyle.up   = transparent;
        backStyle.down = transparent;
        backStyle.imageUp   = backUp;
        backStyle.imageDown = backDown;
        ImageButton backButton = new ImageButton(backStyle);
        backButton.getImage().setScaling(Scaling.fit);
        backButton.getImageCell().pad(0f).expand().fill();
        backButton.addListener(new CloseClickListener(this));

        header.add(closeStack).size(gapW, btnH).left().padLeft(headerPadX);
        // minWidth(0) lets the title shrink below its text width instead of pushing the side
        // buttons out.
        header.add(state.titleLabel).expand().fill().center().minWidth(0);
        header.add(backButton).size(gapW, btnH).right().padRight(headerPadX);

        // Barra logo abaixo do header (preview + botão)
        Table actionsBar = new Table();
        if (Assets.listboxHeader != null) actionsBar.setBackground(Assets.listboxHeader);
        float barPadX = compact ? 24f : 8f; // cola nas laterais mantendo padding interno
        float barPadY = compact ? 8f : 6f;
        actionsBar.pad(barPadY, barPadX, barPadY, barPadX);

        state.previewImage = new Image();
        state.previewImage.setScaling(Scaling.fit);
        state.previewImage.setAlign(Align.center);

        // Runs when the save-icon button is tapped. It marks the session as closing and sends the
        // leave request. It then sends command (0, 111) even if the leave send threw an
        // IOException, which is only printed.
        Runnable submitAction = () -> {
            try {
                session.shopClosing = true;
                session.sendLeaveShop();
            } catch (IOException e) {
                e.printStackTrace();
            }

            session.sendCommand(0, 111);
        };

        ImageButton.ImageButtonStyle submitStyle = new ImageButton.ImageButtonStyle();
        Drawable submitBackground = transparentDrawable();
        submitStyle.up = submitBackground;
        submitStyle.down = submitBackground;
        TextureRegion submitRegion = Assets.saveButton != null
                ? new TextureRegion(Assets.saveButton) : new TextureRegion(createWhiteTexture());
        if (submitRegion.getTexture() != null) {
            submitRegion.getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        }
        TextureRegionDrawable submitUp = new TextureRegionDrawable(submitRegion);
        // The pressed image uses the same saveButton texture as the idle one, so the button looks
        // unchanged when pressed.
        TextureRegion submitDownRegion = Assets.saveButton != null
                ? new TextureRegion(Assets.saveButton) : submitRegion;
        if (submitDownRegion.getTexture() != null) {
            submitDownRegion.getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        }
        TextureRegionDrawable submitDown = new TextureRegionDrawable(submitDownRegion);
        submitStyle.imageUp = submitUp;
        submitStyle.imageDown = submitDown;
        ImageButton submitButton = new ImageButton(submitStyle);
        submitButton.getImage().setScaling(Scaling.fit);
        // In non-compact mode the icon fills 92% of the square button, so an itemSize of 48 gives
        // a 44.16 icon.
        float submitImageScale = compact ? 1f : 0.92f;
        submitButton.getImageCell().size(itemSize * submitImageScale, itemSize * submitImageScale).center();
        submitButton.setSize(itemSize, itemSize);
        submitButton.addListener(new RunnableClickListener2(this, submitAction));

        Table pageBar = new Table();
        // The live preview and the submit button sit side by side as squares of itemSize.
        pageBar.add(state.previewImage).size(itemSize, itemSize).padRight(15);
        pageBar.add(submitButton).size(itemSize, itemSize);

        // Aplica no layout original
        actionsBar.add(pageBar).left().expandX();

        // ===== BODY: LISTA DE SLOTS E CONTEÚDO =====
        Stack avatarImageContainer = new Stack();

        // Lista principal
        state.listTable = new Table().top();
        // Slot indices 0 to 3 are given to each row's OptionClickListener together with the
        // translated label. showItems later switches on the open slot's index to choose which
        // piece field to change.
        state.listTable.defaults().growX().space(compact ? 2f : 0f);
        state.listTable.add(buildSlotButton(state, lookupText(state, "id_hair", "Hair"), 0, Assets.outfitHair)).row();
        state.listTable.add(buildSlotButton(state, lookupText(state, "id_head", "Head"), 1, Assets.outfitFace)).row();
        state.listTable.add(buildSlotButton(state, lookupText(state, "id_body", "Body"), 2, Assets.outfitBody)).row();
        state.listTable.add(buildSlotButton(state, lookupText(state, "id_extras", "Misc"), 3, Assets.outfitExtras)).row();

        ScrollPane mainScroll = new ScrollPane(state.listTable);
        // Only vertical scrolling is allowed, and the vertical bar is always shown.
        mainScroll.setScrollingDisabled(true, false);
        mainScroll.setFadeScrollBars(false);
        mainScroll.setForceScroll(false, true);

        // Tabela de itens/cores
        state.contentTable = new Table().top().left();

        ScrollPane dialogScroll = new ScrollPane(state.contentTable);
        dialogScroll.setScrollingDisabled(true, false);
        dialogScroll.setFadeScrollBars(false);
        dialogScroll.setForceScroll(false, true);
        dialogScroll.setOverscroll(false, true);

        state.dialogTable = new Table().top().left();
        state.dialogTable.add(dialogScroll).expand().fill();
        // Hidden until selectSlot opens a slot.
        state.dialogTable.setVisible(false);

        avatarImageContainer.add(mainScroll);
        avatarImageContainer.add(state.dialogTable);

        // ===== FOOTER (Salvar) =====
        Table footerTable = new Table();
        footerTable.bottom();

        Table footerPanel = new Table();
        if (Assets.listboxHeaderDown != null) footerPanel.setBackground(Assets.listboxHeaderDown);
        else if (Assets.listboxHeader != null) footerPanel.setBackground(Assets.listboxHeader);
        Button.ButtonStyle dst = new Button.ButtonStyle();
        dst.up   = new NinePatchDrawable(Assets.defaultButtonIdle);
        // Falls back to the idle patch when no pressed asset exists.
        dst.down = (Assets.defaultButtonActive != null) ? new NinePatchDrawable(Assets.defaultButtonActive) : dst.up;
        Button setOutfitButton = new Button(dst);
        float btnPad = compact ? 0 : 4;
        setOutfitButton.pad(0, btnPad, 0, btnPad);

        // No modo compacto usa a altura do botão quadrado.
        float footerH = compact ? itemSize : state.game.tileSizeBase;

        Label saveLabel = UiHelper.createLabel(lookupText(state, "id_save", "Salvar"), Color.WHITE, false, Align.center);
        saveLabel.setFontScale(1.0f);
        setOutfitButton.add(saveLabel).expandX().fillX().center().minHeight(footerH);
        setOutfitButton.addListener(new SetOutfitClickListener(this, state));

        // Height of the strip above the save button. In compact mode it comes from LayoutConfig
        // rather than the tile size.
        float FOOTER_H = compact ? LayoutConfig.getBaseHeight() : state.game.tileSizeBase;

        footerTable.add(footerPanel).growX().height(FOOTER_H).row();
        footerTable.add(setOutfitButton).growX().height(footerH).row();
        
        panel.add(header).growX().height(BORDER_THICK).row();
        // The actions bar height is one tile plus its top and bottom padding, so a 48 tile with
        // barPadY 6 gives 60.
        panel.add(actionsBar).growX().height((baseSize * uiScale) + (barPadY*2)).row();
        panel.add(avatarImageContainer).grow().row();
        panel.add(footerTable).growX().bottom().row();
        // Draws the first preview from the state's current outfit. If rendering yields nothing,
        // the image stays empty.
        refreshPreview(state);
        return panel;
    }

    /**
     * Returns the panel to the slot list: restores the saved title, hides the left button and
     * swaps the visible body layer. buildPanel must have filled state first.
     */
    static void resetToMain(OutfitPanel state) {
        state.titleLabel.setText(state.title);
        state.closeButton.setVisible(false);
        state.listTable.setVisible(true);
        state.dialogTable.setVisible(false);
    }

    /**
     * Records the slot in selectedIndex, which showColors later uses to return to this slot's item
     * grid, then shows the item grid for index.
     */
    final void selectSlot(OutfitPanel state, int index, String displayName) {
        state.selectedIndex = index;
        state.titleLabel.setText(displayName);
        state.closeButton.setVisible(true);
        state.listTable.setVisible(false);
        state.dialogTable.setVisible(true);
        showItems(state, index);
    }

    /**
     * Builds one slot row from an optional icon square, a left-aligned label and an optional
     * arrow. Returns the Button itself, typed as Table.
     */
    private Table buildSlotButton(final OutfitPanel state, final String title, final int index, Texture icon) {
        Button.ButtonStyle bst = new Button.ButtonStyle();
        bst.up   = new NinePatchDrawable(Assets.defaultButtonIdle);
        bst.down = (Assets.defaultButtonActive != null) ? new NinePatchDrawable(Assets.defaultButtonActive) : bst.up;
        Button button = new Button(bst);
        float btnPad = compact ? 0 : 8;
        button.pad(0, btnPad, 0, btnPad);
        final float ITEM_SIZE = UiHelper.getTileSize(state.game) * uiScale;

        if (icon != null) {
            // Sets linear filtering on the icon texture itself so it scales smoothly into the
            // square.
            icon.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            Button item = new Button(defaultBackground());
            Image img = new Image(new TextureRegionDrawable(new TextureRegion(icon)));
            img.setScaling(Scaling.fit);
            float iconPad = compact ? 8 : 2;
            item.add(img).expand().fill().pad(iconPad).center();
            // The icon frame ignores touches so that presses reach the row button.
            item.setTouchable(Touchable.disabled);
            float leftPad = compact ? 24 : 0;
            button.add(item).size(ITEM_SIZE, ITEM_SIZE).padRight(10).padLeft(leftPad).left();
        }

        Label label = UiHelper.createLabel(title, Color.WHITE, false, Align.left);
        label.setFontScale(1.0f);
        float textPad = compact ? 24 : 8;
        // Without an icon, the label gets its own left padding instead: 24 in compact mode, 8
        // otherwise.
        button.add(label).expandX().fillX().left().minHeight(ITEM_SIZE).padLeft(icon != null ? 0 : textPad);

        if (Assets.listItemArrow != null) {
            Image arrow = new Image(new TextureRegionDrawable(new TextureRegion(Assets.listItemArrow)));
            arrow.setScaling(Scaling.fit);
            // separa o texto da seta indicadora
            float arrowScale = compact ? layoutScale * 1.5f : 1f;
            // In compact mode a layoutScale of 2 gives a 27 by 69 arrow. Otherwise the arrow is
            // always 9 by 23.
            float arrowW = 9f * arrowScale;
            float arrowH = 23f * arrowScale;
            float rightPad = compact ? 16f : 4f;
            button.add(arrow).size(arrowW, arrowH).padRight(rightPad).padLeft(8).right();
        }

        button.addListener(new OptionClickListener(this, state, index, title));
        return button;
    }

    /**
     * Returns fallback when translate throws or returns null or an empty string. A null state or
     * game passes a null language.
     */
    private static String lookupText(OutfitPanel state, String key, String fallback) {
        final String v;
        try {
            v = Assets.translate((state != null && state.game != null) ? state.game.language : null, key);
        } catch (Throwable ignored) {
            return fallback;
        }
        if (v == null || v.isEmpty()) return fallback;
        return v;
    }

    /**
     * Rebuilds contentTable as the item grid for typeIndex. The array from primaryItems is read in
     * groups of three: group id, a middle value that is not read, then item id. A missing list or
     * an empty array shows a "Sem itens." label instead.
     */
    private void showItems(final OutfitPanel state, final int typeIndex) {
        state.contentTable.clearChildren();
        state.contentTable.top().left();

        int[] items = (state.primaryItems != null && state.primaryItems.size() > typeIndex) ? state.primaryItems.get(typeIndex) : null;
        if (items == null || items.length == 0) {
            Label lbl = UiHelper.createLabel("Sem itens.", Color.WHITE, false, Align.left);
            lbl.setFontScale(1.0f);
            state.contentTable.add(lbl).top().left();
            return;
        }

        // Values past the last full group are dropped, so a length of 7 gives 2 tiles.
        int triplets = items.length / 3;

        fillGrid(state, triplets, index -> {
            final int base = index * 3;
            final int groupId = items[base + 0];
            final int itemId = items[base + 2];

            // Each tile renders a copy of the current outfit with only one piece changed, so it
            // shows the whole figure wearing that item without altering state.
            IconSource preview = copyItem(state.toOutfitData());

            // Indices outside 0 to 3 leave the copy unchanged.
            switch (typeIndex) {
                case 0: preview.headId = itemId; break;
                case 1: preview.bodyId = itemId; break;
                case 2: preview.legsId = itemId; break;
                case 3: preview.handsId = itemId; break;
            }

            final Actor content = renderPreview(state, preview);
            return wrapClickable(state, content, () -> {
                switch (typeIndex) {
                    case 0: state.headId = itemId; break;
                    case 1: state.bodyId = itemId; break;
                    case 2: state.legsId = itemId; break;
                    case 3: state.handsId = itemId; break;
                }

                switch (typeIndex) {
                    case 0: state.equippedHead = groupId; break;
                    case 1: state.equippedBody = groupId; break;
                    case 2: state.equippedLegs = groupId; break;
                    case 3: state.equippedHands = groupId; break;
                    default: break;
                }

                refreshPreview(state);
                // After an item is picked, the grid moves to a colour list: 0 goes to colour list
                // 1, 1 to 0, 3 to 4, and any other index (slot 2) to 2.
                int nextColor = (typeIndex == 0) ? 1 : (typeIndex == 1) ? 0 : (typeIndex == 3) ? 4 : 2;
                showColors(state, nextColor, false);
            });
        });

        state.contentTable.invalidateHierarchy();
    }

    /**
     * Rebuilds contentTable as the colour grid for secondaryItems.get(typeIndex), read in pairs of
     * group id and raw colour. fromBody marks the second step of the chain that starts at colour
     * list 2.
     */
    private void showColors(final OutfitPanel state, final int typeIndex, final boolean fromBody) {
        state.contentTable.clearChildren();
        state.contentTable.top().left();

        int[] colors = (state.secondaryItems != null && state.secondaryItems.size() > typeIndex) ? state.secondaryItems.get(typeIndex) : null;
        if (colors == null || colors.length == 0) {
            Label lbl = UiHelper.createLabel("Sem cores.", Color.WHITE, false, Align.left);
            lbl.setFontScale(1.0f);
            state.contentTable.add(lbl).top().left();
            return;
        }

        int pairs = colors.length / 2;

        fillGrid(state, pairs, index -> {
            final int base = index * 2;
            final int groupId = colors[base + 0];
            // The raw value is reordered by swapColorChannels first, so both the preview and the
            // committed field hold the reordered RGB.
            final int colorVal = swapColorChannels(colors[base + 1]);

            IconSource preview = copyItem(state.toOutfitData());
            switch (typeIndex) {
                case 0: preview.color1 = colorVal; break;
                case 1: preview.color2 = colorVal; break;
                case 2: preview.color3 = colorVal; break;
                case 3: preview.color4 = colorVal; break;
                case 4: preview.extraValue = colorVal; break;
            }

            final Actor content = renderPreview(state, preview);
            return wrapClickable(state, content, () -> {
                switch (typeIndex) {
                    case 0: state.feetId = colorVal; break;
                    case 1: state.backId = colorVal; break;
                    case 2: state.faceId = colorVal; break;
                    case 3: state.hairId = colorVal; break;
                    case 4: state.tailId = colorVal; break;
                    default: break;
                }

                switch (typeIndex) {
                    case 0: state.equippedFeet = groupId; break;
                    case 1: state.equippedBack = groupId; break;
                    case 2: state.equippedFace = groupId; break;
                    case 3: state.equippedHair = groupId; break;
                    case 4: state.equippedTail = groupId; break;
                    default: break;
                }

                refreshPreview(state);
                // Colour list 2 leads once to colour list 3, and passing fromBody true on that
                // call stops the chain there. Every other choice returns to the open slot's item
                // grid. For slot 2 the sequence is items, colours 2, colours 3, then items again.
                if (typeIndex == 2 && !fromBody) {
                    showColors(state, 3, true);
                } else {
                    showItems(state, state.selectedIndex);
                }
            });
        });

        state.contentTable.invalidateHierarchy();
    }

    /**
     * Lays out count tiles from factory in rows of a fixed column count and appends the grid to
     * contentTable. The column count is how many ITEM_SIZE tiles with SPACING gaps fit in the
     * width derived from previewScale.
     */
    private void fillGrid(OutfitPanel state, int count, ActorFactory factory) {
        final float baseSize = UiHelper.getTileSize(state.game);
        final float ITEM_SIZE = baseSize * uiScale;
        final float SPACING = UiHelper.getOutlineWidth(baseSize);
        final float MAX_TABLE_W = state.previewScale - (compact ? 24 : 20) - 20f;
        // n tiles need n*ITEM_SIZE + (n-1)*SPACING, which is why one SPACING is added before
        // dividing. A non-compact 560 panel leaves 520, and 48 tiles with spacing 2 give 522/50,
        // which is 10 columns. There is at least one column even when the width is too small.
        final int columns = Math.max(1, (int)((MAX_TABLE_W + SPACING) / (ITEM_SIZE + SPACING)));

        Table grid = new Table();
        grid.top().left();
        grid.defaults().space(SPACING).size(ITEM_SIZE, ITEM_SIZE).top().left();

        for (int i = 0; i < count; i++) {
            grid.add(factory.make(i));
            // Starts a new row after every columns-th tile.
            if ((i + 1) % columns == 0) grid.row();
        }

        state.contentTable.add(grid).top().left().expandX();
    }

    /**
     * Uses the grid idle patch when present, else wraps the default button patch.
     */
    private static Drawable defaultBackground() {
        if (Assets.gridIdlePatch != null) return Assets.gridIdlePatch;
        return new NinePatchDrawable(Assets.defaultButtonIdle);
    }

    /**
     * Wraps content in a square ITEM_SIZE button whose tap runs onTap. Hover looks the same as
     * idle, and the checked state looks like pressed.
     */
    private Actor wrapClickable(OutfitPanel state, Actor content, Runnable onTap) {
        final float ITEM_SIZE = UiHelper.getTileSize(state.game) * uiScale;

        Button.ButtonStyle bst = new Button.ButtonStyle();
        bst.up = defaultBackground();
        bst.over = bst.up;
        bst.down = (Assets.gridActivePatch != null) ? Assets.gridActivePatch : defaultBackground();
        bst.checked = bst.down;

        Button btn = new Button(bst);
        btn.defaults().center();
        btn.add(content).expand().fill().center();
        btn.pack();
        // pack lays out the content first, then setSize forces the square tile size.
        btn.setSize(ITEM_SIZE, ITEM_SIZE);
        btn.addListener(new TapClickListener(this, onTap));

        return btn;
    }

    /**
     * Re-renders the main preview from the state's current outfit. When rendering returns null,
     * the previous drawable stays.
     */
    private static void refreshPreview(OutfitPanel state) {
        IconSource preview = state.toOutfitData();
        Image image = renderPreview(state, preview);
        if (image != null) {
            state.previewImage.setDrawable(image.getDrawable());
            state.previewImage.invalidateHierarchy();
        }
    }

    /**
     * Renders the outfit to a new texture and wraps it in a fit-scaled Image. Returns null when
     * isGlConstant holds for unitKey, when all four piece ids are zero, or when anything throws,
     * which is logged.
     */
    private static Image renderPreview(OutfitPanel state, IconSource data) {
        try {
            if (UiHelper.isGlConstant(data.unitKey)) return null;

            // Sem nenhuma peça não há o que desenhar
            if ((data.headId | data.bodyId | data.legsId | data.handsId) == 0) return null;

            // Each colour is cut to its low 24 bits, and black becomes white before it reaches the
            // sprite.
            int color1 = toOpaqueRgb(data.color1);
            int color2 = toOpaqueRgb(data.color2);
            int color3 = toOpaqueRgb(data.color3);
            int color4 = toOpaqueRgb(data.color4);
            int tailColor = toOpaqueRgb(data.extraValue);

            SpriteActor sprite = new SpriteActor(state.game);
            sprite.setKeys(data.auxKey,
                           data.unitKey,
                           data.headId, data.bodyId, data.legsId, data.handsId,
                           color1, color2, color3, color4, tailColor);

            // Each call creates a new texture, which is passed to Dialogs.registerTexture below.
            Texture texture = sprite.renderToTexture();
            texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            TextureRegion region = new TextureRegion(texture);
            TextureRegionDrawable drawable = new TextureRegionDrawable(region);

            // Registra a textura no rastreador compartilhado
            Dialogs.registerTexture(texture);

            Image preview = new Image(drawable);
            preview.setScaling(Scaling.fit);
            return preview;
        } catch (Throwable t) {
            Gdx.app.error("OutfitShop0", "OutfitShop0 preview fail", t);
        }
        return null;
    }



    /**
     * Shared by every instance and filled on first use by transparentDrawable.
     */
    private static Drawable transparentCache;

    /**
     * Builds a 1x1 fully transparent texture once, then returns the same drawable on later calls.
     */
    private static Drawable transparentDrawable() {
        if (transparentCache != null) return transparentCache;
        Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixmap.setColor(0, 0, 0, 0f);
        pixmap.fill();
        Texture texture = new Texture(pixmap);
        pixmap.dispose();
        transparentCache = new TextureRegionDrawable(new TextureRegion(texture));
        return transparentCache;
    }

    /**
     * Reverses the order of the upper three bytes into an RGB value; falls back to
     * the low 24 bits, then to white.
     */
    public static int swapColorChannels(int rgba) {
        // For example, 0x11223344 gives top 0x11, high 0x22 and mid 0x33, and the method returns
        // 0x332211. The lowest byte is not used unless the fallback below applies.
        int top = (rgba >>> 24) & 0xFF;
        int high = (rgba >>> 16) & 0xFF;
        int mid = (rgba >>> 8) & 0xFF;

        int rgb = (mid << 16) | (high << 8) | top;
        // If the top three bytes are all zero, the low 24 bits are used as they are, so 0x000000AB
        // returns 0xAB.
        if (rgb == 0 && (rgba & 0xFFFFFF) != 0) rgb = rgba & 0xFFFFFF;

        // Only an input of 0 reaches this point with rgb still zero, and it becomes white.
        if (rgb == 0) rgb = 0xFFFFFF;
        return rgb;
    }

    /**
     * Drops the top byte and maps black to white. 0xFF000000 becomes 0 and then 0xFFFFFF, while
     * 0x80123456 becomes 0x123456. No alpha is added.
     */
    private static int toOpaqueRgb(int value) {
        value &= 0xFFFFFF;
        return value == 0 ? 0xFFFFFF : value;
    }

    /**
     * Builds a new IconSource from all eleven fields, so a preview can change one field without
     * touching the source object.
     */
    private static IconSource copyItem(IconSource source) {
        return new IconSource(
            source.auxKey,
            source.unitKey,
            source.headId,
            source.bodyId,
            source.legsId,
            source.handsId,
            source.color1,
            source.color2,
            source.color3,
            source.color4,
            source.extraValue
        );
    }

    /**
     * A missing texture gets a new 1x1 white texture on every call.
     */
    private static TextureRegion regionOf(Texture tex) {
        return (tex != null) ? new TextureRegion(tex) : new TextureRegion(createWhiteTexture());
    }

    /**
     * Creates a fresh 1x1 white texture. The pixmap is disposed once the texture has been built
     * from it, but the texture itself is left to the caller.
     */
    private static Texture createWhiteTexture() {
        Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixmap.setColor(Color.WHITE);
        pixmap.fill();
        Texture texture = new Texture(pixmap);
        pixmap.dispose();
        return texture;
    }
}
