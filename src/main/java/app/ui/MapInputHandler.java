/*
 * Turns touch, mouse and key input on the map into World actions. touchDown decides whether the UI
 * or the map owns a press: a press outside the stage or outside an open action menu closes that
 * menu, a right click opens it, and a left press only records a pending touch in World fields.
 * touchDragged turns that touch into drag-steered auto-walk once it passes a distance threshold.
 * touchUp ends the drag, or treats the release as a tap that walks to the tile or clicks a unit on
 * it. The touch methods share World's touchPointer, touchPending, showSkillButton and
 * holdConfirmed flags, so they rely on the down, drag, up order.
 */
package app.ui;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.TimeUtils;

import java.util.List;

final class MapInputHandler extends InputAdapter {
    final World screen;
    final LayoutConfig config;
    final ChatState parentMenu;
    MapInputHandler(World screen,
            LayoutConfig config,
            ChatState parentMenu) {
        this.screen     = screen;
        this.config     = config;
        this.parentMenu = parentMenu;
    }

    @Override
    public final boolean touchDown(int screenX, int screenY, int pointer, int button) {
        // While the player is busy the press is reported as handled, and no menu, walk or touch
        // tracking starts.
        if (screen.isBusy()) return true;
        if (screen.autoWalkAllowed && screen.hud instanceof ChatPanel) {
            ((ChatPanel) screen.hud).refreshQuickPanel();
        }

        screen.hud.deactivateInput();
        // screenToStageCoordinates converts the vector in place and returns it, so touchStage is
        // screen.offset itself, reused as scratch state.
        screen.offset.set(screenX,screenY);

        Vector2 touchStage = screen.stage.screenToStageCoordinates(screen.offset);

        // Se clicar fora das coordenadas da stage, fecha o menu de ações aberto
        if (touchStage.x < 0 || touchStage.y < 0 || touchStage.x >= screen.stage.getWidth() || touchStage.y >= screen.stage.getHeight()) {
            if( screen.actionMenu != null ) screen.hideActionMenu();
            return true; // Consome o input, sem propagar para as entidades do mapa
        }

        // Verifica se algum ator da stage (exceto o menu de ações) recebe o clique
        Actor hit = screen.stage.hit(touchStage.x, touchStage.y, true);
        // Stage.hit with touchable true finds the topmost touchable actor. For any actor other
        // than the action menu this returns false, so other input handlers such as the stage can
        // take the click.
        if( hit != null && hit != screen.actionMenu ) return false; // Libera clique natural da UI principal

        if( screen.actionMenu != null ){
            // Actor.hit expects local coordinates, so the menu position is subtracted first: stage
            // point (150, 90) with the menu at (100, 50) is tested at (50, 40).
            float mx = touchStage.x - screen.actionMenu.getX();
            float my = touchStage.y - screen.actionMenu.getY();
            Actor menuHit = screen.actionMenu.hit(mx, my, true);
            if (menuHit == null) {
                screen.hideActionMenu();
                return true; // Consome clique fora do painel para evitar processar o fundo
            }
            return false;
        }else{
            if (button == Input.Buttons.RIGHT) {
                screen.showActionMenu(screenX, screenY);
                return true;
            }

            // Botão esquerdo: registra o toque para tratar tap ou arrasto (auto-walk)
            if (button == Input.Buttons.LEFT) {
                // Only one touch is tracked; a left press while another pointer is recorded is
                // left unhandled.
                if (screen.touchPointer != -1) return false;
                // Records the pointer, start position and button for touchDragged and touchUp, and
                // clears the drag and long-press flags left over from an earlier touch.
                screen.touchPointer = pointer;
                screen.touchPending = true;
                screen.showSkillButton = false;
                screen.longPressed     = false;
                screen.lastMoveTime = TimeUtils.millis();
                screen.touchX          = screenX;
                screen.touchY          = screenY;
                screen.touchButton     = button;
                return true;
            }

            // Reached only by buttons other than left and right, both of which return above.
            // unproject uses the viewport's screen rectangle, so any letterbox offset is included.
            screen.tmpWorld.set(screenX, screenY, 0);
            Vector3 worldTouch = screen.tmpWorld;
            screen.camera.unproject(
                worldTouch,
                screen.viewport.getScreenX(),
                screen.viewport.getScreenY(),
                screen.viewport.getScreenWidth(),
                screen.viewport.getScreenHeight()
            );

            // Math.floor keeps negative coordinates in the right tile: world x -0.5 with tileSize
            // 32 gives tile -1, where an int cast alone gives 0; z is always config.posZ.
            int tx = (int) Math.floor(worldTouch.x / config.tileSize);
            int ty = (int) Math.floor(worldTouch.y / config.tileSize);
            IntTriple targetTile = new IntTriple(tx, ty, config.posZ);

            BattleUnitView clickedUnit = screen.findUnitAt(targetTile);

            if (button == Input.Buttons.LEFT && clickedUnit != null) {
                return screen.onUnitClicked(clickedUnit, targetTile);
            }
            if( button == Input.Buttons.LEFT && !config.clickWalk ) return true;

            screen.clearTarget2();
            screen.resetPathState();
            screen.targetTile = targetTile;
            screen.attackMode = screen.hasTileAt(targetTile);
            screen.pendingTarget = screen.hasBlockingObject(targetTile)? targetTile : null;

            screen.pathSteps.add(new TileMarker(targetTile, screen.stateTime));

            // Pathing starts from getPlannedTile, not the player's position; a null path adds
            // nothing to moveQueue.
            IntTriple start = screen.getPlannedTile();
            List<IntTriple> path = screen.pathFinder.search(start, targetTile, true, true, false);

            if (path != null) {
                screen.moveQueue.addAll(path);
            }
            // If nothing was queued and the player is neither moving nor auto-walking, the camera
            // target's attack ends and actionCooldown resets to 0.
            if ((screen.moveQueue.isEmpty() && !screen.moving && !screen.autoWalking)) {
                screen.cameraTarget.endAttack();
                screen.actionCooldown = 0f;
            }
            return true;
        }
    }

    @Override
    public final boolean touchDragged(int screenX, int screenY, int pointer) {
        if( pointer != screen.touchPointer ) return false;
        if( !screen.touchPending ) return false;
        if (screen.isBusy()) return true;

        // Quantos pixels o dedo precisa se mover antes de ativar o auto-walk
        // Mais pixels = menos ativações acidentais | Menos pixels = mais sensível
        final float DRAG_THRESHOLD = Math.max( 12f, config.tileSize * 0.35f );

        // Displacement is measured from the touch start, not from the previous drag event.
        // DRAG_THRESHOLD is max(12, 0.35 × tileSize): tileSize 32 gives 12 px, since 11.2 is below
        // the floor, and tileSize 64 gives 22.4 px.
        int dx = screenX - screen.touchX;
        int dy = screenY - screen.touchY;

        if( !screen.showSkillButton ) {
            // Deslizou além do threshold → ativa modo auto-walk
            if (Math.abs(dx) >= DRAG_THRESHOLD || Math.abs(dy) >= DRAG_THRESHOLD) {
                screen.showSkillButton = true;
                byte targetDirId = World.getDirectionTo(dx, dy);

                // autoTimer restarts only while the hold is not yet confirmed, so a confirmed
                // auto-walk keeps its timer.
                if( !screen.holdConfirmed ){
                    screen.autoTimer = 0;
                }
                screen.lastTargetId = targetDirId;
                screen.beginAutoWalk(pointer, targetDirId);
                return true;
            }
        }else{
            byte targetDirId = World.getDirectionTo(dx, dy);
            // While steering, the timer resets only on a real change of direction compared with
            // lastTargetId, which may still be null; autoDirection is updated on every drag event.
            if( screen.lastTargetId == null || targetDirId != screen.lastTargetId.byteValue() ){
                if( !screen.holdConfirmed ){
                    screen.autoTimer = 0;
                }
                screen.lastTargetId = targetDirId;
            }
            screen.autoDirection = targetDirId;
        }

        return true;
    }

    @Override
    public final boolean touchUp(int screenX, int screenY, int pointer, int button) {
        // Libera o touch exclusivo de qualquer forma
        if (pointer != screen.touchPointer) return false;
        // The pointer slot is freed before the remaining checks, so even an ignored release lets
        // the next press be tracked.
        screen.touchPointer = -1;

        if (!screen.touchPending) return false;
        if (button != screen.touchButton) return false;

        // Se o long press já disparou, o up não faz mais nada
        if (screen.longPressed) {
            screen.touchPending = false;
            return true;
        }

        // Cancela o toque pendente
        screen.touchPending = false;

        // ── Caso 1: o toque virou arrasto (auto-walk)
        if (screen.showSkillButton) {
            // A confirmed hold keeps auto-walking after the finger lifts; otherwise the walk
            // started by this drag is ended with the pointer id.
            screen.showSkillButton = false;
            if (screen.holdConfirmed) {
                return true;
            }
            screen.endAutoWalk(pointer);
            return true;
        }

        // ── Caso 2: auto-walk confirmado ainda ativo
        if (screen.holdConfirmed) {
            // Here endAutoWalk receives autoTargetId instead of the pointer, and execution
            // continues to the tap handling below.
            screen.endAutoWalk(screen.autoTargetId);
        }

        // ── Caso 3: tap rápido → moveTarget normal
        // Bloqueia qualquer execução enquanto o personagem estiver ocupado
        if (screen.isBusy()) return true;
        screen.tmpWorld.set(screenX, screenY, 0);
        Vector3 tapWorld = screen.tmpWorld;
        screen.camera.unproject(
            tapWorld,
            screen.viewport.getScreenX(),
            screen.viewport.getScreenY(),
            screen.viewport.getScreenWidth(),
            screen.viewport.getScreenHeight()
        );

        int tapTx = (int) Math.floor(tapWorld.x / config.tileSize);
        int tapTy = (int) Math.floor(tapWorld.y / config.tileSize);
        IntTriple tapTile = new IntTriple(tapTx, tapTy, config.posZ);

        BattleUnitView tapUnit = screen.findUnitAt(tapTile);

        if (tapUnit != null) {
            return screen.onUnitClicked(tapUnit, tapTile);
        }

        // Without clickWalk a tap on empty ground does nothing. Unit taps are handled above.
        if ( !config.clickWalk ) return true;

        screen.clearTarget2();
        screen.resetPathState();
        screen.targetTile    = tapTile;
        screen.attackMode    = screen.hasTileAt(tapTile);
        screen.pendingTarget = screen.hasBlockingObject(tapTile) ? tapTile : null;

        screen.pathSteps.add(new TileMarker(tapTile, screen.stateTime));

        // tapUnit is null here because unit taps returned above, so the fourth search argument is
        // true.
        boolean finalAttackMode = tapUnit == null;
        IntTriple start    = screen.getPlannedTile();

        List<IntTriple> path = screen.pathFinder.search(start, tapTile, true, finalAttackMode, false);

        if (path != null) screen.moveQueue.addAll(path);

        if (screen.moveQueue.isEmpty() && !screen.moving && !screen.autoWalking) {
            screen.cameraTarget.endAttack();
            screen.actionCooldown = 0f;
        }

        return true;
    }


    @Override
    public final boolean keyDown(int keycode) {
        // Back closes one thing per press in a fixed order: the NPC window, then the quick menu,
        // then whatever hud.handleBack accepts. Logout confirmation is requested only when none of
        // these applies.
        if( keycode == Input.Keys.BACK ){
            // Ação 1: Fechar a janela de NPC
            if( screen.npcChat != null ){
                screen.closeNpcWindow();
                return true;
            }
            // Ação 2: Fechar o quick menu aberto
            if(parentMenu != null && parentMenu.quickMenu != null ) {
                parentMenu.closeQuickMenu();
                return true;
            }
            if( screen.hud != null ){
                if (screen.hud.handleBack()) return true;
                // Ação 3: Solicitar Logout
                screen.hud.confirmLogout();
            }
            return true;
        }
        return false;
    }
}
