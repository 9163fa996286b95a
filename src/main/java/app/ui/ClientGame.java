/*
 * Runs the libGDX application. create loads saved settings, applies the frame and window options,
 * loads assets and opens the splash screen. On desktop it then posts a task that shows the window
 * and sets its minimum size. render draws the current screen and sends any throwable to
 * CrashReporter; on Android it also sleeps to hold the chosen frame cap. dispose saves the desktop
 * window size, signals the hooks and frees assets.
 */
package app.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;

/**
 * Aplicação principal. Coordena o ciclo de vida (create/render/dispose).
 */
public final class ClientGame extends Game {

    /** Configurações locais usadas por UI e serviços. */
    public final LayoutConfig settings = new LayoutConfig();

    /**
     * Built from settings during field initialization. Field initializers run in textual order, so
     * settings must stay declared above this line.
     */
    public final ServiceHolder network = new ServiceHolder(settings, this);

    /**
     * Assigned only on mobile platforms in create, where it is also stored in ChatHost's static
     * field; it stays null elsewhere.
     */
    public ChatHost cache;

    /**
     * Starts as the no-op hooks so dispose can call onExit without a null check on platforms where
     * create never replaces it.
     */
    public CrashHooks hooks = CrashHooks.NO_OP;

    public LoginScreen loginScreen;

    /**
     * End time of the previous Android frame in nanoseconds. It is 0 before the first frame, which
     * makes the first elapsed time huge, so that frame never sleeps.
     */
    private long lastFrameNanos;

    public ClientGame() {
        lastFrameNanos = 0L;
    }

    @Override
    public void create() {
        // ===== CRASH HANDLER =====
        CrashReporter.installHandler(this);

        // Discord presence on desktop; it logs through Gdx.app, so it starts here.
        if (Gdx.app.getType() == Application.ApplicationType.Desktop) {
            hooks = new DiscordPresence();
        }
        // Phones and tablets take text through the on-screen keyboard host.
        if (Assets.isMobilePlatform()) {
            cache = ChatHost.cache = new ChatHost();
        }

        // Must run before applyFrameLimit and setWindowedMode below, because both read the loaded
        // values.
        ConfigManager.loadSettings(settings);

        // Catches the Android back key so it does not close the app and screens can handle it
        // instead.
        Gdx.input.setCatchKey(Input.Keys.BACK, true);

        settings.applyFrameLimit();

        // A failed resize is logged and startup continues at the current size.
        try {
            Gdx.graphics.setWindowedMode(settings.windowWidth, settings.windowHeight);
        } catch (Throwable t) {
            Gdx.app.error("Jtme", "Falha ao aplicar resolução", t);
        }

        // Textures load before Assets.init receives the settings, and both happen before the first
        // screen is set.
        Assets.loadTextures();
        Assets.init(settings);

        setScreen(new SplashScreen(this));

        // Runs on the render thread after create returns. The backend classes are reached by
        // reflection, so on backends without them Class.forName throws and the empty catch skips
        // the step. A maximum of -1 leaves the size unbounded, and the 800x600 minimum matches the
        // size dispose requires before saving.
        Gdx.app.postRunnable(() -> {
            try {
                Class<?> lwjgl3GraphicsCls =
                        Class.forName("com.badlogic.gdx.backends.lwjgl3.Lwjgl3Graphics");
                if (lwjgl3GraphicsCls.isInstance(Gdx.graphics)) {
                    Object window = lwjgl3GraphicsCls.getMethod("getWindow").invoke(Gdx.graphics);
                    window.getClass().getMethod("setVisible", boolean.class).invoke(window, true);
                    long handle = (Long) window.getClass().getMethod("getWindowHandle").invoke(window);
                    Class<?> glfw = Class.forName("org.lwjgl.glfw.GLFW");
                    glfw.getMethod("glfwSetWindowSizeLimits",
                            long.class, int.class, int.class, int.class, int.class)
                        .invoke(null, handle, 800, 600, -1, -1);
                }
            } catch (Throwable ignored) {
            }
        });
    }

    /**
     * Any throwable from the current screen goes to CrashReporter instead of escaping the render
     * loop.
     */
    @Override
    public void render() {
        try {
            super.render();
        } catch (Throwable t) {
            // === CRASH HANDLE ===
            CrashReporter.handleCrash(this, Thread.currentThread(), t);
        }

        // controle de FPS no Android
        if (Gdx.app.getType() == Application.ApplicationType.Android) {
            int limit = settings.getFpsLimit();
            if (limit > 0) {
                // Example: a limit of 60 gives a target of 16,666,666 ns. If 10,000,000 ns passed
                // since the last frame ended, delta is 6,666,666, so the sleep is 6 ms plus
                // 666,666 ns. A limit of 0 skips the sleep.
                long target = (long) (1_000_000_000L / limit);
                long now = System.nanoTime();
                long delta = target - (now - lastFrameNanos);
                if (delta > 0L) {
                    try {
                        Thread.sleep(delta / 1_000_000L, (int) (delta % 1_000_000L));
                    } catch (InterruptedException ignored) {
                        // Restores the interrupt flag that Thread.sleep cleared.
                        Thread.currentThread().interrupt();
                    }
                }
            }
            // Taken after the sleep, so the next elapsed time counts only the work done since this
            // point.
            lastFrameNanos = System.nanoTime();
        }
    }

    /**
     * On desktop the window size is kept only when it is at least 800x600; each setter and the
     * final call save the settings. hooks.onExit runs before super.dispose, and Assets.disposeAll
     * runs last, after the current screen is hidden.
     */
    @Override
    public void dispose() {
        if (Gdx.app.getType() == Application.ApplicationType.Desktop) {
            int w = Gdx.graphics.getWidth();
            int h = Gdx.graphics.getHeight();
            if (w >= 800 && h >= 600) {
                settings.setWindowWidth(w);
                settings.setWindowHeight(h);
                ConfigManager.saveSettings(settings);
            }
        }
        hooks.onExit();
        super.dispose();
        Assets.disposeAll();
    }
}
