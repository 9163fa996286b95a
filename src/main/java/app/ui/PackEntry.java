/*
 * Holds one parsed sprite XML between the loader's two phases, together with its TextureSource
 * list in texture order, its folder pack number and its packid.
 */
package app.ui;

import com.badlogic.gdx.utils.XmlReader;

import java.util.List;

final class PackEntry {
        final XmlReader.Element element;
        final List textures;
        final int folderPack;
        final int declaredPackId;

        PackEntry(XmlReader.Element element, List textures, int folderPack, int declaredPackId) {
            this.element = element;
            this.textures = textures;
            this.folderPack = folderPack;
            this.declaredPackId = declaredPackId;
        }
    }
