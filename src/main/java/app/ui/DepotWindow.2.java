package app.ui;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Chat panel with four per-mode histories, the status slot row under anchorImage2, back-button
 * handling and logout.
 */
public class DepotWindow {

    // -----------------------------------------------------------------------
    // Referências ao contexto
    // -----------------------------------------------------------------------
    public final ClientGame context;
    protected final LayoutConfig     config;
    protected final Stage stage;
    protected final ChatState connection;
    protected final ChatLog chatLog;
    protected final Map itemMap;

    protected boolean compact = false;

    protected final float slotSpacing = 2f;
    protected final float slotPadding = 10f;
    protected final ImageButton[] slotButtons = new ImageButton[9];
    protected ImageButton centerButton;
    protected final Drawable[] extraDrawables = new Drawable[2];
    protected Group menuGroup;
    protected Label titleLabel;
    protected Image anchorImage2;
    protected EmoteBar emoteBar;

    protected Label countLabelA;
    protected final float fadeStep = 0.10f;

    protected Table chatTable;
    protected Image iconImage;
    protected Image globalIcon;
    protected Image guildIcon;
    protected Image background;
    protected Image bottomLabelImage;

    protected final float defaultWidth  = Assets.statusMonster.getWidth();
    protected final float defaultHeight = Assets.statusMonster.getHeight();
    protected Image backgroundImage2;
    protected Image closeImage;
    protected float logOffsetX;
    protected float logOffsetY;
    protected Image highlight;
    protected float cardWidth;
    protected Group chatPanel2;
    protected ImageButton fillButton;
    protected ScrollPane listPane;
    protected Table logTable;
    protected ScrollPane buttonScroll;
    protected Image cursorPreviewA;
    protected Image cursorPreviewB;

    private final Vector2 dragStart = new Vector2();

    // -----------------------------------------------------------------------
    // Dados de chat
    // -----------------------------------------------------------------------
    protected ChatMode chatMode = ChatMode.LOCAL;
    protected List localHistory   = new ArrayList<>();
    protected List privateHistory = new ArrayList<>();
    protected List guildHistory   = new ArrayList<>();
    protected List globalHistory  = new ArrayList<>();

    // -----------------------------------------------------------------------
    // Campo de entrada de texto
    // -----------------------------------------------------------------------
    protected TextField inputField;
    protected TextField.TextFieldStyle fieldStyle;
    protected TextField.TextFieldStyle focusFieldStyle;
    protected boolean awaitingName = false;
    protected String label    = null;
    protected Label privateTitle;
    protected Container privatePanel;
    protected Stack inputStack;
    protected Label inputPrompt;
    protected boolean dirty2 = false;

    // -----------------------------------------------------------------------
    // Containers de slots de status
    // -----------------------------------------------------------------------
    public final List slotContainers = new ArrayList<>();
    protected Actor backdrop2;

    // -----------------------------------------------------------------------
    // Estado
    // -----------------------------------------------------------------------
    protected boolean actionPending = false;
    protected Runnable onDone;
    private boolean logoutPending = false;
    protected boolean locked = false;
    protected boolean dialogOpen = false;

    /**
     * Trata o botão "voltar". Retorna true quando o evento foi consumido.
     */
    public final boolean handleBack() {
        // A locked window with an open dialog swallows back. Otherwise each press closes only the
        // first open layer in this order, and every branch returns true so nothing else reacts to
        // the same press.
        if (locked && dialogOpen) return true;
        if (isMinimapVisible())  { hideMinimap();  return true; }
        if (isShown())           { leaveShop();    return true; }
        if (menuGroup != null)   { hidePopup();    return true; }
        // onDone runs once per pending action. The flag is cleared, but onDone itself is kept.
        if (actionPending) {
            if (onDone != null) onDone.run();
            actionPending = false;
            return true;
        }
        if (Dialogs.isOpen())    { Dialogs.dismiss(); return true; }
        return false;
    }

    protected final void confirmLogout() {
        MenuBuilder builder = Dialogs.newMenuBuilder(config);
        builder.title = Assets.translate(config.language, "id_sure_header");
        MenuBuilder withSummary = builder.setSummary(Assets.translate(config.language, "id_sure_save_and_logout_text"));
        withSummary.autoClose = false;
        // Logout runs only from the yes button. autoClose is set on the builder returned by
        // setSummary.
        MenuDialog confirm = withSummary.setButtons(Assets.translate(config.language, "id_yes"),
                Assets.translate(config.language, "id_no"),
                this::doLogout, null)
            .build();
        Dialogs.show(stage, confirm);
    }

    private void doLogout() {
        // Makes logout one-shot. The flag is never cleared here, so later confirmations do
        // nothing.
        if (logoutPending) return;
        logoutPending = true;
        Dialogs.reset();
        try {
            if (connection != null) {
                // The cache is flushed and reset before opcode 20 is sent, and only when a
                // connection exists.
                SessionCache.flush();
                SessionCache.reset();
                PacketWriter packet = new PacketWriter();
                packet.writeOpcode(20);
                connection.send(packet.toBytes());
            }
        }
        catch (IOException e) { Gdx.app.error("Net", "Falha ao enviar logout", e); }
        // Disconnect is attempted even if the send failed. Any exception is swallowed so the
        // screen switch below still runs.
        try { if (connection != null) connection.disconnect(); } catch (Exception ignored) {}
        // The screen change is posted to the render thread instead of being done inside the dialog
        // callback.
        Gdx.app.postRunnable(() -> context.setScreen(new MenuScreen(context)));
        Gdx.app.postRunnable(() -> context.setScreen(new MenuScreen(context)));
    }

    // -----------------------------------------------------------------------
    // Flags de status
    // -----------------------------------------------------------------------
    public final void applyStatusFlags(int flags) {
        // Atualiza os slots de status
        setSlotFromFlags(0, flags, 8, 12);
        // Slot 0 shows frame 12 when bit 8 is set. Slot 2 shows frame 6 when bit 256 is set.
        setSlotFromFlags(2, flags, 256,    6);
        // ambos os bits -> ícone combinado (índice 5)
        boolean  hasted   = (flags & 0x40) != 0;
        boolean  pzStatus = (flags & 0x80) != 0;
        if (hasted && pzStatus)
            setSlotIcon(3, true, 5);
        else if (hasted)
            setSlotIcon(3, true, 3);
        else if (pzStatus)
            setSlotIcon(3, true, 4);
        else
            setSlotIcon(3, false, -1);

        // oculta o slot 1 (fora do modo compacto) e o slot 4
        if (!compact && slotContainers.size() > 1)
            ((Container) slotContainers.get(1)).setVisible(false);
        if (slotContainers.size() > 4)
            ((Container) slotContainers.get(4)).setVisible(false);

        // emote bar
        boolean hasEmote = (flags & 0x10) != 0;
        if (emoteBar != null) {
            emoteBar.setVisible(hasEmote);
            if (hasEmote) emoteBar.toFront();
        }

        // ícone de status
        int    iconFrame = -1;
        final int finalFlags = flags;
        // The first set bit in this order wins: 0x200, then 2, then 4, then 1. For example, flags
        // 0x206 gives frame 7 and flags 0x6 gives frame 2.
        if      ((finalFlags & 0x200) != 0) iconFrame = 7;
        else if ((finalFlags & 2)     != 0) iconFrame = 2;
        else if ((finalFlags & 4)     != 0) iconFrame = 1;
        else if ((finalFlags & 1)     != 0) iconFrame = 0;

        if (iconImage != null) {
            // An out-of-range frame hides the icon instead of indexing past the array.
            if (iconFrame != -1 && iconFrame < Assets.statusIconFrames.length) {
                iconImage.setDrawable(new TextureRegionDrawable(Assets.statusIconFrames[iconFrame]));
                iconImage.setVisible(true);
            } else {
                iconImage.setDrawable(null);
                iconImage.setVisible(false);
            }
        }
        // Compact mode shows the same frame in slot 1 as well.
        if (compact && slotContainers.size() > 1) {
            Container slotC = (Container) slotContainers.get(1);
            Image slotImg   = (Image) slotC.getActor();
            if (iconFrame != -1 && iconFrame < Assets.statusIconFrames.length) {
                slotImg.setDrawable(new TextureRegionDrawable(Assets.statusIconFrames[iconFrame]));
                slotImg.setSize(23, 23);
                slotC.setVisible(true);
            } else {
                slotImg.setDrawable(null);
                slotC.setVisible(false);
            }
        }
        // These read the same bits 0x02 and 0x01 used for the icon frame. Flags 0x03 sets both
        // config values true and picks frame 2.
        if (config != null) config.fullscreen = (flags & 0x02) != 0;
        if (config != null) config.vsyncEnabled = (flags & 0x01) != 0;

        // Relayout runs after all visibility changes so hidden slots leave no gap.
        layoutSlots();
    }

    private void setSlotFromFlags(int index, int flags, int flagBit, int frameIdx) {
        setSlotIcon(index, (flags & flagBit) != 0, frameIdx);
    }

    private void setSlotIcon(int index, boolean active, int frameIdx) {
        // Indexes past the created containers are ignored.
        if (index >= slotContainers.size()) return;
        Container slotC = (Container) slotContainers.get(index);
        Image  img   = (Image) slotC.getActor();
        // Inactive slots change visibility only and keep their previous drawable.
        if (active && frameIdx >= 0 && frameIdx < Assets.statusIconFrames.length) {
            TextureRegion tr = Assets.statusIconFrames[frameIdx];
            img.setDrawable(new TextureRegionDrawable(tr));
            img.setSize(23, 23);
        }
        slotC.setVisible(active);
    }

    protected void layoutSlots() {
        if (anchorImage2 == null) return;
        // Slots sit one row (27) plus spacing below the anchor. Each visible slot advances x by
        // 29. With an anchor x of 100, the slots land at 106, 135, 164.
        float slotY = anchorImage2.getY() - 27 - slotSpacing;
        float curX  = anchorImage2.getX() + 6f;
        for (Container c : (List<Container>) slotContainers) {
            // Hidden or null containers take no space, which packs the visible ones left.
            if (c == null || !c.isVisible()) continue;
            c.setPosition(curX, slotY);
            curX += 27 + slotSpacing;
        }
    }

    // -----------------------------------------------------------------------
    // Mensagens de chat
    // -----------------------------------------------------------------------
    public void addLocalMessage(String msg) {
        // Each history holds at most 25 lines. On overflow the oldest line is dropped and the
        // visible log is rebuilt, so the removed label disappears too. Below the cap only one
        // label is appended. The other three modes follow the same rule.
        String formatted = formatChatPrefix(msg, ChatMode.LOCAL);
        localHistory.add(formatted);
        if (localHistory.size() > 25) {
            localHistory.remove(0);
            if (chatMode == ChatMode.LOCAL) rebuildLog();
        } else if (chatMode == ChatMode.LOCAL) {
            appendLogLabel(formatted);
        }
    }

    public void addPrivateMessage(String msg) {
        String formatted = formatChatPrefix(msg, ChatMode.PRIVATE);
        privateHistory.add(formatted);
        if (privateHistory.size() > 25) {
            privateHistory.remove(0);
            if (chatMode == ChatMode.PRIVATE) rebuildLog();
        } else if (chatMode == ChatMode.PRIVATE) {
            appendLogLabel(formatted);
        }
    }

    public void addGuildMessage(String msg) {
        String formatted = formatChatPrefix(msg, ChatMode.GUILD);
        guildHistory.add(formatted);
        if (guildHistory.size() > 25) {
            guildHistory.remove(0);
            if (chatMode == ChatMode.GUILD) rebuildLog();
        } else if (chatMode == ChatMode.GUILD) {
            appendLogLabel(formatted);
        }
    }

    public void addGlobalMessage(String msg) {
        String formatted = formatChatPrefix(msg, ChatMode.GLOBAL);
        globalHistory.add(formatted);
        if (globalHistory.size() > 25) {
            globalHistory.remove(0);
            if (chatMode == ChatMode.GLOBAL) rebuildLog();
        } else if (chatMode == ChatMode.GLOBAL) {
            appendLogLabel(formatted);
        }
    }

    private void appendLogLabel(String msg) {
        if (logTable == null) return;
        Label lbl = UiHelper.createLabel(msg, Color.WHITE, true, Align.left);
        // Markup is enabled on the style's font data so color tags in msg are parsed. The text is
        // set again afterwards so it is laid out with tags interpreted.
        lbl.getStyle().font.getData().markupEnabled = true;
        lbl.setText(msg);
        lbl.setWrap(true);
        lbl.setAlignment(Align.left);
        // The wrap width leaves 25 px of the pane free. A 300 px pane gives 275 px labels.
        logTable.add(lbl).width(listPane.getWidth() - 25f).expandX().fillX().left().padBottom(2f).row();
        logTable.layout();

        // Auto-scroll happens only when the view is already within the last 5%. Otherwise the
        // reader's position is kept.
        if (listPane.getScrollPercentY() >= 0.95f) {
            listPane.layout();
            listPane.setScrollPercentY(1f);
        }
    }

    public final void sendInput(String msg) {
        // Markup tags such as [#ff0000] or [RED] are stripped, so "[RED]hi" becomes "hi". Text
        // that is empty after trimming and stripping sends nothing and leaves the field as is.
        String text = msg.trim().replaceAll("\\[(#[0-9a-fA-F]{6}|[a-zA-Z]+)\\]", "");
        if (text.isEmpty()) return;

        // While awaiting a name, the submission becomes the private recipient, cut to 15
        // characters, and nothing is sent.
        if (chatMode == ChatMode.PRIVATE && awaitingName) {
            if (text.length() > 15) text = text.substring(0, 15);
            this.label    = text;
            this.awaitingName = false;
            Assets.setLabelText(privateTitle, Assets.translate(config.language, "id_chat_with") + ": " + label);
            updatePrivatePanel();
            layoutPanel(stage.getWidth(), stage.getHeight());
            inputField.setText("");
            refreshPrompt();
            updatePromptVisibility();
            stage.setKeyboardFocus(inputField);
            return;
        }

        // Private mode with no recipient switches to name entry and discards the typed text.
        if (chatMode == ChatMode.PRIVATE && (label == null || label.trim().isEmpty())) {
            this.awaitingName = true;
            inputField.setText("");
            refreshPrompt();
            updatePromptVisibility();
            updatePrivatePanel();
            stage.setKeyboardFocus(inputField);
            return;
        }

        // Every mode echoes the line locally, prefixed with config.lastServer, before sending.
        // Send failures are swallowed, so the echo stays either way.
        switch (chatMode) {
            case GLOBAL:
                addGlobalMessage(config.lastServer + ": " + text);
                try { connection.sendChat("World", text); } catch (Exception ignored) {}
                break;
            case LOCAL: {
                addLocalMessage(config.lastServer + ": " + text);
                try {
                    PacketWriter packet = new PacketWriter();
                    packet.writeOpcode(150);
                    packet.writeString(text);
                    connection.send(packet.toBytes());
                    // chatLog is only updated when the local packet was sent without an exception.
                    chatLog.addMessage(config.lastServer, text, 0); } catch (Exception ignored) {}
                break;
            }
            case PRIVATE:
                addPrivateMessage(config.lastServer + ": " + text);
                try { connection.sendChat(this.label, text); } catch (Exception ignored) {}
                break;
            case GUILD: {
                addGuildMessage(config.lastServer + ": " + text);
                try { connection.sendChat("*g", text); } catch (Exception ignored) {}
                break;
            }
        }

        inputField.setText("");
        refreshPrompt();
        updatePromptVisibility();
        stage.setKeyboardFocus(inputField);
    }

    // -----------------------------------------------------------------------
    // Helpers de UI genéricos
    // -----------------------------------------------------------------------
    static boolean isDescendant(Actor actor, Actor potentialAncestor) {
        // An actor counts as its own descendant.
        if (actor == null || potentialAncestor == null) return false;
        Actor curr = actor;
        while (curr != null) {
            if (curr == potentialAncestor) return true;
            curr = curr.getParent();
        }
        return false;
    }

    // -----------------------------------------------------------------------
    // Texto de instrução do campo de entrada
    // -----------------------------------------------------------------------
    protected final void refreshPrompt() {
        if (inputPrompt == null) return;
        String text = (chatMode == ChatMode.PRIVATE && awaitingName)
            ? Assets.translate(config.language, "id_enter_name")
            : Assets.translate(config.language, "id_enter_message");
        Assets.setLabelText(inputPrompt, text);
        if (inputField != null) {
            inputField.setMessageText(text);
            inputField.invalidate();
        }
        // The prompt text may need a different font, so the input style is rechecked.
        updateInputStyle();
    }

    // -----------------------------------------------------------------------
    // Log de chat visível?
    // -----------------------------------------------------------------------
    public final boolean isLogVisible() {
        return (chatPanel2 != null && chatPanel2.isVisible());
    }

    final void updateInputStyle() {
        if (inputField == null || fieldStyle == null || focusFieldStyle == null) return;

        String text = inputField.getText();
        if (text == null) text = "";
        String hint = inputPrompt != null ? inputPrompt.getText().toString() : "";
        if (hint == null) hint = "";
        // The font is chosen from the typed text, or from the hint when the field is empty.
        String txt = !text.isEmpty() ? text : hint;

        BitmapFont font = Assets.fontFor(txt);

        boolean changed = false;
        // Styles are copied, not mutated, so other widgets holding the old style objects are
        // unaffected. setStyle runs only when a font actually changed.
        if (fieldStyle.font != font || fieldStyle.messageFont != font) {
            TextField.TextFieldStyle s1 = new TextField.TextFieldStyle(fieldStyle);
            s1.font        = font;
            s1.messageFont = font;
            fieldStyle     = s1;
            changed        = true;
        }
        if (focusFieldStyle.font != font || focusFieldStyle.messageFont != font) {
            TextField.TextFieldStyle s2 = new TextField.TextFieldStyle(focusFieldStyle);
            s2.font        = font;
            s2.messageFont = font;
            focusFieldStyle = s2;
            changed         = true;
        }

        if (changed) {
            // The applied style matches the current focus state.
            inputField.setStyle(inputField.hasKeyboardFocus() ? focusFieldStyle : fieldStyle);
            inputField.invalidate();
        }
    }

    protected void updatePromptVisibility() {
        if (inputPrompt == null || inputField == null) return;
        inputPrompt.setVisible(inputField.getText().isEmpty());
    }

    protected void updateScrollArrows() {
        if (cursorPreviewA == null || cursorPreviewB == null || buttonScroll == null) return;
        if (!chatPanel2.isVisible() || !buttonScroll.isVisible()) {
            cursorPreviewA.setVisible(false);
            cursorPreviewB.setVisible(false);
            return;
        }
        // A max scroll of 1 px or less means the content fits, so no arrows are shown.
        if (buttonScroll.getMaxY() <= 1f) {
            cursorPreviewA.setVisible(false);
            cursorPreviewB.setVisible(false);
            return;
        }
        // Exactly one arrow is visible: A while content remains below, B once the bottom edge is
        // reached.
        boolean atBottom = buttonScroll.isBottomEdge();
        cursorPreviewA.setVisible(!atBottom);
        cursorPreviewB.setVisible(atBottom);
        float scaledH = buttonScroll.getHeight() * buttonScroll.getScaleY();
        float arrowW  = cursorPreviewA.getWidth();
        float arrowH  = cursorPreviewA.getHeight();

        // centraliza as setas em relação ao widget da rolagem, se houver
        float labelCenterX;
        Actor channelLabel = buttonScroll.getWidget();
        if (channelLabel != null) {
            // dragStart is reused as scratch to map the widget's horizontal center into chatPanel2
            // coordinates without allocating.
            dragStart.set(channelLabel.getWidth() / 2f, 0);
            channelLabel.localToStageCoordinates(dragStart);
            chatPanel2.stageToLocalCoordinates(dragStart);
            labelCenterX = dragStart.x - (arrowW / 2f);
        } else {
            labelCenterX = buttonScroll.getX()
                + ((buttonScroll.getWidth() * buttonScroll.getScaleX()) - arrowW) / 2f;
        }

        // Positions are rounded to whole pixels. A sits 1 px above the pane bottom and B sits 1 px
        // below its scaled top.
        cursorPreviewA.setPosition(Math.round(labelCenterX), Math.round(buttonScroll.getY() + 1f));
        cursorPreviewB.setPosition(Math.round(labelCenterX), Math.round(buttonScroll.getY() + scaledH - arrowH - 1f));
        cursorPreviewA.toFront();
        cursorPreviewB.toFront();
    }

    // -----------------------------------------------------------------------
    // Chat / entrada de texto
    // -----------------------------------------------------------------------
    public void openPrivateChat(String player) {
        if (!chatPanel2.isVisible()) chatPanel2.setVisible(true);
        this.chatMode = ChatMode.PRIVATE;
        this.fillButton.setChecked(true);
        this.label = player;
        this.privateTitle.setText(Assets.translate(config.language, "id_chat_with") + ": " + player);
        // The log is rebuilt from the private history because the mode just changed.
        rebuildLog();
        this.awaitingName = false;
        inputField.setText("");
        inputStack.setVisible(true);
        inputField.setVisible(true);
        inputField.setDisabled(false);
        refreshPrompt();
        updatePromptVisibility();
        updatePrivatePanel();
        stage.setKeyboardFocus(inputField);
        // Marks input as open so a later showChat restores it.
        dirty2 = true;
    }

    final void rebuildLog() {
        // Labels are cleared first, so the rebuild never duplicates lines. Unknown modes fall back
        // to local history.
        logTable.clear();
        List src;
        switch (chatMode) {
            case LOCAL:   src = localHistory;   break;
            case PRIVATE: src = privateHistory; break;
            case GUILD:   src = guildHistory;   break;
            case GLOBAL:  src = globalHistory;  break;
            default:      src = localHistory;   break;
        }
        for (Object o : src) appendLogLabel((String) o);
        logTable.pack();
        listPane.layout();
        // Scrolling to the end happens after layout so the maximum scroll is current.
        listPane.setScrollPercentY(1f);
        listPane.updateVisualScroll();
    }

    public void showChat() {
        chatPanel2.setVisible(true);
        rebuildLog();
        if (dirty2) {
            inputStack.setVisible(true);
            inputField.setVisible(true);
            inputField.setDisabled(false);
            stage.setKeyboardFocus(inputField);
        } else {
            inputStack.setVisible(false);
            // The field stays visible but disabled. Hiding inputStack is what removes it from
            // view.
            inputField.setVisible(true);
            inputField.setDisabled(true);
            stage.setKeyboardFocus(null);
        }
        refreshPrompt();
        updatePromptVisibility();
        updatePrivatePanel();
        layoutPanel(stage.getWidth(), stage.getHeight());
    }

    public void hideChat() {
        if (!chatPanel2.isVisible() && !inputStack.isVisible()) return;
        // Records whether input was open so showChat can restore the same state.
        dirty2 = inputStack.isVisible();
        chatPanel2.setVisible(false);
        inputStack.setVisible(false);
        inputField.setVisible(true);
        inputField.setDisabled(true);
        stage.setKeyboardFocus(null);
        refreshPrompt();
        updatePromptVisibility();
        updatePrivatePanel();
    }

    protected void focusInput() {
        activateInput();
    }

    public void activateInput() {
        inputStack.setVisible(true);
        inputField.setVisible(true);
        inputField.setDisabled(false);
        refreshPrompt();
        updatePromptVisibility();
        updatePrivatePanel();
        stage.setKeyboardFocus(inputField);
        dirty2 = true;
        layoutPanel(stage.getWidth(), stage.getHeight());
    }

    public void deactivateInput() {
        stage.setKeyboardFocus(null);
        inputStack.setVisible(false);
        inputField.setVisible(true);
        inputField.setDisabled(true);
        dirty2 = false;
        refreshPrompt();
        updatePromptVisibility();
        updatePrivatePanel();
    }

    protected void updatePrivatePanel() {
        // The recipient panel shows only with visible input, private mode, and a recipient set
        // with no pending name entry.
        boolean show = (inputStack != null && inputStack.isVisible())
            && chatMode == ChatMode.PRIVATE
            && (label != null && !awaitingName);
        if (privatePanel != null) privatePanel.setVisible(show);
    }

    // -----------------------------------------------------------------------
    // Menu principal
    // -----------------------------------------------------------------------
    final void showMenu() {
        MenuBuilder builder = Dialogs.newMenuBuilder(config);
        builder.title = Assets.translate(config.language, "id_showmenu_tooltip");
        builder.autoClose = true;
        // Items 1–3 send request codes 0x0D–0x0F. Items 4 and 5 open the options and the logout
        // confirmation.
        MenuDialog dialog = builder
            .addAction(1, Assets.translate(config.language, "id_premium"), 617, () -> connection.sendRequest(0, 0x0D))
            .addAction(2, Assets.translate(config.language, "id_characterinfo"), 528, () -> connection.sendRequest(0, 0x0E))
            .addAction(3, Assets.translate(config.language, "id_support"), 616, () -> connection.sendRequest(0, 0x0F))
            .addActionOption(4, Assets.translate(config.language, "id_options"), 606, () -> buildOptions())
            .addActionOption(5, Assets.translate(config.language, "id_logout"), 618, () -> confirmLogout())
            .build();
        Dialogs.show(stage, dialog);
    }

}
