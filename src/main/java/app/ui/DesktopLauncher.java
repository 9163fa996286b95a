package app.ui;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

/**
 * Desktop start. Launch settings, each optional, as -Dname=value or name=value arguments:
 * loginHost, loginPort, updateHost, updatePort, versionUrl, downloadUrl, newsUrl.
 */
public final class DesktopLauncher {

    public static void main(String[] args) {
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq > 0) System.setProperty(arg.substring(0, eq), arg.substring(eq + 1));
        }
        ClientGame game = new ClientGame();
        applyLaunchSettings(game.settings);
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("JTME");
        config.setWindowedMode(game.settings.windowWidth, game.settings.windowHeight);
        new Lwjgl3Application(game, config);
    }

    /** Points the server addresses at the launch settings; the code's values stay without them. */
    public static void applyLaunchSettings(LayoutConfig settings) {
        settings.loginHost = System.getProperty("loginHost", settings.loginHost);
        settings.loginPort = Integer.getInteger("loginPort", settings.loginPort);
        settings.updateHost = System.getProperty("updateHost", settings.updateHost);
        settings.updatePort = Integer.getInteger("updatePort", settings.updatePort);
        settings.versionUrl = System.getProperty("versionUrl", settings.versionUrl);
        settings.downloadUrl = System.getProperty("downloadUrl", settings.downloadUrl);
    }
}
