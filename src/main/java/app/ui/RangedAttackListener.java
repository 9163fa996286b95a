/*
 * Handles a ranged-attack choice from the action menu. When the player's cameraSmooth flag is set,
 * it clears all movement state, asks findAdjacentTile for a tile near the target, plans a path
 * there and arms lookPending and lookTarget for use after arrival. Otherwise it sends the attack
 * for the unit's uid through the connection.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import java.util.List;

final class RangedAttackListener extends ClickListener {
    final IntTriple tile;
    final BattleUnitView unit;
    final World screen;
    RangedAttackListener(World screen, IntTriple tile, BattleUnitView unit) {
        this.screen = screen;
        this.tile = tile;
        this.unit = unit;
    }
    @Override
    public final void clicked(InputEvent event, float x, float y) {
        screen.hideActionMenu();
        if (screen.player.cameraSmooth) {
            // Caminha até um tile de onde o alvo possa ser atacado
            screen.clearTarget2();
            // Queue, markers, attack, pending and hover state are all cleared, so nothing from an
            // earlier command survives.
            screen.moveQueue.clear();
            screen.pathSteps.clear();
            screen.attackMode    = false;
            screen.pendingTarget = null;
            screen.hoverTile = null;

            IntTriple currentTile = screen.player.getPosition();
            // If findAdjacentTile returns null, nothing is queued and lookPending is left as it
            // was.
            IntTriple destinationTile = screen.findAdjacentTile(currentTile, tile);
            if (destinationTile != null) {
                if (!destinationTile.equals(currentTile)) {
                    List<Byte> path = screen.pathFinder.findPathDefault(currentTile, destinationTile);
                    // The path is accepted only if replaying its directions from currentTile with
                    // applyPath lands exactly on destinationTile; a path that stops short counts
                    // as failure.
                    if (path == null || !destinationTile.equals(World.applyPath(currentTile, path))) {// Cancela lookPending para não executar o Look ao parar
                        screen.lookPending = false;
                        screen.lookTarget  = null;
                        return;
                    }
                    screen.targetTile = destinationTile;
                    screen.moveQueue.clear();
                    screen.moveQueue.addAll(path);
                }else{
                    // The player already stands on the destination, so no walking is needed and
                    // the look is armed at once.
                    screen.targetTile = null;
                    screen.moveQueue.clear();
                }
                screen.lookPending = true;
                screen.lookTarget  = tile;
            }
        } else {
            // Envia o ataque à distância diretamente
            screen.clearTarget2();
            try {
                screen.connection.sendAttack(unit.uid);
            } catch (Exception e) {
                // Send failures are only logged; the menu is already hidden and the target already
                // cleared.
                Gdx.app.error("GameScreen", "Falha ao enviar ataque Ranged", e);
            }
        }
    }
}
