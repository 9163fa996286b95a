/*
 * Holds the frames of one layer with per-frame durations and x/y offsets, and maps an absolute
 * time onto them as a looping timeline. frameAt and offsetAt sum the durations, wrap the time by
 * that total and walk the list. A single frame ignores time completely.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

/** Clipe de uma layer com um ou mais frames, suas durações e offsets. */
public final class FrameClip 
{
	private final int id; // ID original do clipe (para debug)
	private final TextureRegion[] frames;
	public final float[] durations;
	private final int[] xs, ys;
	public final int layer;
	public final Color tint;
	/**
	 * offsetAt returns this same vector on every call, so a caller must copy it before calling
	 * again.
	 */
	private final Vector2 scratch = new Vector2();

	public FrameClip(int id, TextureRegion[] frames, float[] durations, int[] xs, int[] ys, int layer, Color tint)
	{
		this.id = id;
		this.frames = frames;
		this.durations = durations;
		this.xs = xs;
		this.ys = ys;
		this.layer = layer;
		this.tint = tint;
	}

	private boolean hasMultipleFrames()
		{
			return frames.length > 1;
		}
	
		/** Retorna frame no tempo t (absoluto). */
		public TextureRegion frameAt(float t)
		{
			if(!hasMultipleFrames()) return frames[0];
			float tot = 0;
			for (float d : durations) tot += d;
			// Durations {0.1, 0.2} and t = 0.45 give tot 0.3 and a 0.15. That is not below 0.1, so
			// a drops to 0.05, which is below 0.2, and index 1 is chosen.
			float a = t % tot;
			for (int i = 0; i < durations.length; i++)
			{
				if(a < durations[i]) return frames[i];
				a -= durations[i];
			}
			return frames[frames.length - 1];
		}
	
		/** Offset no tempo t. */
		public Vector2 offsetAt(float t)
		{
			if (!hasMultipleFrames()) return scratch.set(xs[0], ys[0]);
			float tot = 0;
			for (float d : durations) tot += d;
			float a = t % tot;
			for (int i = 0; i < durations.length; i++)
			{
				if(a < durations[i]) return scratch.set(xs[i], ys[i]);
				a -= durations[i];
			}
			return scratch.set(xs[xs.length - 1], ys[ys.length - 1]);
		}
}
