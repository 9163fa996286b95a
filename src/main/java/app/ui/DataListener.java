/*
 * Callbacks delivering received id arrays, a level, int pairs and text.
 */
package app.ui;

public interface DataListener {

    void onIdsReceived(int[] array);

    void onLevel(int level);

    void onPair(int x, int y);

    void onText(String text);

}
