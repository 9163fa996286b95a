package app.ui;

import com.badlogic.gdx.utils.XmlReader;

import java.util.List;

/**
 * Holds an XML element together with a list and a start/end range.
 */
final class EffectPackData
{
	final XmlReader.Element element;
	final List children;
	final int start, end;

	/**
	 * Stored as given. start and end are not checked against each other or the list.
	 */
	EffectPackData(XmlReader.Element element, List children, int start, int end)
	{
		this.element = element;
		this.children = children;
		this.start = start;
		this.end = end;
	}
}
