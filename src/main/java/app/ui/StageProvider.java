/*
 * Gives access to the scene2d Stage of whatever implements it.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Stage;

public interface StageProvider {
   Stage getStage();
}
