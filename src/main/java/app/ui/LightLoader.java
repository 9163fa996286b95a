/*
 * Builds light-source animations from digit-named XML files inside the pack-prefixed
 * subdirectories of basePath, in two passes over the same parsed documents. The first pass parses
 * each file and keeps only those with a lightsources element. It queues every referenced texture
 * on the AssetManager once per absolute path, and finishLoading then blocks until all of them are
 * ready. The second pass cuts each texture into tile regions keyed by tile id, then assembles each
 * light source's frame list into a PlainAnimation stored in lightSets under its source id.
 * Failures are logged per file in the first pass and per pack in the second, so one bad file does
 * not stop the others.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.files.FileHandle;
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

public final class LightLoader {
    private final AssetManager assetManager;
    private final String basePath;
    /**
     * Maps source id to PlainAnimation; a later source with the same id, from any pack, replaces
     * the earlier one.
     */
    final Map lightSets = new HashMap();
    /**
     * Holds the absolute texture paths already queued, so a texture shared by several files is
     * loaded once; the set persists across load calls on this instance.
     */
    final Set<String> loadedPaths = new HashSet();
    /**
     * matches() requires the whole name to be digits, so 12.xml is read and 12a.xml is skipped.
     */
    private static final Pattern digitsPattern = Pattern.compile("\\d+");

    public LightLoader(AssetManager assetManager, String basePath) {
        this.assetManager = assetManager;
        this.basePath = basePath;
    }

    /**
     * Runs synchronously: it returns only after the queued textures have loaded and the light sets
     * have been built.
     */
    public final void load() {
        FileHandle dir = Gdx.files.absolute(this.basePath);
        XmlReader reader = new XmlReader();
        // Parallel lists: roots.get(i) was read from a file whose lightsources packid is
        // packIds.get(i), and the second pass relies on them staying index-aligned.
        List packIds = new ArrayList();
        List roots = new ArrayList();
        FileHandle[] entries;
        int entryCount = (entries = dir.list()).length;

        for(int dirIndex = 0; dirIndex < entryCount; ++dirIndex) {
            FileHandle f = entries[dirIndex];
            // Only subdirectories whose names begin with pack are scanned; loose files in basePath
            // are ignored.
            if (f.isDirectory() && f.name().startsWith("pack")) {
                FileHandle[] xmlFiles;
                int xmlCount = (xmlFiles = f.list("xml")).length;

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
                            XmlReader.Element light = root.getChildByName("lightsources");
                            // Files without a lightsources element are dropped here and never
                            // reach the second pass.
                            if (light != null) {
                                int packId = light.getIntAttribute("packid");
                                XmlReader.Element images = root.getChildByName("images");
                                if (images != null) {
                                    Iterator texIt = images.getChildrenByName("texture").iterator();

                                    while(texIt.hasNext()) {
                                        XmlReader.Element texEl = (XmlReader.Element)texIt.next();
                                        String fileName = texEl.getAttribute("file");
                                        FileHandle texFile = PackResolver.resolve(this.basePath, fileName, packId);
                                        // An unresolved texture throws into the catch below, so
                                        // none of this file's light sources are built, though
                                        // textures it queued earlier stay queued.
                                        if (texFile == null) {
                                            throw new GdxRuntimeException("Texture não encontrada: file=\"" + fileName + "\" pack=" + packId + " base=" + this.basePath);
                                        }

                                        String path = texFile.file().getAbsolutePath();
                                        // Set.add returns false for a path seen before, so
                                        // AssetManager.load runs once per texture.
                                        if (this.loadedPaths.add(path)) {
                                            this.assetManager.load(path, Texture.class);
                                        }
                                    }
                                }

                                // Reached only after every texture of the file resolved, which
                                // keeps roots and packIds aligned.
                                roots.add(root);
                                packIds.add(packId);
                            }
                        } catch (Exception e) {
                            Gdx.app.error("LightLoader", "Erro ao parsear " + xmlFile.path(), e);
                        }
                    }
                }
            }
        }

        // Blocks until every queued texture is loaded; the assetManager.get calls in the second
        // pass depend on this.
        this.assetManager.finishLoading();

        for(int i = 0; i < roots.size(); ++i) {
            int packId = (Integer)packIds.get(i);

            try {
                XmlReader.Element root = (XmlReader.Element)roots.get(i);
                // Maps tile id to LightFrame and is rebuilt per file, so tile ids only need to be
                // unique within one document.
                Map frameMap = new HashMap();
                XmlReader.Element images = root.getChildByName("images");
                if (images != null) {
                    for(Iterator texIt = images.getChildrenByName("texture").iterator(); texIt.hasNext(); ) {
                        XmlReader.Element texEl = (XmlReader.Element)texIt.next();
                        String fileName = texEl.getAttribute("file");
                        FileHandle texFile = PackResolver.resolve(this.basePath, fileName, packId);
                        // A texture that does not resolve here contributes no tiles.
                        if (texFile != null) {
                            String path = texFile.file().getAbsolutePath();
                            Texture tex = (Texture)this.assetManager.get(path, Texture.class);

                            for(Iterator tileIt = texEl.getChildrenByName("t").iterator(); tileIt.hasNext(); ) {
                                XmlReader.Element t = (XmlReader.Element)tileIt.next();
                                int id = t.getIntAttribute("id");
                                // s holds width,height and p holds the tile's top-left pixel
                                // position u,v within the texture.
                                String[] sArr = t.getAttribute("s").split(",");
                                int w = Integer.parseInt(sArr[0]);
                                int h = Integer.parseInt(sArr[1]);
                                String[] pArr = t.getAttribute("p").split(",");
                                int u = Integer.parseInt(pArr[0]);
                                int v = Integer.parseInt(pArr[1]);
                                TextureRegion region = new TextureRegion(tex, u, v, w, h);
                                // Reciprocals convert pixels to UVs; for u=32 and w=16 on a
                                // 256-wide texture the edges become 32.1/256 and 47.9/256, and
                                // libGDX recomputes the region width as round(15.8)=16.
                                float texW = 1.0F / (float)tex.getWidth();
                                float texH = 1.0F / (float)tex.getHeight();
                                // inset UVs slightly to avoid bleeding from neighbouring tiles
                                region.setRegion(((float)u + 0.1F) * texW, ((float)v + 0.1F) * texH, ((float)u + (float)w - 0.1F) * texW, ((float)v + (float)h - 0.1F) * texH);
                                // o is the tile's draw offset x,y, defaulting to no offset.
                                String[] oArr = t.getAttribute("o", "0,0").split(",");
                                int ox = Integer.parseInt(oArr[0]);
                                int oy = Integer.parseInt(oArr[1]);
                                frameMap.put(id, new LightFrame(region, ox, oy));
                            }
                        }
                    }
                }

                // Each x element is one light source keyed by its si attribute, and its a child
                // lists the animation frames in order.
                XmlReader.Element light = ((XmlReader.Element)roots.get(i)).getChildByName("lightsources");
                Iterator sourceIt = light.getChildrenByName("x").iterator();

                while(sourceIt.hasNext()) {
                    XmlReader.Element x = (XmlReader.Element)sourceIt.next();
                    int sourceId = x.getIntAttribute("si");
                    XmlReader.Element a = x.getChildByName("a");
                    Array fNodes = a.getChildrenByName("f");
                    Array regions = new Array();
                    Array origins = new Array();
                    Array durations = new Array();

                    for(Iterator frameIt = fNodes.iterator(); frameIt.hasNext(); ) {
                        XmlReader.Element f = (XmlReader.Element)frameIt.next();
                        int frameId = f.getIntAttribute("id");
                        // Frame ids refer to tile ids from this same file's frameMap.
                        LightFrame frame = (LightFrame)frameMap.get(frameId);
                        regions.add(frame.region);
                        origins.add(new Vector2((float)frame.offsetX, (float)frame.offsetY));
                        // p defaults to 150, i.e. 0.15 s; for a pair such as 100,300 or 100-300
                        // only the first number, 100, is used, giving 0.1 s.
                        String p = f.getAttribute("p", "150");
                        if (p.contains(",")) {
                            p = p.split(",")[0];
                        } else if (p.contains("-")) {
                            p = p.split("-")[0];
                        }

                        // duration is given in milliseconds
                        durations.add((float)Integer.parseInt(p) / 1000.0F);
                    }

                    // The Array lists are unpacked into plain arrays of equal length, one entry
                    // per f element.
                    TextureRegion[] regArray = (TextureRegion[])regions.toArray(TextureRegion.class);
                    float[] durArray = new float[durations.size];

                    for(int i2 = 0; i2 < durations.size; ++i2) {
                        durArray[i2] = (Float)durations.get(i2);
                    }

                    int[] xArr = new int[origins.size];
                    int[] yArr = new int[origins.size];

                    // Offsets pass through Vector2 floats and are truncated back to int, which
                    // round-trips exactly for integer values within float precision.
                    for(int i2 = 0; i2 < origins.size; ++i2) {
                        xArr[i2] = (int)((Vector2)origins.get(i2)).x;
                        yArr[i2] = (int)((Vector2)origins.get(i2)).y;
                    }

                    // Each source is stored as soon as it is built, so sources processed before a
                    // failure in this pack are kept.
                    this.lightSets.put(sourceId, new PlainAnimation(sourceId, regArray, durArray, xArr, yArr));
                }
            } catch (Exception e) {
                // An exception skips the rest of this pack's sources, and the loop moves on to the
                // next parsed file.
                Gdx.app.error("LightLoader", "Erro ao construir lights pack=" + packId, e);
            }
        }

    }

    /**
     * Returns null for an id that no loaded file defined.
     */
    public final PlainAnimation getLightSet(int sourceId) {
        return (PlainAnimation)this.lightSets.get(sourceId);
    }
}
