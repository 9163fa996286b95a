/*
 * Carries one cut texture region and its integer pixel offset from the o attribute for ItemLoader.
 */
package app.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

final class ItemRegion{
        final TextureRegion region;
        final int offsetX;
        final int offsetY;
        ItemRegion(TextureRegion region, int ox, int oy){
            this.region =region;
            this.offsetX= ox;
            this.offsetY=oy;
        }
    
}
