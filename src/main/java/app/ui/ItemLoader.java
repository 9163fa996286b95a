/*
 * Loads item animations from numbered XML files in pack folders under basePath, reading each items
 * element and storing AnimatedItem objects keyed by pack id and sprite index. load parses every
 * XML and queues its textures, blocks in finishLoading, then cuts regions from the loaded textures
 * and assembles each item's frames, durations, offsets and light. Texture paths come from
 * PackResolver.resolve. Unlike IconLoader, it sets nearest filtering and edge clamping on each
 * texture and insets regions by a quarter rather than a tenth of a texel. It also accepts frames
 * directly under x and skips items that have none.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.XmlReader;
import com.badlogic.gdx.utils.XmlReader.Element;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class ItemLoader {

    private final AssetManager   assets;
    private final String         basePath;

    // chave (packId << 8 | si) → AnimatedItem (já montado)
    final Map      items = new HashMap();

    // caminhos de texturas já enfileiradas (evita carregar duplicado)
    final Set<String>      loadedPaths = new HashSet();

    public ItemLoader(AssetManager assets, String basePath) {
        this.assets   = assets;
        this.basePath = basePath;
    }

    /**
     * The whole base name must be digits, so 7.xml is read but 7b.xml is not.
     */
    private static final Pattern packFilePattern = Pattern.compile("\\d+");

    public final void load() {
        /* ── Fase 1: parsear todos os XMLs e enfileirar texturas ──────────── */
        FileHandle dir = Gdx.files.absolute(basePath);
        com.badlogic.gdx.utils.XmlReader reader = new com.badlogic.gdx.utils.XmlReader();

        // guarda [root, packId] temporariamente
        List pendingRoots  = new ArrayList();
        // Paired by index with pendingRoots.
        List pendingPackIds = new ArrayList();

        for (FileHandle packDir : dir.list()) {
            if (!packDir.isDirectory() || !packDir.name().startsWith("pack")) continue;
            for (FileHandle xmlFile : packDir.list("xml")) {
                String name = xmlFile.nameWithoutExtension();
                if (!packFilePattern.matcher(name).matches()) continue;
                try {
                    String xmlText = xmlFile.readString("UTF-8");
                    // Strips a leading byte order mark before parsing.
                    if (!xmlText.isEmpty() && xmlText.charAt(0) == '\uFEFF') {
                        xmlText = xmlText.substring(1);
                    }
                    Element root = reader.parse(xmlText);
                    // This local items shadows the items field for the rest of the try block.
                    Element items = root.getChildByName("items");
                    if (items == null) continue;

                    // packid is required; if it is absent the exception is logged and this XML is
                    // dropped.
                    int packId = items.getIntAttribute("packid");

                    // enfileira texturas
                    Element images = root.getChildByName("images");
                    if (images != null) {
                        for (Element tex : images.getChildrenByName("texture")) {
                            String file = tex.getAttribute("file");
                            // PackResolver.resolve is called here and again in the third phase, so
                            // both phases reach the same path.
                            FileHandle texFile = PackResolver.resolve(basePath, file, packId);
                            // Thrown into the catch below, so the XML is dropped while textures it
                            // already queued stay queued.
                            if (texFile == null) {
                                throw new GdxRuntimeException(
                                    "Texture não encontrada: file=\"" + file + "\" pack=" + packId + " base=" + basePath);
                            }
                            String path = texFile.file().getAbsolutePath();
                            // Queued once per absolute path even when several XMLs share the
                            // texture.
                            if (loadedPaths.add(path)) {
                                assets.load(path, Texture.class);
                            }
                        }
                    }

                    pendingRoots.add(root);
                    pendingPackIds.add(packId);
                } catch (Exception e) {
                    Gdx.app.error("ItemLoader", "Erro ao parsear " + xmlFile.path(), e);
                }
            }
        }

        /* ── Fase 2: aguarda carregamento das texturas ─────────────────────── */
        assets.finishLoading();

        /* ── Fase 3: monta AnimatedItems ───────────────────────────────────── */
        for (int i = 0; i < pendingRoots.size(); i++) {
            // finishLoading has blocked on every queued path, so assets.get below finds each
            // texture loaded.
            int packId = ((Integer) pendingPackIds.get(i)).intValue();
            try {
                // mapa id → ItemRegion para o pack
                Map frameMap = new HashMap();

                Element images = ((Element) pendingRoots.get(i)).getChildByName("images");
                if (images != null) {
                    for (Element tex : images.getChildrenByName("texture")) {
                        String file = tex.getAttribute("file");
                        FileHandle texFile = PackResolver.resolve(basePath, file, packId);
                        if (texFile == null) continue;

                        Texture texture = (Texture) assets.get(texFile.file().getAbsolutePath(), Texture.class);
                        // Nearest filtering takes single texels without blending, and ClampToEdge
                        // repeats edge texels outside 0–1; a texture shared by several XMLs just
                        // gets the same settings again.
                        texture.setFilter(com.badlogic.gdx.graphics.Texture.TextureFilter.Nearest, com.badlogic.gdx.graphics.Texture.TextureFilter.Nearest);
                        texture.setWrap(com.badlogic.gdx.graphics.Texture.TextureWrap.ClampToEdge, com.badlogic.gdx.graphics.Texture.TextureWrap.ClampToEdge);
                        int texW = texture.getWidth();
                        int texH = texture.getHeight();
                        for (Element t : tex.getChildrenByName("t")) {
                            int id  = t.getIntAttribute("id");
                            String[] sPart = t.getAttribute("s").split(",");
                            int w   = Integer.parseInt(sPart[0]);
                            int h   = Integer.parseInt(sPart[1]);
                            String[] pPart = t.getAttribute("p").split(",");
                            int x   = Integer.parseInt(pPart[0]);
                            int y   = Integer.parseInt(pPart[1]);
                            TextureRegion r = new TextureRegion(texture, x, y, w, h);
                            // Each edge moves a quarter texel inward; on a 512-pixel texture u
                            // grows by 0.25/512, about 0.0005.
                            float pad = 0.25F;
                            r.setU(r.getU() + pad / texW);
                            r.setV(r.getV() + pad / texH);
                            r.setU2(r.getU2() - pad / texW);
                            r.setV2(r.getV2() - pad / texH);

                            String[] oPart = t.getAttribute("o", "0,0").split(",");
                            int ox  = Integer.parseInt(oPart[0]);
                            int oy  = Integer.parseInt(oPart[1]);

                            // frameMap is rebuilt per XML, so f ids match only regions from the
                            // same file.
                            frameMap.put(id, new ItemRegion(r, ox, oy));
                        }
                    }
                }

                // agora processa os itens desse pack
                Element itemsEl = ((Element) pendingRoots.get(i)).getChildByName("items");
                for (Element xEl : itemsEl.getChildrenByName("x")) {
                    int si = xEl.getIntAttribute("si");
                    Element aEl = xEl.getChildByName("a");
                    // Frames come from the a child when present, otherwise directly from x.
                    Array<Element> fList = aEl != null ? aEl.getChildrenByName("f") : xEl.getChildrenByName("f");
                    // Skipping frameless entries means every stored AnimatedItem has at least one
                    // frame, which its frames[0] access needs.
                    if (fList == null || fList.size == 0) {
                        Gdx.app.error("ItemLoader", "SI sem frames: " + si);
                        continue;
                    }
                    Element lEl = xEl.getChildByName("light");
                    int lightLevel = 0;
                    Color lightColor = null;
                    if (lEl != null) {
                        lightLevel = lEl.getIntAttribute("s", 0);
                        // s defaults to 0, and c must hold four 0–255 components, each divided by
                        // 255.
                        String[] parts = lEl.getAttribute("c").split(",");
                        lightColor = new Color(
                                Integer.parseInt(parts[0]) / 255.0F,
                                Integer.parseInt(parts[1]) / 255.0F,
                                Integer.parseInt(parts[2]) / 255.0F,
                                Integer.parseInt(parts[3]) / 255.0F);
                    }
                    Array regList = new Array();
                    Array offList = new Array();
                    Array durList = new Array();

                    for (Element f : fList) {
                        int fid = f.getIntAttribute("id");
                        // An id missing from frameMap gives null, and the exception ends this
                        // pack's remaining items.
                        ItemRegion ir = (ItemRegion) frameMap.get(fid);
                        regList.add(ir.region);
                        offList.add(new Vector2(ir.offsetX, ir.offsetY));
                        // The value is in milliseconds, default 150; a comma list or dash range
                        // keeps its first number, so 80-120 becomes 0.08 s.
                        String pVal = f.getAttribute("p", "150");
                        if (pVal.contains(",")) pVal = pVal.split(",")[0];
                        else if (pVal.contains("-")) pVal = pVal.split("-")[0];
                        durList.add(Integer.parseInt(pVal) / 1000f);
                    }

                    TextureRegion[] reg = (TextureRegion[]) regList.toArray(TextureRegion.class);
                    float[] dur = new float[durList.size];
                    // durList holds boxed Float values from the division above.
                    for (int d = 0; d < durList.size; d++) dur[d] = ((Float) durList.get(d)).floatValue();
                    int[] xs = new int[offList.size];
                    int[] ys = new int[offList.size];
                    for (int k = 0; k < offList.size; k++) {
                        xs[k] = (int)((Vector2) offList.get(k)).x;
                        ys[k] = (int)((Vector2) offList.get(k)).y;
                    }

                    // chave: packId deslocado 8 bits, si nos bits baixos
                    int unique = (packId << 8) | si;
                    // For example, pack 2 and si 10 give 522; keys stay distinct while si is
                    // within 0–255, and a repeated key keeps the last item.
                    items.put(unique, new AnimatedItem(unique, reg, dur, xs, ys, lightLevel, lightColor));
                }
            } catch (Exception e) {
                // Items added before the failure remain; the rest of this pack is skipped.
                Gdx.app.error("ItemLoader", "Erro ao construir items pack=" + packId, e);
            }
        }
    }

    // ── Acesso ────────────────────────────────────────────────────────────────

    public final AnimatedItem getItem(int spriteIndex) {
        // Expects the combined key from load and returns null for an unknown key or before load.
        return (AnimatedItem) items.get(spriteIndex);
    }
}
