/*
 * Names six option tabs, and their ordinal values follow the order declared here.
 */
package app.ui;

public enum OptionsTab {
	GRAPHICS,
	UI,
	DICTIONARY,
	LANGUAGE,
	SOUND,
	MAP
}
