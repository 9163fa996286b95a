/*
 * Builds creature animation sets from digit-named XML files in the pack-prefixed subdirectories of
 * basePath, in two passes. The first pass parses files that have a creatures element and queues
 * their textures, and finishLoading blocks until they are ready. The second pass cuts tiles and
 * assembles animations. Each x element becomes a MobSet of MobAnimations keyed by animation id,
 * stored in mobSets under a key combining pack id and pose index. Frames flagged as flipped are
 * mirrored horizontally, with their x offset reflected across mapWidth. Errors are logged per file
 * while parsing and per pack while building.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class MobLoader {
    private final AssetManager assetManager;
    private final String basePath;
    /**
     * Width used to reflect the x offset of flipped frames.
     */
    private final int mapWidth;
    /**
     * Maps the packed key (packId << 8 | poseIndex) to a MobSet; a repeated key overwrites the
     * earlier set.
     */
    public final Map mobSets = new HashMap();
    /**
     * Holds the absolute texture paths already queued, so shared textures load once; the set is
     * kept across load calls.
     */
    final Set<String> loadedPaths = new HashSet();
    /**
     * The whole file name must be digits, so 7.xml is read and 7b.xml is skipped.
     */
    private static final Pattern digitsPattern = Pattern.compile("\\d+");

    public MobLoader(AssetManager assetManager, String basePath, int mapWidth) {
        this.assetManager = assetManager;
        this.basePath = basePath;
        this.mapWidth = mapWidth;
    }

    public final void load() {
        FileHandle dir = Gdx.files.absolute(this.basePath);
        XmlReader reader = new XmlReader();
        // Index-aligned with packIds: entry i is the root read from a file whose creatures packid
        // is packIds.get(i).
        List parsedXmls = new ArrayList();
        List packIds = new ArrayList();
        FileHandle[] entries;
        int entryCount = (entries = dir.list()).length;

        for(int dirIndex = 0; dirIndex < entryCount; ++dirIndex) {
            FileHandle folder = entries[dirIndex];
            if (folder.isDirectory() && folder.name().startsWith("pack")) {
                FileHandle[] xmlFiles;
                int xmlCount = (xmlFiles = folder.list("xml")).length;

                for(int fileIndex = 0; fileIndex < xmlCount; ++fileIndex) {
                    FileHandle xmlFile = xmlFiles[fileIndex];
                    String nameWithoutExt = xmlFile.nameWithoutExtension();
                    if (digitsPattern.matcher(nameWithoutExt).matches()) {
                        try {
                            String xmlText = xmlFile.readString("UTF-8");
                            // strip a leading byte order mark
                            if (!xmlText.isEmpty() && xmlText.charAt(0) == '\ufeff') {
                                xmlText = xmlText.substring(1);
                            }

                            XmlReader.Element root = reader.parse(xmlText);
                            XmlReader.Element creatures = root.getChildByName("creatures");
                            // Files without a creatures element are dropped and never reach the
                            // building pass.
                            if (creatures != null) {
                                int packId = creatures.getIntAttribute("packid");
                                XmlReader.Element images = root.getChildByName("images");
                                if (images != null) {
                                    Iterator texIt = images.getChildrenByName("texture").iterator();

                                    while(texIt.hasNext()) {
                                        XmlReader.Element texEl = (XmlReader.Element)texIt.next();
                                        String fileName = texEl.getAttribute("file");
                                        FileHandle texFile = PackResolver.resolve(this.basePath, fileName, packId);
                                        // An unresolved texture throws into the catch below,
                                        // dropping the whole file; only the exception message is
                                        // logged.
                                        if (texFile == null) {
                                            throw new GdxRuntimeException("Texture não encontrada: file=\"" + fileName + "\" pack=" + packId + " base=" + this.basePath);
                                        }

                                        String path = texFile.file().getAbsolutePath();
                                        // Set.add is false for a path seen before, so each texture
                                        // is queued once.
                                        if (this.loadedPaths.add(path)) {
                                            this.assetManager.load(path, Texture.class);
                                        }
                                    }
                                }

                                // Reached only when every texture resolved, which keeps the two
                                // lists aligned.
                                parsedXmls.add(root);
                                packIds.add(packId);
                            }
                        } catch (Exception e) {
                            Gdx.app.error("MobLoader", "Falha ao parsear XML: " + e.getMessage());
                        }
                    }
                }
            }
        }

        // Blocks until all queued textures are loaded; assetManager.get below depends on it.
        this.assetManager.finishLoading();

        for(int i = 0; i < parsedXmls.size(); ++i) {
            int packId = (Integer)packIds.get(i);

            try {
                XmlReader.Element root = (XmlReader.Element)parsedXmls.get(i);
                // Maps tile id to MobFrame and is scoped to this file.
                Map frameMap = new HashMap();
                XmlReader.Element images = root.getChildByName("images");
                if (images != null) {
                    for(Iterator texIt = images.getChildrenByName("texture").iterator(); texIt.hasNext(); ) {
                        XmlReader.Element texEl = (XmlReader.Element)texIt.next();
                        String fileName = texEl.getAttribute("file");
                        FileHandle texFile = PackResolver.resolve(this.basePath, fileName, packId);
                        // A texture that does not resolve now contributes no tiles, and frames
                        // that reference those tiles are skipped later.
                        if (texFile != null) {
                            String path = texFile.file().getAbsolutePath();
                            Texture tex = (Texture)this.assetManager.get(path, Texture.class);

                            for(Iterator tileIt = texEl.getChildrenByName("t").iterator(); tileIt.hasNext(); ) {
                                XmlReader.Element t = (XmlReader.Element)tileIt.next();
                                int id = t.getIntAttribute("id");
                                // s is width,height and p is the tile's top-left pixel position
                                // u,v in the texture.
                                String[] sArr = t.getAttribute("s").split(",");
                                int w = Integer.parseInt(sArr[0]);
                                int h = Integer.parseInt(sArr[1]);
                                String[] pArr = t.getAttribute("p").split(",");
                                int u = Integer.parseInt(pArr[0]);
                                int v = Integer.parseInt(pArr[1]);
                                TextureRegion region = new TextureRegion(tex, u, v, w, h);
                                // The float setRegion insets each edge by 0.1 texel. libGDX then
                                // recomputes the region width, for example round(15.8)=16 for a
                                // 16-pixel tile, and the flip offset below uses that width.
                                float texW = 1.0F / (float)tex.getWidth();
                                float texH = 1.0F / (float)tex.getHeight();
                                // inset UVs slightly to avoid bleeding from neighbouring tiles
                                region.setRegion(((float)u + 0.1F) * texW, ((float)v + 0.1F) * texH, ((float)u + (float)w - 0.1F) * texW, ((float)v + (float)h - 0.1F) * texH);
                                // o is the draw offset x,y, zero when absent.
                                String[] oArr = t.getAttribute("o", "0,0").split(",");
                                int ox = Integer.parseInt(oArr[0]);
                                int oy = Integer.parseInt(oArr[1]);
                                MobFrame frame = new MobFrame(region, ox, oy);
                                frameMap.put(id, frame);
                            }
                        }
                    }
                }

                // Each x element is one creature set, identified by si and holding one a element
                // per animation.
                XmlReader.Element creatures = ((XmlReader.Element)parsedXmls.get(i)).getChildByName("creatures");
                Iterator creatureIt = creatures.getChildrenByName("x").iterator();

                while(creatureIt.hasNext()) {
                    XmlReader.Element x = (XmlReader.Element)creatureIt.next();
                    int poseIndex = x.getIntAttribute("si");
                    Map animations = new HashMap();
                    Iterator animIt = x.getChildrenByName("a").iterator();

                    while(animIt.hasNext()) {
                        XmlReader.Element a = (XmlReader.Element)animIt.next();
                        int animId = a.getIntAttribute("id");
                        // l defaults to 1, so an animation loops unless l is given another value;
                        // s marks it mirrored only when it is 1.
                        boolean looping = a.getIntAttribute("l", 1) == 1;
                        boolean mirrored = a.getIntAttribute("s", 0) == 1;
                        // The light is read from the x element, not the animation, so every
                        // animation in the set gets the same strength and an equal but separate
                        // Color.
                        XmlReader.Element light = x.getChildByName("light");
                        int lightStrength = 0;
                        Color lightColor = null;
                        if (light != null) {
                            lightStrength = light.getIntAttribute("s", 0);
                            // c holds four 0–255 components r,g,b,a, so 255,128,0,255 becomes
                            // about (1.0, 0.5, 0.0, 1.0); a missing or short c throws and ends
                            // building of this pack.
                            String[] cArr = light.getAttribute("c").split(",");
                            float r = (float)Integer.parseInt(cArr[0]) / 255.0F;
                            float g = (float)Integer.parseInt(cArr[1]) / 255.0F;
                            float b = (float)Integer.parseInt(cArr[2]) / 255.0F;
                            float al = (float)Integer.parseInt(cArr[3]) / 255.0F;
                            lightColor = new Color(r, g, b, al);
                        }

                        Array frames = new Array();
                        Array offsets = new Array();
                        Array durations = new Array();
                        Array labels = new Array();
                        Iterator frameIt = a.getChildrenByName("f").iterator();

                        while(frameIt.hasNext()) {
                            XmlReader.Element f = (XmlReader.Element)frameIt.next();
                            int fid = f.getIntAttribute("id");
                            MobFrame frame = (MobFrame)frameMap.get(fid);
                            // Frame ids with no matching tile are skipped, so an animation can end
                            // up shorter than its f list, or empty.
                            if (frame != null) {
                                // Works on a copy, so the flip below leaves the shared tile in
                                // frameMap untouched for other frames.
                                TextureRegion region = new TextureRegion(frame.region);
                                int ox = frame.offsetX;
                                // tf is a comma list whose second field, when it is 1, requests a
                                // horizontal flip; the raw string is kept as the frame label.
                                String tf = f.getAttribute("tf", "0,0,0,0,0");
                                String[] tfArr = tf.split(",");
                                boolean flip = tfArr.length > 1 && "1".equals(tfArr[1]);
                                if (flip) {
                                    region.flip(true, false);
                                    // Reflects the offset across mapWidth: with mapWidth 64, a
                                    // 16-wide region and ox 10, the new ox is 64-16-10 = 38.
                                    ox = this.mapWidth - region.getRegionWidth() - ox;
                                }

                                frames.add(region);
                                offsets.add(new Vector2((float)ox, (float)frame.offsetY));
                                // Every frame gets a fixed 0.1 s; no per-frame duration is read.
                                durations.add(0.1F);
                                labels.add(tf);
                            }
                        }

                        TextureRegion[] framesArr = (TextureRegion[])frames.toArray(TextureRegion.class);
                        float[] durArr = new float[durations.size];

                        for(int i2 = 0; i2 < durations.size; ++i2) {
                            durArr[i2] = (Float)durations.get(i2);
                        }

                        Vector2[] offArr = new Vector2[offsets.size];

                        for(int i2 = 0; i2 < offsets.size; ++i2) {
                            offArr[i2] = (Vector2)offsets.get(i2);
                        }

                        String[] labArr = (String[])labels.toArray(String.class);
                        // An animation with a repeated id within the same x replaces the earlier
                        // one.
                        animations.put(animId, new MobAnimation(framesArr, durArr, offArr, labArr, looping, mirrored, lightStrength, lightColor));
                    }

                    // key combines the pack id (upper bits) with the pose index (low 8 bits)
                    int key = packId << 8 | poseIndex;
                    // For example, packId 3 and poseIndex 5 give 3<<8|5 = 773; keys stay distinct
                    // only while poseIndex is within 0 to 255.
                    this.mobSets.put(key, new MobSet(key, animations));
                }
            } catch (Exception e) {
                // A failure stops the remaining creatures of this pack, and sets already stored
                // stay.
                Gdx.app.error("MobLoader", "Falha ao construir mobs pack=" + packId + ": " + e.getMessage());
            }
        }

    }

    /**
     * Expects the packed key and returns null when no set was built for it.
     */
    public final MobSet getMobSet(int packKey) {
        return (MobSet)this.mobSets.get(packKey);
    }
}
