package app.ui;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Little-endian byte decoder. */
public final class PacketReader {
    public final java.nio.ByteBuffer buffer;
    private int headerSize;

    public PacketReader(byte[] data) {
        this.buffer = ByteBuffer.wrap(data, 0, data.length);
        this.buffer.order(ByteOrder.LITTLE_ENDIAN);
        this.headerSize = 8;
    }

    public final int readUByte() { return buffer.get() & 0xFF; }
    /**
     * Masked to 0..65535.
     */
    public final int readUShort() { return buffer.getShort() & 0xFFFF; }
    public final int readInt()   { return buffer.getInt(); }
    public final long readLong() { return buffer.getLong(); }

    /** 
     * Reads a length-prefixed ISO-8859-1 string.
     */
    public final String readString() {
        int len = readUByte();
        if (len == 0) return "";
        // 0xFF means a 16-bit little-endian length follows, e.g. FF 2C 01 gives 300; a one-byte
        // length is thus at most 254.
        if (len == 0xFF) { // extended length (up to 2^16-1)
            len = readLittleShort();
            if (len == 0) return "";
        }
        // The length prefix is already consumed when this throws.
        if (buffer.remaining() < len) {
            throw new IllegalStateException("String underflow: len=" + len + " remaining=" + buffer.remaining() + " pos=" + buffer.position() + " limit=" + buffer.limit());
        }
        byte[] bytes = new byte[len];
        buffer.get(bytes);
        // ISO-8859-1 maps each byte to one char, so this decode never fails.
        return new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    /**
     * Reads a length-prefixed UTF-8 string. Falls back to ISO-8859-1 when UTF-8
     * decoding yields replacement characters. Characters in U+E000–U+E0FF are
     * rewritten as the sequence U+00EE, U+0080, (0x80 + offset).
     */
    public final String readUnicodeString() {
        int len = readUByte();
        if (len == 0) return "";
        if (len == 0xFF) { // extended length
            len = readLittleShort();
            if (len == 0) return "";
        }
        if (buffer.remaining() < len) {
            throw new IllegalStateException("String Unicode underflow: len=" + len + " remaining=" + buffer.remaining() + " pos=" + buffer.position());
        }
        byte[] bytes = new byte[len];
        buffer.get(bytes);
        
        // Tenta ler como UTF-8
        String utf8Result = new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
        
        // Conta os caracteres de substituição produzidos pela decodificação
        int replacements = 0;
        for (int i = 0; i < utf8Result.length(); i++) {
            if (utf8Result.charAt(i) == '\uFFFD') replacements++;
        }
        
        // Qualquer caractere de substituição indica que os bytes não são UTF-8 válido
        if (replacements > 0) {
            // Fallback para ISO-8859-1
            return new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1);
        }
        
        // Mapeia U+E000–U+E0FF para a sequência 0xEE 0x80 [0x80 + offset].
        StringBuilder sb = new StringBuilder(utf8Result.length() + 8);
        for (int i = 0; i < utf8Result.length(); i++) {
            char c = utf8Result.charAt(i);
            if (c >= '\uE000' && c <= '\uE0FF') {
                sb.append('\u00EE'); // 0xEE marker
                sb.append('\u0080'); // 0x80 marker
                // E.g. U+E005 becomes U+00EE, U+0080, U+0085; each mapped char adds two to the
                // length.
                int emojiCode = 0x80 + (c - '\uE000');
                sb.append((char) emojiCode);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Unsigned 16-bit little-endian value, read byte by byte. */
    private int readLittleShort() {
        // Same value as getShort under the little-endian order, but unsigned.
        return readUByte() | (readUByte() << 8);
    }

    public final byte[] readBytes(int len) {
        byte[] b = new byte[len];
        // Throws BufferUnderflowException when fewer than len bytes remain.
        buffer.get(b);
        return b;
    }

    public final int remaining() { return buffer.remaining(); }

    /** Reads a 3-byte uint (24-bit big endian). */
    public final int readUInt24() {
        // Big-endian, unlike the little-endian buffer: 01 02 03 reads as 0x010203.
        return ((readUByte() & 0xFF) << 16)
             | ((readUByte() & 0xFF) << 8)
             | (readUByte() & 0xFF);
    }

    /** Reads one byte, or two bytes combined as low + high * size. */
    public final int readVarInt(int size, boolean isBytePrefixed) {
        if (isBytePrefixed) {
            int lo = readUByte();
            // E.g. size 256 with bytes 34 12 gives 0x34 + 0x12 * 256 = 0x1234.
            int hi = readUByte() * size;
            return lo + hi;
        } else {
            return readUByte() & 0xFF;
        }
    }
}
