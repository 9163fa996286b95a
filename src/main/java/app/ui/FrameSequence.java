package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

public final class FrameSequence
{
	private final TextureRegion[][] frames;
	private final Vector2[][] offsets;
	private final String[][] names; // atributo tf de cada peça
	private final int[][] orders; // ordem de cada peça (usada para ordenar)
	private final int[][] modes;
	private final float[] durations;
	private final boolean looping;		// opcional: se está em loop
private final boolean finished;		// opcional: se terminou (quando não é loop)
	public float totalDuration;		// opcional: duração total (útil para cálculos fora da classe)

	private final int unusedIndex = 0;
	private final Color unusedTint = null;

	private final Vector2 scratch = new Vector2();

		public FrameSequence(TextureRegion[][] frames, Vector2[][] offsets, String[][] names, int[][] orders, int[][] modes, float[] durations) {
		this.frames = frames;
		this.offsets = offsets;
		this.names = names;
		this.orders = orders;
		this.modes = modes;
		this.durations = durations;
		this.looping = true;
		this.finished = false;
		float total = 0;
		for (float d : durations)
			total += d;
		// This total is summed once at construction. Since the field is public, assigning it later
		// changes how time wraps.
		this.totalDuration = total;
	}

	/**
	 * Normaliza o tempo para o range do clipe: - se loop: tempo % total - se não
	 * loop: clamp em [0, total]
	 */
	private float wrapTime(float time)
	{
		// Time wraps over the summed durations. With durations {0.1, 0.1, 0.1}, time 0.35 wraps to
		// 0.05, which is frame 0.
		if (looping)
			return totalDuration > 0 ? (time % totalDuration) : 0f;
		return Math.min(time, totalDuration);
	}

	private int indexAt(float t)
	{
		// Zero-length slots are never selected for non-negative t. A negative t, which a negative
		// time produces through %, selects index 0. If every duration is 0, the last index is
		// returned.
		for (int i = 0; i < durations.length; i++)
			{
				if (t < durations[i]) return i;
				t -= durations[i];
			}
		return durations.length - 1;
	}

	public TextureRegion[] getFrames(float time)
	{
		if (frames == null || frames.length == 0) return new TextureRegion[0];
		// A single-entry sequence returns that entry at any time. The getters hand out the stored
		// arrays themselves, so changes to them are visible here.
		if (frames.length == 1) return frames[0];
		int idx = indexAt(wrapTime(time));
		return frames[idx];
	}

	public int[] getOrders(float time)
	{
		if (orders == null || orders.length == 0) return new int[0];
		if (orders.length == 1) return orders[0];
		int idx = indexAt(wrapTime(time));
		return orders[idx];
	}

	public Vector2[] getOffsets(float time)
	{
		if (offsets == null || offsets.length == 0) return new Vector2[0];
		if (offsets.length == 1) return offsets[0];
		int idx = indexAt(wrapTime(time));
		return offsets[idx];
	}

	public int[] getModes(float time)
	{
		if (modes == null || modes.length == 0) return new int[0];
		if (modes.length == 1) return modes[0];
		int idx = indexAt(wrapTime(time));
		return modes[idx];
	}

	public int getFrameIndex(float time)
	{
		return indexAt(wrapTime(time));
	}

}
