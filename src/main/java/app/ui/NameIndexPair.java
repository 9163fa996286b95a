package app.ui;

/**
 * Pairs a name with an index.
 */
public final class NameIndexPair
{
	final String name;
	final int index;

	/**
	 * No checks are made; the name may be null.
	 */
	public NameIndexPair(String name, int index)
	{
		this.name = name;
		this.index = index;
	}
}
