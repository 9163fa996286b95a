package app.ui;

/**
 * A HUD whose side column shifts the camera sideways; World.resize reads its width.
 */
interface DesktopLayout {
    float getSpacing();
}
