package app.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Scaling;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

public class DepotWindow {

    // Current world and layout configuration
    private World world;
    protected final LayoutConfig config;

    // Dependencies
    protected final Stage stage;
    protected final ChatState connection;
    protected final Map itemMap;

    // Slot buttons and icons in the depot grid
    protected final ImageButton[] slotButtons = new ImageButton[9];
    protected final ImageButton[] arrowButtons = new ImageButton[2];
    protected final Stack[] slotStacks = new Stack[7];  // 表示用Stack
    protected final Image[] bagIcons = new Image[7];
    protected final Drawable[] defaultUpImages = new Drawable[9];
    protected final Drawable[] defaultDownImages = new Drawable[9];
    protected final int[] slotIds = new int[16];
    protected final int[] extraItems = new int[2];
    protected final Drawable[] extraDrawables = new Drawable[2];

    protected Group menuGroup;
    // ポップアップを開いたスロット番号
    public int popupSlot = 0;

    // ポップアップ中のボタン（元の見た目に戻すためのキャッシュ）
    protected ImageButton pressedButton;
    protected Drawable savedUp;
    protected Drawable savedDown;

    protected Image popupIcon;

    // その他UI
    protected Image anchorImage2;
    protected Image fillBar; // MPバー
    protected Image leftBar; // HPバー
    protected Label countLabelA; // HP数値
    protected Label countLabelB; // MP数値
    protected Label levelLabel; // レベル
    public int countA = 0; // 現在のHP（インスタンスフィールド）
    /**
     * maxA starts at 1, so setProgressA divides by a nonzero value before the first
     * updateCounters.
     */
    public int maxA = 1; // 最大HP（インスタンスフィールド）
    protected int countB = 0; // 現在のMP（インスタンスフィールド）
    protected int max = 1; // 最大MP（インスタンスフィールド）
    protected Table infoTable;
    protected Table chatTable;
    protected Image guildIcon;
    protected Label leftValue;
    protected Label rightValue;
    protected Group bottomGroup;
    protected Image bottomLabelImage;
    protected Label footerLabel;
    protected Image cursorImage;
    protected Image backgroundImage2;
    protected Image playerMarker;
    protected TextureRegionDrawable mapDrawable;

    protected boolean dirty = false;
    protected ImageButton anchor;
    protected float cardWidth, cardHeight;
    protected ChatMode chatMode = ChatMode.LOCAL;
    protected List guildHistory = new ArrayList();
    protected boolean locked = false;

    

    // スロットのポップアップメニューを表示
    final void showSlotPopup(int slot, float x, float y) {
        if (isShown())
            return;
        if (this.menuGroup != null)
            this.hidePopup();
        int idx;
        int grp;
        // Slots 101-102 index extraItems at 0-1, and every other slot indexes slotIds at slot-1.
        // Together with the checks below, only slots 1-16 and 101-102 get past this point.
        if ((grp = (slot >= 101 && slot <= 102) ? 1 : 0) != 0) {
            idx = slot - 101;
        }
        else {
            idx = slot - 1;
        }
        if (idx < 0)
            return;
        if (grp != 0 ? idx >= this.extraItems.length : idx >= this.slotIds.length)
            return;
        boolean occupied = grp != 0 ? this.extraItems[idx] != 0 : this.slotIds[idx] != 0;
        // An empty slot gets the single take button instead, and only when the current cell holds
        // a unit.
        if (!occupied) {
            // 空きスロット: 単独ボタンのポップアップを表示
            if (!this.hasUnit())
                return;
            this.showPlainPopup(slot, x, y);
            return;
        }
        this.menuGroup = new Group();
        this.popupSlot = slot;
        this.stage.addActor(this.menuGroup);
        this.menuGroup.toFront();
        this.menuGroup.setTouchable(Touchable.enabled);
        // Any highlight left from an earlier popup is restored first. Otherwise savedUp and
        // savedDown would capture the active patch and the original look would be lost.
        if (this.pressedButton != null) {
            this.pressedButton.getStyle().up = this.savedUp;
            this.pressedButton.getStyle().down = this.savedDown;
            this.pressedButton = null;
            this.savedUp = null;
            this.savedDown = null;
        }
        ImageButton slotActor = null;
        int s = slot;
        // Slots 1-9 map to slotButtons, 10-16 to the first ImageButton inside slotStacks, and
        // 101-102 to arrowButtons. When no button is found, nothing is highlighted.
        if (s > 0 && s <= 9) {
            slotActor = this.slotButtons[s - 1];
        } else if (s >= 10 && s <= 16) {
            int bi = s - 10;
            if (bi >= 0 && bi < this.slotStacks.length) {
                Stack stackActor = this.slotStacks[bi];
                ImageButton child = null;
                Iterator it = stackActor.getChildren().iterator();
                while (it.hasNext()) {
                    Actor actor = (Actor)it.next();
                    if (!(actor instanceof ImageButton))
                        continue;
                    child = (ImageButton)actor;
                    break;
                }
                if (child != null) {
                    slotActor = child;
                }
            }
        } else if (s < 101 || s > 102) {
            slotActor = null; // 不正なslot番号
        } else {
            int ai = s - 101;
            slotActor = ai >= 0 && ai < this.arrowButtons.length ? this.arrowButtons[ai] : null;
        }
        // The original styles are cached here so hidePopup can put them back.
        if (slotActor != null) {
            this.pressedButton = slotActor;
            this.savedUp = this.pressedButton.getStyle().up;
            this.savedDown = this.pressedButton.getStyle().down;
            this.pressedButton.getStyle().up = Assets.gridActivePatch;
            this.pressedButton.getStyle().down = Assets.gridActivePatch;
        }
        boolean isAndroid = Gdx.app.getType() == Application.ApplicationType.Android;
        float scale = isAndroid ? this.config.densityScale : 1.0f;
        float cell = this.config.tileSize * scale;
        float stageW = this.stage.getWidth();
        float stageH = this.stage.getHeight();
        Texture sliverTex = Assets.triangleMarkerIcon;
        float sliverW = (float)sliverTex.getWidth() * scale;
        float sliverH = (float)sliverTex.getHeight() * scale;
        this.popupIcon = new Image(new TextureRegionDrawable(new TextureRegion(sliverTex)));
        this.popupIcon.setSize(sliverW, sliverH);
        this.menuGroup.addActor(this.popupIcon);
        boolean unitHere = this.hasUnit();
        // For ordinary slots (1-16), the drop action is left out while hasUnit() is true. Slots
        // 101-102 always get all three actions.
        boolean dropColSkip = grp == 0 && unitHere;
        float startX = x + cell / 2.0f;
        float startY = y + cell + sliverH + 2.0f;
        // The popup goes at startY when a full cell still fits under the stage height. Otherwise
        // it goes on the other side of the slot, but never closer than 2 to the stage edge.
        boolean showBelow = startY + cell <= stageH;
        float drawY = showBelow ? startY : Math.max(2.0f, y - sliverH - 2.0f - cell);
        float iconSize = cell;
        ArrayList actions = new ArrayList();
        if (!dropColSkip) {
            actions.add(0);
        }
        actions.add(1);
        actions.add(2);
        // There is one column for the item preview plus one per action. Three actions give 4
        // columns, so with cell 32 the popup is 128 wide.
        int columns = 1 + actions.size();
        float totalW = (float)columns * iconSize;
        float desiredX = startX - totalW / 2.0f;
        // This keeps the whole row inside the stage width while staying as close as possible to
        // being centered on the slot.
        float drawX = MathUtils.clamp((float)desiredX, (float)0.0f, (float)(stageW - totalW));
        // Positions are rounded to whole pixels before being applied.
        int drawXi = Math.round(drawX);
        int drawYi = Math.round(drawY);
        this.menuGroup.setPosition(drawXi, drawYi);
        float targetIconX = startX;
        // The marker stays over the slot center but is clamped so it never sticks out past either
        // end of the popup. It is then converted to coordinates local to the group.
        targetIconX = MathUtils.clamp((float)targetIconX, (float)(drawX + sliverW / 2.0f), (float)(drawX + totalW - sliverW / 2.0f));
        float sliverX = targetIconX - drawX - sliverW / 2.0f;
        // The marker sits on the side of the popup that faces the slot.
        float sliverY = showBelow ? -sliverH - 2.0f : iconSize + 2.0f;
        this.popupIcon.setPosition(sliverX, sliverY);
        
        // Each cell draws its icon at the unscaled tileSize inside a group scaled about its
        // center, so it fills the scaled cell. For example, tileSize 32 and densityScale 2 give
        // cell 64 and pad 16, and the 32-pixel group scaled 2x around its center covers 0 to 64.
        BiFunction makeCell = (BiFunction<Drawable, ClickListener, Actor>) (icon,  clickListener) -> {
            float scaleInner = scale;
            NinePatchDrawable patch = new NinePatchDrawable(Assets.contextMenuBackdrop);
            ImageButton.ImageButtonStyle btnStyle = new ImageButton.ImageButtonStyle();
            btnStyle.up = patch;
            btnStyle.down = patch;
            ImageButton btn = new ImageButton(btnStyle);
            btn.setSize(cell, cell);
            btn.setPosition(0.0f, 0.0f);
            if (clickListener != null) {
                btn.addListener(clickListener);
            }
            Image img = new Image(icon);
            img.setScaling(Scaling.none);
            float imgSize = this.config.tileSize;
            img.setSize(imgSize, imgSize);
            Group imgGroup = new Group();
            imgGroup.setTransform(true);
            imgGroup.setSize(imgSize, imgSize);
            imgGroup.addActor(img);
            img.setPosition(0.0f, 0.0f);
            if (isAndroid) {
                imgGroup.setScale(scaleInner);
                imgGroup.setOrigin(1);
            }
            float imgPad = (cell - imgSize) / 2.0f;
            float imgYPad = (cell - imgSize) / 2.0f;
            imgGroup.setPosition(imgPad, imgYPad);
            // The icon group ignores touches, so clicks fall through to the button underneath and
            // reach its listener.
            imgGroup.setTouchable(Touchable.disabled);
            Group outer = new Group();
            outer.setSize(cell, cell);
            outer.addActor(btn);
            outer.addActor(imgGroup);
            return outer;
        };

        Drawable baseIcon;
        if (grp != 0) {
            // When a loader is missing or has no entry for the id, the preview cell is built with
            // a null drawable.
            FrameAnimation2 region = Assets.iconLoaderInstance != null ? (FrameAnimation2)Assets.iconLoaderInstance.getIcon(this.extraItems[idx]) : null;
            baseIcon = region != null ? new TextureRegionDrawable(region.frameAt(0.0f)) : null;
        } else {
            SpriteFrame frame = Assets.itemLoaderInstance != null ? Assets.itemLoaderInstance.getItem((int)this.slotIds[idx]) : null;
            baseIcon = frame != null ? new TextureRegionDrawable(frame.getFrame(0.0f)) : null;
        }
        Actor baseIconActor = (Actor)makeCell.apply(baseIcon, new PreviewClickListener(this, slot));
        baseIconActor.setPosition(0.0f, 0.0f);
        this.menuGroup.addActor(baseIconActor);
        // Action cells follow the preview cell from left to right in the order drop, look, use,
        // one cell width apart.
        float xCursor = iconSize;
        for (Integer entry : (ArrayList<Integer>)actions) {
            int action = entry;
            Texture tex = action == 0 ? Assets.contextDrop : (action == 1 ? Assets.contextLookMagnifier : Assets.contextUseEquip);
            TextureRegionDrawable drawable = new TextureRegionDrawable(new TextureRegion(tex));
            Actor iconGroup = (Actor)makeCell.apply(drawable, new DepotActionListener(this, action, slot));
            iconGroup.setPosition(xCursor, 0.0f);
            this.menuGroup.addActor(iconGroup);
            xCursor += iconSize;
        }
        // Alpha starts at 0 so the popup fades in over 0.1 s instead of appearing at once.
        this.menuGroup.getColor().a = 0.0f;
        this.menuGroup.addAction(Actions.fadeIn((float)0.1f));
    }

    final void showPlainPopup(int slot, float x, float y) {
        if (this.menuGroup != null)
            this.hidePopup();
        this.menuGroup = new Group();
        this.popupSlot = slot;
        boolean isAndroid = Gdx.app.getType() == Application.ApplicationType.Android;
        float scale = isAndroid ? this.config.densityScale : 1.0f;
        float cell = this.config.tileSize * scale;
        Texture sliverTex = Assets.triangleMarkerIcon;
        float sliverW = (float)sliverTex.getWidth() * scale;
        float sliverH = (float)sliverTex.getHeight() * scale;
        this.popupIcon = new Image(new TextureRegionDrawable(new TextureRegion(sliverTex)));
        this.popupIcon.setSize(sliverW, sliverH);
        float totalW = (float)1 * cell;
        float stageW = this.stage.getWidth();
        float stageH = this.stage.getHeight();
        float desiredX = x;
        float desiredY = y + cell + sliverH + 2.0f;
        float posX = desiredX;
        float posY = desiredY;
        // The right edge is clamped first and the left edge second, so when the stage is narrower
        // than one cell the popup ends up at x 0.
        if (posX + totalW > stageW)
            posX = stageW - totalW;
        if (posX < 0.0f)
            posX = 0.0f;
        // When the popup does not fit at desiredY it flips to the other side of the slot, and a
        // negative result becomes 2.
        if (posY + cell > stageH) {
            posY = y - sliverH - cell - 2.0f;
            if (posY < 0.0f)
                posY = 2.0f;
        }
        this.menuGroup.setPosition(Math.round(posX), Math.round(posY));
        float targetIconX = x + cell / 2.0f;
        targetIconX = MathUtils.clamp((float)targetIconX, (float)(posX + sliverW / 2.0f), (float)(posX + totalW - sliverW / 2.0f));
        float localIconX = targetIconX - posX - sliverW / 2.0f;
        // If the popup kept its desired Y (within 1 pixel), the marker goes below the popup; after
        // a flip it goes above.
        float localIconY = Math.abs(desiredY - posY) < 1.0f ? -sliverH - 2.0f : cell + 2.0f;
        this.popupIcon.setPosition(localIconX, localIconY);
        this.menuGroup.addActor(this.popupIcon);
        NinePatchDrawable patch = new NinePatchDrawable(Assets.contextMenuBackdrop);
        ImageButton.ImageButtonStyle btnStyle = new ImageButton.ImageButtonStyle();
        btnStyle.up = patch;
        btnStyle.down = patch;
        btnStyle.imageUp = new TextureRegionDrawable(new TextureRegion(Assets.contextTake));
        btnStyle.imageDown = new TextureRegionDrawable(new TextureRegion(Assets.contextTake));
        ImageButton btn = new ImageButton(btnStyle);
        btn.setSize(cell, cell);
        if (isAndroid) {
            // On Android the take icon is stretched to the full scaled cell with fit scaling.
            btn.getImageCell().size(cell, cell);
            btn.getImage().setScaling(Scaling.fit);
        }
        btn.addListener(new TakeRequestListener(this, slot));
        btn.setPosition(0.0f, 0.0f);
        this.menuGroup.addActor(btn);
        this.menuGroup.getColor().a = 0.0f;
        this.stage.addActor(this.menuGroup);
        this.menuGroup.toFront();
        this.menuGroup.addAction(Actions.fadeIn((float)0.1f));
        this.menuGroup.setTouchable(Touchable.enabled);
    }

    // ポップアップを非表示
    final void hidePopup() {
        if (this.menuGroup == null) return;
        Group g = this.menuGroup;
        // menuGroup is cleared right away, so a new popup can open while the old one is still
        // fading out. The old group is removed from the stage after the 0.2 s fade.
        this.menuGroup = null;
        this.popupSlot = 0;
        g.addAction(Actions.sequence(Actions.fadeOut((float)0.2f), Actions.run(new RemoveActorRunnable(this, g))));
        if (this.pressedButton != null) {
            this.pressedButton.getStyle().up = this.savedUp;
            this.pressedButton.getStyle().down = this.savedDown;
            this.pressedButton = null;
            this.savedUp = null;
            this.savedDown = null;
        }
        if (this.popupIcon != null) {
            this.popupIcon = null;
        }
    }

    // スロット（1-16）を空に戻す
    public final void clearSlot(int slot) {
        // Slots outside 1-16 are ignored. slotIds is indexed by slot-1 for both the buttons and
        // the bag icons.
        if (slot <= 0 || slot > 16)
            return;
        if (slot <= 9) {
            int idx = slot - 1;
            ImageButton btn = this.slotButtons[idx];
            ImageButton.ImageButtonStyle st = btn.getStyle();
            st.imageUp = this.defaultUpImages[idx];
            st.imageDown = this.defaultDownImages[idx];
            btn.setStyle(st);
            this.slotIds[idx] = 0;
        } else {
            int bagIdx = slot - 10;
            if (bagIdx < 0 || bagIdx > 6)
                return;
            this.bagIcons[bagIdx].setDrawable(null);
            this.slotIds[slot - 1] = 0;
        }
    }

    // スロット（1-16）に物アイテムを設定
    public final void setSlot(int slot, int itemId) {
        if (slot <= 0 || slot > 16)
            return;
        // An itemId of zero or less clears the slot.
        if (itemId <= 0) {
            this.clearSlot(slot);
            return;
        }
        if (slot <= 9) {
            int idx = slot - 1;
            ImageButton btn = this.slotButtons[idx];
            ImageButton.ImageButtonStyle st = btn.getStyle();
            Drawable d = null;
            SpriteFrame anim = Assets.itemLoaderInstance != null ? Assets.itemLoaderInstance.getItem(itemId) : null;
            if (anim != null) {
                anim.prepare();
                TextureRegion tr = anim.getFrame(0.0f);
                d = new TextureRegionDrawable(tr);
                st.imageUp = d;
                st.imageDown = d;
            } else {
                st.imageUp = this.defaultUpImages[idx];
                st.imageDown = this.defaultDownImages[idx];
            }
            btn.setStyle(st);
            this.slotIds[idx] = itemId;
        } else {
            int bagIdx = slot - 10;
            if (bagIdx < 0 || bagIdx > 6)
                return;
            Image img = this.bagIcons[bagIdx];
            SpriteFrame anim = Assets.itemLoaderInstance != null ? Assets.itemLoaderInstance.getItem(itemId) : null;
            if (anim != null) {
                anim.prepare();
                TextureRegion tr = anim.getFrame(0.0f);
                img.setDrawable(new TextureRegionDrawable(tr));
                float w = tr.getRegionWidth();
                float h = tr.getRegionHeight();
                img.setSize(w, h);
                img.setScaling(Scaling.none);
                // The bag icon keeps its natural size and is centered in a tile. For example,
                // tileSize 32 and a 24x20 frame place it at (4, 6).
                img.setPosition((this.config.tileSize - w) / 2.0f, (this.config.tileSize - h) / 2.0f);
                this.slotIds[slot - 1] = itemId;
            } else {
                img.setDrawable(null);
                this.slotIds[slot - 1] = 0;
            }
        }
    }

    // スロットを使用
    public final void useSlot(int slot) {
        // 表示されていれば何もしない
        if (this.isShown()) {
            return;
        }
        if (this.locked) {
            return;
        }
        // While a popup is open, a use request only closes the popup.
        if (this.menuGroup != null) {
            this.hidePopup();
            return;
        }
        int idx = slot - 1;
        // Only slots 1-9 can be used directly.
        if (idx < 0 || idx >= 9) {
            return;
        }
        int itemId = this.slotIds[idx];
        // An occupied slot sends a use request, and an empty slot with a unit present sends a take
        // request. Exceptions from either request are dropped.
        if (itemId != 0) {
            try {
                this.connection.requestUse(slot);
            }
            catch (Exception ignored) {
                // 例外は無視
            }
        } else if (this.hasUnit()) {
            try {
                this.connection.requestTake(slot);
            }
            catch (Exception ignored) {
                // 例外は無視
            }
        }
    }

    // 現在位置のセルに対象があるか確認
    final boolean hasUnit() {
        int tx = this.config.posX;
        int ty = this.config.posY;
        int tz = this.config.posZ;
        ChunkIndex cell = this.world.getCell(tx, ty, tz);
        // A unit is present only when the cell at the configured position exists and its cursor is
        // positive.
        return cell != null && cell.cursor > 0;
    }

    public void setLeftValue(long v) {
        this.leftValue.setText(UiHelper.formatNumber(v));
        // The fitted text can change the table's width, so the panel is laid out again.
        UiHelper.fitLabelText(this.leftValue, 72.0f, 1.0f);
        this.layoutPanel2(this.stage.getWidth(), this.stage.getHeight());
    }

    public void setRightValue(long v) {
        this.rightValue.setText(UiHelper.formatNumber(v));
        UiHelper.fitLabelText(this.rightValue, 72.0f, 1.0f);
        this.layoutPanel2(this.stage.getWidth(), this.stage.getHeight());
    }

    public void resize(int width, int height) {
        float w = width;
        float h = height;
        this.layoutPanel(w, h);
        this.layoutPanel2(w, h);
    }

    final void layoutPanel2(float w, float h) {
        if (this.infoTable == null) return;
        // pack() must run before the width and height are read.
        this.infoTable.pack();
        float pw = this.infoTable.getWidth();
        float ph = this.infoTable.getHeight();
        float topY = this.anchorImage2 != null ? this.anchorImage2.getY() + this.anchorImage2.getHeight() - ph - 2.0f : h - ph - 10.0f;
        // The table centers on the mouse X when it is positive, otherwise on the stage center, and
        // keeps a 10-pixel margin. If the table is wider than the stage minus 20, it is placed at
        // 10. For example, w 800, pw 200 and mouse 50 give -50, which becomes 10.
        float centerX = Math.max(10.0f, Math.min((World.stageMouseX > 0.0f ? World.stageMouseX : w / 2.0f) - pw / 2.0f, w - 10.0f - pw));
        this.infoTable.setPosition(Math.round(centerX), Math.round(topY));

        // 同じ親ならアンカーより前面に
        if (this.anchorImage2 != null && this.infoTable.getParent() == this.anchorImage2.getParent()) {
            this.infoTable.setZIndex(this.anchorImage2.getZIndex() + 1);
        }
    }

    public void showTip(int npcId, float ratio) {
        BattleUnitView unit = (BattleUnitView)this.itemMap.get(npcId);
        if (unit == null) return;
        this.footerLabel.setText(unit.name);
        // 0.0〜1.0をバー幅にマッピング
        int barW = (int)MathUtils.round((float)(105.0f * MathUtils.clamp((float)ratio, (float)0.0f, (float)1.0f)));
        TextureRegion fill = new TextureRegion(Assets.statusMonster, 0, 0, barW, 14);
        this.bottomLabelImage.setDrawable(new TextureRegionDrawable(fill));
        this.bottomLabelImage.setSize((float)barW, (float)14);

        // Show & single animation timeline (clear existing)
        bottomGroup.clearActions();
        bottomGroup.setVisible(true);
        SequenceAction act = Actions.sequence(
            Actions.delay(5.0f),
            Actions.run(() -> bottomGroup.setVisible(false))
        );
        bottomGroup.addAction(act);
    }

 

    public final void setCardButton(int iconNo) {
        String server = this.config.lastServer;
        int site = this.config.selectedServer;
        int animId = UiHelper.mapBodyType((int)iconNo);
        // The layout is applied even when no icon is found for iconNo.
        UiHelper.applyLayout((int)iconNo, (LayoutConfig)this.config);
        if (animId <= 0) return;
        FrameAnimation2 anim = Assets.iconLoaderInstance != null ? (FrameAnimation2)Assets.iconLoaderInstance.getIcon(animId) : null;
        if (anim == null) return;
        anim.prepare();
        TextureRegion frame = anim.frameAt(0.0f);
        TextureRegionDrawable drawable = new TextureRegionDrawable(frame);
        ImageButton.ImageButtonStyle style = this.anchor.getStyle();
        style.imageUp = drawable;
        style.imageDown = drawable;
        this.anchor.setStyle(style);
        this.cardWidth = frame.getRegionWidth();
        this.cardHeight = frame.getRegionHeight();
        // The button is always tileSize square, while cardWidth and cardHeight keep the frame's
        // own size.
        this.anchor.setSize(this.config.tileSize, this.config.tileSize);
        float w = this.stage.getWidth();
        float h = this.stage.getHeight();
        this.layoutPanel((float)w, (float)h);
    }

    public final void updateCounters(int hpNow, int hpMax, int mpNow, int mpMax, int lvNow, long expNow, long expMax, long byteVal, int authState, int status) {
        float fraction;
        int barW;
        TextureRegion region;
        this.countA = hpNow;
        this.maxA = hpMax;
        this.countB = mpNow;
        this.max = mpMax;
        // The HP bar width is the texture width times the clamped fraction.
        fraction = com.badlogic.gdx.math.MathUtils.clamp(hpNow / (float)hpMax, 0.0f, 1.0f);
        barW = Math.round(Assets.statusHealth.getWidth() * fraction);
        region = new TextureRegion(Assets.statusHealth, 0, 0, barW, Assets.statusHealth.getHeight());
        this.leftBar.setDrawable(new TextureRegionDrawable(region));
        this.leftBar.setSize(barW, Assets.statusHealth.getHeight());
        // 第二ゲージ (Mana)
        float grad = com.badlogic.gdx.math.MathUtils.clamp(mpNow / (float)mpMax, 0.0f, 1.0f);
        // When authState is positive, the grey texture replaces the mana one, but the bar height
        // still comes from the mana texture.
        int maxBarW = authState > 0 ? Assets.statusGrey.getWidth() : Assets.statusMana.getWidth();
        int mpBarW = Math.round(maxBarW * grad);
        int barH = Assets.statusMana.getHeight();
        Texture tex = authState > 0 ? Assets.statusGrey : Assets.statusMana;
        region = new TextureRegion(tex, 0, 0, mpBarW, barH);
        this.fillBar.setDrawable(new TextureRegionDrawable(region));
        this.fillBar.setSize(mpBarW, barH);
        // テキスト更新
        this.countLabelA.setText(hpNow + "/" + this.maxA);
        this.countLabelB.setText(this.countB + "/" + this.max);
        // レベル表示/進捗/Byte統合更新
        this.setLevel(lvNow);
        this.setProgress(expNow, expMax);
        // setLeftValue also lays out the info panel again.
        this.setLeftValue(byteVal);
        this.applyStatusFlags(status);
    }

    public final void setLevel(int numVal) {
        this.levelLabel.setText(Integer.toString(numVal));
    }

    

    public final void setProgressA(int numVal) {
        float maxW = 105.0f;
        // The bar width is computed against a fixed 105-pixel maximum using the last maxA, and it
        // animates to that width over 0.1 s.
        int barW = (int)Math.round((double)(maxW * MathUtils.clamp((float)((float)numVal / (float)this.maxA), (float)0.0f, (float)1.0f)));
        this.leftBar.clearActions();
        this.leftBar.addAction(Actions.sizeTo((float)((float)barW), (float)14.0f, (float)0.1f));
        this.countA = numVal;
        this.countLabelA.setText(numVal + "/" + this.maxA);
    }

}
