/*
 * Sets the visibility of the left and right arrows on every act, after the table's own children
 * have acted, from the horizontal state of the given scroll pane.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

/**
 * Table subclass that updates left/right scroll arrow
 * visibility on each act.
 */
final class ScrollArrowTable extends Table {
    final VocationSelectScreen screen;
    final ScrollPane scrollPane;
    final Image leftArrow;
    final Image rightArrow;

    ScrollArrowTable(VocationSelectScreen screen,
                     ScrollPane scrollPane,
                     Image leftArrow, Image rightArrow) {
        this.screen = screen;
        this.scrollPane = scrollPane;
        this.leftArrow = leftArrow;
        this.rightArrow = rightArrow;
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        // A maximum horizontal scroll of 1 or less counts as no overflow, so both arrows hide when
        // the content fits.
        boolean hasOverflow = scrollPane.getMaxX() > 1f;
        // The 2% bands hide an arrow near its end; at 0.99 only the left arrow shows.
        leftArrow.setVisible(hasOverflow
                && scrollPane.getScrollPercentX() > 0.02f);
        rightArrow.setVisible(hasOverflow
                && scrollPane.getScrollPercentX() < 0.98f);
    }
}
