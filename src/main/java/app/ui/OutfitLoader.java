/*
 * Loads outfit definitions in two passes from the numbered XML files in the "pack" subfolders of
 * an absolute directory. The first pass parses each file, resolves every texture through
 * PackResolver and queues each one once in the AssetManager. After finishLoading blocks until they
 * are ready, the second pass cuts regions by id, groups the placed pieces by layer and frame
 * number, and stores one Outfit per pack and si. loadAll must run before getOutfit can return
 * anything.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.XmlReader;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/** Leitor/composer de outfits em XML no formato packN/{n}.xml dentro do diretório informado. */
public final class OutfitLoader
{
	private final AssetManager assets;
	private final String directory;
	public final int packWidth, packHeight;

	private static final Pattern NUMERIC = Pattern.compile("\\d+");

	/**
	 * Outfits are keyed by (pack << 8) | si. loadedPaths holds absolute texture paths already
	 * queued, so a texture shared by several files is loaded once.
	 */
	final Map<Integer, Outfit> outfits = new HashMap<>();
	final Set<String> loadedPaths = new HashSet<>();

	public OutfitLoader(AssetManager assets, String directory, int packWidth, int packHeight)
	{
		this.assets = assets;
		this.directory = directory;
		this.packWidth = packWidth;
		this.packHeight = packHeight;
	}

	// BOM-safe XML loader

	public void loadAll()
	{
		// 1) Varre subpastas que iniciam com "pack" e enfileira texturas
		FileHandle root = Gdx.files.absolute(directory);
		XmlReader xml = new XmlReader();

		// manter um paralelo: rootEl[i] corresponde ao pack do i-ésimo XML
		java.util.List<XmlReader.Element> rootEl = new java.util.ArrayList<>();
		// Runs in parallel with rootEl: index i of both lists belongs to the same parsed file.
		java.util.List<Integer> packIds = new java.util.ArrayList<>();

		for (FileHandle dir : root.list())
		{
			if (!(dir.isDirectory() && dir.name().startsWith("pack"))) continue;

			for (FileHandle f : dir.list("xml"))
			{
				String base = f.nameWithoutExtension();
				// Only all-digit base names pass: "12.xml" is read and "12a.xml" is skipped.
				if (!NUMERIC.matcher(base).matches()) continue;

				try
				{
					String xmlText = f.readString("UTF-8");
					// Removes a leading byte order mark so the parser sees '<' first.
					if (!xmlText.isEmpty() && xmlText.charAt(0) == '\uFEFF') xmlText = xmlText.substring(1);

					XmlReader.Element root_el = xml.parse(xmlText);
					XmlReader.Element outfitsEl = root_el.getChildByName("outfits");
					if (outfitsEl == null) // não é um arquivo de outfits
						continue;

					// getIntAttribute throws when packid is absent. The catch below logs that and
					// skips the file.
					int pack = outfitsEl.getIntAttribute("packid");

					// Enfileira texturas
					XmlReader.Element images = root_el.getChildByName("images");
					if (images != null)
					{
						for (XmlReader.Element tex : images.getChildrenByName("texture"))
						{
							String file = tex.getAttribute("file");
							FileHandle fh = PackResolver.resolve(directory, file, pack);
							// An unresolved texture aborts this file in the first pass, so it is
							// never added to rootEl and none of its outfits are built.
							if (fh == null)
								{ throw new GdxRuntimeException("Texture não encontrada: " + file + " (pack " + pack + ")"); }
							String abs = fh.file().getAbsolutePath();
							if (loadedPaths.add(abs)) assets.load(abs, Texture.class);
						}
					}

					// Guarda para processar depois do load
					rootEl.add(root_el);
					packIds.add(pack); // um por root
				} catch (Exception e)
				{
					// Errors are logged and not rethrown, so the remaining files still load.
					Gdx.app.error("OutfitLoader", "Falha ao parsear XML: " + e.getMessage(), e);
				}
			}
		}

		// 2) Espera todas as texturas do pack carregarem
		assets.finishLoading();

		// 3) Agora constrói os clips usando as Texture já carregadas
		for (int i = 0; i < rootEl.size(); i++)
		{
			// Read before the try so the error message below can name the pack.
			int pack = packIds.get(i);
			try
			{
				XmlReader.Element root_el = rootEl.get(i);

				// Índice temporário de frames (id -> Frame)
				Map<Integer, Frame> frameIndex = new HashMap<>();

				XmlReader.Element images = root_el.getChildByName("images");
				if (images != null)
				{
					for (XmlReader.Element tex : images.getChildrenByName("texture"))
					{
						String file = tex.getAttribute("file");
						FileHandle fh = PackResolver.resolve(directory, file, pack);
						// Any file reaching this pass resolved all its textures in the first pass,
						// so this only guards.
						if (fh == null) continue;

						// Looked up with the same absolute path string used for assets.load.
						Texture t = assets.get(fh.file().getAbsolutePath(), Texture.class);

						for (XmlReader.Element f : tex.getChildrenByName("t"))
						{
							int id = f.getIntAttribute("id");

							// CALCULAR UVs AQUI:
							// 1. Pega as dimensões do pedaço (s) e posições (p)
							String[] sSplit = f.getAttribute("s").split(",");
							// "s" holds "width,height" and "p" holds "x,y", in texture pixels.
							int w = Integer.parseInt(sSplit[0]);
							int h = Integer.parseInt(sSplit[1]);
							String[] pSplit = f.getAttribute("p").split(",");
							int x = Integer.parseInt(pSplit[0]);
							int y = Integer.parseInt(pSplit[1]);
							

							TextureRegion reg = new TextureRegion(t, x, y, w, h);	// 2. Cria a região com o x,y,w,h

							// 3. Ajusta os UVs 0,1 pixel para dentro, para não amostrar pixels vizinhos do atlas
							float invTexWidth = 1.0f / t.getWidth();
							float invTexHeight = 1.0f / t.getHeight();
							
							// Move o início um pouquinho pra dentro (0.1 pixel)
							float u = (x + 0.1f) * invTexWidth;
							float v = (y + 0.1f) * invTexHeight;
							// Move o fim um pouquinho pra dentro
							float u2 = (x + w - 0.1f) * invTexWidth;
							// With x = 10, w = 32 and a 256-pixel-wide texture, u = 10.1/256 and
							// u2 = 41.9/256.
							float v2 = (y + h - 0.1f) * invTexHeight;
							
							// Aplica a região corrigida
							reg.setRegion(u, v, u2, v2);
							
							// 4. Lê o offset (o), padrão "0,0"
							String[] offSplit = f.getAttribute("o", "0,0").split(",");
							int offsetX = Integer.parseInt(offSplit[0]);
							int offsetY = Integer.parseInt(offSplit[1]);
							
							// A later "t" with the same id replaces the earlier entry.
							frameIndex.put(id, new Frame(reg, offsetX, offsetY));
						}
					}
				}
				// Cria Outfits organizados por camadas, partes e frames
				XmlReader.Element outfits = root_el.getChildByName("outfits");

				for (XmlReader.Element x : outfits.getChildrenByName("x"))
				{
					int si = x.getIntAttribute("si"); // ID do outfit

					// layer -> (partNum -> lista de Placements)
					Map<Integer, Map<Integer, java.util.List<Placement>>> layerParts = new HashMap<>();

					for (XmlReader.Element ap : x.getChildrenByName("ap"))
					{
						// p is the draw order used for sorting, pn is the frame number and a is
						// the layer.
						int part = ap.getIntAttribute("p");
						int pn = ap.getIntAttribute("pn");
						int layer = ap.getIntAttribute("a");

						for (XmlReader.Element fnod : ap.getChildrenByName("f"))
						{
							int fid = fnod.getIntAttribute("id");
							Frame f = frameIndex.get(fid);
							// Ids missing from frameIndex are skipped silently.
							if (f == null) continue;

							String tf = fnod.getAttribute("tf", "0,0,0,0,0");
							// Mirrors when the second comma-separated field of tf is "1", as in
							// "0,1,0,0,0".
							boolean flipX = tf.split(",").length > 1 && "1".equals(tf.split(",")[1]);
							int mode = fnod.getIntAttribute("mo", 0);

							// Copies the region so flipping does not change the Frame shared by
							// other placements.
							TextureRegion placed = new TextureRegion(f.region);
							int x2 = f.offsetX;
							if (flipX)
							{
								placed.flip(true, false);
								// Mirrors across the pack width: packWidth 64, region width 20 and
								// offset 4 give x2 = 40.
								x2 = packWidth - placed.getRegionWidth() - x2;
							}

							layerParts
										.computeIfAbsent(layer, k -> new HashMap<>())
										.computeIfAbsent(pn, k -> new java.util.ArrayList<>())
										.add(new Placement(placed, x2, f.offsetY, part, tf, mode));
						}
					}

					Map<Integer, FrameSequence> clipMap = new HashMap<>();
					for (var e : layerParts.entrySet())
					{
						int layer = e.getKey();
						Map<Integer, java.util.List<Placement>> parts = e.getValue();

						// Frame number pn fills slot pn - 1, so pn values {1, 3} give three slots
						// with the middle one empty.
						int maxPart = Collections.max(parts.keySet());
						TextureRegion[][] frames = new TextureRegion[maxPart][];
						Vector2[][] offsets = new Vector2[maxPart][];
						String[][] names = new String[maxPart][];
						int[][] orders = new int[maxPart][];
						float[] duration = new float[maxPart];
						int[][] modes = new int[maxPart][]; // << mo por frame

						for (int pnIdx = 1; pnIdx <= maxPart; pnIdx++)
						{
							java.util.List<Placement> list = parts.get(pnIdx);
							// Empty slots get zero duration. FrameSequence's index walk never
							// stops on them for non-negative times.
							if (list == null || list.isEmpty())
							{
								frames[pnIdx - 1] = new TextureRegion[0];
								offsets[pnIdx - 1] = new Vector2[0];
								names[pnIdx - 1] = new String[0];
								orders[pnIdx - 1] = new int[0];
								modes[pnIdx - 1] = new int[0];
								duration[pnIdx - 1] = 0f;
								continue;
							}

							// List.sort is stable, so pieces with equal p keep their XML order.
							list.sort(java.util.Comparator.comparingInt(p -> p.order));

							TextureRegion[] layerFrames = new TextureRegion[list.size()];
							Vector2[] layerOffsets = new Vector2[list.size()];
							String[] layerNames = new String[list.size()];
							int[] layerOrders = new int[list.size()];
							int[] layerModes = new int[list.size()];

							for (int j = 0; j < list.size(); j++)
							{
								Placement pl = list.get(j);
								layerFrames[j] = pl.region;
								layerOffsets[j] = new Vector2(pl.x, pl.y);
								layerNames[j] = pl.name;
								layerOrders[j] = pl.order;
								layerModes[j] = pl.mode;
							}

							frames[pnIdx - 1] = layerFrames;
							offsets[pnIdx - 1] = layerOffsets;
							names[pnIdx - 1] = layerNames;
							orders[pnIdx - 1] = layerOrders;
							modes[pnIdx - 1] = layerModes;
							// Every non-empty frame lasts 0.1 time units. FrameSequence sums these
							// into its total.
							duration[pnIdx - 1] = 0.1f; // Duração padrão
						}
						clipMap.put(layer, new FrameSequence(frames, offsets, names, orders, modes, duration));
					}
					// chave/outfit “mestre”
					int key = (pack << 8) | si;
					this.outfits.put(key, new Outfit(key, clipMap));
				}
			} catch (Exception e)
			{
				// Outfits of this pack stored before the failure stay in the map. The rest of the
				// pack is dropped.
				Gdx.app.error("OutfitLoader", "Falha ao construir outfits pack=" + pack + ": " + e.getMessage(), e);
			}
		}
	}

	public Outfit getOutfit(int key)
	{
		// Returns null for a key that was never built.
		return outfits.get(key);
	}

}
