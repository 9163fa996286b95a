package app.ui;

import com.badlogic.gdx.Gdx;

/** Static holder of the screen size, read as Display.viewport. */
public final class Display {
    public static final Display viewport = new Display();

    private Display() {
    }

    public float getWidth() {
        return Gdx.graphics.getWidth();
    }

    public float getHeight() {
        return Gdx.graphics.getHeight();
    }
}
