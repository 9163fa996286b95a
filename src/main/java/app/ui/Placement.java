package app.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

/** Estrutura temporária para posicionar um pedaço (região + world xy). */
final class Placement
{
	final TextureRegion region;
	final int x, y; // posição no mundo (após flip)
	final int order;
	final int mode; // atributo mo
	final String name;

	/**
	 * The order holds the ap "p" value, and the name holds the raw tf string.
	 */
	Placement(TextureRegion region, int x, int y, int order, String name, int mode)
	{
		this.region = region;
		this.x = x;
		this.y = y;
		this.order = order;
		this.name = name;
		this.mode = mode;
	}
}
