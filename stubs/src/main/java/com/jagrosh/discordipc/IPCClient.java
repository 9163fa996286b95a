/*
 * Stand-in for the discord-ipc library (com.jagrosh.discordipc, the variant using gson's JsonObject),
 * which the registry does not serve. Only the members the client calls, doing the real work: it talks
 * to the Discord desktop client over its local IPC socket, a Unix domain socket discord-ipc-0..9 in
 * XDG_RUNTIME_DIR, TMPDIR or /tmp. Frames are op (int32 LE), length (int32 LE) and that many bytes
 * of JSON.
 */
package com.jagrosh.discordipc;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jagrosh.discordipc.entities.Packet;
import com.jagrosh.discordipc.entities.RichPresence;

import java.io.EOFException;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

public final class IPCClient {

    private final long clientId;
    private IPCListener listener;
    private volatile SocketChannel channel;
    /** Set by close() and by a CLOSE frame, so the reader ends without onDisconnect. */
    private volatile boolean closed;

    public IPCClient(long clientId) {
        this.clientId = clientId;
    }

    public void setListener(IPCListener listener) {
        this.listener = listener;
    }

    /** The directory of the IPC sockets: XDG_RUNTIME_DIR, else TMPDIR, else /tmp. */
    public static Path getSocketDir() {
        String dir = System.getenv("XDG_RUNTIME_DIR");
        if (dir == null || dir.isEmpty()) dir = System.getenv("TMPDIR");
        if (dir == null || dir.isEmpty()) dir = "/tmp";
        return Paths.get(dir);
    }

    /**
     * Opens the first socket that accepts, sends the handshake and waits for the READY dispatch.
     * Then onReady is called before connect returns, and a daemon thread reads the frames that follow.
     */
    public void connect() throws IOException {
        Path dir = getSocketDir();
        IOException last = null;
        for (int i = 0; i < 10 && channel == null; i++) {
            Path path = dir.resolve("discord-ipc-" + i);
            if (!Files.exists(path)) continue;
            SocketChannel ch = SocketChannel.open(StandardProtocolFamily.UNIX);
            try {
                ch.connect(UnixDomainSocketAddress.of(path));
                channel = ch;
            } catch (IOException e) {
                ch.close();
                last = e;
            }
        }
        if (channel == null) throw new IOException("No Discord IPC socket in " + dir, last);

        JsonObject hello = new JsonObject();
        hello.addProperty("v", 1);
        hello.addProperty("client_id", Long.toString(clientId));
        send(new Packet(Packet.OpCode.HANDSHAKE, hello));

        Packet first = read();
        JsonObject json = first.getJson();
        if (first.getOp() != Packet.OpCode.FRAME || !json.has("evt") || !"READY".equals(json.get("evt").getAsString())) {
            channel.close();
            channel = null;
            throw new IOException("Discord refused the handshake: " + json);
        }

        if (listener != null) listener.onReady(this);
        Thread reader = new Thread(this::readLoop, "discord-ipc-reader");
        reader.setDaemon(true);
        reader.start();
    }

    /** Sets the activity (null clears it) with a SET_ACTIVITY command. */
    public void sendRichPresence(RichPresence presence) throws IOException {
        if (channel == null) throw new IOException("Not connected to Discord");
        JsonObject args = new JsonObject();
        args.addProperty("pid", ProcessHandle.current().pid());
        args.add("activity", presence == null ? JsonNull.INSTANCE : presence.toJson());
        JsonObject command = new JsonObject();
        command.addProperty("cmd", "SET_ACTIVITY");
        command.add("args", args);
        command.addProperty("nonce", UUID.randomUUID().toString());
        send(new Packet(Packet.OpCode.FRAME, command));
    }

    /** Sends CLOSE and closes the socket; the listener is not called. */
    public void close() {
        closed = true;
        SocketChannel ch = channel;
        if (ch == null) return;
        try {
            send(new Packet(Packet.OpCode.CLOSE, new JsonObject()));
        } catch (IOException ignored) {
        }
        try {
            ch.close();
        } catch (IOException ignored) {
        }
        channel = null;
    }

    private void readLoop() {
        try {
            while (true) {
                Packet packet = read();
                if (listener != null) listener.onPacketReceived(this, packet);
                if (packet.getOp() == Packet.OpCode.PING) {
                    send(new Packet(Packet.OpCode.PONG, packet.getJson()));
                } else if (packet.getOp() == Packet.OpCode.CLOSE) {
                    closed = true;
                    channel.close();
                    channel = null;
                    if (listener != null) listener.onClose(this, packet.getJson());
                    return;
                }
            }
        } catch (Throwable t) {
            channel = null;
            if (!closed && listener != null) listener.onDisconnect(this, t);
        }
    }

    private synchronized void send(Packet packet) throws IOException {
        ByteBuffer buf = packet.toBytes();
        while (buf.hasRemaining()) channel.write(buf);
        if (listener != null) listener.onPacketSent(this, packet);
    }

    private Packet read() throws IOException {
        ByteBuffer head = readFully(8);
        Packet.OpCode op = Packet.OpCode.values()[head.getInt()];
        String json = new String(readFully(head.getInt()).array(), StandardCharsets.UTF_8);
        return new Packet(op, JsonParser.parseString(json).getAsJsonObject());
    }

    private ByteBuffer readFully(int length) throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        while (buf.hasRemaining()) {
            if (channel.read(buf) < 0) throw new EOFException("Discord closed the IPC socket");
        }
        buf.flip();
        return buf;
    }
}
