package app.ui;

/** Where the HUD takes its data from. */
public enum SourceMode {
    LOCAL
}
