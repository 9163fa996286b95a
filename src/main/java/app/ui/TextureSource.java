/*
 * An absolute texture path and its file-to-XML scale ratio.
 */
package app.ui;

final class TextureSource {
        String path;
        float scale;
    }
