/*
 * Builds an outgoing packet in a 9000-byte little-endian ByteBuffer. Each write appends at the
 * current position, and toBytes copies out everything written so far. Writing past the capacity
 * makes ByteBuffer throw BufferOverflowException. Multi-byte values are stored low byte first:
 * writeShort(300) appends 2C 01.
 */
package app.ui;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class PacketWriter {
   private ByteBuffer buffer = ByteBuffer.allocate(9000).order(ByteOrder.LITTLE_ENDIAN);

   public PacketWriter() {
      super();
   }

   /**
    * flip sets the limit to the written length and the position to 0, so get copies exactly the
    * written bytes. The buffer stays flipped afterwards.
    */
   public final byte[] toBytes() {
      byte[] bytes = new byte[this.buffer.position()];
      this.buffer.flip();
      this.buffer.get(bytes);
      return bytes;
   }

   /**
    * Only the low 8 bits are kept: 300 writes 0x2C.
    */
   public final void writeByte(int value) {
      this.buffer.put((byte)value);
   }

   public final void writeShort(int value) {
      this.buffer.putShort((short)value);
   }

   public final void writeInt(int value) {
      this.buffer.putInt(value);
   }

   /**
    * A null or empty array writes nothing.
    */
   public final void writeBytes(byte[] bytes) {
      if (bytes != null && bytes.length > 0) {
         this.buffer.put(bytes);
      }
   }

   // one length byte (or 0xFF and a 16-bit length) followed by the UTF-8 bytes
   public final void writeString(String text) {
      // Null writes a single 0 byte, the same as an empty string.
      if (text == null) {
         this.buffer.put((byte)0);
      } else {
         try {
            byte[] bytes = text.getBytes("UTF-8");
            int length = bytes.length;
            // A length of 255 or more is written as 0xFF and a 16-bit length, as PacketReader reads it.
            if (length >= 255) {
               this.buffer.put((byte)0xFF);
               this.buffer.putShort((short)length);
            } else {
               this.buffer.put((byte)length);
            }
            // Example: "abc" writes 03 61 62 63. A 300-byte string writes FF 2C 01 and then the
            // 300 bytes.
            if (length > 0) {
               this.buffer.put(bytes);
            }
         } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            this.buffer.put((byte)0);
         }

      }
   }

   /**
    * Writes the first two elements as single bytes, so the array must have at least two.
    */
   public final void writeBytePair(int[] values) {
      int length = values.length;
      this.buffer.put((byte)values[0]);
      this.buffer.put((byte)values[1]);
   }
}
