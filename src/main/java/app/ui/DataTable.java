/*
 * Parses a byte buffer into an index table and a pair table, and keeps a private copy of the bytes
 * so that reload can parse them again. The layout is a count, then count indices, then count pairs
 * of shorts.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

public final class DataTable
{
    private final byte[] sourceBytes;
    public short[] indices = null;
    public short[] pairs = null;

    public DataTable(byte[] buffer)
    {
        // The copy means reload re-reads the original bytes even if the caller later changes its
        // array.
        this.sourceBytes = Arrays.copyOf(buffer, buffer.length);
        try
        {
            parse(buffer);
        }
        catch (IOException e)
        {
            // Rethrows the parse failure without declaring it.
            throw sneakyThrow(e);
        }
    }

    private void parse(byte[] buffer) throws IOException
    {
        short count;
        int pairCount;

        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer)))
        {
            // The count is little-endian. For example, bytes 0xB0 0x04 give 1200, the smallest
            // count that is accepted.
            count = (short) (((in.readByte() & 0xFF) | ((in.readByte() & 0xFF) << 8)));

            // A count below the minimum, which includes any negative value from the short cast,
            // returns without touching the arrays. They stay null on first parse and keep their
            // old contents on reload.
            if (count < 1200)
            {
                return;
            }

            indices = new short[count];
            for (int i = 0; i < count; i++)
            {
                // Indices are read big-endian, unlike the count and the pairs. Bytes 0x01 0x02
                // give 258 here but 513 in a pair.
                indices[i] = (short) ((in.readByte() & 0xFF) << 8 | in.readByte() & 0xFF);
            }

            pairCount = count * 2;
            pairs = new short[pairCount];

            for (int i = 0; i < pairCount; i += 2)
            {
                short first = (short) (in.readByte() & 0xFF | ((in.readByte() & 0xFF) << 8));
                short second = (short) (in.readByte() & 0xFF | ((in.readByte() & 0xFF) << 8));
                pairs[i] = first;
                pairs[i + 1] = second;
            }
        }
        catch (IOException e)
        {
            // A buffer shorter than the count requires ends in EOF, and both tables are then
            // cleared before the exception is rethrown.
            indices = null;
            pairs = null;
            throw e;
        }
    }

    public final short[] getPairs()
    {
        return pairs;
    }

    /**
     * Throws if parsing stored no indices or if index is outside the array.
     */
    public final short get(int index)
    {
        return indices[index];
    }

    /**
     * Swaps the entry at {@code index} with the one before it.
     */
    public final void swapWithPrevious(int index)
    {
        if (index > 0)
        {
            // The XOR swap needs two distinct slots, which index > 0 guarantees.
            indices[index] ^= indices[index - 1];
            indices[index - 1] ^= indices[index];
            indices[index] ^= indices[index - 1];
        }
    }

    public final synchronized void reload()
    {
        try
        {
            parse(sourceBytes);
        }
        catch (IOException e)
        {
            indices = null;
            pairs = null;
        }
    }

    /**
     * The unchecked cast lets a checked exception leave the constructor undeclared. The
     * RuntimeException return type only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
