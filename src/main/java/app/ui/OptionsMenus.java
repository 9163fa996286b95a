/*
 * Builds the Options, Controls and Delete Character dialogs through the builder from Dialogs,
 * looking up each label with Assets.translate and using a literal fallback where the lookup may
 * return null. Each setting callback writes to game.settings and saves through ConfigManager at
 * once, so no separate apply step exists. The Controls dialog shares two static fields with
 * KeyCaptureListener: rebindAction decides which row is drawn as waiting, and rebindListener holds
 * the capture listener on the stage. Every rebind path calls clearRebind before arming a new
 * listener or closing, and each change is shown by calling showControls again rather than by
 * editing the open dialog.
 */
package app.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Event;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;

import java.util.function.Consumer;

/**
 * Reusable builders for the game's top-level "Options" dialog, "Controls" dialog, and
 * "Delete Character" confirmation dialog.
 */
public final class OptionsMenus {

    /** Action currently waiting for a key press in the Controls dialog, or null. */
    private static KeyAction rebindAction = null;
    /** Input catcher that records the next key press then rebuilds the Controls menu. */
    private static InputListener rebindListener = null;

    /**
     * Builds and shows the Options dialog.
     *
     * @param game          the running game
     * @param stage         the UI stage
     */
    public static void showOptions(ClientGame game, Stage stage) {
        // This language code is passed to every translate lookup below, so the whole dialog uses
        // one language.
        String lang = game.settings.language;

        // The lookup runs twice, once for the null test and once for the value; null falls back to
        // the English title, while the header text on the next line is used as returned.
        String optTitle = Assets.translate(lang, "id_options") != null ? Assets.translate(lang, "id_options") : "Options";
        String optHdr = Assets.translate(lang, "id_help_options_default");
        // The title, autoClose and header fields are set before any item is added.
        var b = Dialogs.newMenuBuilder(game.settings);
        b.title     = optTitle;
        b.autoClose = true;
        b.header    = optHdr;

        // Each item picks up the help text assigned to b.help right before it is added.
        if (!Assets.isMobilePlatform()) {
            // Category header rows use style 1 and a null action; ids go up in tens per section
            // (10 controls, 20 video, 30 interface, 40 audio), and the controls section is added
            // only when Assets.isMobilePlatform is false.
            b.addIconAction(10, 1, " " + (Assets.translate(lang, "id_cat_controls") != null ? Assets.translate(lang, "id_cat_controls") : "CONTROLES").toUpperCase(), null);
            String contTitle = Assets.translate(lang, "id_controls_keybinds");
            String contHelp = Assets.translate(lang, "id_help_controls");
            b.pendingLabel = contHelp;
            // Dialogs.reset runs now, and postRunnable defers showControls to the next frame on
            // the render thread; the onDone given reopens Options, so closing Controls comes back
            // here.
            b.addIconAction(11, 0, contTitle, () -> { Dialogs.reset(); Gdx.app.postRunnable(() -> showControls(game, stage, () -> showOptions(game, stage))); });
        }

        b.addIconAction(20, 1, " " + (Assets.translate(lang, "id_cat_video") != null ? Assets.translate(lang, "id_cat_video") : "VÍDEO E GRÁFICOS").toUpperCase(), null);
        String fpsTitle = Assets.translate(lang, "id_show_fps") != null ? Assets.translate(lang, "id_show_fps") : "Show FPS";
        String fpsHelp = Assets.translate(lang, "id_help_fps");
        b.pendingLabel = fpsHelp;
        // The toggle starts from the stored flag, and each change is saved right away.
        b.addToggle(21, fpsTitle, game.settings.showFps, (Consumer<Boolean>) v -> {
            game.settings.setShowFps(v);
            ConfigManager.saveSettings(game.settings);
        });

        String[] fpsOpts = {"V-Sync", "30 FPS", "60 FPS", "120 FPS", "Ilimitado"};
        String fpsLTitle = Assets.translate(lang, "id_fps_limit") != null ? Assets.translate(lang, "id_fps_limit") : "Limite de FPS";
        String fpsLHelp  = Assets.translate(lang, "id_help_fps_limit") != null ? Assets.translate(lang, "id_help_fps_limit") : "Controla o limite de quadros. Valores menores economizam bateria.";
        b.pendingLabel = fpsLHelp;
        // The chosen index into fpsOpts is stored as fpsMode, and applyFrameLimit runs before
        // saving so the new limit takes effect without a restart.
        b.addChoice(22, fpsLTitle, fpsOpts, game.settings.fpsMode, (Consumer<Integer>) idx -> { game.settings.setFpsMode(idx); game.settings.applyFrameLimit(); ConfigManager.saveSettings(game.settings); });

        String lightsTitle = Assets.translate(lang, "id_enable_lights") != null ? Assets.translate(lang, "id_enable_lights") : "Enable Lights";
        String lightsHelp = Assets.translate(lang, "id_help_enable_lights") != null ? Assets.translate(lang, "id_help_enable_lights") : "Ativa ou desativa a iluminação dinâmica. Desligue para mais desempenho.";
        b.pendingLabel = lightsHelp;
        b.addToggle(23, lightsTitle, game.settings.lightsEnabled, (Consumer<Boolean>) v -> {
            game.settings.setLightsEnabled(v);
            ConfigManager.saveSettings(game.settings);
        });

        String viewTitle = Assets.translate(lang, "id_view_distance");
        String[] viewOpts = { Assets.translate(lang, "id_view_near"), Assets.translate(lang, "id_view_far"), Assets.translate(lang, "id_view_very_far") };
        String viewHelp = Assets.translate(lang, "id_help_view_distance");
        b.pendingLabel = viewHelp;
        // idx is 0, 1 or 2, matching the three labels in viewOpts, and is stored as zoomMode
        // before the window is resized.
        b.addChoice(24, viewTitle, viewOpts, game.settings.zoomMode, (Consumer<Integer>) idx -> {
            game.settings.zoomMode = idx;
            // Only the desktop window is resized. On other platforms just zoomMode changes
            // before updateTileCounts.
            if (Gdx.app.getType() == Application.ApplicationType.Desktop) {
                int fullW  = Gdx.graphics.getDisplayMode().width;
                int fullH  = Gdx.graphics.getDisplayMode().height;
                int newW;
                int newH;
                // Each choice scales the display size: on a 1920x1080 display, idx 0 gives
                // 1056x594, idx 1 gives 1440x810 and idx 2 gives 1824x972 (0.95 of the width, 0.90
                // of the height).
                if (idx == 0) { newW = (int)(fullW * 0.55f); newH = (int)(fullH * 0.55f); }
                else if (idx == 1) { newW = (int)(fullW * 0.75f); newH = (int)(fullH * 0.75f); }
                else { newW = (int)(fullW * 0.95f); newH = (int)(fullH * 0.90f); }
                // The floor is 800x600, so the 594 height from idx 0 on a 1080-pixel display
                // becomes 600.
                newW = Math.max(newW, 800);
                newH = Math.max(newH, 600);
                Gdx.graphics.setWindowedMode(newW, newH);
                // The new window size is stored in settings so it is saved with the rest below.
                game.settings.setWindowWidth(newW);
                game.settings.setWindowHeight(newH);
            }
            // Tile counts are recomputed only after zoomMode and, on desktop, the window size have
            // been updated.
            game.settings.updateTileCounts();
            ConfigManager.saveSettings(game.settings);
            // An open World screen is resized with the current backbuffer size, which on desktop
            // is the size just set.
            if (game.getScreen() instanceof World) {
                ((World) game.getScreen()).resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
            }
            // The dialog is rebuilt at once and again on the next frame, and both builds read the
            // updated zoomMode, so the choice shows the new index.
            showOptions(game, stage);
            Gdx.app.postRunnable(() -> showOptions(game, stage));
        });

        String perfTitle = Assets.translate(lang, "id_performance_mode") != null ? Assets.translate(lang, "id_performance_mode") : "Performance Mode";
        String perfHelp = Assets.translate(lang, "id_help_performance_mode") != null ? Assets.translate(lang, "id_help_performance_mode") : "Congela as animações dos tiles do mapa para melhorar o desempenho.";
        b.pendingLabel = perfHelp;
        b.addToggle(25, perfTitle, game.settings.performanceMode, (Consumer<Boolean>) v -> {
            game.settings.setPerformanceMode(v);
            ConfigManager.saveSettings(game.settings);
        });

        b.addIconAction(30, 1, " " + (Assets.translate(lang, "id_cat_interface") != null ? Assets.translate(lang, "id_cat_interface") : "INTERFACE E HUD").toUpperCase(), null);
        String natUITitle = Assets.translate(lang, "id_click_to_walk") != null ? Assets.translate(lang, "id_click_to_walk") : "Click to Walk";
        String natUIHelp = Assets.translate(lang, "id_help_click_to_walk") != null ? Assets.translate(lang, "id_help_click_to_walk") : "Enables or disables moving by tapping on the screen.";
        b.pendingLabel = natUIHelp;
        b.addToggle(31, natUITitle, game.settings.clickWalk, (Consumer<Boolean>) v -> {
            game.settings.setClickWalk(v);
            ConfigManager.saveSettings(game.settings);
        });
        
        String indicTitle = Assets.translate(lang, "id_analog_indicator") != null ? Assets.translate(lang, "id_analog_indicator") : "Movement Indicator";
        String indicHelp = Assets.translate(lang, "id_help_analog_indicator") != null ? Assets.translate(lang, "id_help_analog_indicator") : "Exibe um indicador visual abaixo do personagem ao se movimentar.";
        b.pendingLabel = indicHelp;
        b.addToggle(32, indicTitle, game.settings.analogIndicator, (Consumer<Boolean>) v -> {
            game.settings.setAnalogIndicator(v);
            ConfigManager.saveSettings(game.settings);
        });
        
        String circTitle = Assets.translate(lang, "id_circular_bars");
        String circHelp = Assets.translate(lang, "id_help_circular_bars");
        b.pendingLabel = circHelp;
        b.addToggle(33, circTitle, game.settings.circleBars, (Consumer<Boolean>) v -> {
            game.settings.circleBars = v;
            ConfigManager.saveSettings(game.settings);
        });


        // Twenty-one labels from "0%" to "100%" in steps of 5; the bar distance and both volume
        // choices share this array.
        String[] percentOpts = new String[21];
        for (int i = 0; i <= 20; i++) {
            percentOpts[i] = (i * 5) + "%";
        }
        String barDistTitle = Assets.translate(lang, "id_bar_distance") != null ? Assets.translate(lang, "id_bar_distance") : "Bar Distance";
        // Spacing maps to an index as round((spacing - 0.5) / 0.1), clamped to 0..20: a spacing of
        // 1.0 gives index 5, shown as "25%".
        int barDistIdx = MathUtils.clamp(Math.round((game.settings.hudArcSpacing - 0.5f) / 0.1f), 0, 20);
        String barDistHelp = Assets.translate(lang, "id_help_bar_distance") != null ? Assets.translate(lang, "id_help_bar_distance") : "Ajusta a distância das barras de HP e MP em relação ao personagem.";
        b.pendingLabel = barDistHelp;
        b.addChoice(34, barDistTitle, percentOpts, barDistIdx, (Consumer<Integer>) idx -> {
            // The inverse of the mapping above: index 5 gives 0.5 + 0.5 = 1.0, and index 20 gives
            // 2.5.
            float dist = 0.5f + (idx * 0.1f);
            game.settings.setHudArcSpacing(dist);
            ConfigManager.saveSettings(game.settings);
        });

        String questHudTitle = Assets.translate(lang, "id_quest_indicator");
        String questHudHelp = Assets.translate(lang, "id_help_quest_indicator");
        b.pendingLabel = questHudHelp;
        b.addToggle(35, questHudTitle, game.settings.questIndicator, (Consumer<Boolean>) v -> {
            game.settings.questIndicator = v;
            ConfigManager.saveSettings(game.settings);
        });
        String showLvlTitle = Assets.translate(lang, "id_show_creature_levels");
        String showLvlHelp = Assets.translate(lang, "id_help_creature_levels");
        b.pendingLabel = showLvlHelp;
        b.addToggle(36, showLvlTitle, game.settings.showCreatureLevels, (Consumer<Boolean>) v -> { 
            game.settings.showCreatureLevels = v; 
            ConfigManager.saveSettings(game.settings); 
        });

        b.addIconAction(40, 1, " " + (Assets.translate(lang, "id_cat_audio") != null ? Assets.translate(lang, "id_cat_audio") : "ÁUDIO").toUpperCase(), null);
        
        String sfxTitle = Assets.translate(lang, "id_sound_effect_volume");
        // A stored volume of 0.5 gives index 10, shown as "50%"; volumes in 0..1 map to indexes
        // 0..20.
        int sfxIdx = Math.round(game.settings.effectsVolume * 20);
        String sfxHelp = Assets.translate(lang, "id_help_sfx_volume");
        b.pendingLabel = sfxHelp;
        b.addChoice(41, sfxTitle, percentOpts, sfxIdx, (Consumer<Integer>) idx -> {
            // Index 10 gives 0.5; the volume is applied to AudioManager at once as well as stored
            // and saved.
            float vol = idx * 0.05f;
            game.settings.setEffectsVolume(vol);
            AudioManager.setSoundVolume(vol);
            ConfigManager.saveSettings(game.settings);
        });
        
        String musicTitle = Assets.translate(lang, "id_ambient_volume");
        // The same 0..1 to 0..20 mapping as the effects volume.
        int musicIdx = Math.round(game.settings.musicVolume * 20);
        String musicHelp = Assets.translate(lang, "id_help_music_volume");
        b.pendingLabel = musicHelp;
        b.addChoice(42, musicTitle, percentOpts, musicIdx, (Consumer<Integer>) idx -> {
            float vol = idx * 0.05f;
            game.settings.setMusicVolume(vol);
            AudioManager.setMusicVolume(vol);
            ConfigManager.saveSettings(game.settings);
        });

        // Nothing appears until build and show run, after all items have been added.
        Dialogs.show(stage, b.build());
    }




    /**
     * Builds and shows the Controls dialog: one row per rebindable action, plus a
     * Reset Defaults button. Clicking a row arms rebind-mode; the next key press
     * is captured by a capture-phase listener on the stage, and the menu is
     * rebuilt with the new key label.
     */
    public static void showControls(ClientGame game, Stage stage, Runnable onDone) {
        String lang = game.settings.language;
        String ctrTitle = Assets.translate(lang, "id_controls_keybinds");
        var b = Dialogs.newMenuBuilder(game.settings);
        b.title     = ctrTitle != null ? ctrTitle : "Controls";
        b.autoClose = true;
        // Both back and close clear the rebind state, so a capture listener never outlives the
        // Controls dialog; only close then runs onDone.
        b.onBack    = () -> clearRebind(stage);
        b.onClose   = () -> { clearRebind(stage); onDone.run(); };

        // Rows get ids from 100 upward, one per KeyAction in declaration order, and the reset
        // button takes the first id after the last row.
        int nextId = 100;
        for (KeyAction action : KeyAction.values()) {
            // The translation key is "id_action_" plus the lowercase enum name, with the action's
            // own label as fallback.
            String labelSource = Assets.translate(lang, "id_action_" + action.name().toLowerCase());
            String labelOverride = labelSource != null ? labelSource : action.label;
            // Whether a row is waiting is fixed when the dialog is built, so a rebuild is needed
            // whenever rebindAction changes.
            boolean waiting = action == rebindAction;
            String keyLabel;
            // The row waiting for a key press is drawn in style 1, the others in style 0.
            int rowStyle;
            if (waiting) {
                String pressLabel = Assets.translate(lang, "id_press_key");
                keyLabel = "[ " + (pressLabel != null ? pressLabel : "Press Key...") + " ]";
                rowStyle = 1;
            } else {
                keyLabel = "[" + KeyBindings.getKeyName(action) + "]";
                rowStyle = 0;
            }
            // A second click on the waiting row cancels the rebind. Any other row clears the old
            // listener first, sets rebindAction so the rebuild draws this row as waiting, and adds
            // the listener after showControls; because showControls does not call clearRebind
            // itself, the new listener survives the rebuild.
            MenuOption row = new MenuOption(nextId++, rowStyle, labelOverride, null, keyLabel, () -> {
                if (waiting) {
                    clearRebind(stage);
                    showControls(game, stage, onDone);
                } else {
                    clearRebind(stage);
                    rebindAction = action;
                    showControls(game, stage, onDone);
                    rebindListener = new KeyCaptureListener(stage, game, onDone, action);
                    stage.addCaptureListener(rebindListener);
                }
            }, false);
            b.applyPendingLabel(row);
            b.items.add(row);
        }

        String resetObj = Assets.translate(lang, "id_reset_defaults");
        String reset = resetObj != null ? resetObj : "Reset Defaults";
        // Reset clears any pending rebind before restoring the default keys, then rebuilds so
        // every row shows its restored key.
        MenuButton resetButton = new MenuButton(nextId, reset, false, () -> {
            clearRebind(stage);
            KeyBindings.resetDefaults();
            showControls(game, stage, onDone);
        }, false, null);
        b.applyPendingLabel(resetButton);
        // The reset button goes into the builder's extras, not into the action rows.
        b.extras.add(resetButton);

        Dialogs.show(stage, b.build());
    }

    /** Defensively clears any in-progress rebind state before a new dialog appears. */
    static void clearRebind(Stage stage) {
        // rebindAction is cleared even when stage is null, but the listener is removed and
        // forgotten only when both it and the stage are non-null.
        rebindAction = null;
        if (rebindListener != null && stage != null) {
            stage.removeCaptureListener(rebindListener);
            rebindListener = null;
        }
    }

    /** Returns whether the event is a touch-down input event. */
    public static boolean isTouchDown(Event event) {
        // Pattern-matching instanceof returns false for null and for any event that is not an
        // InputEvent.
        return event instanceof InputEvent ie && ie.getType() == InputEvent.Type.touchDown;
    }

    /**
     * Shows the character-deletion confirmation dialog.
     */
    public static void confirmDelete(ClientGame game, Stage stage, Runnable onConfirm) {
        String lang      = game.settings.language;
        String hdrRaw    = Assets.translate(lang, "id_really_delete_header");
        String textRaw   = Assets.translate(lang, "id_really_delete_character_entry_text");
        String yesRaw    = Assets.translate(lang, "id_yes");
        String noRaw     = Assets.translate(lang, "id_no");

        var b = Dialogs.newMenuBuilder(game.settings);
        b.title       = hdrRaw  != null ? hdrRaw  : "Delete Character";
        b.summary     = textRaw != null ? textRaw : "Are you sure?";
        // The first button is preselected and autoClose is off; setButtons gets onConfirm for the
        // yes button and null for the no button.
        b.selectedIndex = 0;
        b.autoClose   = false;

        String yesLbl = yesRaw != null ? yesRaw : "Yes";
        String noLbl  = noRaw  != null ? noRaw  : "No";

        Dialogs.show(stage, b.setButtons(yesLbl, noLbl, onConfirm, null).build());
    }

}
