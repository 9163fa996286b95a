package game;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.LongMap;
import com.badlogic.gdx.utils.TimeUtils;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

public class DepotWindow {
	private World world;
	protected final int padding = 6;
	protected final LayoutConfig config;
	protected final Stage stage;
	protected final Session session;
	protected final Map registry;
	protected ImageButton closeButton;
	protected Label titleLabel;
	protected ScrollPane infoScroll;
	protected Image iconImage;
	protected Label infoLabel;
	protected Table infoTable;
	protected Image mapImage;
	protected Pixmap gridPixmap;
	protected Texture gridTexture;
	protected Image markerImage;
	protected Color[] palette = new Color[10];
	protected int gridWidth;
	protected final LongMap<Integer> cellColors = new LongMap<>();
	private int lastTileX = Integer.MIN_VALUE;
	private int lastTileY = Integer.MIN_VALUE;
	private int lastLayer = Integer.MIN_VALUE;
	private long lastSaveTime = 0L;
	private boolean saving = false;
	protected int viewRadius = 4;
	protected int drawRadius = 20;
	protected Image cursorImage;
	protected float cursorX;
	protected float cursorY;
	protected Actor backdrop2;
	protected boolean locked = false;
	protected boolean dialogOpen = false;
	protected Group overlayGroup2;

	// ------------------------------------------------------------------
	// MENU DE OPÇÕES
	// ------------------------------------------------------------------
	private void buildOptions() {
		String dTitle = Assets.t(config.language, "id_options") != null ? Assets.t(config.language, "id_options") : "Options";
		String dInitialHelp = Assets.t(config.language, "id_help_options_default") != null ? Assets.t(config.language, "id_help_options_default") : "Select an option to view its details.";

		// Each item is preceded by its pendingDescription assignment; keep that order when adding
		// or moving items. Some descriptions have no fallback and may be null.
		MenuBuilder mb = Dialogs.newMenuBuilder(config);
		mb.title = dTitle;
		mb.autoClose = true;
		mb.header = dInitialHelp;

		// ── CONTROLES & COMANDOS ──
		if (!Assets.isMobilePlatform()) {
			// The second argument 1 marks a category header with no action. Ids are grouped by
			// tens per category.
			mb.addItem(10, 1, " " + (Assets.t(config.language, "id_cat_controls") != null ? Assets.t(config.language, "id_cat_controls") : "CONTROLES").toUpperCase(), null);
			String kLabel = Assets.t(config.language, "id_controls_keybinds") != null ? Assets.t(config.language, "id_controls_keybinds") : "Controls";
			String kDesc = Assets.t(config.language, "id_help_controls");
			mb.pendingDescription = kDesc;
			mb.addItem(11, 0, kLabel, this::openControlsPopup);
		}

		// ── VÍDEO & GRÁFICOS ──
		mb.addItem(20, 1, " " + (Assets.t(config.language, "id_cat_video") != null ? Assets.t(config.language, "id_cat_video") : "VÍDEO E GRÁFICOS").toUpperCase(), null);

		String fpsLabel = Assets.t(config.language, "id_show_fps") != null ? Assets.t(config.language, "id_show_fps") : "Show FPS";
		String fpsDesc = Assets.t(config.language, "id_help_fps") != null ? Assets.t(config.language, "id_help_fps") : "Displays your current Frames Per Second and Ping on the screen.";
		mb.pendingDescription = fpsDesc;
		mb.toggleItem(21, fpsLabel, config.debugMode, val -> {
			config.setDebugMode(val);
			ConfigManager.saveSettings(config);
		});

		String[] fpsOptions = { "V-Sync", "30 FPS", "60 FPS", "120 FPS", "Ilimitado" };
		String pLabel = Assets.t(config.language, "id_fps_limit") != null ? Assets.t(config.language, "id_fps_limit") : "FPS Limit";
		String pDesc = Assets.t(config.language, "id_help_fps_limit") != null ? Assets.t(config.language, "id_help_fps_limit") : "Controla o limite de quadros. Valores menores economizam bateria.";
		mb.pendingDescription = pDesc;
		mb.choiceItem(22, pLabel, fpsOptions, config.fpsMode, val -> {
			config.setFpsMode(val);
			config.applyFrameLimit();
			ConfigManager.saveSettings(config);
		});

		String enableLightsLabel = Assets.t(config.language, "id_enable_lights") != null
				? Assets.t(config.language, "id_enable_lights") : "Enable Lights";
		String enableLightsDesc = Assets.t(config.language, "id_help_enable_lights") != null
				? Assets.t(config.language, "id_help_enable_lights")
				: "Ativa ou desativa a iluminação dinâmica. Desligue para melhorar o desempenho.";
		mb.pendingDescription = enableLightsDesc;
		mb.toggleItem(23, enableLightsLabel, config.showTooltips, val -> {
			config.setMuted(val);
			ConfigManager.saveSettings(config);
		});

		String perfModeLabel = Assets.t(config.language, "id_performance_mode") != null
				? Assets.t(config.language, "id_performance_mode") : "Performance Mode";
		String perfModeDesc = Assets.t(config.language, "id_help_performance_mode") != null
				? Assets.t(config.language, "id_help_performance_mode")
				: "Congela as animações dos tiles do mapa para melhorar o desempenho.";
		mb.pendingDescription = perfModeDesc;
		// Marks the world dirty so the map is rebuilt with the new setting. This is skipped when
		// there is no world yet.
		mb.toggleItem(24, perfModeLabel, config.performanceMode, val -> {
			config.setShowHints(val);
			ConfigManager.saveSettings(config);
			if (world != null) {
				world.dirty = true;
			}
		});

		// ── INTERFACE & HUD ──
		mb.addItem(30, 1, " " + (Assets.t(config.language, "id_cat_interface") != null ? Assets.t(config.language, "id_cat_interface") : "INTERFACE E HUD").toUpperCase(), null);

		String clickMoveLabel = Assets.t(config.language, "id_click_to_walk") != null ? Assets.t(config.language, "id_click_to_walk") : "Click to Walk";
		String clickMoveDesc = Assets.t(config.language, "id_help_click_to_walk") != null ? Assets.t(config.language, "id_help_click_to_walk") : "Enables or disables moving by tapping on the screen.";
		mb.pendingDescription = clickMoveDesc;
		mb.toggleItem(31, clickMoveLabel, config.showNames, val -> {
			config.setShowNames(val);
			ConfigManager.saveSettings(config);
		});

		// Indicador Analógico
		String analogIndicatorLabel = Assets.t(config.language, "id_analog_indicator") != null ? Assets.t(config.language, "id_analog_indicator") : "Movement Indicator";
		String analogIndicatorDesc = Assets.t(config.language, "id_help_analog_indicator") != null ? Assets.t(config.language, "id_help_analog_indicator") : "Exibe um indicador visual abaixo do personagem ao se movimentar.";
		mb.pendingDescription = analogIndicatorDesc;
		mb.toggleItem(32, analogIndicatorLabel, config.useShading, val -> {
			config.setUseShading(val);
			ConfigManager.saveSettings(config);
		});

		// Níveis de criatura
		String debugOverlayLabel = Assets.t(config.language, "id_show_creature_levels") != null
				? Assets.t(config.language, "id_show_creature_levels") : "Show Creature Levels";
		String debugOverlayDesc = Assets.t(config.language, "id_help_creature_levels");
		mb.pendingDescription = debugOverlayDesc;
		mb.toggleItem(33, debugOverlayLabel, config.debugOverlay, val -> {
			config.debugOverlay = val;
			ConfigManager.saveSettings(config);
		});

		// Barra Circular
		String radialBarLabel = Assets.t(config.language, "id_circular_bars") != null ? Assets.t(config.language, "id_circular_bars") : "Circular HP/MP Bar";
		String radialBarDesc = Assets.t(config.language, "id_help_circular_bars");
		mb.pendingDescription = radialBarDesc;
		mb.toggleItem(34, radialBarLabel, config.soundOn, val -> {
			config.soundOn = val;
			ConfigManager.saveSettings(config);
		});

		// Distância das barras
		String zoomOptions[] = new String[21];
		// Labels run 0% to 100% in steps of 5, giving 21 entries that match indices 0 to 20.
		for (int i = 0; i <= 20; i++) zoomOptions[i] = (i * 5) + "%";

		String opacityLabel = Assets.t(config.language, "id_bar_distance") != null ? Assets.t(config.language, "id_bar_distance") : "Bar Distance";
		String opacityDesc = Assets.t(config.language, "id_help_bar_distance") != null ? Assets.t(config.language, "id_help_bar_distance") : "Ajusta a distância das barras de HP e MP em relação ao personagem.";

		// Converte o config.zoom atual (0.5 a 2.5) para o índice do slider (0 a 20)
		int currentZoomIndex = MathUtils.clamp(Math.round((config.zoom - 0.5f) / 0.1f), 0, 20);

		mb.pendingDescription = opacityDesc;
		mb.choiceItem(35, opacityLabel, zoomOptions, currentZoomIndex, val -> {
			float c_zoom = 0.5f + val * 0.1f;
			config.setZoom(c_zoom);
			ConfigManager.saveSettings(config);
		});

		// Editar Layout (apenas Android e iOS)
		boolean isMobile = (Gdx.app.getType() == Application.ApplicationType.Android) ||
				(Gdx.app.getType() == Application.ApplicationType.iOS);

		if (isMobile) {
			String editLabel = Assets.t(config.language, "id_edit_layout") != null ? Assets.t(config.language, "id_edit_layout") : "Edit UI Layout";
			String editDesc = Assets.t(config.language, "id_help_edit_layout") != null ? Assets.t(config.language, "id_help_edit_layout") : "Mova e organize os painéis da interface livremente.";
			mb.pendingDescription = editDesc;
			// Has an effect only when this window also implements LayoutEditable. The dialogs are
			// reset first.
			mb.actionItem(36, editLabel, 606, () -> {
				Dialogs.reset();
				if (DepotWindow.this instanceof ChatPanel) {
					((ChatPanel) DepotWindow.this).onShow();
				}
			});

			String restoreLabel = Assets.t(config.language, "id_restore_layout") != null ? Assets.t(config.language, "id_restore_layout") : "Restore Default Layout";
			String restoreDesc = Assets.t(config.language, "id_help_restore_layout") != null ? Assets.t(config.language, "id_help_restore_layout") : "Restaura todos os painéis para as posições originais.";
			mb.pendingDescription = restoreDesc;
			mb.actionItem(37, restoreLabel, 616, () -> {
				Dialogs.reset();
				if (DepotWindow.this instanceof ChatPanel) {
					((ChatPanel) DepotWindow.this).onHide();
				}
			});

			String tapToUseLabel = Assets.t(config.language, "id_tap_to_use") != null ? Assets.t(config.language, "id_tap_to_use") : "Tap to Use";
			String tapToUseDesc = Assets.t(config.language, "id_help_tap_to_use") != null ? Assets.t(config.language, "id_help_tap_to_use") : "Ativado: tocar num item do inventário já usa ele direto. Desativado: tocar abre as opções (Usar/Largar/etc).";
			mb.pendingDescription = tapToUseDesc;
			mb.toggleItem(38, tapToUseLabel, config.showHealth, val -> {
				config.setShowHealth(val);
				ConfigManager.saveSettings(config);
			});
		}


		// ── ÁUDIO ──
		mb.addItem(40, 1, " " + (Assets.t(config.language, "id_cat_audio") != null ? Assets.t(config.language, "id_cat_audio") : "ÁUDIO").toUpperCase(), null);

		String sfxLabel = Assets.t(config.language, "id_sound_effect_volume") != null ? Assets.t(config.language, "id_sound_effect_volume") : "SFX Volume";
		// The volume is stored as 0 to 1 in steps of 0.05 and reuses the 21 percent labels. For
		// example, 0.35 * 20 = 7 shows "35%".
		int initialSfxIdx = Math.round(config.effectsVolume * 20f);
		String sfxDesc = Assets.t(config.language, "id_help_sfx_volume");
		mb.pendingDescription = sfxDesc;
		mb.choiceItem(41, sfxLabel, zoomOptions, initialSfxIdx, val -> {
			float newVol = val * 0.05f;
			config.setTouchSensitivity(newVol);
			AudioManager.setSoundVolume(newVol);
			ConfigManager.saveSettings(config);
		});

		String musicLabel = Assets.t(config.language, "id_ambient_volume") != null ? Assets.t(config.language, "id_ambient_volume") : "Music Volume";
		int initialMusicIdx = Math.round(config.musicVolume * 20f);
		String musicDesc = Assets.t(config.language, "id_help_music_volume");
		mb.pendingDescription = musicDesc;
		mb.choiceItem(42, musicLabel, zoomOptions, initialMusicIdx, val -> {
			float newVol = val * 0.05f;
			config.setMusicVolume(newVol);
			AudioManager.setMusicVolume(newVol);
			ConfigManager.saveSettings(config);
		});

		Dialogs.show(stage, mb.build());
	}

	public final void updateMinimap() {
		if (!config.minimapEnabled) return;

		final int tileX = config.posX;
		final int tileY = config.posY;
		final int layer = config.posZ;

		boolean hasNewData = false;

		// 1. COLETA DE DADOS
		for (int i = -viewRadius; i <= viewRadius; i++) {
			for (int j = -viewRadius; j <= viewRadius; j++) {
				final int worldX = tileX + i;
				final int worldY = tileY + j;

				final long coord = packKey(worldX, worldY, layer);

				if (!cellColors.containsKey(coord)) {
					ChunkIndex c = world.getCell(worldX, worldY, layer);

					if (c != null) {
						int colorIdx = findTileColorIndex(c);
						cellColors.put(coord, colorIdx);
						hasNewData = true;
					}
				}
			}
		}

		if (hasNewData) saveMinimapCache();

		// Skips the redraw when nothing new was sampled and the player has not moved. The
		// last-position fields start at Integer.MIN_VALUE, so the first call always draws.
		if (!hasNewData && tileX == lastTileX && tileY == lastTileY && layer == lastLayer) return;

		lastTileX = tileX;
		lastTileY = tileY;
		lastLayer = layer;

		// Fundo (cor 0 da paleta)
		gridPixmap.setColor(palette[0]);
		gridPixmap.fill();

		// The grid is drawn at (i + dr) * cellSize. gridWidth must be at least 2 * drawRadius + 1,
		// or the outer cells fall off the pixmap. For example, 246 px / 41 gives 6 px cells.
		int cellSize = gridPixmap.getWidth() / gridWidth;
		int dr = drawRadius;

		// Draws a wider square than is sampled; radius 20 gives 41x41 cells. Cells never visited
		// stay the background color.
		for (int i = -dr; i <= dr; i++) {
			for (int j = -dr; j <= dr; j++) {
				long key = packKey(tileX + i, tileY + j, layer);

				if (cellColors.containsKey(key)) {
					int idx = cellColors.get(key, 0);
					Color color;
					// A cached index outside the palette is drawn as the background color instead
					// of throwing.
					if (idx >= 0 && idx < palette.length) {
						color = palette[idx];
					} else {
						color = palette[0];
					}

					gridPixmap.setColor(color);

					int px = (i + dr) * cellSize;
					int py = (j + dr) * cellSize;
					gridPixmap.fillRectangle(px, py, cellSize, cellSize);
				}
			}
		}

		// The overlays are drawn after the cells so they sit on top. The texture is uploaded only
		// after all pixmap drawing is done.
		drawFocusOverlay(tileX, tileY, layer);
		drawBrushPreview(tileX, tileY, layer);

		gridTexture.draw(gridPixmap, 0, 0);

		if (isMinimapVisible()) redrawMap();
	}

	private static int findTileColorIndex(ChunkIndex c) {
		// Scans from the last index down, so the last entry with a minimap color wins. A color of
		// -1 means "no minimap color". A chunk with no colored tile maps to 0, the background.
		for (int idx = c.shortIndices.size - 1; idx >= 0; idx--) {
			int id = c.shortIndices.get(idx);
			VariantRegions t = Assets.tileLoaderInstance.get(id);
			if (t != null && t.minimapColor != -1) {
				return t.minimapColor;
			}
		}
		return 0;
	}

	private void saveMinimapCache() {
		final long now = TimeUtils.millis();
		// Saves are throttled to one every 10 seconds, and none start while a write is still
		// running. Cells found during a skipped call are kept in memory and go out with the next
		// save that passes this check.
		if (now - lastSaveTime < 10000 || saving) {
			return;
		}
		lastSaveTime = now;
		saving = true;

		final int count = cellColors.size;
		// Each record is 10 bytes (int x, int y, byte z, byte color index) after a 4-byte count.
		// For example, 100 cached cells give 4 + 100 * 10 = 1004 bytes.
		final ByteBuffer buf = ByteBuffer.allocate(4 + (count * 10)) // Int contagem + (Int x + Int y + Byte z + Byte idx) * N
				.order(ByteOrder.LITTLE_ENDIAN);

		buf.putInt(count);

		int writtenCount = 0;
		for (LongMap.Entry<Integer> entry : cellColors.entries()) {
			// The count header is written from the size taken above, so the loop never writes more
			// records than the header declares.
			if (writtenCount >= count) break;

			long key = entry.key;
			int colorIndex = entry.value;

			// Chave: z nos bits 60-63, x nos bits 30-59, y nos bits 0-29
			int z = (int) ((key >>> 60) & 0xF);

			int x = (int) ((key >>> 30) & 0x3FFFFFFF);
			int y = (int) (key & 0x3FFFFFFF);

			buf.putInt(x);
			buf.putInt(y);

			buf.put((byte) z);
			buf.put((byte) colorIndex);

			writtenCount++;
		}

		// The buffer is filled on the calling thread and only its array is handed to the writer
		// thread, so the writer never reads cellColors. The finally block clears saving even when
		// the write fails, so a failed write does not stop later saves.
		new Thread(() -> {
			try {
				FileHandle minimapFile = Gdx.files.local("JTME/map/minimap.dat");
				minimapFile.parent().mkdirs();
				minimapFile.writeBytes(buf.array(), false);
			} catch (Exception e) {
				Gdx.app.error("Minimap", "Error async save", e);
			} finally {
				saving = false;
			}
		}).start();
	}

	public final void setOpen(final boolean open) {
		this.locked = open;
		hidePopup();
		hideChat();

		if (overlayGroup2 != null) {
			overlayGroup2.setVisible(false);
		}

		if (backdrop2 != null) {
			// overlayGroup2 was hidden just above, so this always equals open.
			final boolean shouldShow = open && (overlayGroup2 == null || !overlayGroup2.isVisible());
			backdrop2.setVisible(shouldShow);
			// Brought to front and resized so it covers the whole current stage, even after a
			// resize.
			backdrop2.toFront();
			backdrop2.setSize(stage.getWidth(), stage.getHeight());
			backdrop2.setPosition(0, 0);
		}

		// Clears keyboard focus so no text field keeps keys while the state changes.
		stage.setKeyboardFocus(null);
	}

	public final boolean isOpen() {
		return locked;
	}

	public final void setLocked(boolean locked) {
		this.dialogOpen = locked;
	}

	public final void setDescription(String s) {
		// A null argument is treated as empty text.
		if (s == null) s = "";

		BitmapFont font = Assets.fontFor(s);

		if (titleLabel != null) {
			Label.LabelStyle ls = titleLabel.getStyle();

			if (ls == null || ls.font != font) {
				// Copies the style instead of editing it, so other labels that share the old style
				// are not changed.
				ls = (ls == null) ? new Label.LabelStyle(font, Color.BLACK) : new Label.LabelStyle(ls);
				ls.font = font;
				if (ls.fontColor == null) ls.fontColor = new Color(Color.BLACK);
				else ls.fontColor.set(Color.BLACK);

				titleLabel.setStyle(ls);
			}

			titleLabel.setText(s);
			titleLabel.invalidateHierarchy();
		}

		if (infoScroll != null) {
			// The layout runs before the scroll reset, so scrolling to the top uses the new text's
			// height.
			infoScroll.invalidateHierarchy();
			infoScroll.layout();
			infoScroll.setScrollPercentY(0);
		}
	}
}
