/*
 * Loads sub-outfit animations from numbered pack folders under a base directory, in two phases.
 * First it walks the pack folders in numeric order and parses their numerically named XML files.
 * It resolves each <texture> to an image on disk, queues that image once in the AssetManager, and
 * keeps a PackEntry for each XML that has <suboutfits>. After finishLoading, each entry becomes an
 * id-to-OffsetRegion atlas and then FrameClips keyed by suboutfit id, so getSubOutfit is only
 * meaningful after load.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.TextureLoader;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.XmlReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SubOutfitLoader {

    private final AssetManager assets;
    private final String baseDir;
    /**
     * Suboutfit id to its FrameClip, filled by buildSubOutfits.
     */
    final java.util.Map suboutfits = new HashMap<>();
    /**
     * Suboutfit id to the folder pack that registered it, used to decide whether a later XML may
     * replace the clip.
     */
    final java.util.Map suboutfitPacks = new HashMap<>();
    /**
     * Absolute paths already queued, so a texture shared by several XMLs is passed to assets.load
     * once.
     */
    final Set<String> loadedPaths = new HashSet<>();

    private static final Pattern DIGITS = Pattern.compile("\\d+");
    /**
     * An optional "./" or "../" then packN/: "../pack3/hair.png" gives group 1 "3" and group 2
     * "hair.png".
     */
    private static final Pattern PACK_PATH = Pattern.compile("^(?:\\.?\\./)?pack(\\d+)/(.+)$");

    public SubOutfitLoader(AssetManager assets, String baseDir) {
        this.assets = assets;
        // Normalised because every path below is joined with "/".
        this.baseDir = baseDir.replace('\\', '/');
    }

    public final void load() {
        FileHandle root = Gdx.files.absolute(baseDir);
        XmlReader r = new XmlReader();
        List entries = new ArrayList<>();

        List<FileHandle> packs = new ArrayList<>();
        for (FileHandle f : root.list()) {
            if (f.isDirectory() && f.name().startsWith("pack")) packs.add(f);
        }
        // Ascending order matters because buildSubOutfits lets an equal or higher pack replace a
        // clip. Names without a number sort as pack 0.
        packs.sort(Comparator.comparingInt(SubOutfitLoader::parsePackNumber));

        for (FileHandle pf : packs) {
            int folderPack = parsePackNumber(pf);
            FileHandle[] xmls = pf.list("xml");
            // ordena pelo número do nome do xml (nomes não numéricos ficam por último)
            Arrays.sort(xmls, (a, b) -> {
                String na = a.nameWithoutExtension();
                String nb = b.nameWithoutExtension();
                // Non-numeric names map to MAX_VALUE, so "2.xml" precedes "10.xml" and "foo.xml"
                // follows both.
                int ia = DIGITS.matcher(na).matches() ? Integer.parseInt(na) : Integer.MAX_VALUE;
                int ib = DIGITS.matcher(nb).matches() ? Integer.parseInt(nb) : Integer.MAX_VALUE;
                return Integer.compare(ia, ib);
            });

            for (FileHandle xf : xmls) {
                if (!DIGITS.matcher(xf.nameWithoutExtension()).matches()) continue;
                try {
                    String xmlStr = xf.readString("UTF-8");
                    if (!xmlStr.isEmpty() && xmlStr.charAt(0) == '\ufeff') xmlStr = xmlStr.substring(1);
                    XmlReader.Element xml = r.parse(xmlStr);
                    XmlReader.Element subEl = xml.getChildByName("suboutfits");
                    if (subEl == null) continue;
                    // Falls back to the folder number, and is used here only as a second folder to
                    // search for textures.
                    int declaredPack = subEl.getIntAttribute("packid", folderPack);

                    XmlReader.Element imagesEl = xml.getChildByName("images");
                    List textures = new ArrayList<>();
                    if (imagesEl != null) {
                        for (XmlReader.Element tex : imagesEl.getChildrenByName("texture")) {
                            String file = tex.getAttribute("file").replace('\\', '/');
                            int texPack = folderPack;
                            String origName = file;
                            Matcher m = PACK_PATH.matcher(file);
                            if (m.matches()) {
                                texPack = Integer.parseInt(m.group(1));
                                origName = m.group(2);
                            }
                            FileHandle imgFile = resolveTexture(texPack, origName);
                            // The declared pack is tried only for names without a packN/ prefix.
                            // For example, a file "body.png" in an XML from pack2 with packid 5
                            // tries pack2 and then pack5.
                            if (imgFile == null && !m.matches() && declaredPack != texPack) {
                                imgFile = resolveTexture(declaredPack, origName);
                            }
                            if (imgFile == null) {
                                // The catch below logs and skips this whole XML. Textures queued
                                // for its earlier <texture> elements stay queued.
                                throw new GdxRuntimeException("Texture não encontrada: tentou pack " + texPack
                                        + (declaredPack != texPack ? " e pack " + declaredPack : "") + " para \"" + origName
                                        + "\" base=" + baseDir);
                            }
                            String absPath = imgFile.file().getAbsolutePath().replace('\\', '/');
                            int imgSuffix = scaleFromName(imgFile.name());
                            int xmlSuffix = scaleFromName(origName);
                            if (xmlSuffix <= 0) xmlSuffix = 1;
                            if (imgSuffix <= 0) imgSuffix = 1;
                            // This is the scale of the file found over the scale the XML
                            // coordinates assume. For example, "hero.1.png" resolved to
                            // "hero.4.png" gives 4, and buildAtlas then multiplies every
                            // coordinate by 4.
                            float s = (float) imgSuffix / xmlSuffix;
                            if (loadedPaths.add(absPath)) {
                                TextureLoader.TextureParameter tp = new TextureLoader.TextureParameter();
                                tp.minFilter = Texture.TextureFilter.Nearest;
                                tp.magFilter = Texture.TextureFilter.Nearest;
                                tp.genMipMaps = false;
                                assets.load(absPath, Texture.class, tp);
                            }
                            // One TextureSource is added per <texture>, in document order, and
                            // buildAtlas pairs them by index.
                            TextureSource ts = new TextureSource(); ts.path = absPath; ts.scale = s;
                            textures.add(ts);
                        }
                    }
                    entries.add(new PackEntry(xml, textures, folderPack, declaredPack));
                } catch (Exception e) {
                    Gdx.app.error("SubOutfitLoader", "Erro ao parsear " + xf.path(), e);
                }
            }
        }

        // Blocks until every queued texture is loaded, since assets.get in buildAtlas needs them
        // loaded.
        assets.finishLoading();

        for (PackEntry entry : (List<PackEntry>) entries) {
            try {
                java.util.Map atlas = buildAtlas(entry.element, entry.textures);
                // The folder pack, not packid, is what ranks clips against each other.
                buildSubOutfits(entry.element.getChildByName("suboutfits"), atlas, entry.folderPack);
            } catch (Exception e) {
                Gdx.app.error("SubOutfitLoader", "Erro ao construir suboutfits pack=" + entry.folderPack, e);
            }
        }
    }

    // monta as regiões por id de cada <t>, ajustando posição, tamanho e offset pela escala da textura
    private Map buildAtlas(XmlReader.Element xml, List textures) {
        Map atlas = new HashMap<>();
        XmlReader.Element imagesEl = xml.getChildByName("images");
        if (imagesEl != null) {
            int idx = 0;
            for (XmlReader.Element texEl : imagesEl.getChildrenByName("texture")) {
                // Index pairing holds because load adds exactly one source per <texture> or
                // throws.
                TextureSource ts = (TextureSource) textures.get(idx++);
                Texture tex = assets.get(ts.path, Texture.class);
                tex.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
                tex.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
                float scale = ts.scale;
                for (XmlReader.Element t : texEl.getChildrenByName("t")) {
                    int id = t.getIntAttribute("id");
                    String[] size = t.getAttribute("s").split(",");
                    int w = Integer.parseInt(size[0]);
                    int h = Integer.parseInt(size[1]);
                    String[] pos = t.getAttribute("p").split(",");
                    int x = Integer.parseInt(pos[0]);
                    int y = Integer.parseInt(pos[1]);
                    // For example, p="10,20" and s="16,16" at scale 4 give x 40, y 80 and a size
                    // of 64 by 64.
                    TextureRegion region = new TextureRegion(tex, Math.round(x * scale), Math.round(y * scale),
                            Math.round(w * scale), Math.round(h * scale));
                    // The offset is optional and scaled the same way, so o="3,-2" at scale 2
                    // becomes 6,-4.
                    String[] off = t.getAttribute("o", "0,0").split(",");
                    int ox = Integer.parseInt(off[0]);
                    int oy = Integer.parseInt(off[1]);
                    atlas.put(id, new OffsetRegion(region, Math.round(ox * scale), Math.round(oy * scale)));
                }
            }
        }
        return atlas;
    }

    // cria os suboutfits de <x>; um id já registrado só é substituído por um pack igual ou maior
    private void buildSubOutfits(XmlReader.Element subEl, Map atlas, int pack) {
        for (XmlReader.Element x : subEl.getChildrenByName("x")) {
            int id = x.getIntAttribute("si");
            XmlReader.Element lightEl = x.getChildByName("light");
            int lightSize = 0;
            Color lightColor = null;
            if (lightEl != null) {
                lightSize = lightEl.getIntAttribute("s", 0);
                // Each of the four 0–255 components is divided by 255, so "255,128,0,255" gives
                // about 1, 0.5, 0, 1.
                String[] c = lightEl.getAttribute("c").split(",");
                lightColor = new Color(Integer.parseInt(c[0]) / 255f, Integer.parseInt(c[1]) / 255f,
                        Integer.parseInt(c[2]) / 255f, Integer.parseInt(c[3]) / 255f);
            }
            Array<TextureRegion> frames = new Array<>();
            Array<Vector2> offsets = new Array<>();
            Array<Float> durations = new Array<>();
            // The frames of all <a> elements are concatenated into one sequence.
            for (XmlReader.Element anim : x.getChildrenByName("a")) {
                for (XmlReader.Element f : anim.getChildrenByName("f")) {
                    OffsetRegion or = (OffsetRegion) atlas.get(f.getIntAttribute("id"));
                    // A missing id skips its region, offset and duration together, which keeps the
                    // three arrays aligned.
                    if (or == null) continue;
                    frames.add(or.region);
                    offsets.add(new Vector2(or.offsetX, or.offsetY));
                    // duração em ms; em "a,b" ou "a-b" vale o primeiro valor
                    String p = f.getAttribute("p", "150");
                    // "100,300", "100-300" and "100" all give 0.1 s, and a missing p gives 0.15 s.
                    String first = p.contains(",") ? p.split(",")[0] : p.contains("-") ? p.split("-")[0] : p;
                    durations.add(Integer.parseInt(first) / 1000f);
                }
            }
            // With no resolvable frames, any earlier clip for this id is kept.
            if (frames.size == 0) continue;
            TextureRegion[] regions = frames.toArray(TextureRegion.class);
            float[] durs = new float[durations.size];
            for (int i = 0; i < durations.size; i++) {
                durs[i] = durations.get(i);
            }
            int[] offX = new int[offsets.size];
            int[] offY = new int[offsets.size];
            for (int i = 0; i < offsets.size; i++) {
                offX[i] = (int) offsets.get(i).x;
                offY[i] = (int) offsets.get(i).y;
            }
            Integer prev = (Integer) suboutfitPacks.get(id);
            // Only a lower pack is rejected, so a later XML in the same folder overrides an
            // earlier one with the same si.
            if (prev != null && pack < prev) continue;
            suboutfits.put(id, new FrameClip(id, regions, durs, offX, offY, lightSize, lightColor));
            suboutfitPacks.put(id, pack);
        }
    }

    /**
     * Procura a textura na pasta do pack: primeiro o caminho exato; senão, o nome-base com
     * sufixo de escala ".4.png", ".2.png" e ".1.png", nessa ordem.
     */
    private FileHandle resolveTexture(int texPack, String origName) {
        String dir = baseDir + "/pack" + texPack + "/";
        String norm = origName.replace('\\', '/');
        FileHandle exact = Gdx.files.absolute(dir + norm);
        if (exact.exists()) return exact;
        int dot = norm.lastIndexOf('.');
        int dot2 = norm.lastIndexOf('.', dot - 1); // pula o sufixo atual (ex.: ".1") antes da extensão
        // With two dots the last two parts are dropped, otherwise only the extension. So
        // "hero.1.png" and "hero.png" both give "hero", and "a.b.png" gives "a".
        String baseName = (dot > 0 && dot2 >= 0) ? norm.substring(0, dot2) : (dot > 0 ? norm.substring(0, dot) : norm);
        for (int s : new int[]{4, 2, 1}) {
            FileHandle up = Gdx.files.absolute(dir + baseName + "." + s + ".png");
            if (up.exists()) return up;
        }
        return null;
    }

    /**
     * Returns null for ids that no loaded XML registered.
     */
    public final FrameClip getSubOutfit(int id) {
        return (FrameClip) suboutfits.get(id);
    }

    // ---------------- helpers ----------------

    private static int parsePackNumber(FileHandle f) {
        try {
            // For example, "pack12" gives 12, while an unparsable rest such as in "packs" counts
            // as 0.
            return Integer.parseInt(f.name().replace("pack", ""));
        } catch (Exception e) {
            return 0;
        }
    }

    private static int scaleFromName(String name) {
        // The result is 4, 2 or 1, never below 1.
        if (name.endsWith(".4.png")) return 4;
        if (name.endsWith(".2.png")) return 2;
        if (name.endsWith(".1.png")) return 1;
        return 1; // sem sufixo de escala: tratado como escala 1
    }
}
