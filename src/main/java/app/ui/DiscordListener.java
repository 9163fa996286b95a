package app.ui;

import com.google.gson.JsonObject;
import com.jagrosh.discordipc.IPCClient;
import com.jagrosh.discordipc.IPCListener;
import com.jagrosh.discordipc.entities.Packet;
import com.jagrosh.discordipc.entities.User;

/**
 * Recebe eventos do {@link IPCClient} (handlers de conexão/desconexão). Pode ser
 * chamado de threads do próprio SDK (leitor/escritor do pipe), não do
 * {@code DiscordPresence.executor} — cuida de si mesmo sem tocar nas estruturas do
 * DiscordPresence além dos campos {@code volatile} necessários.
 */
final class DiscordListener implements IPCListener {
    final DiscordPresence presence;

    DiscordListener(DiscordPresence host) {
        this.presence = host;
    }

 @Override
    public final void onReady(IPCClient client) {
        // Set before the resend, so updatePlaying calls arriving from now on send directly instead
        // of staying pending.
        presence.ready = true;
        DiscordPresence.log("Conectado ao Discord (IPC pronto).");

        // Se updatePlaying chegou antes do Discord ficar pronto, o envio pendente
        // acontece aqui.
        if (presence.currentDetails != null && presence.currentLevel >= 0) {
            presence.sendPresence(presence.currentDetails, presence.currentLevel);
        }
    }

 @Override
    public final void onClose(IPCClient client, JsonObject json) {
        DiscordPresence.log("Conexão com o Discord fechada (onClose): " + json);
        // onClose and onDisconnect both end in onDisconnected. That clears ready and schedules a
        // reconnect in 15s unless onExit has run.
        presence.onDisconnected();
    }

 @Override
    public final void onDisconnect(IPCClient client, Throwable t) {
        DiscordPresence.log("Desconectado do Discord (onDisconnect): " + DiscordPresence.describe(t));
        presence.onDisconnected();
    }

 @Override
    public final void onPacketSent(IPCClient client, Packet packet) {}

 @Override
    public final void onPacketReceived(IPCClient client, Packet packet) {}

 @Override
    public final void onActivityJoin(IPCClient client, String secret) {}

 @Override
    public final void onActivitySpectate(IPCClient client, String secret) {}

 @Override
    public final void onActivityJoinRequest(IPCClient client, String secret, User user) {}
}
