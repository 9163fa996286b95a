package app.ui;

import com.badlogic.gdx.graphics.Texture;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An LRU cache for {@link Texture} objects that evicts (disposes)
 * the least-recently-used texture once it grows beyond {@code 200}
 * entries. An {@code accessOrder=true} {@link LinkedHashMap} tracks
 * recency, and {@link #removeEldestEntry} disposes the oldest texture
 * when the cache exceeds the threshold.
 */
final class TextureCache extends LinkedHashMap<Object, Texture>
{
	TextureCache()
	{
		// With accessOrder true, get() also moves an entry to the end, so the eldest entry is the
		// least recently used.
		super(16, 0.75f, true);
	}

	@Override
	protected final boolean removeEldestEntry(Map.Entry<Object, Texture> eldest)
	{
		// This runs after each put and removes at most one entry, which keeps the size at 200.
		// Dispose failures are swallowed so the entry is still evicted.
		if (size() > 200)
		{
			Texture texture = eldest.getValue();

			if (texture != null)
			{
				try
				{
					texture.dispose();
				}
				catch (Throwable ignored)
				{
				}
			}
			return true;
		}
		return false;
	}
}
