/*
 * Loads icon animations from numbered XML files in pack folders under basePath and keeps them
 * keyed by pack id and sprite index. load runs two passes. The first parses each XML, queues its
 * textures on the AssetManager and keeps the parsed root. After finishLoading blocks, the second
 * cuts texture regions and assembles each icon's frames, durations, offsets and light into a
 * FrameAnimation2. resolveFile finds texture files for both passes, and getIcon returns null for
 * every key until load has run.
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

public final class IconLoader {

    private final AssetManager assets;
    private final String basePath;

    /** chave (packId << 8 | si) → FrameAnimation2 */
    final Map icons = new HashMap<>();

    /** Caminhos de texturas já enfileiradas (evita carregar duplicado) */
    final Set<String> loadedPaths = new HashSet<>();

    public IconLoader(AssetManager assets, String basePath) {
        this.assets   = assets;
        this.basePath = basePath;
    }

    /**
     * matches() requires the whole base name to be digits, so 12.xml is read and 12a.xml is
     * skipped.
     */
    private static final Pattern packFilePattern = Pattern.compile("\\d+");

    public final void load() {
        FileHandle dir  = Gdx.files.absolute(basePath);
        XmlReader reader = new XmlReader();

        // These are parallel lists: index j of both describes the same XML, which the second pass
        // relies on.
        List roots    = new ArrayList<>();
        List packIds  = new ArrayList<>();

        /* fase 1: parsear todos os XMLs e enfileirar texturas */
        for (FileHandle packDir : dir.list()) {
            if (!packDir.isDirectory() || !packDir.name().startsWith("pack")) {
                continue;
            }
            for (FileHandle xmlFile : packDir.list("xml")) {
                String name = xmlFile.nameWithoutExtension();
                if (!packFilePattern.matcher(name).matches()) {
                    continue;
                }
                try {
                    String xml = xmlFile.readString("UTF-8");
                    // Drops a leading byte order mark so the parser starts at the XML itself.
                    if (!xml.isEmpty() && xml.charAt(0) == '\ufeff') {
                        xml = xml.substring(1);
                    }
                    Element root = reader.parse(xml);
                    Element iconsEl = root.getChildByName("icons");
                    // Files without an icons element are skipped and not kept for the second pass.
                    if (iconsEl == null) {
                        continue;
                    }

                    int packId = iconsEl.getIntAttribute("packid");

                    Element imagesEl = root.getChildByName("images");
                    if (imagesEl != null) {
                        for (Element texEl : imagesEl.getChildrenByName("texture")) {
                            String file = texEl.getAttribute("file");
                            FileHandle texH = resolveFile(basePath, file, packId);
                            // The exception is caught below, so this XML is dropped, though
                            // textures it queued earlier stay queued.
                            if (texH == null) {
                                throw new GdxRuntimeException(
                                        "Texture não encontrada: file=\"" + file
                                        + "\" pack=" + packId + " base=" + basePath);
                            }
                            String path = texH.file().getAbsolutePath();
                            // Deduplicates by absolute path, so a texture shared by several XMLs
                            // is queued once.
                            if (loadedPaths.add(path)) {
                                assets.load(path, Texture.class);
                            }
                        }
                    }

                    roots.add(root);
                    packIds.add(packId);

                } catch (Exception e) {
                    Gdx.app.error("IconLoader", "Erro ao parsear " + xmlFile.path(), e);
                }
            }
        }

        /* aguarda upload das texturas para a GPU */
        assets.finishLoading();

        /* fase 2: montar TextureRegions e FrameAnimations */
        for (int j = 0; j < roots.size(); j++) {
            // finishLoading has already blocked until every queued texture loaded, which
            // assets.get below needs.
            int pid = (int) packIds.get(j);
            try {
                // Rebuilt per XML, so frame ids resolve only against textures listed in the same
                // file.
                Map regions = new HashMap<>();
                Element imgs = ((Element) roots.get(j)).getChildByName("images");

                if (imgs != null) {
                    for (Element texEl : imgs.getChildrenByName("texture")) {
                        // Resolve textura pelo campo "file" do XML
                        String file = texEl.getAttribute("file");
                        // Uses the same lookup as the first pass, giving the path the texture was
                        // queued under.
                        FileHandle texH = resolveFile(basePath, file, pid);
                        if (texH == null) {
                            continue;
                        }
                        Texture tex = (Texture) assets.get(texH.file().getAbsolutePath(), Texture.class);

                        for (Element tEl : texEl.getChildrenByName("t")) {
                            int   id = tEl.getIntAttribute("id");
                            String[] sz = tEl.getAttribute("s").split(",");
                            int w = Integer.parseInt(sz[0]);
                            int h = Integer.parseInt(sz[1]);
                            String[] pos = tEl.getAttribute("p").split(",");
                            int x   = Integer.parseInt(pos[0]);
                            int y   = Integer.parseInt(pos[1]);
                            TextureRegion region = new TextureRegion(tex, x, y, w, h);
                            // Each edge moves 0.1 texel inward. On a 256-pixel-wide texture with
                            // x=64 and w=32, u becomes 64.1/256 and u2 becomes 95.9/256, which
                            // keeps sampling off neighbouring atlas pixels.
                            float invW = 1.0F / tex.getWidth();
                            float invH = 1.0F / tex.getHeight();

                            region.setRegion(
                                (x + 0.1F) * invW,
                                (y + 0.1F) * invH,
                                (x + w - 0.1F) * invW,
                                (y + h - 0.1F) * invH
                            );

                            String[] off = tEl.getAttribute("o", "0,0").split(",");
                            int ox = Integer.parseInt(off[0]);
                            int oy = Integer.parseInt(off[1]);

                            regions.put(id, new IconRegion(region, ox, oy));
                        }
                    }
                }

                Element iconsEl = ((Element) roots.get(j)).getChildByName("icons");
                // Non-null here, since roots without icons never reached this list.
                for (Element xEl : iconsEl.getChildrenByName("x")) {
                    int   si = xEl.getIntAttribute("si");
                    // Each x needs an a child; without it the exception ends this pack's remaining
                    // icons.
                    Array<Element> frs = xEl.getChildByName("a").getChildrenByName("f");
                    Element lightEl = xEl.getChildByName("light");
                    int  lightLevel = 0;
                    Color lightColor = null;
                    if (lightEl != null) {
                        lightLevel = lightEl.getIntAttribute("s", 0);
                        // c is four 0–255 components, so 255,128,0,255 gives red 1, green about
                        // 0.5, blue 0 and alpha 1; s defaults to 0.
                        String[] c = lightEl.getAttribute("c").split(",");
                        lightColor = new Color(
                                Integer.parseInt(c[0]) / 255.0F,
                                Integer.parseInt(c[1]) / 255.0F,
                                Integer.parseInt(c[2]) / 255.0F,
                                Integer.parseInt(c[3]) / 255.0F);
                    }
                    Array trList = new Array();
                    Array offList = new Array();
                    Array durList = new Array();

                    for (Element f : frs) {
                        // A frame id absent from regions gives null here, and the exception ends
                        // the rest of this pack.
                        IconRegion iconRegion  = (IconRegion) regions.get(f.getIntAttribute("id"));
                        trList.add(iconRegion.region);
                        offList.add(new Vector2((float) iconRegion.offsetX, (float) iconRegion.offsetY));
                        // The value is in milliseconds, default 150; from 100,200 or 80-120 only
                        // the first number is kept, giving 0.1 s or 0.08 s.
                        String pStr = f.getAttribute("p", "150");
                        if (pStr.contains(",")) {
                            pStr = pStr.split(",")[0];
                        } else if (pStr.contains("-")) {
                            pStr = pStr.split("-")[0];
                        }
                        durList.add((float) Integer.parseInt(pStr) / 1000.0F);
                    }

                    TextureRegion[] trRegions = (TextureRegion[]) trList.toArray(TextureRegion.class);
                    float[] duration = new float[durList.size];
                    for (int s = 0; s < durList.size; s++) {
                        duration[s] = (float) durList.get(s);
                    }
                    int[] ox = new int[offList.size];
                    int[] oy = new int[offList.size];
                    for (int s = 0; s < offList.size; s++) {
                        ox[s] = (int) ((Vector2) offList.get(s)).x;
                        oy[s] = (int) ((Vector2) offList.get(s)).y;
                    }

                    // Pack id sits above the low 8 bits and si fills them, so pack 3 and si 5 give
                    // 773. Keys stay distinct while si is within 0–255, and a repeated key
                    // replaces the earlier icon.
                    int key = (pid << 8) | si;
                    icons.put(key, new FrameAnimation2(key, trRegions, duration, ox, oy, lightLevel, lightColor));
                }

            } catch (Exception e) {
                // Icons put before the failure stay in the map; the rest of this pack is lost.
                Gdx.app.error("IconLoader", "Erro ao construir icons pack=" + pid, e);
            }
        }
    }

    /**
     * Expects the combined key built in load; an unknown key returns null.
     */
    public final FrameAnimation2 getIcon(int spriteIndex) {
        return (FrameAnimation2) icons.get(spriteIndex);
    }

    /**
     * Returns the first existing candidate, or null. A file containing a separator is tried under
     * basePath, first with backslashes in file turned into slashes and then across the whole path.
     * Next it is tried under the given pack folder, where a .4.png name falls back to .2.png and
     * .1.png, and then with the same name and fallbacks in pack1 through pack99. For a.4.png in
     * pack 3 the order is pack3/a.4.png, pack3/a.2.png, pack3/a.1.png, pack1/a.4.png and onward.
     */
    private static FileHandle resolveFile(String basePath, String file, int pack) {
        if (file.contains("/") || file.contains("\\")) {
            FileHandle h = Gdx.files.absolute(basePath + "/" + file.replace('\\', '/'));
            if (h.exists()) {
                return h;
            }
            h = Gdx.files.absolute((basePath + "/" + file).replace('\\', '/'));
            if (h.exists()) {
                return h;
            }
        }

        FileHandle h = Gdx.files.absolute(basePath + "/pack" + pack + "/" + file);
        if (h.exists()) {
            return h;
        }

        if (file.endsWith(".4.png")) {
            h = Gdx.files.absolute(basePath + "/pack" + pack + "/" + file.replace(".4.png", ".2.png"));
            if (h.exists()) {
                return h;
            }
            h = Gdx.files.absolute(basePath + "/pack" + pack + "/" + file.replace(".4.png", ".1.png"));
            if (h.exists()) {
                return h;
            }
        }

        for (int p = 1; p <= 99; p++) {
            h = Gdx.files.absolute(basePath + "/pack" + p + "/" + file);
            if (h.exists()) {
                return h;
            }
            if (file.endsWith(".4.png")) {
                h = Gdx.files.absolute(basePath + "/pack" + p + "/" + file.replace(".4.png", ".2.png"));
                if (h.exists()) {
                    return h;
                }
                h = Gdx.files.absolute(basePath + "/pack" + p + "/" + file.replace(".4.png", ".1.png"));
                if (h.exists()) {
                    return h;
                }
            }
        }
        return null;
    }
}
