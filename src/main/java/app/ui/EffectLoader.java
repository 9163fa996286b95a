/*
 * Builds frame animations for effects, keyed by each effect's si id, from XML descriptors in
 * numbered pack folders under a graphics root. load() runs in two phases: first it parses each
 * numerically named XML file, resolves its atlas textures and queues them on the AssetManager,
 * then blocks until they are loaded; second, it cuts scaled, inset regions from those textures and
 * assembles each effect's frames, offsets and delays. Results accumulate in effects, with the
 * supplying pack folder recorded in effectPack, and an entry from a pack with an equal or higher
 * folder id replaces an earlier one. getEffect returns null until load has stored that id.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.TextureLoader;
import com.badlogic.gdx.files.FileHandle;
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

public final class EffectLoader {

    /**
     * Used with matches(), so only names made entirely of digits count, such as "12" but not
     * "12a".
     */
    private static final Pattern DIGITS_PATTERN =
            Pattern.compile("\\d+");

    /**
     * Matches an optional "./" or "../" prefix followed by packN/rest; for "../pack3/fx/a.2.png",
     * group 1 is 3 and group 2 is fx/a.2.png.
     */
    private static final Pattern PACK_PATH_PATTERN =
            Pattern.compile("^(?:\\.?\\./)?pack(\\d+)/(.+)$");

    private final AssetManager assets;
    /**
     * Graphics root with backslashes turned into slashes, so every pack path built from it uses a
     * single separator.
     */
    private final String basePath;

    // Saída final
    final Map<Integer, FrameAnimation> effects = new HashMap<>();
    /**
     * effects maps each si to its animation; effectPack records the pack folder id that supplied
     * it, and the replacement check in load compares against that id.
     */
    final Map<Integer, Integer> effectPack = new HashMap<>();

    /**
     * Absolute texture paths already queued on the AssetManager, so a texture shared by several
     * XML files is queued only once.
     */
    final Set<String> loadedFiles = new HashSet<>();

    public EffectLoader(AssetManager assets, String graphicsRoot) {
        this.assets = assets;
        this.basePath = graphicsRoot.replace('\\', '/');
    }

    // ===================================================================
    // LOAD
    // ===================================================================

    public void load() {

        // Scanned for subfolders whose names start with pack; every other entry is ignored.
        FileHandle root = Gdx.files.absolute(basePath);
        XmlReader xml = new XmlReader();

        // --------------------------------------------------
        // 1. Descobrir packs
        // --------------------------------------------------
        List<FileHandle> packs = new ArrayList<>();
        for (FileHandle f : root.list()) {
            if (f.isDirectory() && f.name().startsWith("pack")) {
                packs.add(f);
            }
        }
        // Ascending id order matters because the replacement rule lets a later pack with an equal
        // or higher id overwrite an effect, so the highest id wins. Names that do not parse sort
        // as id 0.
        packs.sort(Comparator.comparingInt(EffectLoader::parsePackId));

        // --------------------------------------------------
        // 2. FASE 1 - Parse + Texturas
        // --------------------------------------------------
        List<PackEntry> allPacks = new ArrayList<>();

        for (FileHandle packDir : packs) {

            int packId = parsePackId(packDir);

            // Only .xml files are listed. Numeric names sort by value, so 2 comes before 10;
            // non-numeric names sort last and are then skipped.
            FileHandle[] files = packDir.list("xml");
            Arrays.sort(files, (a, b) -> {
                String an = a.nameWithoutExtension();
                String bn = b.nameWithoutExtension();
                int ai = DIGITS_PATTERN.matcher(an).matches() ? Integer.parseInt(an) : Integer.MAX_VALUE;
                int bi = DIGITS_PATTERN.matcher(bn).matches() ? Integer.parseInt(bn) : Integer.MAX_VALUE;
                return Integer.compare(ai, bi);
            });

            for (FileHandle fh : files) {
                String name = fh.nameWithoutExtension();
                if (!DIGITS_PATTERN.matcher(name).matches()) continue;

                try {
                    String content = fh.readString("UTF-8");
                    // Strips a leading byte order mark, which would otherwise sit before the root
                    // tag and break parsing.
                    if (!content.isEmpty() && content.charAt(0) == '\uFEFF') {
                        content = content.substring(1);
                    }

                    XmlReader.Element root1 = xml.parse(content);

                    XmlReader.Element effectsEl = root1.getChildByName("effects");
                    // A file without an effects element is dropped before any of its textures are
                    // queued.
                    if (effectsEl == null) continue;

                    // Fallback pack for texture lookup, which defaults to the folder's own id.
                    int defaultPackId = effectsEl.getIntAttribute("packid", packId);

                    XmlReader.Element images = root1.getChildByName("images");
                    List<TextureSource> loaded = new ArrayList<>();

                    if (images != null) {
                        for (XmlReader.Element tex : images.getChildrenByName("texture")) {

                            String attrFile = tex.getAttribute("file")
                                    .replace('\\', '/');

                            // Scale suffix the XML coordinates were written for, for example 2 for
                            // "a.2.png"; a name without a suffix counts as 1.
                            int readScale = scaleFromFileName(attrFile);

                            int packToUse = packId;
                            String fileForPack = attrFile;

                            // An explicit packN/ prefix overrides the folder pack and is removed
                            // from the lookup path.
                            Matcher mPack = PACK_PATH_PATTERN.matcher(attrFile);
                            if (mPack.matches()) {
                                packToUse = Integer.parseInt(mPack.group(1));
                                fileForPack = mPack.group(2);
                            }

                            FileHandle texFile = findTexture(packToUse, fileForPack);

                            // The default pack is tried only when no prefix named a pack and that
                            // pack differs from the one already searched.
                            if (texFile == null
                                    && !mPack.matches()
                                    && defaultPackId != packToUse) {
                                texFile = findTexture(defaultPackId, fileForPack);
                            }

                            // A missing texture throws, so the catch below logs the error and
                            // skips the whole file; textures that file already queued stay queued.
                            if (texFile == null) {
                                throw new GdxRuntimeException(
                                        "Texture não encontrada: pack=" + packToUse +
                                                " file=\"" + fileForPack + "\"" +
                                                " base=" + basePath
                                );
                            }

                            String path = texFile.file().getAbsolutePath().replace('\\', '/');
                            // The resolved file can carry a different suffix than the one
                            // requested: XML written for a.1.png that resolves to a.4.png gives 4
                            // / 1 = 4, so every coordinate is later multiplied by 4.
                            int fileScale = scaleFromFileName(texFile.name());

                            // scale relativo = (fileScale / readScale)
                            float relativeScale = fileScale / Math.max(1f, readScale);

                            // Nearest filtering without mipmaps keeps the pixel art sharp.
                            if (loadedFiles.add(path)) {
                                TextureLoader.TextureParameter p = new TextureLoader.TextureParameter();
                                p.minFilter = Texture.TextureFilter.Nearest;
                                p.magFilter = Texture.TextureFilter.Nearest;
                                p.genMipMaps = false;
                                assets.load(path, Texture.class, p);
                            }

                            TextureSource et = new TextureSource();
                            et.path = path;
                            et.scale = relativeScale;
                            loaded.add(et);
                        }
                    }

                    // Keeps the parsed tree and the texture list in document order; phase 2 relies
                    // on that list matching the texture elements one to one.
                    allPacks.add(new PackEntry(root1, loaded, packId, defaultPackId));

                } catch (Exception e) {
                    Gdx.app.error("EffectLoader", "Erro ao parsear " + fh.path(), e);
                }
            }
        }

        // Blocks until every queued texture has loaded, because phase 2 fetches them with
        // assets.get.
        assets.finishLoading();

        // --------------------------------------------------
        // 3. FASE 2 - Construção dos effects por pack isolado
        // --------------------------------------------------
        for (PackEntry p : allPacks) {

            // Each file is built on its own: an exception stops only the rest of that file, and
            // any effects it already stored remain.
            try {
                XmlReader.Element root2 = p.element;
                List<TextureSource> textures = p.textures;

                Map<Integer, EffectRegion> efxRegions = new HashMap<>();

                XmlReader.Element images = root2.getChildByName("images");
                if (images != null) {
                    int i = 0;
                    for (XmlReader.Element texEl : images.getChildrenByName("texture")) {
                        // Index i pairs each texture element with the TextureSource created for it
                        // in phase 1. This is sound because a file reaches this list only if every
                        // one of its textures resolved.
                        TextureSource et = textures.get(i++);

                        Texture texture = assets.get(et.path, Texture.class);
                        // Filter and wrap are set again on the loaded texture, which other files
                        // may share.
                        texture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
                        texture.setWrap(
                                Texture.TextureWrap.ClampToEdge,
                                Texture.TextureWrap.ClampToEdge
                        );

                        // escala relativa já calculada na Fase 1
                        float scl = et.scale;

                        for (XmlReader.Element r : texEl.getChildrenByName("t")) {

                            int frameId = r.getIntAttribute("id");

                            // Position, size and offset are scaled by scl and rounded: p "10,20"
                            // with s "16,16" at scale 2 becomes a 32x32 region at 20,40.
                            String[] s = r.getAttribute("s").split(",");
                            int sw = Integer.parseInt(s[0]);
                            int sh = Integer.parseInt(s[1]);

                            String[] pos = r.getAttribute("p").split(",");
                            int x = Integer.parseInt(pos[0]);
                            int y = Integer.parseInt(pos[1]);

                            // Aplicar escala relativa ao XML
                            x  = Math.round(x  * scl);
                            y  = Math.round(y  * scl);
                            sw = Math.round(sw * scl);
                            sh = Math.round(sh * scl);

                            TextureRegion region = new TextureRegion(texture, x, y, sw, sh);

                            // --- Inset / sub-pixel fix ---
                            float texWidth = 1f / texture.getWidth();
                            float texHeight = 1f / texture.getHeight();
                            // UVs are pulled in by 0.1 texel on each side so sampling never
                            // reaches neighbouring atlas pixels; on a 256-wide texture, x 20 with
                            // width 32 gives u from 20.1/256 to 51.9/256.
                            float inset = 0.1f;
                            region.setRegion(
                                    (x + inset) * texWidth,
                                    (y + inset) * texHeight,
                                    (x + sw - inset) * texWidth,
                                    (y + sh - inset) * texHeight
                            );

                            // Offset escalado
                            String oStr = r.getAttribute("o", "0,0");
                            String[] o = oStr.split(",");
                            int ox = Integer.parseInt(o[0]);
                            int oy = Integer.parseInt(o[1]);

                            // Offsets scale the same way as coordinates, so o "3,-2" at scale 2
                            // becomes 6,-4.
                            int offsetX = Math.round(ox * scl);
                            int offsetY = Math.round(oy * scl);

                            // Frame ids are scoped to this file, and a duplicate id replaces the
                            // earlier region.
                            efxRegions.put(frameId, new EffectRegion(region, offsetX, offsetY));
                        }
                    }
                }

                // --------------------------------------------------
                // Montar efeitos
                // --------------------------------------------------
                XmlReader.Element effectsEl = p.element.getChildByName("effects");
                // The replacement check below uses the folder's pack id, not the packid attribute.
                int packToken = p.folderPack;

                // effectsEl is non-null here because phase 1 skipped files without it; each x
                // element is one effect keyed by its si attribute.
                for (XmlReader.Element eff : effectsEl.getChildrenByName("x")) {

                    int si = eff.getIntAttribute("si");

                    XmlReader.Element anim = eff.getChildByName("a");
                    if (anim == null) continue;

                    Array<TextureRegion> framesOut = new Array<>();
                    Array<Vector2> offsetsOut = new Array<>();
                    Array<Float> delaysOut = new Array<>();

                    for (XmlReader.Element f : anim.getChildrenByName("f")) {

                        int frameId = f.getIntAttribute("id");

                        EffectRegion er = efxRegions.get(frameId);
                        // Frames whose id has no region in this file are dropped before anything
                        // is added, so offsets and delays stay aligned with the frames that are
                        // kept.
                        if (er == null) continue;

                        framesOut.add(er.region);
                        offsetsOut.add(new Vector2(er.offsetX, er.offsetY));

                        // Delay is given in ms with a default of 150. For "a,b" or "a-b" only the
                        // first number is used, so "100-200" gives 0.1 seconds.
                        String pStr = f.getAttribute("p", "150");
                        int ms;

                        if (pStr.contains(",")) {
                            String[] arr = pStr.split(",");
                            ms = Integer.parseInt(arr[0]);
                        } else if (pStr.contains("-")) {
                            String[] arr = pStr.split("-");
                            ms = Integer.parseInt(arr[0]);
                        } else {
                            ms = Integer.parseInt(pStr);
                        }

                        delaysOut.add(ms / 1000f);
                    }

                    // An effect with no resolvable frames is skipped, so it never replaces an
                    // existing entry.
                    if (framesOut.size == 0) continue;

                    TextureRegion[] arrRegion = framesOut.toArray(TextureRegion.class);

                    float[] frameDel = new float[delaysOut.size];
                    for (int i = 0; i < delaysOut.size; i++) {
                        frameDel[i] = delaysOut.get(i);
                    }

                    // Offsets were stored as whole numbers, so the cast back to int is exact.
                    int[] offX = new int[offsetsOut.size];
                    int[] offY = new int[offsetsOut.size];
                    for (int i = 0; i < offsetsOut.size; i++) {
                        offX[i] = (int) offsetsOut.get(i).x;
                        offY[i] = (int) offsetsOut.get(i).y;
                    }

                    Integer existingPack = effectPack.get(si);

                    // An equal or higher pack id wins. Because packs are processed in ascending
                    // order, the last file seen wins a tie, and a lower pack never overwrites a
                    // higher one.
                    if (existingPack == null || packToken >= existingPack) {
                        if (existingPack != null) {
                            Gdx.app.log("EffectLoader", "Substituindo effect si=" + si +
                                    " do pack " + existingPack +
                                    " pelo pack " + packToken);
                        }
                        effects.put(si, new FrameAnimation(si, arrRegion, frameDel, offX, offY));
                        effectPack.put(si, packToken);
                    }
                }

            } catch (Exception e) {
                Gdx.app.error("EffectLoader", "Erro ao construir effects pack=" + p.folderPack, e);
            }
        }

    }

    // ===================================================================
    // TEXTURE RESOLUTION
    // ===================================================================

    private FileHandle findTexture(int pack, String file) {

        // Tries the exact path under packN first, then the same stem with suffixes 4, 2 and 1 in
        // that order, so the largest scale found is returned.
        String basePack = basePath + "/pack" + pack + "/";

        String p = file.replace('\\', '/');

        FileHandle fh = Gdx.files.absolute(basePack + p);
        if (fh.exists()) return fh;

        // The stem drops up to two extensions, so "fx/a.2.png" and "fx/a.png" both become "fx/a";
        // a name without a dot is used whole.
        int last = p.lastIndexOf('.');
        int prev = p.lastIndexOf('.', last - 1);
        String stem;
        if (last > 0 && prev >= 0) stem = p.substring(0, prev);
        else if (last > 0) stem = p.substring(0, last);
        else stem = p;

        for (int s : new int[]{4, 2, 1}) {
            FileHandle candidate =
                    Gdx.files.absolute(basePack + stem + "." + s + ".png");
            if (candidate.exists()) return candidate;
        }

        // Returns null when neither the exact file nor any scaled variant exists, leaving the
        // caller to try another pack or fail.
        return null;
    }

    // ===================================================================

    public FrameAnimation getEffect(int si) {
        // Returns null for any si that load never stored.
        return effects.get(si);
    }

    private static int parsePackId(FileHandle f) {
        // Removes "pack" and parses the rest: "pack12" gives 12, while "packA" or a bare "pack"
        // falls back to 0.
        try { return Integer.parseInt(f.name().replace("pack", "")); }
        catch (Exception e) { return 0; }
    }

    private static int scaleFromFileName(String name) {
        // Only the .4, .2 and .1 png suffixes carry a scale; any other name counts as 1.
        if (name.endsWith(".4.png")) return 4;
        if (name.endsWith(".2.png")) return 2;
        if (name.endsWith(".1.png")) return 1;
        return 1;
    }
}
