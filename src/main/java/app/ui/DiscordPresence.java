package app.ui;

import com.badlogic.gdx.Gdx;
import com.jagrosh.discordipc.IPCClient;
import com.jagrosh.discordipc.entities.ActivityType;
import com.jagrosh.discordipc.entities.RichPresence;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Instant;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Rich Presence nativo do Discord, falando direto com o cliente desktop (RPC/IPC local)
 * via discord-ipc-java. Requer o Discord desktop aberto.
 *
 * Toda a comunicação com o Discord (connect, setActivity, close) roda num
 * único ScheduledExecutorService de thread daemon: ela é bloqueante por natureza
 * e jamais pode travar a thread de render enquanto o Discord demora ou está
 * fechado. Se a conexão falhar, uma nova tentativa é agendada em 15s. Todos os
 * métodos públicos da interface CrashHooks são não-bloqueantes e guardam o estado
 * que o handler onReady usa para reenviar a presence assim que a conexão acontecer.
 *
 * Falhas não são engolidas silenciosamente: cada tentativa e falha é logada
 * via Gdx.app.log, com o stack trace completo na mensagem, o que facilita o
 * diagnóstico quando a presence não aparece no perfil.
 */
public final class DiscordPresence implements CrashHooks {
    /**
     * Static and captured when the class loads. The elapsed timer counts from then, not from each
     * updatePlaying, and is shared by every instance.
     */
    private static final long startTime = Instant.now().getEpochSecond();

    private final long applicationId;
    /**
     * A single thread runs connect, send and close in submission order. Daemon, so it never keeps
     * the JVM alive.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread;
        (thread = new Thread(runnable, "discord-rpc")).setDaemon(true);
        return thread;
    });

    private volatile IPCClient ipcClient;

    /** volatile: written by the listener thread (onReady/onDisconnect) and read
     * by the executor thread (sendPresence). */
    volatile boolean ready = false;

    /** Estado armazenado pela última chamada a updatePlaying, disponível pro
     * handler {@code onReady} reenviar a presence assim que a conexão se
     * estabelecer (se {@code updatePlaying} chegou antes do Discord ficar
     * pronto). volatile: escrito por quem chama updatePlaying e lido pelo
     * listener. */
    volatile String currentDetails;
    /**
     * -1 means "no level yet". onReady resends only when the level is >= 0.
     */
    volatile int currentLevel = -1;

    private volatile boolean closed = false;

    public DiscordPresence() {
        // Application id do Discord (placeholder).
        applicationId = 0L;
        // The first attempt runs right away on the executor. The constructor returns without
        // waiting for Discord.
        scheduleConnect(0L);
    }

    /** Agenda uma nova tentativa de conexão. delaySeconds=0 tenta na hora. */
    private void scheduleConnect(long delaySeconds) {
        // No retries after onExit. Scheduling on a shut-down executor would also throw
        // RejectedExecutionException.
        if (closed) {
            return;
        }

        executor.schedule(this::tryConnect, delaySeconds, TimeUnit.SECONDS);
    }

    /** Roda no executor; só ele fica bloqueado durante a tentativa de conexão. */
    private void tryConnect() {
        // Skips the attempt when already connected, so a stray retry never opens a second client.
        if (closed || ready) {
            return;
        }

        log("Tentando conectar ao Discord (application id " + applicationId + ")...");

        try {
            IPCClient client;
            (client = new IPCClient(applicationId)).setListener(new DiscordListener(this));
            // Set before connect, so an onReady that fires during connect can send the pending presence.
            ipcClient = client;
            client.connect();
        } catch (Throwable t) {
            ipcClient = null;
            log("Falha ao conectar ao Discord (tentando de novo em 15s):\n" + stackTraceOf(t));
            scheduleConnect(15L);
        }
    }

    /** Roda nas threads do próprio SDK (leitor/escritor), não no executor. */
    final void onDisconnected() {
        // Clearing ready makes updatePlaying tasks log and wait instead of sending. The retry
        // brings the stored state back through onReady.
        ready = false;
        ipcClient = null;
        scheduleConnect(15L);
    }

    /** "NomeDaClasse: mensagem" — sem o stacktrace (mais legível no log). */
    static String describe(Throwable t) {
        if (t == null) {
            return "null";
        }

        return t.getClass().getSimpleName() + ": " + t.getMessage();
    }

    private static String stackTraceOf(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /** Loga via Gdx.app.log. Seguro de chamar de qualquer thread. */
    static void log(String message) {
        Gdx.app.log("DiscordPresence", message);
    }

    /** CrashHooks.updatePlaying. Seguro de chamar de qualquer thread: o estado é
     * guardado aqui (thread da chamada), e o envio de verdade roda no executor. */
 @Override
    public final void updatePlaying(String details, int level) {
        // Stored before submitting, so onReady can resend the latest values if the task below
        // finds Discord not ready. The task sends its own parameters, not these fields.
        currentDetails = details;
        currentLevel = level;
        executor.submit(() -> {
            if (ready) {
                sendPresence(details, level);
            } else {
                log("updatePlaying chamado mas Discord ainda não está pronto (fica pendente): " + details + " / Nível " + level);
            }
        });
    }

    /** Executor thread only. */
    final void sendPresence(String details, int level) {
        IPCClient client;

        if ((client = ipcClient) == null) {
            return;
        }

        try {
            RichPresence presence = new RichPresence.Builder()
                    .setActivityType(ActivityType.Playing)
                    .setDetails(details)
                    .setState("Nível " + level)
                    .setStartTimestamp(startTime)
                    .build();
            client.sendRichPresence(presence);
            log("Presence enviada: " + details + " / Nível " + level);
        } catch (Throwable t) {
            log("Falha ao enviar presence:\n" + stackTraceOf(t));
        }
    }

 @Override
    public final void onStart() {
        // Clearing the stored state stops onReady from resending an old activity. A null presence
        // is sent only when connected and ready, and errors are ignored.
        currentDetails = null;
        currentLevel = -1;
        executor.submit(() -> {
            IPCClient client;

            if ((client = ipcClient) != null && ready) {
                try {
                    client.sendRichPresence(null);
                } catch (Throwable _t) {
                }
            }
        });
    }

 @Override
    public final void onExit() {
        // Set first, so queued or delayed tryConnect calls return at once.
        closed = true;
        executor.submit(() -> {
            IPCClient client;

            if ((client = ipcClient) != null) {
                try {
                    client.close();
                } catch (Throwable _t) {
                }
            }

            ipcClient = null;
        });
        // Does not wait. Tasks already queued, including the close above, still run on the daemon
        // thread.
        executor.shutdown();
    }
}
