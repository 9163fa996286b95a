/*
 * Returns a Vector2 for a float argument, as each implementation decides.
 */
package app.ui;

import com.badlogic.gdx.math.Vector2;

interface VectorProvider {
  Vector2 get(float param1);
}
