/*
 * Checks that PacketReader reads back, in order, what PacketWriter wrote: unsigned bytes and
 * shorts, signed ints, and strings with a short or an extended length prefix. Each test ends by
 * reading a value written after the strings, or by checking that nothing is left, so a reader that
 * takes too many or too few bytes fails.
 */
package app.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PacketCodecTest {

    @Test
    void readerReadsWhatWriterWrote() {
        PacketWriter w = new PacketWriter();
        // 150 is above the signed byte range, so readUByte must return it as 150 and not as -106.
        w.writeByte(150);
        w.writeShort(0xBEEF);
        w.writeInt(-7);
        w.writeString("hello world");
        // A null string is written so that it reads back as the empty string.
        w.writeString(null);
        PacketReader r = new PacketReader(w.toBytes());
        assertEquals(150, r.readUByte());
        assertEquals(0xBEEF, r.readUShort());
        assertEquals(-7, r.readInt());
        assertEquals("hello world", r.readString());
        assertEquals("", r.readString());
        // Nothing may be left over, so the null string took no more bytes than an empty one would.
        assertEquals(0, r.remaining());
    }

    @Test
    void longStringsUseTheExtendedLength() {
        byte[] data = new byte[3 + 300];
        // The first byte 0xFF makes the reader take a two-byte length, low byte first: 0x2C + 0x01
        // * 256 = 300, the count the assertion checks.
        data[0] = (byte) 0xFF; data[1] = 0x2C; data[2] = 0x01;
        java.util.Arrays.fill(data, 3, data.length, (byte) 'a');
        assertEquals(300, new PacketReader(data).readString().length());

        PacketWriter w = new PacketWriter();
        // 255 is the largest length that is also a possible first byte, so it tests the edge
        // between the short and the extended prefix.
        w.writeString("a".repeat(255));
        w.writeString("b".repeat(300));
        w.writeByte(7);
        PacketReader r = new PacketReader(w.toBytes());
        assertEquals("a".repeat(255), r.readString());
        assertEquals("b".repeat(300), r.readString());
        // Reading 7 here proves both strings used exactly their own bytes.
        assertEquals(7, r.readUByte());
    }
}
