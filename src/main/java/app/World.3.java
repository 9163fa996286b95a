package app;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.g2d.SpriteCache;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.LongMap;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.Pool;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class World extends ScreenAdapter implements GameListener, DataListener, GamePacketListener, DrawCallback, StageProvider {
	private final Array effects = new Array(false, 16);
	final PathFinder pathFinder;
	private long lastTickTime = 0;
	private SpriteCache spriteCache;
	private int[] cacheIds = new int[0];
	private int cacheCount = 0;
	private boolean[] dirtyFlags = new boolean[0];
	boolean dirty = true;
	private int cachedX = Integer.MIN_VALUE;
	private int cachedY = Integer.MIN_VALUE;
	private int centerX;
	private int centerY;
	private int centerZ;
	private int minX;
	private int maxX;
	private int minY;
	private int maxY;
	private final Pool entryPool = new EntryPool(this);
	private final Array floorSprites = new Array(false, 256);
	private final Array changedTiles = new Array(false, 128);
	private final Array animatedSprites = new Array(false, 128);
	private final Array effectSprites = new Array(false, 128);
	private final Pool spritePool = new TouchStatePool(this);
	private ChunkIndex[][] cells;
	private int gridWidth;
	private int gridHeight;
	private final ObjectMap cache = new ObjectMap();
	private final Array arrayPool = new Array(true, 8);
	private final Map activeMobs = new ConcurrentHashMap();
	private final FrameAnimation2 mapData;
	private final Array effects2 = new Array(false, 256, RenderItem.class);
	private final Array despawnList = new Array(false, 512, RenderItem.class);
	final ChatState connection;
	public final LayoutConfig player;
	public final DepotWindow hud;
	private final FloatingTextRenderer hud2;
	private int cachedLayer = -1;
	private final int viewWidth;
	private final int viewHeight;
	private float dragX = 0f;
	private float dragY = 0f;
	final PlayerSprite cameraTarget;
	float stateTime = 0f;
	float actionCooldown = 0f;
	public byte direction;
	boolean moving = false;
	private float menuY;
	private float menuWidth;
	private float menuHeight = 0f;
	private float moveVelX = 0f;
	private float moveVelY = 0f;
	private boolean animating = false;
	private long lastTick = 0;
	private final ConcurrentHashMap creatureMoveUntil = new ConcurrentHashMap();
	private final ConcurrentHashMap creatureOverrides = new ConcurrentHashMap();
	private long lastSync = 0;
	private final Array drawCommands = new Array(false, 128);
	private boolean chatPending = false;
	public int targetIndex = Integer.MAX_VALUE;
	public boolean blocked = false;
	public boolean fading = false;

	// Builds one sprite cache per stack level; animated or flagged tiles are collected
	// into separate lists instead of being baked into the cache.
	private void rebuildCache(int x0, int x1, int y0, int y1, int layer, float scale) {
		if (spriteCache == null) return;

		// Effect sprites go back to the pool before the list is cleared; clearing first would
		// leave them unreturned.
		spriteCache.clear();
		for (int idx = 0; idx < effectSprites.size; idx++) {
			spritePool.free((TouchState)effectSprites.get(idx));
		}
		floorSprites.clear();
		changedTiles.clear();
		animatedSprites.clear();
		effectSprites.clear();

		VariantRegions defaultTile = Assets.tileLoaderInstance.getTile(layer == 7 ? 2604 : 2605);
		boolean flat = player.flatTiles;
		// Starting at 1 guarantees one cache level even when every cell is empty, so the default
		// ground tile on level 0 is still drawn.
		int maxCount = 1;
		if (player.webClient && Assets.clientMapInstance != null) {
			for (int y = y0; y <= y1; y++) {
				for (int x = x0; x <= x1; x++) {
					short[] ids = Assets.clientMapInstance.getTileIds(x, y, layer);
					if (ids != null && ids.length > maxCount) maxCount = ids.length;
				}
			}
		} else {
			for (int y = y0; y <= y1; y++) {
				for (int x = x0; x <= x1; x++) {
					ChunkIndex cell = getCell(x, y, layer);
					if (cell != null && cell.shortIndices.size > maxCount) {
						maxCount = cell.shortIndices.size;
					}
				}
			}
		}
		cacheCount = maxCount;
		// The id array only grows; cacheCount, not cacheIds.length, tells how many levels are
		// valid.
		if (maxCount > cacheIds.length) {
			cacheIds = new int[maxCount];
		}

		for (int k = 0; k < maxCount; k++) {
			spriteCache.beginCache();
			for (int y = y0; y <= y1; y++) {
				for (int x = x0; x <= x1; x++) {
					boolean hasAny = false;

					if (player.webClient && Assets.clientMapInstance != null) {
						short[] ids = Assets.clientMapInstance.getTileIds(x, y, layer);
						if (ids != null && ids.length > 0) {
							hasAny = true;
							if (k < ids.length) {
								// The mask reads the stored short as an unsigned id, so (short) -1
								// becomes 65535 instead of a negative index.
								int id = ids[k] & 0xFFFF;
								VariantRegions anim = Assets.tileLoaderInstance.getTile(id);
								if (anim != null) {
									float dx = MathUtils.round(x * scale);
									float dy = MathUtils.round(y * scale);
									// Tiles with variants (unless flatTiles is set) or with flagJ
									// are kept out of the cache and drawn each frame from the
									// lists.
									if ((anim.hasVariants() && !flat) || anim.flagJ) {
										PendingMove sprite = new PendingMove();
										sprite.animation = anim;
										sprite.x = dx;
										sprite.y = dy;
										sprite.frameIndex = k;
										if (anim.hasVariants() && !anim.flagJ) {
											floorSprites.add(sprite);
										}
										if (anim.flagJ) {
											changedTiles.add(sprite);
										}
										if (anim.zIndex > 0) {
											animatedSprites.add(sprite);
										}
									} else {
										TextureRegion region = anim.getRegion(0f, 0f, 0f);
										Vector2 offset = anim.getOffset(0f, 0f, 0f);
										// The negative height flips the region vertically, and the
										// y shift by the region height keeps the flipped image on
										// the same rows as the tile.
										spriteCache.add(region, dx + offset.x,
											dy + offset.y + region.getRegionHeight(),
											region.getRegionWidth(), -region.getRegionHeight());
										// A baked tile with a positive zIndex is also recorded in
										// animatedSprites, so it is listed there as well as in the
										// cache.
										if (anim.zIndex > 0) {
											PendingMove sprite = new PendingMove();
											sprite.animation = anim;
											sprite.x = dx;
											sprite.y = dy;
											sprite.frameIndex = k;
											animatedSprites.add(sprite);
										}
									}
								}
							}
						}
					} else {
						ChunkIndex cell = getCell(x, y, layer);
						if (cell != null && cell.shortIndices != null && cell.shortIndices.size > 0) {
							hasAny = true;
							if (k < cell.shortIndices.size) {
								int id = cell.shortIndices.get(k) & 0xFFFF;
								VariantRegions anim = Assets.tileLoaderInstance.getTile(id);
								if (anim != null) {
									float dx = MathUtils.round(x * scale);
									float dy = MathUtils.round(y * scale);
									if ((anim.hasVariants() && !flat) || anim.flagJ) {
										PendingMove sprite = new PendingMove();
										sprite.animation = anim;
										sprite.x = dx;
										sprite.y = dy;
										sprite.frameIndex = k;
										if (anim.hasVariants() && !anim.flagJ) {
											floorSprites.add(sprite);
										}
										if (anim.flagJ) {
											changedTiles.add(sprite);
										}
										if (anim.zIndex > 0) {
											animatedSprites.add(sprite);
										}
									} else {
										TextureRegion region = anim.getRegion(0f, 0f, 0f);
										Vector2 offset = anim.getOffset(0f, 0f, 0f);
										spriteCache.add(region, dx + offset.x,
											dy + offset.y + region.getRegionHeight(),
											region.getRegionWidth(), -region.getRegionHeight());
										if (anim.zIndex > 0) {
											PendingMove sprite = new PendingMove();
											sprite.animation = anim;
											sprite.x = dx;
											sprite.y = dy;
											sprite.frameIndex = k;
											animatedSprites.add(sprite);
										}
									}
								}
							}
						}
					}
					// Empty cells get the layer's default ground tile on the first level.
					if (k == 0 && !hasAny && defaultTile != null) {
						if (defaultTile.hasVariants() && !flat) {
							PendingMove sprite = new PendingMove();
							sprite.animation = defaultTile;
							sprite.x = MathUtils.round(x * scale);
							sprite.y = MathUtils.round(y * scale);
							sprite.frameIndex = 0;
							floorSprites.add(sprite);
						} else {
							TextureRegion region = defaultTile.getRegion(0f, 0f, 0f);
							Vector2 offset = defaultTile.getOffset(0f, 0f, 0f);
							float dx = MathUtils.round(x * scale + offset.x);
							float dy = MathUtils.round(y * scale + offset.y);
							spriteCache.add(region, dx, dy + region.getRegionHeight(),
								region.getRegionWidth(), -region.getRegionHeight());
						}
					}
				}
			}
			// endCache returns the id for this level; cacheIds[k] draws stack level k.
			cacheIds[k] = spriteCache.endCache();
		}

		for (int y = y0; y <= y1; y++) {
			for (int x = x0; x <= x1; x++) {
				ChunkIndex cell = getCell(x, y, layer);
				AnimatedItem def;
				if (cell != null && cell.cursor > 0 && (def = Assets.itemLoaderInstance.getItem(cell.cursor)) != null) {
					TouchState touch = (TouchState)spritePool.obtain();
					touch.target = def;
					Vector2 offset = def.getOffset(0f);
					touch.x = MathUtils.round(x * scale + offset.x);
					touch.y = MathUtils.round(y * scale + offset.y);
					// width and height receive the tile centre, e.g. x = 3 and scale 32 give 112.
					touch.width = x * scale + scale / 2f;
					touch.height = y * scale + scale / 2f;

					TextureRegion region = def.getFrame(0f);
					// scale and alpha carry the frame width and the negated frame height, matching
					// the flipped drawing of the cached tiles.
					touch.scale = region.getRegionWidth();
					touch.alpha = -region.getRegionHeight();
					effectSprites.add(touch);
				}
			}
		}

		dirty = false;
		// The recorded position is what the cache was built around; the web client uses the player
		// position, otherwise the last received centre.
		if (player.webClient && Assets.clientMapInstance != null) {
			cachedX = player.posX;
			cachedY = player.posY;
		} else {
			cachedX = centerX;
			cachedY = centerY;
		}
	}

	private int getRightOffset() {
		// Left span plus centre plus this span equals viewWidth: width 15 gives 7 + 1 + 7, width
		// 16 gives 8 + 1 + 7.
		return viewWidth - 1 - viewWidth / 2;
	}

	private int getBottomOffset() {
		return viewHeight - 1 - viewHeight / 2;
	}

	// Converts a row-major index in the visible tile grid to a world position around the player.
	private IntTriple indexToPosition(int index) {
		int tilesWide = player.tilesWide;
		int tilesHigh = player.tilesHigh;
		int col = index % tilesWide;
		int row = index / tilesWide;
		int halfWidth = tilesWide / 2;
		int halfHeight = tilesHigh / 2;
		int x = player.posX - halfWidth + col;
		int y = player.posY - halfHeight + row;
		return new IntTriple(x, y, player.posZ);
	}

	@Override
	public final void onItemChanged(int index, int effectId) {
		// The position is computed on the calling thread from the player position at that moment;
		// only the effect lookup and map update run on the render thread.
		IntTriple tile = indexToPosition(index);
		Gdx.app.postRunnable(() -> {
			FrameAnimation frame = Assets.effectLoaderInstance.getEffect(effectId);
			if (frame == null) return;
			Array effects = (Array)cache.get(tile);
			if (effects == null) {
				// Effect lists are reused from arrayPool when one is available.
				effects = arrayPool.size > 0 ? (Array)arrayPool.pop() : new Array(false, 4);
				cache.put(tile, effects);
			}
			effects.add(new FloatSumHolder(frame, stateTime));
		});
	}

	@Override
	public final void onEntityUpdate(int index, int entityId) {
		IntTriple tile = indexToPosition(index);
		Gdx.app.postRunnable(() -> {
			ChunkIndex cell = getCell(tile.x, tile.y, tile.z);
			// A missing cell is created only for a reachable tile; onStatusChanged never creates
			// one.
			if (cell == null && isReachable(tile)) {
				cell = refreshCell(tile.x, tile.y, tile.z);
			}
			if (cell != null) {
				cell.cursor = entityId;
				dirty = true;
			}
		});
	}

	@Override
	public final void onStatusChanged(int index) {
		IntTriple tile = indexToPosition(index);
		Gdx.app.postRunnable(() -> {
			ChunkIndex cell = getCell(tile.x, tile.y, tile.z);
			if (cell != null) {
				cell.cursor = 0;
				dirty = true;
			}
		});
	}

	/**
	 * True only when the cell exists and holds a positive cursor.
	 */
	public final boolean hasTileAt(IntTriple pos) {
		if (pos == null) return false;
		ChunkIndex cell = getCell(pos.x, pos.y, pos.z);
		return cell != null && cell.cursor > 0;
	}

	@Override
	public final void onChatMessage(int index, int color, String text) {
		IntTriple tile = indexToPosition(index);
		Gdx.app.postRunnable(() -> {
			float tileSize = player.tileSize;
			float x = tile.x * tileSize + tileSize / 2f;
			float y = tile.y * tileSize + tileSize / 2f;
			FloatingTextRenderer renderer = this.hud2;
			float time = stateTime;
			// Null or empty text adds nothing.
			if (text != null && !text.isEmpty()) {
				// Measure the text at unit scale, then restore the font's scale.
				float scaleX = renderer.font.getData().scaleX;
				float scaleY = renderer.font.getData().scaleY;
				renderer.font.getData().setScale(1.0F);
				renderer.layout.setText(renderer.font, text);
				float width = renderer.layout.width;
				renderer.font.getData().setScale(scaleX, scaleY);
				renderer.entries.addLast(new FloatingText(text, color, time, x, y, width));
				// At most 50 floating texts are kept; the oldest go first.
				while (renderer.entries.size() > 50) {
					renderer.entries.removeFirst();
				}
			}
		});
	}

	@Override
	public final void onEffectApplied(int fromIndex, int toIndex, int effectId) {
		IntTriple from = indexToPosition(fromIndex);
		IntTriple to = indexToPosition(toIndex);
		Gdx.app.postRunnable(() -> {
			FrameAnimation frame = Assets.effectLoaderInstance.getEffect(effectId);
			if (frame == null) return;
			// Effects are shown only when both ends are on the player's current level.
			if (from.z != to.z || from.z != player.posZ) return;
			effects.add(new PathSegment(frame, stateTime, from, to, player.tileSize));
		});
	}

	@Override
	public final void onTerrainData(int x, int y, int z, short[][][] data) {
		Gdx.app.postRunnable(() -> {
			// An empty payload clears every cell and returns without moving the centre or the
			// bounds.
			if (data.length == 0) {
				for (int gx = 0; gx < gridWidth; gx++) {
					for (int gy = 0; gy < gridHeight; gy++) {
						cells[gx][gy].reset();
						cells[gx][gy].setPosition(-1, -1, -1);
					}
				}
				dirty = true;
				return;
			}
			for (int gx = 0; gx < gridWidth; gx++) {
				for (int gy = 0; gy < gridHeight; gy++) {
					cells[gx][gy].reset();
					cells[gx][gy].setPosition(-1, -1, -1);
				}
			}
			int startX = x - viewWidth / 2;
			int startY = y - viewHeight / 2;

			// data is indexed [row][column][stack], with row 0 at startY and column 0 at startX.
			for (int dy = 0; dy < data.length; dy++) {
				short[][] rows = data[dy];
				for (int dx = 0; dx < rows.length; dx++) {
					ChunkIndex cell = refreshCell(startX + dx, startY + dy, z);
					short[] stack = rows[dx];
					for (short id : stack) {
						cell.addShort(id);
					}
				}
			}

			this.centerX = x;
			this.centerY = y;
			centerZ = z;
			minX = x - viewWidth / 2;
			maxX = x + getRightOffset();
			minY = y - viewHeight / 2;
			maxY = y + getBottomOffset();

			int posX = player.posX;
			int posY = player.posY;
			IntTriple camera = getCameraTile();
			int dx = posX - camera.x;
			int dy = posY - camera.y;

			// A player at most one tile from the camera tile in each axis counts as a single step
			// and is animated; any larger jump snaps and clears all movement, drag and path state.
			boolean stepped = Math.abs(dx) <= 1 && Math.abs(dy) <= 1;
			if (stepped && fading) {
				if (!this.blocked) {
					byte direction = 0;
					// With no displacement the step uses the opposite of the current direction;
					// otherwise the larger axis picks the direction.
					if (dx == 0 && dy == 0) {
						direction = opposite(this.direction);
					} else if (Math.abs(dx) > Math.abs(dy)) {
						direction = dx > 0 ? (byte) 101 : (byte) 103;
					} else {
						direction = dy > 0 ? (byte) 102 : (byte) 100;
					}
					startMoveToPixel(posX, posY, direction);
				}
			} else {
				this.moving = false;
				this.actionCooldown = 0f;
				this.menuHeight = 0f;
				this.moveVelY = 0f;
				this.moveVelX = 0f;
				dragY = 0f;
				dragX = 0f;
				cameraTarget.endAttack();
				animating = false;
				cancelMove();
				clearTarget2();
				resetPathState();
				resetPlayer();
			}

			if (hud != null) {
				hud.updateMinimap();
			}

			dirty = true;
			// A pending chat request is answered only after the new area is loaded, so the
			// distance uses fresh cells.
			if (chatPending) {
				chatPending = false;
				int tx = posX;
				int ty = posY;
				this.targetIndex = distanceTo(tx, ty);
				showTargetInfo();
			}
		});
	}

	@Override
	public final void onRegionData(int side, int x, int y, int layer, short[][] data) {
		Gdx.app.postRunnable(() -> {
			int viewWidth = this.viewWidth;
			int viewHeight = this.viewHeight;

			int startX = x - this.viewWidth / 2;
			int startY = y - this.viewHeight / 2;

			int idx = 0;
			// Each side fills one edge line of the view, taking one stack from data per cell in
			// order: 104 the column at startX, 102 the column at startX + viewWidth - 1, 101 the
			// row at startY, 103 the row at startY + viewHeight - 1.
			switch (side) {
				case 104: {
					for (int dy = 0; dy < viewHeight; dy++) {
						ChunkIndex cell = refreshCell(startX, startY + dy, layer);
						short[] stack = data[idx];
						for (short id : stack) {
							cell.addShort(id);
						}
						idx++;
					}
					break;
				}
				case 102: {
					int edgeX = startX + viewWidth - 1;
					for (int dy = 0; dy < viewHeight; dy++) {
						ChunkIndex cell = refreshCell(edgeX, startY + dy, layer);
						short[] stack = data[idx];
						for (short id : stack) {
							cell.addShort(id);
						}
						idx++;
					}
					break;
				}
				case 101: {
					for (int dx = 0; dx < viewWidth; dx++) {
						ChunkIndex cell = refreshCell(startX + dx, startY, layer);
						short[] stack = data[idx];
						for (short id : stack) {
							cell.addShort(id);
						}
						idx++;
					}
					break;
				}
				case 103: {
					int edgeY = startY + viewHeight - 1;
					for (int dx = 0; dx < viewWidth; dx++) {
						ChunkIndex cell = refreshCell(startX + dx, edgeY, layer);
						short[] stack = data[idx];
						for (short id : stack) {
							cell.addShort(id);
						}
						idx++;
					}
					break;
				}
				default:
					break;
			}

			// The centre and level are updated even for an unknown side, which loads no cells.
			this.centerX = x;
			this.centerY = y;
			centerZ = layer;

			switch (side) {
				case 104:
					// Bounds only widen here; onTerrainData resets them.
					minX = Math.min(minX, x - this.viewWidth / 2);
					break;
				case 102:
					maxX = Math.max(maxX, x + getRightOffset());
					break;
				case 101:
					minY = Math.min(minY, y - this.viewHeight / 2);
					break;
				case 103:
					maxY = Math.max(maxY, y + getBottomOffset());
					break;
				default:
					break;
			}

			if (hud != null) {
				hud.updateMinimap();
			}

			dirty = true;
		});
	}

	public final void clearTransientState() {
		// Mobs are kept but marked alive again, while per-creature move and override timers are
		// dropped.
		for (BattleUnitView unit : (Collection<BattleUnitView>) activeMobs.values()) {
			BattleUnitView mob;
			if ((mob = unit) != null) {
				mob.dead = false;
			}
		}
		creatureMoveUntil.clear();
		creatureOverrides.clear();
		cachedLayer = -1;
	}

	public final void reloadAround(int x, int y, int z) {
		Gdx.app.postRunnable(() -> {
			// Keep the item cursors of the current layer so they survive the reload.
			LongMap snapshot = new LongMap();

			for (int gx = 0; gx < gridWidth; gx++) {
				for (int gy = 0; gy < gridHeight; gy++) {
					ChunkIndex cell = cells != null ? cells[gx][gy] : null;
					if (cell != null && cell.gridX != -1 && cell.gridZ == z && cell.cursor > 0) {
						snapshot.put(packInts(cell.gridX, cell.gridY), cell.cursor);
					}
				}
			}

			for (int gx = 0; gx < gridWidth; gx++) {
				for (int gy = 0; gy < gridHeight; gy++) {
					if (cells != null && cells[gx][gy] != null) {
						cells[gx][gy].reset();
						cells[gx][gy].setPosition(-1, -1, -1);
					}
				}
			}

			// The reload margin is half the view plus 3, e.g. viewWidth 15 loads x - 10 through x
			// + 10.
			int padX = viewWidth / 2 + 2 + 1;
			int padY = viewHeight / 2 + 2 + 1;
			int left = x - padX;
			int right = x + padX;
			int top = y - padY;
			int bottom = y + padY;

			for (int tx = left; tx <= right; tx++) {
				for (int ty = top; ty <= bottom; ty++) {
					loadCell(tx, ty, z);
					Integer cursor;
					ChunkIndex cell;
					// A saved cursor is restored only if the cell exists after loadCell.
					if (snapshot.size > 0
						&& (cursor = (Integer)snapshot.get(packInts(tx, ty))) != null
						&& (cell = getCell(tx, ty, z)) != null) {
						cell.cursor = cursor;
					}
				}
			}

			if (hud != null) {
				hud.updateMinimap();
			}

			dirty = true;
		});
	}

	private void ensureLoaded(int centerX, int centerY, int z) {
		if (Assets.clientMapInstance == null) return;
		// This margin is one tile wider than in reloadAround, and cells already present are
		// skipped rather than reloaded.
		int padX = viewWidth / 2 + 2 + 2;
		int padY = viewHeight / 2 + 2 + 2;
		int left = centerX - padX;
		int right = centerX + padX;
		int top = centerY - padY;
		int bottom = centerY + padY;
		for (int x = left; x <= right; x++) {
			for (int y = top; y <= bottom; y++) {
				if (getCell(x, y, z) != null) continue;
				loadCell(x, y, z);
			}
		}
		if (hud != null) {
			hud.updateMinimap();
		}
	}

	// Loads a cell's tile stack from the client map, keeping its cursor; a cell without tiles
	// is only released when it holds nothing else.
	private void loadCell(int x, int y, int z) {
		if (Assets.clientMapInstance == null) return;
		short[] ids = Assets.clientMapInstance.getTileIds(x, y, z);
		ChunkIndex cell = getCell(x, y, z);
		// The cursor is read before refreshCell and written back afterwards, so a reload of the
		// tile stack keeps the item on the cell.
		int oldCursor = cell != null ? cell.cursor : 0;
		boolean hadUniqueItems = cell != null && cell.uniqueIndices.size > 0;
		if (ids != null && ids.length > 0) {
			ChunkIndex refreshed = refreshCell(x, y, z);
			for (short id : ids) {
				refreshed.addShort(id);
			}
			refreshed.cursor = oldCursor;
			return;
		}
		if (cell != null) {
			// A cell with a cursor or unique items keeps its position and loses only its tile
			// stack; otherwise it is freed.
			if (oldCursor > 0 || hadUniqueItems) {
				cell.shortIndices.clear();
			} else {
				cell.reset();
				cell.setPosition(-1, -1, -1);
			}
		}
	}
}
