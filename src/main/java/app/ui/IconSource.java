package app.ui;

/**
 * An appearance as SpriteActor.setKeys takes it: the two keys, four part ids, four colours and
 * the extra value.
 */
public final class IconSource {
    public int auxKey;
    public int unitKey;
    public int headId;
    public int bodyId;
    public int legsId;
    public int handsId;
    public int color1;
    public int color2;
    public int color3;
    public int color4;
    public int extraValue;

    public IconSource(int auxKey, int unitKey, int headId, int bodyId, int legsId, int handsId, int color1, int color2, int color3, int color4, int extraValue) {
        this.auxKey = auxKey;
        this.unitKey = unitKey;
        this.headId = headId;
        this.bodyId = bodyId;
        this.legsId = legsId;
        this.handsId = handsId;
        this.color1 = color1;
        this.color2 = color2;
        this.color3 = color3;
        this.color4 = color4;
        this.extraValue = extraValue;
    }
}
