/*
 * Defines a callback type that builds a scene2d actor from an integer index.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;

interface ActorFactory {
    public Actor make(int index);
}
