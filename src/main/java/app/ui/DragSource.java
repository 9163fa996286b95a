/*
 * Lets the user drag one of the chat panel's groups around the stage while the panel is in edit
 * mode. dragStart records where the source actor was grabbed and hands DragAndDrop a zero-size
 * drag actor with the slot index as payload. drag then moves the real group so it follows the
 * pointer, clamped to the stage, and dragStop writes the final position into the panel's slot
 * arrays and lays the panel out again.
 */
package app.ui;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.utils.DragAndDrop;

final class DragSource extends DragAndDrop.Source {
    DragSource(ChatPanel layoutEditable, Actor actor, Group group, int i, Stage stage) {
        super(actor);
        owner = layoutEditable;
        panel = group;
        index = i;
        this.stage = stage;
    }

    @Override
    public final DragAndDrop.Payload dragStart(InputEvent inputEvent, float f, float f2, int i) {
        // Returning null refuses the drag, so nothing moves outside edit mode.
        if (!owner.editMode) return null;
        panel.toFront();
        grabX = f;
        grabY = f2;
        DragAndDrop.Payload payload = new DragAndDrop.Payload();
        payload.setObject(index);
        // invisible drag actor: the panel itself is moved in drag()
        Actor actor;
        (actor = new Actor()).setSize(0.0F, 0.0F);
        payload.setDragActor(actor);
        return payload;
    }

    @Override
    public final void drag(InputEvent inputEvent, float f, float f2, int i) {
        // Subtracting the grab offset keeps the grabbed point under the pointer; grabbing at 10,5
        // with the pointer at 200,100 puts the group at 190,95.
        f = inputEvent.getStageX() - grabX;
        f2 = inputEvent.getStageY() - grabY;
        // Clamping to the range from 0 to stage size minus group size keeps the whole group on
        // screen.
        f = MathUtils.clamp(f, 0.0F, stage.getWidth() - panel.getWidth());
        f2 = MathUtils.clamp(f2, 0.0F, stage.getHeight() - panel.getHeight());
        panel.setPosition(f, f2);
    }

    @Override
    public final void dragStop(InputEvent inputEvent, float f, float f2, int i, DragAndDrop.Payload payload, DragAndDrop.Target target) {
        // Edit mode is checked again because it can be switched off during a drag; in that case
        // the position is not stored.
        if (!owner.editMode) return;
        owner.slotX[index] = panel.getX();
        owner.slotY[index] = panel.getY();
        owner.layoutPanel(stage.getWidth(), stage.getHeight());
    }

    int index;
    ChatPanel owner;
    Group panel;
    Stage stage;
    float grabX;
    float grabY;
}
