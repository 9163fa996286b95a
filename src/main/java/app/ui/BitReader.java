/*
 * Reads single bits from a PacketReader, lowest bit of each byte first, fetching a new unsigned
 * byte once all eight bits are used; resetBits drops any remaining bits so the next read starts on
 * a fresh byte.
 */
package app.ui;

final class BitReader {
    private final PacketReader source;
    private int current;
    private int currentBit = 8;

    public BitReader(final PacketReader src) {
        source = src;
    }

    public final int readBit() {
        if (currentBit == 8) {
            current = source.readUByte();
            currentBit = 0;
        }
        int bit = (current >> currentBit) & 1;
        ++currentBit;
        return bit;
    }

    public final void resetBits() {
        if (currentBit != 8) {
            currentBit = 8;
        }
    }
}
