package ikr.protocolsupport.messages;

import ikr.protocolsupport.net.MACAddress;
import ikr.simlib.exceptions.SimulationException;

import java.nio.ByteBuffer;

/** An Ethernet frame. 
 * As specified by IEEE 802.3 specifications
 * A subclass of {@link DataMessage}, containing no other payload than the data
 * All data is in network byte order.
 *
 * To check whether the payload is an IP packet, use {@link #nextIsIP()}.
 *
 */
public class EthernetFrame extends DataMessage {

    /**
     * @see #getEthertype()
     */
    public static final short ETHERTYPE_IPV4 = (short) 0x0800;

    /**
     * @see #getEthertype()
     */
    public static final short ETHERTYPE_IPV6 = (short) 0x86DD;

    /**
     * Creates a EthernetFrame from the byte array given. Note the byte array is
     * NOT copied. The EthernetFrame directly references the byte array. If you
     * do not want to modify the frame you must copy the array yourself before
     * constructing any EthernetFrames.
     *
     * @param data the data from which to construct the EthernetFrame.
     */
    public EthernetFrame(byte[] data) {
        super(data);
    }

    /**
     * Creates a EthernetFrame from the bytebuffer given, see
     * {@link DataMessage#DataMessage(ByteBuffer)}.
     *
     * @param buf the Bytebuffer to give access to (thus see, the Bytebuffer is
     * not copied!)
     */
    public EthernetFrame(ByteBuffer buf) {
        super(buf);
    }

    /**
     * Creates a EthernetFrame from the bytebuffer given, see
     * {@link DataMessage#DataMessage(ByteBuffer)}.
     *
     * @param buf the Bytebuffer to give access to (thus see, the Bytebuffer is
     * not copied!)
     * @param length the length of the EthernetFrame (use buf.capacity() to use
     * it will all data)
     */
    public EthernetFrame(ByteBuffer buf, int length) {
        super(buf, length);
        // Only checked when assertions are enabled.
        assert bbuf.capacity() >= length;
    }

    /**
     * Creates a EthernetFrame from a String: each byte is a pair of
     * hexadecimal characters, seperated with a space. Numbers A thru F can be
     * either lowercase or uppercase.
     *
     * @param hexString String you want to convert to bytes
     */
    public EthernetFrame(String hexString) {
        // the trailing space after the last byte may be missing
        super(new byte[(int) Math.ceil(hexString.length() / 3.0)]);
        // Each byte takes three characters, and the last space is optional. So "aa bb" (5 chars)
        // and "aa bb " (6 chars) both size the array to 2. A remainder of 1 means a lone digit.
        // The array is allocated before this check because super must be called first.
        int len = hexString.length();
        if ((len % 3) == 1) {
            throw new SimulationException("EthernetFrame constructor called with a String not ending with a full byte");
        }
        for (int i = 0; i < len; i += 3) {
            // The first digit goes into the upper nibble. i / 3 maps each three-character group to
            // one byte.
            bbuf.put(i / 3, (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i + 1), 16)));
        }
    }

    /**
     * Returns the source MAC address in the EthernetFrame, located at an
     * offset of 6 bytes with a length of 6 bytes.
     *
     * @return the source MAC address.
     */
    public MACAddress getSource() {
        // Bytes 6 to 11 follow the 6-byte destination address.
        return new MACAddress(getCopy(6, 6));
    }

    /**
     * Sets the source MAC address in the header of the EthernetFrame.
     *
     * @param src the new source MAC address in byte array format (it must have
     * a length of 6 bytes).
     */
    public void setSource(byte[] src) {
        assert src.length == 6;
        for (int i = 0; i < 6; i++) {
            this.setByte(i + 6, src[i]);
        }
        // CRC is ignored
    }

    /**
     * Sets the destination MAC address in the header of the EthernetFrame.
     *
     * @param dest the new destination MAC address in byte array format (it must
     * have a length of 6 bytes).
     */
    public void setDest(byte[] dest) {
        assert dest.length == 6;
        for (int i = 0; i < 6; i++) {
            this.setByte(i, dest[i]);
        }
        // CRC is ignored
    }

    /**
     * Returns the destination MAC address in the EthernetFrame, located at an
     * offset of 0 bytes with a length of 6 bytes.
     *
     * @return the destination MAC address.
     */
    public MACAddress getDest() {
        return new MACAddress(getCopy(0, 6));
    }

    /**
     * Returns whether this EthernetFrame contained a VLAN tag or not.
     *
     * @return True if the ethertype field in the header is equal to 0x8100,
     * false otherwise.
     */
    public boolean hasVlanTag() {
        // Bytes 12 and 13 are read big-endian and masked, so the signed bytes compare correctly
        // against 0x8100 (33024).
        return (((getByte(12) & 0xFF) << 8) | (getByte(13) & 0xFF)) == 0x8100;
        // true if the etherType is equal to 0x8100, i.e. the data is VLAN tagged
    }

    /**
     * Returns the ethertype of this EthernetFrame. Will return the ethertype
     * implying the payload. If that payload is a VLAN, the ethertype of the
     * VLAN payload is returned.
     *
     * @return The ethertype of this EthernetFrame.
     */
    public short getEthertype() {
        // When there is a VLAN tag, the location of the ethertype field 
        // shifts by 4 bytes (four extra bytes are inserted between the source MAC 
        // address and the ethertype/length field)
        if (hasVlanTag()) {
            // The high byte needs no mask: the cast to short drops its sign-extended upper bits.
            return (short) ((getByte(16) << 8) | (0xFF & getByte(17)));
        } else {
            return (short) ((getByte(12) << 8) | (0xFF & getByte(13)));
        }
    }

    /**
     * Checks whether the ethertype field in the EthernetFrame (or in the VLAN
     * part if present) indicates IPv4 or IPv6 is contained.
     *
     * @return A boolean that is true if the ethertype field in the
     * EthernetFrame header indicates IPv4 or IPv6 is contained in the next
     * part, false otherwise.
     */
    public boolean nextIsIP() {
        short et = getEthertype();
        // ETHERTYPE_IPV6 is negative as a short, so it is compared as a short constant; an int
        // literal 0x86DD would never equal the short result.
        return (et == ETHERTYPE_IPV4 || et == ETHERTYPE_IPV6);
    }

    /**
     * Returns the payload in this EthernetFrame.
     *
     * @return byte array containing the payload of this EthernetFrame.
     */
    public byte[] getPayloadCopy() {
        // 14 = 6 destination + 6 source + 2 ethertype bytes; a VLAN tag inserts 4 more, giving 18.
        int offsetL3 = this.hasVlanTag() ? 18 : 14;
        return getCopy(offsetL3, (int) getLength() - offsetL3);
    }

    /**
     * Returns the payload in this EthernetFrame.
     *
     * @return ByteBuffer containing the payload of this EthernetFrame.
     */
    public ByteBuffer getPayload() {
        int offsetL3 = this.hasVlanTag() ? 18 : 14;
        // Shares storage with the frame; the slice runs to the buffer's limit, which may lie past
        // this frame's length.
        return getContent(offsetL3);
    }

    /**
     * Returns the length of the payload in bytes.
     *
     * @return The number of bytes in the payload carried by this
     * EthernetFrames.
     */
    public int getPayloadLength() {
        return (int) getLength() - getHeaderLength();
    }

    /**
     * Returns the length of the header in bytes.
     *
     * @return The number of bytes in the header of this EthernetFrames.
     */
    public int getHeaderLength() {
        // Must agree with the offsets used in getPayload and getPayloadCopy.
        return hasVlanTag() ? 18 : 14;
    }
}
