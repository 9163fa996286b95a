/*
 * Keeps at most one TimedIconBar per string key inside a scene2d group. setBar creates a bar the
 * first time a key appears and refreshes its timing, tint and icon on later calls. A bar that runs
 * out calls back into removeBar, which drops it from the map, the key list and the group together,
 * so the three stay in step.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;

import java.util.ArrayList;
import java.util.HashMap;

public final class TimedBarGroup {
    public final Group group;
    public final HashMap barsByKey = new HashMap();
    public final ArrayList order = new ArrayList();

    public TimedBarGroup(Group group) {
        this.group = group;
    }

    public void setBar(String key, float remaining, float duration, Color tint, TextureRegion icon) {
        if (key == null || key.isEmpty()) return;
        // A non-positive time removes the bar instead of showing an empty or invalid one.
        if (duration <= 0 || remaining <= 0) { removeBar(key); return; }
        TimedIconBar bar = (TimedIconBar) barsByKey.get(key);
        if (bar == null) {
            // The expiry callback removes by key, so it also clears the map and order entries.
            bar = new TimedIconBar(key, () -> removeBar(key));
            barsByKey.put(key, bar);
            order.add(key);
            group.addActor(bar);
        }
        bar.totalDuration = Math.max(0.001f, duration);
        // Remaining is kept between 0.001 and the duration: remaining 5 with duration 3 gives 3.
        bar.remaining = Math.min(Math.max(0.001f, remaining), bar.totalDuration);
        if (tint != null) bar.tint.set(tint);
        bar.icon = icon;
        // Clearing finished lets a refreshed bar count down again.
        bar.finished = false;
    }

    private void removeBar(String key) {
        TimedIconBar bar = (TimedIconBar) barsByKey.remove(key);
        order.remove(key);
        if (bar != null) bar.remove();
    }
}
