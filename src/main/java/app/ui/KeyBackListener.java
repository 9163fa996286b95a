/*
 * Keyboard handler for the options screen. Escape or back plays a sound and dismisses the screen,
 * handing over a callback that switches the game to a vocation select screen built from the stored
 * game, state and profile. The enter keys drop focus and submit. Every other key is left
 * unhandled.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

final class KeyBackListener extends InputListener {
    KeyBackListener(OptionsScreen registerScreen, ClientGame clientGame, ChatState assetStore, LoginClient playerProfile) {
        super();
        owner = registerScreen;
        screen = clientGame;
        sharedState = assetStore;
        data = playerProfile;
    }

    @Override
    public final boolean keyDown(InputEvent inputEvent, int i) {
        boolean flag = true;
        // 111 = escape, 4 = back; 66 / 160 = enter keys
        if (i != 111 && i != 4) {
            if (i == 66 || i == 160) {
                owner.stage.setKeyboardFocus(null);
                Gdx.input.setOnscreenKeyboardVisible(false);
                owner.submit();
                return true;
            } else {
                flag = false;
            }
            return flag;
        } else {
            AudioManager.playSound(3);
            // Fields are copied into locals for the lambda; the screen switch is passed to dismiss
            // as a callback rather than done here.
            OptionsScreen registerscreen = owner;
            ClientGame clientgame = screen;
            ChatState assetstore = sharedState;
            LoginClient profile = data;
            Runnable runnable = () -> clientgame.setScreen(new VocationSelectScreen(clientgame, assetstore, profile));
            registerscreen.dismiss(runnable);
            return true;
        }
    }

    ChatState sharedState;
    ClientGame screen;
    OptionsScreen owner;
    LoginClient data;
}
