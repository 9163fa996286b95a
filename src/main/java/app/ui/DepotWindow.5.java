package app.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.LongMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DepotWindow {

  public final ClientGame context;
  protected final LayoutConfig config;
  protected final Stage stage;
  protected final Map itemMap;

  protected boolean compact = false;

  protected ImageButton centerButton;

  protected Label titleLabel;
  protected Label countLabelA;

  protected TimedBarGroup chatPanel;

  protected Image background;
  protected Pixmap gridPixmap;

  protected Color[] palette = new Color[10];
  protected int gridWidth, gridHeight;
  protected final LongMap cellColors = new LongMap();

  protected Group contentGroup;
  protected Actor backdrop;

  protected Image backgroundImage2;
  protected Image borderFrame;
  protected Label mapLabel;
  protected ImageButton closeButton;
  protected ImageButton centerButton2;
  protected Group contentGroup2;
  protected Image closeImage;
  protected Image playerMarker;
  protected Pixmap highlightPixmap;
  protected Texture mapTexture;
  protected TextureRegionDrawable mapDrawable;
  protected int radius = 35;
  protected int centerX,
      centerY,
      floor;
  protected boolean dirty = false;
  protected int brushSize = 30;
  protected Image highlight;
  protected static final int[] PALETTE_SIZES = {25, 40, 60};

  protected IntTriple focusTarget = null;

  protected ImageButton anchor;

  protected float cardWidth;

  public final List slotContainers = new ArrayList<>();

  protected boolean dragEnabled = false;

  protected final void layoutPanels(float w, float h) {
    if (backdrop == null || contentGroup == null) return;

    backdrop.setBounds(0, 0, w, h);
    if (!contentGroup.isVisible()) return;

    // Android and iOS count here only when LayoutConfig does not report a phone-like device.
    boolean isAndroid =
        (Gdx.app.getType() == Application.ApplicationType.Android
                || Gdx.app.getType() == Application.ApplicationType.iOS)
            && !LayoutConfig.isPhoneLike();
    // Portrait on any platform also switches to compact layout.
    compact = isAndroid || h > w;
    // Compact layout scales by the density, but never below 1.5.
    float baseScale =
        compact ? (config.densityScale > 1f ? config.densityScale : 1.5f) : (1f);
    float maxSizeRatio = compact ? 0.95f : 0.75f;
    float marginBase = 8f * baseScale;
    float headerHBase =
        compact ? LayoutConfig.getBaseWidth() : UiHelper.headerHeight(config);
    float sizeFromW = w * maxSizeRatio - marginBase * 2f;
    float sizeFromH = h * maxSizeRatio - headerHBase - marginBase * 3f;
    float fixedMinSize = 200f * baseScale;
    // The map is square. The fixed minimum wins even when it exceeds the space. At 1280x720, not
    // compact, with a 40 px header: size 476, panel 492x540 at (394, 90).
    float size = Math.max(fixedMinSize, Math.min(sizeFromW, sizeFromH));
    float panelW = size + marginBase * 2f;
    float panelH = size + headerHBase + marginBase * 3f;
    float px = MathUtils.round((w - panelW) * 0.5f);
    float py = MathUtils.round((h - panelH) * 0.5f);
    contentGroup.setPosition(px, py);
    contentGroup.setSize(panelW, panelH);
    backgroundImage2.setBounds(0, 0, panelW, panelH);
    float headerY = panelH - marginBase - headerHBase;
    float headerW = panelW - marginBase * 2f;
    borderFrame.setBounds(marginBase, headerY, headerW, headerHBase);
    float btnH = compact ? headerHBase * 0.8f : headerHBase * 1.02f;
    float aspectRatio = 23f / 32f;
    // The button aspect comes from the asset when present. Math.max(1, height) avoids dividing by
    // zero.
    if (Assets.closeButtonIdle != null) {
      aspectRatio =
          Assets.closeButtonIdle.getWidth()
              / Math.max(1f, Assets.closeButtonIdle.getHeight());
    }
    float btnW = btnH * aspectRatio;
    closeButton.setSize(btnW, btnH);
    // In compact layout the button sits 15 px inside the header. Otherwise it overhangs the
    // header's right edge by half a margin.
    float rightMargin = compact ? 15 : -marginBase / 2;
    closeButton.setPosition(
        panelW - marginBase - btnW - rightMargin, headerY + (headerHBase - btnH) / 2f);
    // The scale is reset before pack so the measured width is the natural text width.
    mapLabel.setFontScale(1f);
    mapLabel.pack();
    // Button space is reserved on both sides so the centred title cannot run under the close
    // button.
    float titleMaxW = headerW - (btnW + Math.abs(rightMargin) + 6f) * 2f;
    float titleW = Math.max(40f, Math.min(mapLabel.getWidth(), titleMaxW));
    mapLabel.setSize(titleW, headerHBase);
    mapLabel.setAlignment(Align.center);
    mapLabel.setPosition(
        MathUtils.round(borderFrame.getX() + (headerW - titleW) * 0.5f),
        MathUtils.round(headerY));
    contentGroup2.setPosition(marginBase, marginBase);
    contentGroup2.setSize(size, size);
    closeImage.setBounds(0, 0, size, size);
    float centerButtonSize =
        Math.max(30f, config.tileSize * (0.95f)) * baseScale;
    float margin = 6f * baseScale;
    if (centerButton2 != null) {
      centerButton2.setSize(centerButtonSize, centerButtonSize);
      centerButton2.setPosition(
          MathUtils.round(size - margin - centerButtonSize),
          MathUtils.round(size - margin - centerButtonSize));
    }
    if (playerMarker != null) {
      float mw, mh;
      if (Assets.minimapPlayer != null) {
        mw = Assets.minimapPlayer.getWidth();
        mh = Assets.minimapPlayer.getHeight();
      } else {
        // The fallback marker is 60% of one cell, clamped. With size 476 and radius 35 that is
        // about 4 px, raised to 7.
        float cell = size / (float) (radius * 2 + 1);
        float minW = compact ? 12f : 7f;
        float maxW = compact ? 24f : 12f;
        mw = mh = MathUtils.clamp(cell * 0.6f, minW, maxW);
      }
      playerMarker.setSize(mw, mh);
    }
    // This fixes the stacking order: background, map, header, title, close button, then the
    // optional centre button and marker on top.
    backgroundImage2.toBack();
    contentGroup2.toFront();
    borderFrame.toFront();
    mapLabel.toFront();
    closeButton.toFront();
    if (centerButton2 != null) centerButton2.toFront();
    if (playerMarker != null) playerMarker.toFront();
  }

  private void recreateTexture() {
    int kernelW = radius * 2 + 1;
    int kernelH = radius * 2 + 1;
    int targetW = kernelW * 2;
    int targetH = kernelH * 2;
    // The pixmap size depends only on radius, so an unchanged radius keeps the existing texture
    // and its cells.
    if (highlightPixmap != null
        && highlightPixmap.getWidth() == targetW
        && highlightPixmap.getHeight() == targetH) return;
    // Texture and Pixmap hold native memory, so both are disposed before being replaced.
    if (mapTexture != null) mapTexture.dispose();
    if (highlightPixmap != null) highlightPixmap.dispose();
    highlightPixmap = new Pixmap(targetW, targetH, Pixmap.Format.RGBA8888);
    highlightPixmap.setColor(palette[0]);
    highlightPixmap.fill();
    mapTexture = new Texture(highlightPixmap);
    // Nearest filtering keeps the 2-pixel cells hard-edged when the map is scaled up to the panel
    // size.
    mapTexture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
    if (mapDrawable != null) {
      TextureRegion tr = new TextureRegion(mapTexture);
      // The vertical flip pairs with the kernelH-1-y row mapping used when painting cells, focus
      // and marker. Without it the painted cells and the marker would disagree vertically.
      tr.flip(false, true);
      mapDrawable.setRegion(tr);
    }
  }

  final void setRadius(int r) {
    // The radius is clamped to 5..60, giving pixmaps from 22x22 (kernel 11) to 242x242 (kernel
    // 121).
    int newR = MathUtils.clamp(r, 5, 60);
    if (newR == radius) return;
    radius = newR;
    int oldR = radius;
    for (int i = 0; i < PALETTE_SIZES.length; i++) {
      int diff = Math.abs(oldR - PALETTE_SIZES[i]);
    }
    // The texture must match the new radius before redrawMap paints into it.
    recreateTexture();
    redrawMap();
  }

  final void redrawMap() {
    // This does nothing until recreateTexture has created both objects.
    if (highlightPixmap == null || mapTexture == null) return;
    if (!config.useLighting) {
      highlightPixmap.setColor(palette[0]);
      highlightPixmap.fill();
      mapTexture.draw(highlightPixmap, 0, 0);
      return;
    }

    // Re-center the map when the player changes floor
    if (config.posZ != floor) {
      floor = config.posZ;
      centerX = config.posX;
      centerY = config.posY;
    }
    highlightPixmap.setColor(palette[0]);
    highlightPixmap.fill();
    int kernelW = radius * 2 + 1;
    int kernelH = radius * 2 + 1;
    // The kernel is always 2*radius+1, so it is odd and the offset equals radius. With radius 35
    // the kernel is 71 and the window spans centerX-35..centerX+35.
    int offsetX = kernelW / 2 - (kernelW % 2 == 0 ? 1 : 0);
    int offsetY = kernelH / 2 - (kernelH % 2 == 0 ? 1 : 0);
    int startX = centerX - offsetX;
    int startY = centerY - offsetY;
    // The pixmap is built at twice the kernel size in recreateTexture, so each world cell is 2
    // pixels wide. For example, 142 / 71 = 2.
    int cellSize = highlightPixmap.getWidth() / kernelW;
    for (int wx = 0; wx < kernelW; wx++) {
      for (int wy = 0; wy < kernelH; wy++) {
        int worldX = startX + wx;
        int worldY = startY + wy;
        long key = packKey(worldX, worldY, floor);
        // Cells with no entry, or with index 0 or one outside the palette, keep the palette[0]
        // fill.
        if (cellColors.containsKey(key)) {
          int colorIndex = ((Integer) cellColors.get(key, Integer.valueOf(0))).intValue();

          Color baseColor = (colorIndex > 0 && colorIndex < palette.length) ? palette[colorIndex] : palette[0];
          Color mapColor = baseColor;
          highlightPixmap.setColor(mapColor);
          // Rows are flipped so the lowest world y lands in the last pixmap row. The region
          // flipped in recreateTexture then shows it at the top, matching the marker's gridY
          // below.
          int gridY = kernelH - 1 - wy;
          highlightPixmap.fillRectangle(
              wx * cellSize, (int) (gridY * cellSize), (int) cellSize, (int) cellSize);
        }
      }
    }
    paintHighlight(startX, startY, kernelW, kernelH, cellSize);

    // The focus cross is drawn after the cells so it covers them. It must come before the upload
    // on the next line.
    drawFocusOnMap(startX, startY, kernelW, kernelH, cellSize);
    mapTexture.draw(highlightPixmap, 0, 0);
    if (playerMarker != null && contentGroup2 != null && contentGroup2.getWidth() > 1f) {
      float s = contentGroup2.getWidth();
      int mapWorldX = config.posX;
      int mapWorldY = config.posY;
      int pixelX = mapWorldX - startX;
      int pixelY = mapWorldY - startY;
      // The marker hides once the player is more than radius cells from the map centre on either
      // axis.
      if (pixelX >= 0 && pixelX < kernelW && pixelY >= 0 && pixelY < kernelH) {
        playerMarker.setVisible(true);
        int gridY = kernelH - 1 - pixelY;
        float step = s / kernelW;
        float w = playerMarker.getWidth();
        // The marker is centred in the player's cell, then floored to whole pixels.
        float x = step * pixelX + step * 0.5f;
        float y = step * gridY + step * 0.5f;
        playerMarker.setPosition(
            (float) Math.floor(x - w * 0.5f), (float) Math.floor(y - w * 0.5f));
        playerMarker.toFront();
      } else {
        playerMarker.setVisible(false);
      }
    }
    updateHighlight(startX, startY, kernelW, kernelH);
  }

  private void updateHighlight(int startX, int startY, int gridW, int gridH) {
    if (highlight == null || contentGroup2 == null) return;
    float s = contentGroup2.getWidth();
    if (s <= 1f) return;
    float cellSize = s / gridW;
    int mapWorldX = config.posX;
    int mapWorldY = config.posY;
    int pixelX = mapWorldX - startX;
    int pixelY = mapWorldY - startY;
    if (pixelX >= 0 && pixelX < gridW && pixelY >= 0 && pixelY < gridH) {
      int gridY = gridH - 1 - pixelY;
      float centerX = cellSize * pixelX + cellSize * 0.5f;
      float centerY = cellSize * gridY + cellSize * 0.5f;
      // The highlight reaches brushSize cells from the player on each side. With s=300 and radius
      // 35, a cell is about 4.23 px, so the highlight is about 253.5 px square.
      float velSize = brushSize * cellSize;
      highlight.setSize(velSize * 2f, velSize * 2f);
      highlight.setPosition(
          (float) MathUtils.floor(centerX - velSize),
          (float) MathUtils.floor(centerY - velSize));
      // This leaves closeImage behind the highlight and keeps the marker above both.
      highlight.toBack();
      closeImage.toBack();
      if (playerMarker != null) playerMarker.toFront();
    } else {
      highlight.setVisible(false);
    }
  }

  public final void setFocusTarget(IntTriple target) {
    this.focusTarget = target;
  }

  private void drawFocusOverlay(int startX, int startY, int depth) {
    if (focusTarget == null) return;
    if (focusTarget.z != depth) return;
    // Unlike drawFocusOnMap, rows here are not flipped, so target y maps straight to a pixmap row.
    int offsetX = gridWidth / 2 - (gridWidth % 2 == 0 ? 1 : 0);
    int offsetY = gridHeight / 2 - (gridHeight % 2 == 0 ? 1 : 0);
    int startX_map = startX - offsetX;
    int startY_map = startY - offsetY;
    int targetX = focusTarget.x - startX_map;
    int targetY = focusTarget.y - startY_map;
    if (targetX < 0 || targetX >= gridWidth || targetY < 0 || targetY >= gridHeight) return;
    int cellSize = gridPixmap.getWidth() / gridWidth;
    gridPixmap.setColor(Color.RED);

    // Target cell plus its four neighbours
    int[][] cross = {{0, 0}, {-1, 0}, {1, 0}, {0, -1}, {0, 1}};
    // The cross is the target plus four neighbours. Any arm outside the grid is skipped, not
    // clamped.
    for (int i = 0; i < 5; i++) {

      int dx = cross[i][0], dy = cross[i][1];
      int x = targetX + dx;
      int y = targetY + dy;
      if (x >= 0 && x < gridWidth && y >= 0 && y < gridHeight) {
        gridPixmap.fillRectangle(x * cellSize, y * cellSize, cellSize, cellSize);
      }
    }
  }

  private void drawFocusOnMap(int startX, int startY, int gridW, int gridH, int cellSize) {
    if (focusTarget == null) return;
    int targetDepth = focusTarget.z;
    if (targetDepth != floor) return;
    highlightPixmap.setColor(Color.RED);
    int[][] cross = {{0, 0}, {-1, 0}, {1, 0}, {0, -1}, {0, 1}};
    for (int i = 0; i < 5; i++) {
      int dx = cross[i][0];
      int dy = cross[i][1];
      int worldX = focusTarget.x + dx;
      int worldY = focusTarget.y + dy;
      int pixelX = worldX - startX;
      int pixelY = worldY - startY;
      if (pixelX >= 0 && pixelX < gridW && pixelY >= 0 && pixelY < gridH) {
        int gridY = gridH - 1 - pixelY;
        highlightPixmap.fillRectangle(
            pixelX * cellSize, gridY * cellSize, cellSize, (int) cellSize);
      }
    }
  }

  protected void layoutChatLog() {
    if (chatPanel == null) return;
    if (anchor == null) return;
    TimedBarGroup panel = chatPanel;
    float anchorWorldX = anchor.getX();
    float anchorWorldY = anchor.getY();
    float ts = config.tileSize;
    // An empty log hides the panel and zeroes its size so it takes no hit area.
    if (panel.order.isEmpty()) {
      panel.root.setVisible(false);
      panel.root.setSize(0f, 0f);
      return;
    }
    panel.root.setVisible(true);
    boolean anyIcon = false;
    for (String key : (ArrayList<String>) panel.order) {
      if (((OverlayBar) panel.bars.get(key)).icon != null) {
        anyIcon = true;
        break;
      }
    }
    float barBaseW = Math.max(8f, ts);
    float barH = anyIcon ? Math.max(10f, 20f) : 10f;
    float barW = barBaseW + (anyIcon ? 21f : 0f);
    int count = panel.order.size();
    // Bars are stacked with 1 px gaps. For example, 3 bars without icons take 3*10 + 2 = 32 px.
    float totalH = count * barH + (count - 1) * 1f;
    // Bars stack downwards below the anchor button
    panel.root.setPosition(Math.round(anchorWorldX), Math.round(anchorWorldY - 50f - totalH));
    panel.root.setSize(barW, totalH);
    for (int i = 0; i < count; i++) {
      String key = (String) panel.order.get(i);
      OverlayBar bar = (OverlayBar) panel.bars.get(key);
      if (bar != null) {
        bar.iconColumn = anyIcon;
        bar.iconSize = 20f;
        bar.spacing = 1f;
        bar.setSize(barW, barH);
        // The first key in order gets the highest y, so it sits at the top.
        bar.setPosition(0f, (count - 1 - i) * (barH + 1f));
      }
    }
  }

  public final void addChatMessage(
      String msg, float duration, float fadeStart, Color color) {
    chatPanel.setBar(msg, duration, fadeStart, color, null);
    layoutChatLog();
  }

  public void addChatMessage(
      String msg, float duration, float fadeStart, Color color, TextureRegion icon) {
    chatPanel.setBar(msg, duration, fadeStart, color, icon);
    layoutChatLog();
  }

  protected final String formatChatPrefix(String text, ChatMode mode) {
    int colonIdx = text.indexOf(": ");
    // Text without ": " is returned unchanged, with no colour or escaping.
    if (colonIdx == -1) return text;
    String name = text.substring(0, colonIdx);
    // Escape markup brackets in the message body
    String content = text.substring(colonIdx).replace("[", "[[");
    int teamID = 1;
    // A name matching lastServer keeps team 1 and skips the unit lookup.
    if (config != null && name.equalsIgnoreCase(config.lastServer)) {
      teamID = 1;
    } else if (itemMap != null) {
      Iterator iterator = itemMap.values().iterator();
      while (iterator.hasNext()) {
        // The first unit whose name matches case-insensitively decides the team.
        BattleUnitView p = (BattleUnitView) iterator.next();
        if (p.name.equalsIgnoreCase(name)) {
          teamID = p.teamId;
          break;
        }
      }
    }
    String color;
    // GM- and PM- prefixes take precedence over team colours, and teams 3 and 4 over the chat
    // mode.
    if (name.startsWith("GM-")) {
      color = "[#FF0000]";
    } else if (name.startsWith("PM-")) {
      color = "[#4169E1]";
    } else if (teamID == 3) {
      color = "[#FFFF00]";
    } else if (teamID == 4) {
      color = "[#FF0000]";
    } else if (mode == ChatMode.LOCAL) {
      color = "[#FFD700]";
    } else if (mode == ChatMode.PRIVATE) {
      color = "[#AAAAAA]";
    } else if (mode == ChatMode.GUILD) {
      color = "[#00FFFF]";
    } else {
      color = "[#00FF00]";
    }
    // "[]" ends the name colour, so the escaped body (which still starts with ": ") uses the
    // previous colour.
    return color + name + "[]" + content;
  }

  public void onShow() {}

  public void onHide() {}

  private void openControlsLater() {
    // postRunnable runs openControls on the render thread on a later frame, not inside the current
    // call.
    Gdx.app.postRunnable(this::openControls);
  }

  private void openControls() {
    OptionsMenus.showControls(context, stage, this::buildOptions);
  }

  /**
   * Each slot is a 27x27 container padded by 2. It is added to the stage and tracked in
   * slotContainers.
   */
  private Container createSlotContainer(NinePatchDrawable bg) {
    Image icon = new Image();
    Container c = new Container<>(icon);
    c.setBackground(bg);
    c.setSize(27f, 27f);
    c.pad(2f);
    stage.addActor(c);
    slotContainers.add(c);
    return c;
  }
}
