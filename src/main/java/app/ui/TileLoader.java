/*
 * Builds the tile table from XML pack descriptions under a base directory. loadPacks works in two
 * passes. The first parses each numerically named XML file in every directory whose name starts
 * with "pack" and queues each referenced texture once on the AssetManager, then finishLoading
 * blocks until all of them are loaded. The second cuts atlas regions per pack with processPack and
 * turns each statics x element into a VariantRegions entry keyed by pack and static index. A file
 * or pack that throws is logged and skipped while the rest carry on, and getTile only finds tiles
 * after loadPacks has run.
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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class TileLoader
{
  /**
   * Maps the combined id (see below) to VariantRegions; a later entry with the same id replaces an
   * earlier one.
   */
  final Map tiles = new HashMap<>();
  private final AssetManager assets;
  private final String baseDir;
  /**
   * Holds the absolute texture paths already queued; add returns false for repeats, so a texture
   * shared by several packs is queued only once.
   */
  final Set<String> loadedTextures = new HashSet<>();

  public TileLoader(AssetManager assets, String baseDir) {
    this.assets = assets;
    this.baseDir = baseDir;
  }

  public final void loadPacks() {
    FileHandle base = Gdx.files.absolute(this.baseDir);

    XmlReader xmlReader = new XmlReader();
    List<XmlReader.Element> packs = new ArrayList<>();
    List<Integer> packIds = new ArrayList<>();

    // First pass: parse every pack and queue its textures so they load in one batch
    FileHandle[] staticsFiles;
    int length = (staticsFiles = base.list()).length;
    for (int i = 0; i < length; i++) {
      FileHandle dir = staticsFiles[i];
      if (!dir.isDirectory() || !dir.name().startsWith("pack"))
        continue;
      FileHandle[] files = dir.list("xml");
      for (FileHandle f : files) {
        String fname = f.nameWithoutExtension();
        // Only base names made entirely of digits pass, e.g. 12.xml but not 12a.xml or readme.xml.
        if (!digitsPattern.matcher(fname).matches()) {
          continue;
        }
        try {
          XmlReader.Element root;
          String xml = f.readString("UTF-8");
          // strip a leading byte order mark
          if (!xml.isEmpty() && xml.charAt(0) == 65279) xml = xml.substring(1);
          // Files with no statics element, or an empty one, are not kept and add no textures.
          if ((root = xmlReader.parse(xml)).getChildByName("statics") != null &&
            root.getChildByName("statics").getChildCount() != 0) {
            // The pack id comes from the packid attribute, not from the directory name.
            int packByName = root.getChildByName("statics").getIntAttribute("packid");
            XmlReader.Element images;
            if ((images = root.getChildByName("images")) != null) {
              for (XmlReader.Element texEl : images.getChildrenByName("texture")) {
                String fileAttr = texEl.getAttribute("file");
                FileHandle resolved = PackResolver.resolve(this.baseDir, fileAttr, packByName);
                if (resolved == null)
                  throw new GdxRuntimeException("Texture não encontrada: file=\"" + fileAttr + "\" pack=" + packByName + " base=" + this.baseDir);
                String key = resolved.file().getAbsolutePath();
                if (this.loadedTextures.add(key)) this.assets.load(key, Texture.class);
              }
            }
            // packs and packIds are parallel lists, so index si in one matches index si in the
            // other.
            packs.add(root);
            packIds.add(Integer.valueOf(packByName));
          }

        } catch (Exception e) {
          Gdx.app.error("TileLoader", "Falha ao parsear " + f.path(), e);
        }
      }
    }
    // Must finish before the second pass, since processPack fetches textures with assets.get.
    this.assets.finishLoading();

    // Second pass: build the tiles of each pack from the loaded textures
    for (int si = 0; si < packs.size(); si++) {
      int packId = packIds.get(si);
      try {
        // processPack resolves the texture paths again and silently skips any it cannot resolve.
        Map<Integer, TileEntry> texureRegionsMap = processPack(packs.get(si), packId);

        XmlReader.Element statics = packs.get(si).getChildByName("statics");
        for (XmlReader.Element x : statics.getChildrenByName("x")) {
          int si2 = x.getIntAttribute("si");

          boolean up = (x.getIntAttribute("up", 0) == 1);
          boolean sh = (x.getIntAttribute("sh", 0) == 1);
          boolean fo = (x.getIntAttribute("fo", 0) == 1);
          boolean dl = (x.getIntAttribute("dl", 0) == 1);

          int mirrorColor = x.getIntAttribute("mc", -1);


          int lightRadius = 0;
          Color lightColor = null;
          XmlReader.Element lightEl = x.getChildByName("light");
          if (lightEl != null) {
            lightRadius = lightEl.getIntAttribute("s", 0);
            // c lists red, green, blue and alpha as 0 to 255; for example "255,128,0,255" gives 1,
            // about 0.502, 0 and 1.
            String[] rgba = lightEl.getAttribute("c").split(",");
            float r = Integer.parseInt(rgba[0]) / 255f;
            float g = Integer.parseInt(rgba[1]) / 255f;
            float b = Integer.parseInt(rgba[2]) / 255f;
            float a = Integer.parseInt(rgba[3]) / 255f;
            lightColor = new Color(r, g, b, a);
          }

          XmlReader.Element animEl = x.getChildByName("a");
          boolean animAlternate = false;
          Array<XmlReader.Element> frames;
          boolean animated;
          if (animEl != null) {
            frames = animEl.getChildrenByName("f");
            // Frames sit either under an a child or straight under x. Only more than one frame
            // counts as animated, and the s flag on a sets animAlternate.
            animated = (frames.size > 1);
            animAlternate = (animEl.getIntAttribute("s", 0) == 1);
          } else {
            frames = x.getChildrenByName("f");
            animated = (frames != null && frames.size > 1);
          }

          Array<TextureRegion> regionsAll = new Array<>();
          Array<Vector2> offsets = new Array<>();
          float[] ztsLeft, ztsRight;

          if (animated) {
            Array<Float> ztLeftList = new Array<>();
            Array<Float> ztRightList = new Array<>();
            for (XmlReader.Element fEl : frames) {
              int regId = fEl.getIntAttribute("id");
              // A frame id missing from the pack's region map makes te null. The resulting
              // exception ends this pack's loop and is logged below, so the pack's later tiles are
              // not built.
              TileEntry te = texureRegionsMap.get(regId);
              regionsAll.add(te.region);
              offsets.add(new Vector2(te.offsetX, te.offsetY));

              // p is read as thousandths, either one value for both sides or a pair split by a
              // comma or a hyphen. "100,300" gives 0.1 and 0.3, and the default 150 gives 0.15 for
              // both.
              String prob = fEl.getAttribute("p", "150");
              float l, r;
              if (prob.contains(",")) {
                String[] pp = prob.split(",");
                l = Integer.parseInt(pp[0]) / 1000f;
                r = Integer.parseInt(pp[1]) / 1000f;
              } else if (prob.contains("-")) {
                String[] pp = prob.split("-");
                l = Integer.parseInt(pp[0]) / 1000f;
                r = Integer.parseInt(pp[1]) / 1000f;
              } else {
                l = r = Integer.parseInt(prob) / 1000f;
              }
              ztLeftList.add(Float.valueOf(l));
              ztRightList.add(Float.valueOf(r));
            }
            ztsLeft = new float[ztLeftList.size];
            ztsRight = new float[ztRightList.size];
            for (int i = 0; i < ztLeftList.size; i++) {
              ztsLeft[i] = ztLeftList.get(i).floatValue();
              ztsRight[i] = ztRightList.get(i).floatValue();
            }
          } else {
            // A non-animated tile with no f element gets empty region and offset arrays; both
            // timing arrays hold a single 0.
            XmlReader.Element one = (frames != null && frames.size > 0) ? frames.get(0) : null;
            if (one != null) {
              int regId = one.getIntAttribute("id");
              TileEntry te = texureRegionsMap.get(regId);
              regionsAll.add(te.region);
              offsets.add(new Vector2(te.offsetX, te.offsetY));
            }
            ztsLeft = new float[] {0f};
            ztsRight = new float[] {0f};
          }

          TextureRegion[] regionsArr = regionsAll.toArray(TextureRegion.class);
          int[] offsetsX = new int[offsets.size];
          int[] offsetsY = new int[offsets.size];
          for (int i = 0; i < offsets.size; i++) {
            offsetsX[i] = (int)((Vector2)offsets.get(i)).x;
            offsetsY[i] = (int)((Vector2)offsets.get(i)).y;
          }

          // pack id in the high bits, static index in the low 8 bits
          int id = packId << 8 | si2;
          VariantRegions tile =
                  new VariantRegions(id, regionsArr, ztsLeft, ztsRight, offsetsX, offsetsY, up, mirrorColor, sh, fo, dl, lightRadius, lightColor, animAlternate);

          this.tiles.put(id, tile);
        }
      } catch (Exception e) {
        Gdx.app.error("TileLoader", "Falha ao construir tiles pack=" + packId, e);
      }
    }
  }

  /**
   * Maps each t id under the pack's textures to its region and offset; an id repeated across
   * textures keeps the last one read.
   */
  private Map<Integer, TileEntry> processPack(XmlReader.Element root, int packId) {
    Map<Integer, TileEntry> regions = new HashMap<>();
    XmlReader.Element images = root.getChildByName("images");
    if (images != null) {
      for (XmlReader.Element texEl : images.getChildrenByName("texture")) {
        String fileAttr = texEl.getAttribute("file");
        FileHandle resolved = PackResolver.resolve(this.baseDir, fileAttr, packId);
        if (resolved == null) continue;
        Texture texture = this.assets.get(resolved.file().getAbsolutePath(), Texture.class);
        for (XmlReader.Element t : texEl.getChildrenByName("t")) {
          int regId = t.getIntAttribute("id");
          // s is "width,height" and p is "x,y" in pixels, and both attributes are required.
          String[] size = t.getAttribute("s").split(",");
          int w = Integer.parseInt(size[0]);
          int h = Integer.parseInt(size[1]);
          String[] pos = t.getAttribute("p").split(",");
          int px = Integer.parseInt(pos[0]);
          int py = Integer.parseInt(pos[1]);
          TextureRegion region = new TextureRegion(texture, px, py, w, h);
          // shrink the UVs by 0.1 px on every side
          float invW = 1.0F / texture.getWidth();
          float invH = 1.0F / texture.getHeight();
          // With px 32 and w 16 on a 256 px texture, u runs from 32.1/256 ≈ 0.1254 to 47.9/256 ≈
          // 0.1871. Linear filtering at the edges then takes less from neighbouring atlas pixels.
          region.setRegion((px + 0.1F) * invW, (py + 0.1F) * invH, (px + w - 0.1F) * invW, (py + h - 0.1F) * invH);
          String[] offset = t.getAttribute("o", "0,0").split(",");
          int ox = Integer.parseInt(offset[0]);
          int oy = Integer.parseInt(offset[1]);
          regions.put(regId, new TileEntry(region, ox, oy));
        }
      }
    }
    return regions;
  }

  /** Id of the ground tile drawn under every cell of the floor being drawn (set each frame). */
  int defaultTileId;

  public final void prepare(int defaultTileId) {
    this.defaultTileId = defaultTileId;
  }

  public final VariantRegions getTile(int id) {
    // Returns null for any id that loadPacks did not build.
    return (VariantRegions) this.tiles.get(id);
  }

  private static final Pattern digitsPattern = Pattern.compile("\\d+");
}
