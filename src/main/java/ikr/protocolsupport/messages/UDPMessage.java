package ikr.protocolsupport.messages;

import java.nio.ByteBuffer;

public class UDPMessage extends DataMessage{

	/**
	 * content view on relevant byte array.
	 */
	private ByteBuffer l4data;

	/**
	 * The property defines where the UDP header starts on the l4data ByteBuffer array.
	 */
	private int l4offset = 0;

	
	/**
	 * Constructor. 
	 * If a message contains a UDP packet this constructor should be used.
	 * @param msg DataMessage containing a UDP payload
	 */
	public UDPMessage(DataMessage msg) {
		super(msg.bbuf);
		assert msg instanceof EthernetFrame || msg instanceof IPPacket;
		IPPacket packet= new IPPacket(msg);
		
		assert packet.nextIsUDP();
		
		l4data = packet.getPayload();
		l4offset = packet.getHeaderLength();
		if(msg instanceof EthernetFrame)
			l4offset += ((EthernetFrame) msg).getHeaderLength();
		setLength(msg.getLength() - l4offset);
	}

	/**
	 * Constructor.
	 * Use for new UDP packets.
	 * @param buf ByteArray containing the UDP packet.
	 */
	public UDPMessage(ByteBuffer buf) {
		this(buf, buf.capacity());
	}
	
	/** 
	 * Constructor.
	 * @param buf ByteArray containing the UDP packet.
	 * @param length length of the UDP packet.
	 */
	public UDPMessage(ByteBuffer buf, int length) {
		this(buf, length, 0);
	}
	
	/**
	 * Constructor.
	 * @param buf The underlying buffer.
	 * @param len The length of the message.
	 * @param off The offset of the message.
	 */
	public UDPMessage(ByteBuffer buf, int len, int off) {
		super(buf, len, off);
		l4data = buf.slice(off, len);
		l4offset = off;
	}

	
	@Override
	public void substituteBuffer(ByteBuffer buf, int len, int off) {
		l4data = buf.slice(off, len);
		l4offset= off;
		setLength(len);
	}

	/**
	 * Returns header length of the UDP message.
	 * @return header length in bytes.
	 */
	public int getHeaderLength() {
		return 8;
	}
	
	/**
	 * Returns the value of the UDP length field, read unsigned.
	 * @return length field value (header and payload).
	 */
	public long getPayloadLength() {
		return l4data.getShort(4) & 0xFFFF;
	}
	
	/**
	 * Returns the UDP content.
	 * @param offsetCont The offset in the ByteArray such that the payload starts at this position.
	 * @return <CODE>ByteBuffer</CODE> containing the UDP content.
	 */
	@Override
	public ByteBuffer getContent(int offsetCont){
		int oldPosition = l4data.position();
		l4data.position(offsetCont);
		ByteBuffer ret = l4data.slice();
		l4data.position(oldPosition);
		return ret;
	}
	
	/**
	 * Returns the content of the UDP message.
	 * @return <CODE>ByteBuffer</CODE> containing the UDP content.
	 */
	public ByteBuffer getPayload(){
		return getContent(getHeaderLength());
	}	

	@Override
	public byte[] getCopy(int start, int len) {
		int oldPosition = l4data.position();
		byte ret[] = new byte[len];
		l4data.position(start);
		l4data.get(ret);
		l4data.position(oldPosition);
		return ret;
	}

	@Override
	public byte getByte(int index) {
		return l4data.get(index);
	}

	@Override
	public void setByte(int index, byte cont) {
		l4data.put(index, cont);
	}

	/**
	 * Returns source port number.
	 * @return source port number.
	 */
	public int getSourcePortNum(){
		return unsignedShort(l4data.getShort(0));
	}

	/**
	 * Returns destination port number.
	 * @return destination port number.
	 */
	public int getDestPortNum(){
		return unsignedShort(l4data.getShort(2));

	}

	/**
	 * Returns the value of the length field.
	 * @return length Field.
	 */
	public int getLengthField(){
		return unsignedShort(l4data.getShort(4));

	}

	/**
	 * Returns the checksum field.
	 * @return checksum field value.
	 */
	public int getChecksumField(){

		return unsignedShort(l4data.getShort(6));
	}
	
	/**
	 * Returns true if UDP checksum does not equal 0 (i.e. checksum is present)
	 *
	 * @return true if a checksum is present
	 */
	public boolean carriesChecksum() {
		return getChecksumField()!=0;
	}
	
}
