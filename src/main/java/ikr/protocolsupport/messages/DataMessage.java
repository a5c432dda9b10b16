package ikr.protocolsupport.messages;

import ikr.simlib.messages.Message;

import java.nio.ByteBuffer;

/**
 * A message containing an array of bytes.
 *
 */
public abstract class DataMessage extends Message {

    /**
     * The data contained in this DataMessage
     */
    protected ByteBuffer bbuf;
    /**
     * Offset in the bytebuffer
     */
    protected int offset;

    /**
     * Creates a new DataMessage wrapping the data.
     *
     * @param data the data to be contained in the DataMessage. No copy is
     * made.
     */
    public DataMessage(byte[] data) {
        // The length is the whole array, and no copy is made, so writes through this message reach
        // the caller's array.
        super(data.length);
        bbuf = ByteBuffer.wrap(data);
        offset = 0;
    }

    /**
     * Creates a new DataMessage directly referencing the contents of the
     * ByteBuffer
     *
     * @param buf the ByteBuffer to give access to (without copying)
     */
    public DataMessage(ByteBuffer buf) {
        // Uses the capacity, not the limit or the remaining bytes, as the payload length.
        this(buf, buf.capacity());
    }

    /**
     * Creates a new DataMessage directly referencing the contents of the
     * ByteBuffer
     *
     * @param buf the ByteBuffer to give access to (without copying)
     * @param length of the message payload
     */
    public DataMessage(ByteBuffer buf, int length) {
        this(buf, length, 0);
    }

    /**
     * Creates a new DataMessage directly referencing the contents of the
     * ByteBuffer
     *
     * @param buf the ByteBuffer to give access to (without copying)
     * @param offset the offset in the ByteBuffer at which the payload starts
     * @param length of the message payload
     */
    public DataMessage(ByteBuffer buf, int length, int offset) {
        // Note the argument order: the length comes before the offset.
        super(length);
        this.bbuf = buf;
        this.offset = offset;
    }

    /**
     * Changes the underlying Bytebuffer to access this DataMessage with
     * {@link #getByte(int)} etc. _the new Bytebuffer data IS NOT copied_. The
     * complete Bytebuffer is used as payload.
     *
     * @param newBBuf the new Bytebuffer to use. The references are replaced,
     * with no copying.
     */
    public void substituteBuffer(ByteBuffer newBBuf) {
        substituteBuffer(newBBuf, newBBuf.capacity());
    }

    /**
     * Changes the underlying Bytebuffer to access this DataMessage with
     * {@link #getByte(int)} etc. The Bytebuffer is used from
     * <code>0</code> up to <code>len - 1</code>.
     *
     * @param newBBuf the new Bytebuffer to use. The references are replaced,
     * with no copying.
     * @param len the length of valid data
     */
    public void substituteBuffer(ByteBuffer newBBuf, int len) {
        substituteBuffer(newBBuf, len, 0);
    }

    /**
     * Changes the underlying Bytebuffer to access this DataMessage with
     * {@link #getByte(int)}. The bytes of the new Bytebuffer are used from
     * <code>off</code> up to <code>off + len - 1</code>.
     *
     * @param newBBuf the new Bytebuffer to use. The references are replaced,
     * with no copying.
     * @param len the length of valid data
     * @param off the offset to start the payload
     */
    public void substituteBuffer(ByteBuffer newBBuf, int len, int off) {
        bbuf = newBBuf;
        offset = off;
        setLength(len);
    }

    /**
     * Returns a copy of the complete data contained in this DataMessage
     *
     * @return An array of bytes representing the data contained in this
     * DataMessage. No modification is allowed for the data.
     */
    public byte[] getCopy() {
        return getCopy(0, (int) getLength());
    }

    /**
     * Returns a copy of a part of the data contained in this DataMessage.
     *
     * @param start The start of the data.
     * @param len lenght of the data. Making length = DataMessage.Length will
     * return the entire data
     * @return An array of bytes representing the data contained in this
     * DataMessage. No modification is allowed for the data.
     */
    public byte[] getCopy(int start, int len) {
        byte[] ret = new byte[len];
        if (bbuf.hasArray()) {
            // arrayOffset is added because a sliced buffer may start inside its backing array. For
            // example, arrayOffset 4, offset 14 and start 6 read from array index 24.
            System.arraycopy(bbuf.array(), bbuf.arrayOffset() + start + offset, ret, 0, len);
        } else {
            // Not backed up by a array().
            // Do old, slow implementation
            int oldPos = bbuf.position();
            // Moves the shared position only for this read and then restores it, so other users of
            // bbuf see no change. Throws BufferUnderflowException if fewer than len bytes remain.
            bbuf.position(start + offset);
            bbuf.get(ret);
            bbuf.position(oldPos);
        }
        return ret;
    }

    /**
     * Returns a ByteBuffer, with position at the beginning of the payload of
     * this datamessage (not the start of the ByteBuffer! if the offset of this
     * DataMessage is larger than zero.) The limit is probably larger than the
     * length of this actual DataMessage (if there is data after it in the
     * underlying Bytebuffer).
     *
     * @return a Bytebuffer sliced at the offset of this content, with its
     * position at the beginning (+offset) Bytebuffer. The new Bytebuffer shares
     * storage with the Bytebuffer of this DataMessage. Note that this
     * Bytebuffer is NOT read-only. If you want to be shure you can not
     * accidently change bytes in the backing Bytebuffer, please use
     * asReadOnlyBuffer()
     */
    public ByteBuffer getContent() {
        return getContent(0);
    }

    /**
     * Returns a ByteBuffer, with position at <code>offset2</code> of the payload
     * of this datamessage (not the start of the ByteBuffer! if the offset of
     * this DataMessage is larger than zero.) The limit is probably larger than
     * the length of this actual DataMessage (if there is data after it in the
     * underlying Bytebuffer).
     *
     * @param offset2 the offset in the data of the DataMessage to start. Must be
     * at most (length - 1)
     * @return a Bytebuffer sliced at the offset+offset2 of this content, with
     * its position at Bytebuffer.position() + offset2. The new Bytebuffer shares
     * storage with the Bytebuffer of this DataMessage. Note that this
     * Bytebuffer is NOT read-only. If you want to be shure you can not
     * accidently change bytes in the backing Bytebuffer, please use
     * asReadOnlyBuffer()
     */
    public ByteBuffer getContent(int offset2) {
        int oldPosition = bbuf.position();
        // slice() starts at the current position, hence the temporary move. The slice's limit is
        // bbuf's limit, not the end of this message.
        bbuf.position(offset + offset2);
        ByteBuffer ret = bbuf.slice();
        bbuf.position(oldPosition);
        return ret;
    }

    /**
     * Returns a certain byte contained in this DataMessage. Note: it reads a
     * byte, not a word (16bit), nor a dword (32bit).
     *
     * @param index the index in the data of the DataMessage (0-based)
     * @return The byte which is located on a certain position.
     */
    public byte getByte(int index) {
        // Absolute get: the index is relative to the payload start, and the buffer position is not
        // touched.
        return bbuf.get(index + offset);
    }

    public void setByte(int index, byte cont) {
        // Absolute put: it writes through to every view that shares this storage.
        bbuf.put(index + offset, cont);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < this.getLength(); i++) {
            // Prints two hex digits and a space per byte; for example, byte -1 prints as FF.
            sb.append(String.format("%02X ", getByte(i)));
        }
        return sb.toString();
    }

    protected static int unsignedByte(byte b) {
        // Masks off sign extension: (byte) -1 becomes 255.
        return b & 0xFF;
    }

    protected static int unsignedShort(short s) {
        // (short) -1 becomes 65535.
        return s & 0xFFFF;
    }

    /**
     * Return the unsigned interpretation of a Java int in a long. Java treats
     * unsigned (byte, short) smaller than int internally as signed (int). Thus
     * cast them back to unsigned (int). Java treats unsigned (int) internally
     * as signed (long). Therefore, we cast unsigned (int) to long for clarity.
     *
     * @param i unsigned int to be interpreted as signed long
     * @return Signed long interpretation of an unsigned int
     */
    protected static long unsignedInt(int i) {
        // The long mask keeps the upper 32 bits clear, so -1 becomes 4294967295.
        return i & 0xFFFFFFFFL;
    }

    /**
     * Returns a nice string representation of the Datamessage, consisting of
     * the classtype, the length of the Datamessage and the hexadecimal
     * representation of all bytes in the Datamessage.
     *
     * @return the string representation
     */
    public String toNiceString() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.getClass().getSimpleName());
        sb.append(" (Len=");
        // Zero-padded to four digits, e.g. a length of 60 prints as 0060.
        sb.append(String.format("%04d", getLength()));
        sb.append("): ");
        sb.append(this.toString());
        return sb.toString();
    }

}
