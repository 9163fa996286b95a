/*
 * Groups one outfit's frame sequences by layer number under the key built by the loader.
 */
package app.ui;

import com.badlogic.gdx.math.Vector2;

import java.util.HashMap;
import java.util.Map;

	public final class Outfit
	{
		// layer -> sequência de frames
		public final Map<Integer, FrameSequence> slots;

		// chave ((packX << 8) | si)
		private final int outfitKey; 

		// Buffers auxiliares
		private final Vector2 scratch = new Vector2();

		public Outfit(int outfitKey, Map<Integer, FrameSequence> slots)
		{
			this.outfitKey = outfitKey;
			// The map is copied, so later changes to the caller's map leave slots unchanged.
			this.slots = new HashMap<>(slots);
		}

		public boolean hasSlot(int layer)
		{
			return slots.containsKey(layer);
		}


	}
