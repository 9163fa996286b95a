/*
 * Precomputes one timed leg of an effect moving between two grid positions: its start time, a
 * duration derived from distance, the effect's first frame and offset, the start point and travel
 * delta in world units, and a rotation angle. getProgress turns a clock time into a 0..1 fraction
 * along the leg.
 */
package app.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;

final class PathSegment {
    final float startTime;
    final float duration;
    final TextureRegion region;
    final float startX;
    final float startY;
    final float deltaX;
    final float deltaY;
    final float halfWidth;
    final float halfHeight;
    final float width;
    final float height;
    final float angle;

    PathSegment(FrameAnimation effectDef, float segmentStart, IntTriple fromPos, IntTriple toPos, float scale) {
        this.startTime = segmentStart;
        float dx = toPos.x - fromPos.x;
        float dy = toPos.y - fromPos.y;
        // Example: a 3 by 4 step is 5 units long, giving 0.4 s; a one-unit step gives 0.08, which
        // is raised to 0.15.
        float distance = (float) Math.sqrt(dx * dx + dy * dy);
        // Travel time grows with distance, with a lower bound
        this.duration = Math.max(0.15f, distance * 0.08f);
        this.region = effectDef.getFrame(0f);
        Vector2 frameOffset = effectDef.getOffset(0f);
        this.width = region.getRegionWidth();
        // Height is stored negative, so drawing with it flips the frame vertically; halfHeight is
        // negative as well.
        this.height = -region.getRegionHeight();
        this.halfWidth = width / 2f;
        this.halfHeight = height / 2f;
        // Start position in world units and the delta to the end position
        this.startX = fromPos.x * scale + frameOffset.x;
        this.startY = fromPos.y * scale + frameOffset.y + region.getRegionHeight();
        float endOriginX = toPos.x * scale + frameOffset.x;
        float endOriginY = toPos.y * scale + frameOffset.y + region.getRegionHeight();
        // Both ends get the same frame offset and height shift, so the delta is just (to - from)
        // times scale.
        this.deltaX = endOriginX - startX;
        this.deltaY = endOriginY - startY;
        // The angle is in degrees from the travel direction plus 45; a move along +x gives 45.
        this.angle = MathUtils.atan2(dy, dx) * (180f / (float) Math.PI) + 45f;
    }

    final float getProgress(float currentTime) {
        // Example: start 1.0, duration 0.4 and time 1.2 give 0.5; times before the start give 0,
        // and times after the end give 1.
        return MathUtils.clamp((currentTime - startTime) / duration, 0f, 1f);
    }
}
