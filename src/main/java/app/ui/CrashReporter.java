/*
 * Handles the first uncaught exception in the process. It builds a text report, logs it, writes it
 * to a timestamped file under the local crashes directory and asks the render thread to show
 * CrashScreen. When that screen cannot be shown or the libGDX application is unavailable, a Swing
 * dialog shows the report and the process exits. Any crash after the first skips all of this and
 * exits at once.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Version;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.TimeUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public final class CrashReporter {
    /**
     * Set by the first crash and never cleared, so a crash while reporting, or after CrashScreen
     * is up, goes straight to exitApp.
     */
    private static final AtomicBoolean handlingCrash = new AtomicBoolean(false);

    public static void installHandler(final ClientGame game) {
        // Applies to every thread that has no handler of its own.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handleCrash(game, t, e));
    }

    public static void handleCrash(final ClientGame game, final Thread t, final Throwable e) {
        if (!handlingCrash.compareAndSet(false, true)) {
            try {
                e.printStackTrace();
            } catch (Throwable ignored) {
            }
            exitApp();
            return;
        }

        final String report = buildReport(t, e);

        try {
            if (Gdx.app != null) Gdx.app.error("CrashReporter", report, e);
        } catch (Throwable ignored) {
        }

        try {
            if (Gdx.files != null) {
                final String ts = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                // The millisecond suffix keeps two reports from the same second from sharing a
                // name; false overwrites rather than appends.
                final FileHandle out = Gdx.files.local("crashes").child("crash_" + ts + "_" + TimeUtils.millis() + ".log");
                out.writeString(report, false, "UTF-8");
            }
        } catch (Throwable ignored) {
        }

        try {
            if (Gdx.app != null) {
                // Switches screens on the render thread; on this path the method returns without
                // exiting, leaving the app running on CrashScreen.
                Gdx.app.postRunnable(() -> {
                    try {
                        game.setScreen(new CrashScreen(game, report));
                    } catch (Throwable t2) {
                        try {
                            t2.printStackTrace();
                        } catch (Throwable ignored) {
                        }
                        showErrorDialog(report);
                        exitApp();
                    }
                });
                return;
            }
        } catch (Throwable ignored) {
        }

        // Reached when Gdx.app is null or posting the runnable threw.
        showErrorDialog(report);
        exitApp();
    }

    private static String buildReport(final Thread t, final Throwable e) {
        final StringWriter sw = new StringWriter(8 * 1024);
        final PrintWriter pw = new PrintWriter(sw);

        pw.println("=== JTME CRASH REPORT ===");
        pw.println("Time: " + new Date());
        pw.println("Thread: " + (t == null ? "?" : t.getName()));
        // Each property read is guarded on its own, so a failure in one line does not lose the
        // rest of the report.
        try {
            pw.println("OS: " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " (" + System.getProperty("os.arch") + ")");
        } catch (Throwable ignored) {
        }

        try {
            pw.println("Java: " + System.getProperty("java.version"));
        } catch (Throwable ignored) {
        }

        try {
            pw.println("LibGDX: " + Version.VERSION);
        } catch (Throwable ignored) {
        }

        pw.println();
        try {
            e.printStackTrace(pw);
        } catch (Throwable ignored) {
        }
        pw.flush();
        return sw.toString();
    }

    private static void exitApp() {
        try {
            if (Gdx.app != null) Gdx.app.exit();
        } catch (Throwable ignored) {
        }

        try {
            // Follows Gdx.app.exit so the process ends with status 1, however the backend handles
            // the exit request.
            System.exit(1);
        } catch (Throwable ignored) {
        }
    }

    private static void showErrorDialog(final String report) {
        try {
            final Runnable show = () -> {
                try {
                    JTextArea area = new JTextArea(report, 25, 90);
                    area.setEditable(false);
                    JScrollPane sp = new JScrollPane(area);
                    JOptionPane.showMessageDialog(null, sp, "JTME - Erro", JOptionPane.ERROR_MESSAGE);
                } catch (Throwable ignored) {
                }
            };
            // invokeAndWait cannot be called from the event dispatch thread, so the dialog runs
            // directly there. Anywhere else the crashing thread blocks until the user closes the
            // dialog, which delays exitApp until then.
            if (SwingUtilities.isEventDispatchThread()) show.run();
            else SwingUtilities.invokeAndWait(show);
        } catch (Throwable ignored) {
        }
    }
}
