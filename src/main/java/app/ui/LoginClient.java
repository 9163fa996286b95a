package app.ui;

import com.badlogic.gdx.Gdx;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The login connection. It sends the login that the screens leave in the settings fields
 * (characterName, encodedPassword as XOR'd by UiHelper, selectedServer = world, creatingCharacter,
 * vocation, gender), reports progress, status, the message of the day and errors to
 * progressListener, and hands over to gameHandler. The messages are in ChatState.
 */
public final class LoginClient {

    final LayoutConfig settings;
    final ClientGame game;

    /** The game session that takes over once the login is accepted. */
    public ChatState gameHandler;

    /** Receives progress, status, message of the day and errors (LoginScreen). */
    public SpriteListener progressListener;

    private Socket socket;
    private OutputStream out;
    private int worldRequests;

    public LoginClient(LayoutConfig settings, ClientGame game) {
        this.settings = settings;
        this.game = game;
    }

    public synchronized void connect(String host, int port) throws IOException {
        close();
        Socket s = new Socket();
        s.connect(new InetSocketAddress(host, port), ChatState.CONNECT_TIMEOUT);
        socket = s;
        out = s.getOutputStream();
        worldRequests = 0;
        final DataInputStream in = new DataInputStream(s.getInputStream());
        Thread reader = new Thread(() -> readLoop(s, in), "login-reader");
        reader.setDaemon(true);
        reader.start();
        progress(0.1F);
    }

    /** Sends the login: client data from the screens, character data from the settings fields. */
    public void sendLogin(int version, String language, String clientName, int platform) throws IOException {
        PacketWriter w = new PacketWriter();
        w.writeByte(ChatState.L_LOGIN);
        w.writeShort(version);
        w.writeString(language);
        w.writeString(clientName);
        w.writeByte(platform);
        w.writeByte(settings.creatingCharacter ? 1 : 0);
        w.writeString(settings.characterName);
        w.writeString(settings.encodedPassword);
        w.writeShort(settings.selectedServer);
        w.writeByte(settings.vocation);
        w.writeByte(settings.gender);
        send(w.toBytes());
        progress(0.25F);
    }

    public void sendCharacterSelect(int index) throws IOException {
        PacketWriter w = new PacketWriter();
        w.writeByte(ChatState.L_SELECT);
        w.writeByte(index);
        send(w.toBytes());
    }

    public void sendGameServerRequest(int world) throws IOException {
        worldRequests++;
        PacketWriter w = new PacketWriter();
        w.writeByte(ChatState.L_WORLD);
        w.writeShort(world);
        send(w.toBytes());
    }

    /** The message of the day was acknowledged (or needed none): the game session takes over. */
    public void onStatusChanged() {
        close();
        progress(0.75F);
        if (gameHandler != null) {
            gameHandler.connect(settings.updateHost, settings.updatePort);
        }
    }

    public void disconnect() {
        close();
    }

    public void cancel() {
        close();
    }

    public synchronized void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        socket = null;
        out = null;
    }

    private synchronized void send(byte[] payload) throws IOException {
        if (out == null) {
            throw new IOException("not connected");
        }
        ChatState.writeFrame(out, payload);
    }

    private void readLoop(Socket s, DataInputStream in) {
        try {
            while (true) {
                byte[] frame = ChatState.readFrame(in);
                Gdx.app.postRunnable(() -> handle(new PacketReader(frame)));
            }
        } catch (IOException e) {
            // Closed by us or by the server; only a connection still in use is reported.
            final String text = e.toString();
            Gdx.app.postRunnable(() -> {
                synchronized (this) {
                    if (socket != s) return;
                }
                if (progressListener != null) progressListener.onErrorReported(0, text);
            });
        } finally {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Runs on the render thread. */
    private void handle(PacketReader r) {
        int op = r.readUByte();
        switch (op) {
            case ChatState.L_PROGRESS:
                progress(r.readUByte() / 100F);
                break;
            case ChatState.L_STATUS_TEXT: {
                String text = r.readString();
                if (progressListener != null) progressListener.onMessage(text);
                break;
            }
            case ChatState.L_MOTD: {
                int code = r.readInt();
                String text = r.readString();
                progress(0.5F);
                if (progressListener != null) progressListener.onStatusChanged(code, text);
                break;
            }
            case ChatState.L_ERROR: {
                int code = r.readUByte();
                String text = r.readString();
                if (progressListener != null) progressListener.onErrorReported(code, text);
                break;
            }
            case ChatState.L_WORLD_OK:
                settings.serverWorld = r.readUShort();
                // The first answer only names the world; the answer to the registration form's
                // own request goes on to the game server.
                if (worldRequests > 1) onStatusChanged();
                break;
            default:
                break;
        }
    }

    private void progress(float p) {
        if (progressListener != null) progressListener.onProgress(p);
    }
}
