package ikr.protocolsupport.messages;

import java.nio.ByteBuffer;

public class UTPMessage extends DataMessage {

	private static final int utpHeaderLength= 20;
	
	public enum UtpType {
		ST_DATA, ST_FIN, ST_STATE, ST_RESET, ST_SYN;
	}

	public static final int TYPE_OFFSET=0;
	public static final byte TYPE_MASK= (byte) 0xF0;
	
	public static final int VERSION_OFFSET=0;
	public static final byte VERSION_MASK= 0x0F;
	
	public static final int EXTENSION_OFFSET=1;
	public static final int CONNECTIONID_OFFSET=2;
	public static final int TIMESTAMP_OFFSET=4;
	public static final int TIMESTAMP_DIFF_OFFSET=4+TIMESTAMP_OFFSET;
	public static final int WNDSIZE_OFFSET=TIMESTAMP_DIFF_OFFSET+4;
	public static final int SEQNR_OFFSET=WNDSIZE_OFFSET+4;
	public static final int ACKNR_OFFSET=2+SEQNR_OFFSET;
	
	/**
	 * content view on relevant byte array.
	 */
	private ByteBuffer l5data;
	
	/**
	 * The property defines where the UTP header starts on the l5data ByteBuffer array.
	 */
	private int l5offset= 0;
	
	/**
	 * Constructor. 
	 * If a message contains a UDP packet, this constructor should be used.
	 * @param msg DataMessage containing a UDP payload
	 */
	public UTPMessage(DataMessage msg) {
		super(msg.bbuf);
		
		assert msg instanceof UDPMessage;
		UDPMessage udp = (UDPMessage)msg;
		//TODO: check for TCP
		
		l5data = udp.getPayload();
		
		l5offset = udp.getHeaderLength();
		setLength(msg.getLength() - l5offset);
	}

	/**
	 * Constructor.
	 * Use for new UTP packets.
	 * @param buf ByteArray containing the uTP packet.
	 */
	public UTPMessage(ByteBuffer buf) {
		this(buf, buf.capacity());
	}
	
	/** 
	 * Constructor.
	 * @param buf ByteArray containing the uTP packet.
	 * @param length length of the uTP packet.
	 */
	public UTPMessage(ByteBuffer buf, int length) {
		this(buf, length, 0);
	}

	/**
	 * Constructor.
	 * @param buf The underlying buffer.
	 * @param len The length of the message.
	 * @param off The offset of the message.
	 */
	public UTPMessage(ByteBuffer buf, int len, int off) {
		super(buf, len, off);
		l5data = buf.slice(off, len);
		l5offset = off;
	}

	public void substituteBuffer(ByteBuffer buf, int len, int off) {
		l5data = buf.slice(off, len);
		l5offset = off;
		setLength(len);
	}

	/**
	 * Returns header length of an uTP message, including extensions.
	 * @return header length in bytes.
	 */
	public int getHeaderLength() {
		int ret = utpHeaderLength;
		
		if(hasExtention()) {
			// walk the extension chain: each entry has a type byte and a length byte
			int typeOffset = utpHeaderLength;
			int lengthOffset= utpHeaderLength+1;
			
			ret += 2 + unsignedByte(getByte(lengthOffset));
			
			while(unsignedByte(getByte(typeOffset))!=0){
				typeOffset += unsignedByte(getByte(lengthOffset))+2;
				lengthOffset+= unsignedByte(getByte(lengthOffset))+2;
				ret += 2 + unsignedByte(getByte(lengthOffset));
			}
		}
		
		return ret;
	}

	/**
	 * Returns the uTP payload length.
	 * @return payload length.
	 */
	public long getPayloadLength() {
		return getLength() - getHeaderLength();
	}

	/**
	 * Returns the uTP content. Note: If there are several uTP packet within an IP datagram,
	 * only the first one is considered.
	 * @param offsetCont The offset in the ByteArray such that the payload starts at this position.
	 * @return <CODE>ByteBuffer</CODE> containing the uTP content.
	 */
	@Override
	public ByteBuffer getContent(int offsetCont) {
		int oldPosition = l5data.position();
		l5data.position(offsetCont);
		ByteBuffer ret = l5data.slice();
		l5data.position(oldPosition);
		return ret;
	}

	public ByteBuffer getPayload() {
		return getContent(getHeaderLength());
	}

	@Override
	public byte[] getCopy(int start, int len) {
		int oldPosition = l5data.position();
		byte ret[] = new byte[len];
		l5data.position(start);
		l5data.get(ret);
		l5data.position(oldPosition);
		return ret;
	}

	@Override
	public byte getByte(int index) {
		return l5data.get(index);
	}

	@Override
	public void setByte(int index, byte cont) {
		l5data.put(index, cont);
	}

	public UtpType getMessageTyp(){
		byte raw= getByte(TYPE_OFFSET);
		int index= (raw& ~VERSION_MASK)>>4;
		return UtpType.values()[index];
	}
	
	public int getVersion(){
		byte raw= getByte(VERSION_OFFSET);
		return raw & VERSION_MASK;
	}
	
	public boolean hasExtention(){
		return getByte(EXTENSION_OFFSET) != 0;
	}
	
	public int getConnectionId(){
		short raw = l5data.getShort(CONNECTIONID_OFFSET);
		return unsignedShort(raw);
	}
	
	public long getTimestampInMs(){
		int raw= l5data.getInt(TIMESTAMP_OFFSET);
		return unsignedInt(raw);
	}
	
	public long getTimestampDiffInMs(){
		int raw= l5data.getInt(TIMESTAMP_DIFF_OFFSET);
		return unsignedInt(raw);
	}
	
	public long getWndSize(){
		int raw= l5data.getInt(WNDSIZE_OFFSET);
		return unsignedInt(raw);
	}
	
	public int getSeqNr(){
		short raw = l5data.getShort(SEQNR_OFFSET);
		return unsignedShort(raw);
	}
	
	public int getAckNr(){
		short raw = l5data.getShort(ACKNR_OFFSET);
		return unsignedShort(raw);
	}
}
