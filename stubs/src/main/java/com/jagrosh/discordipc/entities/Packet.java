/*
 * Stand-in for the discord-ipc library (com.jagrosh.discordipc, the variant using gson's JsonObject),
 * which the registry does not serve. Only the members the client calls.
 */
package com.jagrosh.discordipc.entities;

import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/** One IPC frame: op (int32 LE), length (int32 LE), JSON. */
public final class Packet {

    /** In the order of Discord's op numbers (0 to 4). */
    public enum OpCode { HANDSHAKE, FRAME, CLOSE, PING, PONG }

    private final OpCode op;
    private final JsonObject data;

    public Packet(OpCode op, JsonObject data) {
        this.op = op;
        this.data = data;
    }

    public OpCode getOp() {
        return op;
    }

    public JsonObject getJson() {
        return data;
    }

    public ByteBuffer toBytes() {
        byte[] json = data.toString().getBytes(StandardCharsets.UTF_8);
        ByteBuffer buf = ByteBuffer.allocate(8 + json.length).order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(op.ordinal()).putInt(json.length).put(json);
        buf.flip();
        return buf;
    }

    @Override
    public String toString() {
        return op + " " + data;
    }
}
