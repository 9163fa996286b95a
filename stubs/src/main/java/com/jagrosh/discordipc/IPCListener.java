/*
 * Stand-in for the discord-ipc library (com.jagrosh.discordipc, the variant using gson's JsonObject),
 * which the registry does not serve. Only the members the client calls.
 */
package com.jagrosh.discordipc;

import com.google.gson.JsonObject;
import com.jagrosh.discordipc.entities.Packet;
import com.jagrosh.discordipc.entities.User;

/** Events of an {@link IPCClient}; called on the client's reader thread. */
public interface IPCListener {

    void onPacketSent(IPCClient client, Packet packet);

    void onPacketReceived(IPCClient client, Packet packet);

    void onActivityJoin(IPCClient client, String secret);

    void onActivitySpectate(IPCClient client, String secret);

    void onActivityJoinRequest(IPCClient client, String secret, User user);

    /** The handshake was answered with the READY dispatch. */
    void onReady(IPCClient client);

    /** Discord sent a CLOSE frame; the connection is closed. */
    void onClose(IPCClient client, JsonObject json);

    /** The connection broke (end of stream or a read error). */
    void onDisconnect(IPCClient client, Throwable t);
}
