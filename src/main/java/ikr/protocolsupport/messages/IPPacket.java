package ikr.protocolsupport.messages;

import ikr.protocolsupport.exceptions.PacketParsingException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

/**
 * This DataMessage represents a general IP packet header for both IPv4 and
 * IPv6.
 *
 */
public class IPPacket extends DataMessage {

    /**
     * Start of the IP header within the outermost message, e.g. 14 or 18 inside an Ethernet frame.
     */
    private int l3offset = 0; //IPPacket is created from the start of the buffer
    /**
     * A view whose index 0 is the first IP header byte. Every accessor in this class reads and
     * writes through it instead of the inherited bbuf and offset.
     */
    private ByteBuffer l3data;
    /**
     * The message this packet was parsed from, or this packet itself.
     */
    private DataMessage outmostMessage = null;

    /**
     * ipv4 Explicit Congestion Notification (ECN)
     */
    private static final byte IPv4ECN = (byte) 0b0000_0011;
    /**
     * ipv6 ECN
     */
    private static final byte IPv6ECN = (byte) 0b0011_0000;

    private static final byte CONEXDESTOPTTYPE = (byte) 0x22;
    private static final byte CONEX_X_USE = (byte) 0x80;    // Not used in this implementation
    private static final byte CONEX_L_LOSS = (byte) 0x40;
    private static final byte CONEX_E_ECN = (byte) 0x20;
    private static final byte CONEX_C_CREDIT = (byte) 0x10;

    /**
     * IPv6 offsets: the next header field is at byte 6 of the 40-byte fixed header. A destination
     * options header (next header 60) starts at 40, its first option type is at 42, and the option
     * data starts at 44.
     */
    private static final int nxtHdrOffset = 6;
    private static final int optionTypeOffset = 42;        //if the nextHeader field is 60, this field contains the type of the option
    private static final int conexOffset = 44;            //if the option type is 0x22, this byte contains conges.ex if present

    private static final int TYPE_FIELD_OFFSETv4 = 9;     // location in byte array where the ipv4 "protocol" type resides
    private static final int TCP_PROTOCOL_ID = 6;         // protocol ID description in IP header
    private static final int UDP_PROTOCOL_ID = 17;

    /**
     * Generate a new IPPacket from the bytes.
     *
     * @param packet The bytes to be parsed as an IPPacket.
     */
    public IPPacket(byte[] packet) {
        super(packet);
        this.outmostMessage = this;
        this.l3offset = 0;
        // A separate wrap of the same array, so its position is independent of bbuf's.
        this.l3data = ByteBuffer.wrap(packet);
    }

    /**
     * Generate an IPPacket from a DataMessage.
     *
     * @param baseMsg The DatagramMessage of which the IP packet is the
     * contents.
     * @param offset the offset to the beginning of the IP packet data in the
     * DataMessage
     */
    public IPPacket(DataMessage baseMsg, int offset) {
        // The inherited length is the whole buffer's capacity; getLength is overridden to use
        // l3data instead.
        super(baseMsg.bbuf);
        this.outmostMessage = baseMsg;
        this.l3offset = offset;
        assert offset >= 0;
        // The offset is relative to baseMsg's own payload start, since getContent adds baseMsg's
        // offset.
        this.l3data = baseMsg.getContent(offset);
    }

    /**
     * Generate an IPPacket from a DataMessage. For an Ethernet frame, its
     * payload is handled as IP packet; for an IP packet, its whole content is
     * considered
     *
     * @param msg The DatagramMessage or extending Object (EthernetFrame or
     * IPPacket)
     */
    public IPPacket(DataMessage msg) {
        super(msg.bbuf);
        this.outmostMessage = msg;
        assert msg instanceof EthernetFrame || msg instanceof IPPacket;
        if (msg instanceof EthernetFrame) {
            EthernetFrame eth = (EthernetFrame) msg;
            if (eth.nextIsIP()) {
                this.l3data = eth.getPayload();
                // Same as the Ethernet header length: 14, or 18 with a VLAN tag.
                this.l3offset = eth.hasVlanTag() ? 18 : 14;
            } else {
                throw new PacketParsingException("Called IPPacket constructor for EthernetFrame that does not contain a IPPacket. Ethertype is " + eth.getEthertype());
            }
        } else if (msg instanceof IPPacket) {
            this.l3data = msg.getContent(0);
        } else {
            throw new PacketParsingException("IPPacket constructor called for DataMessage that does not contain / is no IPPacket");
        }
    }

    /**
     * Creates a IPPacket, see {@link DataMessage#DataMessage(ByteBuffer)}.
     *
     * @param buf the Bytebuffer to give access to (thus see, the Bytebuffer is
     * not copied!)
     */
    public IPPacket(ByteBuffer buf) {
        this(buf, buf.capacity());
    }

    /**
     * Creates a IPPacket, see {@link DataMessage#DataMessage(ByteBuffer)}.
     *
     * @param buf the Bytebuffer to give access to (thus see, the Bytebuffer is
     * not copied!)
     * @param length the length of the IPPacket (use buf.capacity() to use it
     * will all data)
     */
    public IPPacket(ByteBuffer buf, int length) {
        this(buf, length, 0);
    }

    /**
     * Creates a IPPacket, see {@link DataMessage#DataMessage(ByteBuffer)}.
     *
     * @param buf the Bytebuffer to give access to (thus see, the Bytebuffer is
     * not copied!)
     * @param len the length of the IPPacket (use buf.capacity() to use it
     * will all data)
     * @param off offset to start at
     */
    public IPPacket(ByteBuffer buf, int len, int off) {
        super(buf, len, off);
        this.l3data = buf.slice(off, len);
        this.l3offset = off;
        this.outmostMessage = this;
    }

    @Override
    public void substituteBuffer(ByteBuffer newBBuf, int len, int off) {
        // Only l3data is replaced; reads and writes in this class use nothing else.
        this.l3data = newBBuf.slice(off, len);
        this.l3offset = off;
        this.outmostMessage = this;
        setLength(len);
    }

    public DataMessage getOutmostMessage() {
        return outmostMessage;
    }

    @Override
    public byte getByte(int index) {
        // Absolute get: index 0 is the first IP header byte, and l3data's position is untouched.
        return l3data.get(index);
    }

    @Override
    public void setByte(int index, byte cont) {
        l3data.put(index, cont);
    }

    @Override
    public byte[] getCopy(int start, int len) {
        int oldPosition = l3data.position();
        byte[] ret = new byte[len];
        // The position is moved for the relative read and then restored. If fewer than len bytes
        // follow start, this throws BufferUnderflowException.
        l3data.position(start);
        l3data.get(ret);
        l3data.position(oldPosition);
        return ret;
    }

    @Override
    public ByteBuffer getContent(int offsetCont) {
        int oldPosition = l3data.position();
        // slice() starts at the current position; the slice shares storage and runs to l3data's
        // limit.
        l3data.position(offsetCont);
        ByteBuffer ret = l3data.slice();
        l3data.position(oldPosition);
        return ret;
    }

    /**
     * Returns the payload in this IPPacket.
     *
     * @return ByteBuffer containing the payload of this IPPacket.
     */
    public ByteBuffer getPayload() {
        return getContent(getHeaderLength());
    }

    /**
     * Returns the length of the payload in bytes.
     *
     * @return The number of bytes in the payload carried by this IPPacket.
     */
    public int getPayloadLength() {
        return (int) getLength() - getHeaderLength();
    }

    @Override
    public long getLength() {
        int oldPosition = l3data.position();
        // The length is l3data's limit, not the value stored by setLength.
        l3data.position(0);
        long ret = l3data.remaining();
        l3data.position(oldPosition);
        return ret;
    }

    /**
     * Return the identification field of an IP packet.
     *
     * @return The identification field.
     */
    public long getID() {
        // Bytes 4 and 5, big-endian; e.g. 0x12 0x34 gives 4660.
        return ((this.getByte(4) & 0xFF) << 8) | (0xFF & this.getByte(5));
    }

    /**
     * Only works for nextheader = 6, 17 or 58, directly or after one extension
     * header.
     *
     * @return The length of the header in bytes or zero
     */
    public int getHeaderLength() {
        // IHL is the low nibble of byte 0, counted in 4-byte words: 0x45 gives 20.
        if (isIPv4()) {
            // IHL field indicates the length in 4-byte words
            return (this.getByte(0) & 0x0F) * 4;
        } else if (isIPv6()) {
            int nextHeader = this.getByte(nxtHdrOffset);
            if (nextHeader == TCP_PROTOCOL_ID || nextHeader == 58 || nextHeader == UDP_PROTOCOL_ID) {
                return 40;  //Fixed 40 bytes header for IPv6
            } else if (nextHeader == 0 || nextHeader == 60) { // Extension header
                nextHeader = this.getByte(40);  //Assuming only one extension header
                if (nextHeader == TCP_PROTOCOL_ID || nextHeader == 58 || nextHeader == UDP_PROTOCOL_ID) {
                    // Byte 41 is the extension header length in 8-byte units, excluding the first
                    // 8: a value of 0 gives 48.
                    return 40 + 8 * (1 + this.getByte(40 + 1));
                } else {
                    assert false : "can't handle the protocol ID in the extension headers next header field";
                }
            } else {
                assert false : "can't handle the protocol ID in the IPv6 next header field";
            }
        }
        // Reached for a version other than 4 or 6, and, when assertions are disabled, for next
        // headers not handled above.
        return 0;
    }

    /**
     * Returns whether this packet uses IPv4 for its version field.
     *
     * @return True if the version field of the packet is 4, false otherwise.
     */
    public boolean isIPv4() {
        // Masked before shifting so the byte's sign does not leak into the version: 0x45 gives 4.
        int version = (this.getByte(0) & 0xF0) >> 4;
        return version == 4;
    }

    public void setVersion(int version) {
        assert (version == 4 || version == 6);
        // Replaces the high nibble and keeps the low one (the IPv4 header length).
        setByte(0, (byte) ((this.getByte(0) & 0x0F) | ((byte) (version << 4))));
    }

    /**
     * Returns whether this packet uses IPv6 for its version field.
     *
     * @return True if the version field of the packet is 6, false otherwise.
     */
    public boolean isIPv6() {
        int version = (this.getByte(0) & 0xF0) >> 4;
        return version == 6;
    }

    /**
     * Returns whether the packet supports ECN.
     *
     * @return True if the packet is IPv4 and its ECN bits indicate that the
     * packet is ECN-capable or if the packet is IPv6 and the ECN bits indicate
     * ECN-capable. False otherwise.
     */
    public boolean isECT() {
        if (this.isIPv4()) {
            // IPv4 ECN is the low two bits of byte 1; any nonzero value, CE included, counts as
            // ECN-capable.
            return ((this.getByte(1) & IPv4ECN) > 0);
        } else if (this.isIPv6()) {
            // The IPv6 traffic class spans bytes 0 and 1; its ECN bits are the 0x30 bits of byte
            // 1.
            return ((this.getByte(1) & IPv6ECN) > 0);
        } else {
            return false;
        }
    }

    /**
     * Returns whether the packet is marked as CE.
     *
     * @return True if the packet is IPv4 and its ECN bits indicate that the
     * packet is marked as CE or if the packet is IPv6 and the ECN bits indicate
     * marked as CE. False otherwise.
     */
    public boolean isCE() {
        if (this.isIPv4()) {
            // CE only when both ECN bits are set.
            return ((this.getByte(1) & IPv4ECN) == IPv4ECN);
        } else if (this.isIPv6()) {
            return ((this.getByte(1) & IPv6ECN) == IPv6ECN);
        } else {
            return false;
        }
    }

    /**
     * Returns whether this IPv6 packet carries conges.ex signalling information
     * in the destination options header.
     *
     * @return True if the destination options header is present and contains the
     * conges.ex header, false for IPv4 or if one of the previously mentioned
     * conditions is not met.
     */
    public boolean carriesConexDstOpt() {
        // Checks only the first extension header and its first option.
        if (this.isIPv6()
                && this.getByte(nxtHdrOffset) == 60
                && this.getByte(optionTypeOffset) == CONEXDESTOPTTYPE) {

            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns whether this IPv6 packet has conges.ex information in the
     * extensions headers (ie. in the destination options header, the correct
     * option type is present with the X bit set).
     *
     * @return True if the packet contains conges.ex information, false
     * otherwise (also for all IPv4 packets).
     */
    public boolean isConexCapable() {
        // ~0x7F keeps only bit 7 of the byte (the 0x80 flag) together with its sign extension, so
        // the test is true exactly when that bit is set.
        if (this.isIPv6()
                && this.getByte(nxtHdrOffset) == 60
                && this.getByte(optionTypeOffset) == CONEXDESTOPTTYPE
                && (this.getByte(conexOffset) & ~(0x7F)) != (byte) 0x00) {

            return true;
        } else {
            return false;
        }
    }

    public boolean isConexLE() {
        if (this.isConexCapable()) {
            return (this.getByte(conexOffset) & CONEX_L_LOSS) != 0;
        } else {
            return false;
        }
    }

    public void setConexLE(boolean newLE) {
        if (this.isConexCapable()) {
            // The bit changes only when the 0x80 flag is set; toggleBit clears it when the new
            // value is false.
            this.toggleBit(conexOffset, CONEX_L_LOSS, newLE == false);
        }
    }

    public boolean isConexCE() {
        if (this.isConexCapable()) {
            return (this.getByte(conexOffset) & CONEX_E_ECN) != 0;
        } else {
            return false;
        }
    }

    public void setConexCE(boolean newCE) {
        if (this.isConexCapable()) {
            this.toggleBit(conexOffset, CONEX_E_ECN, newCE == false);
        }
    }

    public boolean isConexCr() {
        if (this.isConexCapable()) {
            return (this.getByte(conexOffset) & CONEX_C_CREDIT) != 0;
        } else {
            return false;
        }
    }

    /**
     * Sets or clears the conges.ex credit bit.
     *
     * @param newCr the new value of the credit bit
     */
    public void setConexCr(boolean newCr) {
        if (this.isConexCapable()) {
            this.toggleBit(conexOffset, CONEX_C_CREDIT, newCr == false);
        }
    }

    /**
     * Aux method to set and unset bits in the bytearray containing the packet.
     *
     * @param index byte that should be toggled.
     * @param bitmask indicating which position(s) are set/cleared in the byte.
     * @param invert if set to true, the bits in bitmask are cleared. If set to
     * false, the bits in bitmask are set.
     */
    private void toggleBit(int index, byte bitmask, boolean invert) {
        if (invert) {
            // invert clears the masked bits; otherwise they are set. Other bits of the byte are
            // kept.
            this.setByte(index, (byte) (this.getByte(index) & (~(bitmask))));
        } else {
            this.setByte(index, (byte) (this.getByte(index) | bitmask));
        }
    }

    /**
     * Sets the IP header ECN bits to 0x3, i.e. marked as Congestion
     * Encountered. (IPv4 and IPv6)
     */
    public void markCE() {
        if (this.isIPv4()) {
            byte oldECN = (byte) (this.getByte(1) & IPv4ECN);
            // set the ECN bits to 0x3 in the packet.
            this.setByte(1, (byte) (this.getByte(1) | IPv4ECN));
            // IPv4 header checksum location
            int oldChecksum = ((this.getByte(10) & 0xFF) << 8) | (this.getByte(11) & 0xFF);
            // The checksum drops by the rise in the ECN value from oldECN to 3. For
            // example, oldECN 1 lowers it by 2, and oldECN 3 leaves it unchanged.
            int newChecksum = oldChecksum - 3 + oldECN;
            // Ones'-complement arithmetic (RFC 1624): a result below zero wraps around with an
            // end-around borrow, so one more is taken off.
            if (newChecksum < 0) {
                newChecksum--;
            }
            // update the checksum for the changes.
            this.setByte(10, (byte) (newChecksum >> 8));
            this.setByte(11, (byte) newChecksum);
        }
        if (this.isIPv6()) {
            // set the ECN bits to 0x3 in the packet.
            // IPv6 includes no checksum, so no need to recalculate.
            this.setByte(1, (byte) (this.getByte(1) | IPv6ECN));
        }
    }

    public InetAddress getSourceAddress() {
        assert isIPv4() || isIPv6();
        byte[] sourceAddress = null;
        if (this.isIPv4()) {
            // IPv4 source is bytes 12 to 15 and destination 16 to 19; IPv6 source is 8 to 23 and
            // destination 24 to 39.
            sourceAddress = getCopy(12, 4);
        } else if (this.isIPv6()) {
            sourceAddress = getCopy(8, 16);
        }
        try {
            return InetAddress.getByAddress(sourceAddress);
        } catch (UnknownHostException ex) {
            throw new Error(ex);  //Cant happen, because the null case is asserted
        }
    }

    public void setSourceAddress(InetAddress src) {
        assert isIPv4() || isIPv6();
        if (this.isIPv4()) {
            int oldPosition = l3data.position();
            l3data.position(12);
            // The address family must match the packet: a 4-byte address in an IPv6 packet makes
            // put throw IndexOutOfBoundsException. The header checksum is left as it was;
            // setChecksum recomputes it.
            l3data.put(src.getAddress(), 0, 4);
            l3data.position(oldPosition);
            // CRC is ignored
        } else if (this.isIPv6()) {
            int oldPosition = l3data.position();
            l3data.position(8);
            l3data.put(src.getAddress(), 0, 16);
            l3data.position(oldPosition);
            // IPv6 includes no CRC field, so no need to recalculate.

        }
    }

    public InetAddress getDestinationAddress() {
        assert isIPv4() || isIPv6();
        byte[] destinationAddress = null;
        if (this.isIPv4()) {
            destinationAddress = getCopy(16, 4);
        } else if (this.isIPv6()) {
            destinationAddress = getCopy(24, 16);
        }
        try {
            return InetAddress.getByAddress(destinationAddress);
        } catch (UnknownHostException ex) {
            throw new Error(ex);  //Cant happen, because the null case is asserted
        }
    }

    public void setDestinationAddress(InetAddress dst) {
        assert isIPv4() || isIPv6();
        if (this.isIPv4()) {
            int oldPosition = l3data.position();
            l3data.position(16);
            l3data.put(dst.getAddress(), 0, 4);
            l3data.position(oldPosition);
            // CRC is ignored
        } else if (this.isIPv6()) {
            int oldPosition = l3data.position();
            l3data.position(24);
            l3data.put(dst.getAddress(), 0, 16);
            l3data.position(oldPosition);
            // IPv6 includes no CRC field, so no need to recalculate.

        }
    }

    /**
     * Checks whether the IP protocol ID field indicates TCP. Works for both
     * ipv4 and ipv6 packets.
     *
     * @return boolean with value equal to TCP_PROTOCOL_ID.
     */
    public boolean nextIsTCP() {
        return isNextProtocol(TCP_PROTOCOL_ID);
    }

    /**
     * Gets the IP protocol ID field and checks whether it is set to the
     * protocol specified in the argument.
     *
     * @param protocolId The ID of the protocol in the IP header to check for.
     * @return boolean with value equal to the protocol specified in the
     * argument.
     */
    public boolean isNextProtocol(int protocolId) {
        if (this.isIPv4()) {
            return this.getByte(TYPE_FIELD_OFFSETv4) == protocolId;
        } else if (this.isIPv6()) {
            int nextHeader = this.getByte(nxtHdrOffset);
            if (nextHeader == protocolId) {
                return true;
            } else if (nextHeader == 0 || nextHeader == 60) {
                nextHeader = this.getByte(40);
                if (nextHeader == protocolId) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Check whether the IP header contains a UDP payload. Works for both ipv4
     * and ipv6 packets.
     *
     * @return True if the IP header indicates that the payload contains a UDP
     * datagram, false otherwise.
     */
    public boolean nextIsUDP() {
        return isNextProtocol(UDP_PROTOCOL_ID);
    }

    /**
     * IPv4 Checksum calculation
     *
     * @return Recalculated checksum
     */
    private long CalculateChecksum() {
        long sum = 0;
        int chksumLength = getHeaderLength();
        int index = 0;

        while (chksumLength > 0) {
            // Even-index bytes form the high half of each 16-bit word and odd-index bytes the low
            // half, over the whole header, options included.
            sum += unsignedShort((short) (((this.getByte(index++) & 0xFF) << 8)));
            if (--chksumLength == 0) {
                break;
            }
            sum += unsignedShort((short) (this.getByte(index++) & 0xFF));
            --chksumLength;
        }
        // One fold adds the carries back in: 0x12345 becomes 0x2345 + 0x1 = 0x2346.
        sum = (sum & 0xFFFF) + (sum >> 16); // fold 32-bit sum to 16 bits
        sum = ~sum;
        // Masked because ~ also sets every bit above 16.
        sum &= 0xFFFF;
        return sum;
    }

    /**
     * Recalculate the checksum if an address has changed
     */
    public void setChecksum() {
        if (this.isIPv4()) {
            int oldPosition = l3data.position();
            l3data.position(10);
            // The checksum field is zeroed first so its old value does not enter the sum.
            l3data.putShort((short) 0); //Setting it to zero first
            l3data.position(10);
            // putShort writes in the buffer's byte order, big-endian unless it was changed.
            l3data.putShort((short) CalculateChecksum());
            l3data.position(oldPosition);
        }
    }

    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder();

        ret.append(this.isIPv4() ? "IPv4 " : "IPv6 ");
        if (this.isIPv4()) {
            ret.append("IHL:" + this.getHeaderLength() + "  ");
            ret.append("TOS: ?   ");
            ret.append("TotalLength: " + this.getLength());
            ret.append("\n");
            ret.append("Identification: ?  Fragment bits:??   fragmentation offset: ?\n");
            ret.append("TTL: ?   Protocol: ");
            if (this.nextIsTCP()) {
                ret.append("TCP  ");
            } else if (this.nextIsUDP()) {
                ret.append("UDP  ");
            } else {
                ret.append("?  ");
            }
            ret.append("Header checksum: ? \n");
            ret.append("Src: " + this.getSourceAddress().toString() + "\n");
            ret.append("Dst: " + this.getDestinationAddress().toString() + "\n");
            if (this.getHeaderLength() != 20) {
                ret.append("Option headers: present but not parsed");
            }
        }
        return ret.toString();
    }

}
