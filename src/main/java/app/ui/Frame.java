package app.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

/** Região de textura de um pedaço + offsets lidos do XML. */
final class Frame
{
	final TextureRegion region;
	final int offsetX, offsetY;

	/**
	 * The region is stored as given, and the offsets are in pixels as read from the XML.
	 */
	Frame(TextureRegion region, int offsetX, int offsetY)
	{
		this.region = region;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}
}
