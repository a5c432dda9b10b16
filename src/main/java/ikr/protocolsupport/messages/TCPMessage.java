package ikr.protocolsupport.messages;

import ikr.protocolsupport.exceptions.PacketParsingException;

import java.nio.ByteBuffer;

/**
 * This class represents TCP segments.
 */
public class TCPMessage extends DataMessage{
	
	/**
	 * content view on relevant byte array.
	 */
	private ByteBuffer l4data;

	/**
	 * The property defines where the TCP header starts on the l4data ByteBuffer array.
	 */
	private int l4offset = 0;
	
	private static final byte FIN_MASK= (byte)0x0001;        
	private static final byte SYN_MASK= (byte)0x0002;        
	private static final byte RST_MASK= (byte)0x0004;        
	private static final byte PSH_MASK= (byte)0x0008;        
	private static final byte ACK_MASK= (byte)0x0010;        
	private static final byte URG_MASK=(byte)0x0020;
	private static final byte ECE_MASK= (byte)0x0040;
	private static final byte CWR_MASK=(byte)0x0080;
	
	private static final byte NS_MASK=0x0001;
	
	private static final byte DATALENGTH_MASK=(byte)0xFFF0;
	
	private static final int HDRSIZEBYTE_OFFSET = 12;
	
	private static final int FLAGBYTE_OFFSET = 13;
	
	public enum TCPFlag {
		
		FIN (FLAGBYTE_OFFSET,FIN_MASK),
		SYN (FLAGBYTE_OFFSET,SYN_MASK),
		RST (FLAGBYTE_OFFSET,RST_MASK),
		PSH (FLAGBYTE_OFFSET,PSH_MASK),
		ACK (FLAGBYTE_OFFSET,ACK_MASK),
		URG (FLAGBYTE_OFFSET,URG_MASK),
		ECE (FLAGBYTE_OFFSET,ECE_MASK),
		CWR (FLAGBYTE_OFFSET,CWR_MASK),
		NS (HDRSIZEBYTE_OFFSET,NS_MASK);
		
		private final byte bitmask;
		
		private final int offset;
		
		private TCPFlag(int flagOffset, byte flagsByteBitmask) {
			bitmask=flagsByteBitmask;
			offset=flagOffset;
		}
	}
	

	
	/**
	 * Constructor. 
	 * If a message contains a TCP packet this constructor should be used.
	 * @param msg DataMessage containing a TCP payload
	 */
	public TCPMessage(DataMessage msg) {
		super(msg.bbuf);
		assert msg instanceof EthernetFrame || msg instanceof IPPacket;
		IPPacket packet;
		if(msg instanceof EthernetFrame){
			packet= new IPPacket(msg);
		}
		else{
			packet = (IPPacket) msg;
		}
		
		if(packet.nextIsTCP()){
			l4data = packet.getPayload();
			l4offset = packet.getHeaderLength();
			if(msg instanceof EthernetFrame)
				l4offset += ((EthernetFrame) msg).getHeaderLength();
			setLength(msg.getLength() - l4offset);
		}
		else{			
			throw new PacketParsingException("TCPMessage constructor called for DataMessage that does not contain / is no IPPacket");
		}		
	}
	
	
	/**
	 * Constructor.
	 * Use for new TCP packets.
	 * @param buf ByteArray containing the TCP packet.
	 */
	public TCPMessage(ByteBuffer buf) {
		this(buf, buf.capacity());
	}
	
	/** Constructor.
	 * @param buf ByteArray containing the TCP packet.
	 * @param length length of the TCP packet.
	 */
	public TCPMessage(ByteBuffer buf, int length) {
		this(buf, length, 0);
	}
	
	/**
	 * Constructor.
	 * @param buf The underlying buffer.
	 * @param len The length of the message.
	 * @param off The offset of the message.
	 */
	public TCPMessage(ByteBuffer buf, int len, int off) {
		super(buf, len, off);
		l4data = buf.slice(off, len);
		l4offset = off;
	}

	
	public void substituteBuffer(ByteBuffer buf, int len, int off){
		l4data = buf.slice(off, len);
		l4offset = off;
		setLength(len);
	}

  /**
   * Returns a copy of the bytes in the specified range. This may involve
   * some `heavy' copying and requesting this method to often may cause
   * performance degradation. It should be used in emergency cases only
   * as a way to avoid overly complex programming.
   *
   * @param start Where to start the copy, relative to the start of the
   *              TCP header.
   * @param len The number of bytes to copy.
   * @return Array with the a copy of the desired bytes.
   */
	public byte[] getCopy(int start, int len) {
    int oldPosition = l4data.position();
		byte ret[] = new byte[len];
		l4data.position(start);
    l4data.get(ret);
    l4data.position(oldPosition);
		return ret;
	}	

	public byte getByte(int index){
    return l4data.get(index);
	}
	
	public void setByte(int index, byte cont){
	  l4data.put(index, cont);
	}
		
	private static long byteArrayToInt(byte[] b) 
	{
		long value= 0;
	    for (int i = 0; i < 4; i++) 
	    {
	        int shift = (4 - 1 - i) * 8;
	        value += (long)(b[i] & 0x00FF) << shift;
	    }
	    return value;
	}

	/**
	 * Returns the sequence number. This 4-byte information is located in the 4th to 7th byte.
	 * @return value of the TCP sequence number.
	 */
	public long getSeq() {
		byte[] copySeq = getCopy(4,4);
		return byteArrayToInt(copySeq);
	
	}
	
	/**
	 * Returns the Ack-field. This 4-byte information is located in the 8th to 11th byte.
	 * @return value of the Ack field.
	 */
	public long getAck() {
		byte[] copyACK = getCopy(8, 4);
		return byteArrayToInt(copyACK);
	}
	
	/**
	 * Returns header length of the TCP message including options.
	 * @return header length in bytes.
	 */
	public int getHeaderLength() {
		return getDataOffset()*4;
	}
	
	/**
	 * Returns the Payload length.
	 * @return payload length.
	 */
	public long getPayloadLength() {
		return getLength()-getHeaderLength();
	}

	/**
	 * Returns header length of the TCP message including options. API
	 * in 32bit units
	 * @return header length in 32-bit units.
	 */
	public int getDataOffset(){
		byte hdrSize =getByte(HDRSIZEBYTE_OFFSET);
		
		return (unsignedByte(hdrSize) & unsignedByte(DATALENGTH_MASK)) >> 4;
	}
	
	/**
	 * Returns source port number.
	 * @return source port number.
	 */
	public int getSourcePortNum(){
		byte[] port = getCopy(0, 2);
		return (port[0]& 0xFF) * 256 + (port[1]& 0xFF);	
	}
	public int getDestPortNum(){
		byte[] port = getCopy(2, 2);
		return (port[0]& 0xFF) * 256 + (port[1]& 0xFF);
		
	}
	

	/**
	 * @return the TS option, 0 if no Timestamp option
	 */
	public long getTS()
	{
		int i = 20;
		while (i <= getHeaderLength() - 10)
		{
			if ( getByte(i) == 0x01 /* NOP Option */ )
			{
				i++;
				continue;
			}
			if ( getByte(i) == 0x08 /* Timestamp */ )
			{
				return byteArrayToInt(getCopy(i + 2, 4));
			}
			int optLen = unsignedByte(getByte(i+1));
			if (optLen < 2)
			{
				break;
			}
			i+=optLen;
		}
		
		return 0;
	}
	
	/**
	 * @return true if SACK option is present
	 */
	public boolean sackPresent()
	{
		int i = 20;
		while (i <= getHeaderLength() - 10)
		{
			if ( getByte(i) == 0x01 /* NOP Option */ )
			{
				i++;
				continue;
			}
			if ( getByte(i) == 0x05 /* SACK Option */ )
			{
				return true;
			}
			int optLen = unsignedByte(getByte(i+1));
			if (optLen < 2)
			{
				break;
			}
			i+=optLen;
		}
		
		return false;
	}

	/**
	 * @return the TSEcho option, 0 if no Timestamp option
	 */
	public long getTsEcho() 
	{
		int i = 20;
		while (i <= getHeaderLength() - 10)
		{
			if ( getByte(i) == 0x01 /* NOP Option */ )
			{
				i++;
				continue;
			}
			if ( getByte(i) == 0x08 /* Timestamp */ )
			{
				return byteArrayToInt(getCopy(i + 6, 4));
			}
			int optLen = unsignedByte(getByte(i+1));
			if (optLen < 2)
			{
				break;
			}
			i+=optLen;
		}
		return 0;
	}
	
	/**
	 * Returns the TCP content. Note: If there are several TCP packet within an IP datagram,
	 * only the first one is considered.
	 * @param offsetCont The offset in the ByteArray such that the payload starts at this position.
	 * @return <CODE>ByteBuffer</CODE> containing the TCP content.
	 */
	public ByteBuffer getContent(int offsetCont){
		int oldPosition = l4data.position();
    l4data.position(offsetCont);
    ByteBuffer ret = l4data.slice();
    l4data.position(oldPosition);
		return ret;
	}
	
	public ByteBuffer getPayload() {
		return getContent(getHeaderLength());
	}
	
	/**
	 * Returns true if FIN flag is set
	 * @return true if flag is set
	 */
	@Deprecated
	public boolean isFIN(){
		if((getByte(FLAGBYTE_OFFSET)& FIN_MASK)==0){
			return false;
		}else{
			return true;
		}}
	
	/**
	 * Returns true if SYN flag is set
	 * @return true if flag is set
	 */
	@Deprecated
	public boolean isSYN(){
		if((getByte(FLAGBYTE_OFFSET)& SYN_MASK)==0){
			return false;
		}else{
			return true;
		}}
	
	/**
	 * Returns true if RST flag is set
	 * @return true if flag is set
	 */
	@Deprecated
	public boolean isRST(){
		if((getByte(FLAGBYTE_OFFSET)& RST_MASK)==0){
			return false;
		}else{
			return true;
		}}
	
	/**
	 * Returns true if PSH flag is set
	 * @return true if flag is set
	 */
	@Deprecated
	public boolean isPSH(){
		if((getByte(FLAGBYTE_OFFSET)& PSH_MASK)==0){
			return false;
		}else{
			return true;
		}}
	
	/**
	 * Returns true if ACK flag is set
	 * @return true if flag is set
	 */
	@Deprecated
	public boolean isACK(){
		if((getByte(FLAGBYTE_OFFSET)& ACK_MASK)==0){
			return false;
		}else{
			return true;
		}}
	
	/**
	 * Returns true if URG flag is set
	 * @return true if flag is set
	 */
	@Deprecated
	public boolean isURG(){
		if((getByte(FLAGBYTE_OFFSET)& URG_MASK)==0){
			return false;
		}else{
			return true;
		}}
	
	/**
	 * Returns true if ECE flag is set
	 * @return true if flag is set
	 */
	@Deprecated
	public boolean isECE(){
		if((getByte(FLAGBYTE_OFFSET)& ECE_MASK)==0){
			return false;
		}else{
			return true;
		}}
	
	/**
	 * Returns true if CWR flag is set
	 * @return true if flag is set
	 */
	@Deprecated
	public boolean isCWR(){
		if((getByte(FLAGBYTE_OFFSET)& CWR_MASK)==0){
			return false;
		}else{
			return true;
		}}
	
	/**
	 * Sets or clears the FIN flag.
	 * @param newValue true to set the flag, false to clear it
	 */
	@Deprecated
	public void setFIN(boolean newValue){
		writeBit(FLAGBYTE_OFFSET, FIN_MASK, newValue);
	}
	
	public boolean getFlag(TCPFlag flag){
		if((getByte(flag.offset)& flag.bitmask)==0){
			return false;
		}else{
			return true;
		}
		
	}

	public void setFlag(TCPFlag flag,boolean newValue){
		
		writeBit(flag.offset, flag.bitmask, newValue);
		
	}
	
	
	
	private void writeBit(int index, byte bitmask, boolean newValue){
		if(newValue){
			setByte(index, (byte) (getByte(index)|bitmask));	
		}else{
			setByte(index, (byte) (getByte(index)& (~bitmask)));	
		}
		
	}
	
	@Override
	/**
	 * Give back a string contains the basic information of a TCP header.
	 */
	public String toString(){
		StringBuilder ret= new StringBuilder();
		ret.append("SrcPort:" + getSourcePortNum());	
		ret.append("  DstPort:" + getDestPortNum() + "\n") ;
		ret.append("Seq#:" + getSeq() + "\n") ;
		ret.append("Ack#:" + getAck() + "\n") ;	
		ret.append("Offset(in32bit):" + getDataOffset());
		ret.append(" CWR:" + getFlag(TCPFlag.CWR));
		ret.append(" ECE:" + getFlag(TCPFlag.ECE));
		ret.append(" Urg:" + getFlag(TCPFlag.URG));
		ret.append(" Ack:" + getFlag(TCPFlag.ACK)) ;	
		ret.append(" PSH:" + getFlag(TCPFlag.PSH)) ;	
		ret.append(" RST:" + getFlag(TCPFlag.RST)) ;	
		ret.append(" SYN:" + getFlag(TCPFlag.SYN)) ;
		ret.append(" FIN:" + getFlag(TCPFlag.FIN)) ;
		ret.append(" wnd:?\n");
		ret.append("Checksum:? UrgentPointer:?\n");
		if(getHeaderLength() != 20) {
			ret.append("Option headers present. ");
			if(sackPresent()) ret.append("Sack option present.");
			if(getTS() != 0) ret.append("TSO present: TS=" + getTS() + ", TSEcho="+ getTsEcho());
		}		
		return ret.toString();
	
	}

}
