package app.ui;

final class TouchBlocker2 extends com.badlogic.gdx.scenes.scene2d.utils.ClickListener {

    @Override
    public boolean touchDown(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y, int pointer, int button) {
        return true; // Consuming touchDown blocks touch
    }

}   // end of class TouchBlocker2
