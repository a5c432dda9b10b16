package ikr.protocolsupport.messages;

import ikr.simlib.events.time.Duration;
import ikr.simlib.messages.Message;

/**
 * A message that contains a list of lengths and intervals of the application traffic
 */
public class AtBtMessage extends Message {
	/*
	 * an array alternating packet lengths (even indexes) and offset times (odd indexes), the offset time is the 
	 * time interval between send this packet and send the previous packet after a possible fragmentation 
	 * and the length is the packet length
	 */
	double[] atbtSequence ;
	/*
	 * the type of each packet, indexed like atbtSequence
	 */
	String[] typeSequence;
	/*
	 * the time to send next packet
	 */
	private Duration nextTransmitTime = Duration.ZERO;
	/*
	 * the index of the current packet length in atbtSequence
	 */
	private int transmitted = 0;

	/**
	 * Initializes the sequence without packet types. The last value of offset time is the time to stop process.
	 * 
	 * @param atbtSequence the sequence read from the text file
	 */
	public AtBtMessage(double[] atbtSequence) {
		super();
		this.atbtSequence = atbtSequence;
		// Element 0 is the first packet length; an empty sequence throws
		// ArrayIndexOutOfBoundsException here.
		setLength((long)atbtSequence[0]);
	}
	/**
	 * Initializes the sequence with offset time, length and type of each packet
	 * 
	 * @param atbtSequence alternating packet lengths and offset times to the next packet
	 * @param types type of each packets, i.e: aud, vid, gam, oth
	 */
	public AtBtMessage(double[] atbtSequence,String[] types) {
		super();
		this.atbtSequence = atbtSequence;
		this.typeSequence = types;
		setLength((long)atbtSequence[0]);
	}
	/**
	 * Increments the values of variables holds the next packet information with the arrived packet 
	 * if there is more packets/
	 * 
	 * @return return true if the next packet is exist and letting the method of AtBtMessageGenerator
	 * to continue scheduling
	 */
	public boolean next() {
		// Steps from one length to the next. With five entries [L0, O1, L1, O2, L2], the first
		// call yields offset O1 and length L1, the second O2 and L2, and the third returns false.
		transmitted+=2;
		if(transmitted <= atbtSequence.length-1){
			nextTransmitTime = Duration.fromSeconds(atbtSequence[transmitted-1]);	
			if(transmitted<atbtSequence.length){
				setLength((long)atbtSequence[transmitted]);
			}
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Gets the next transmit time for the current message. Should only be called after this message is passed to the
	 * container connection/pipe.
	 * 
	 * @return the next transmit time
	 */
	public Duration getTransmitTime() {
		return nextTransmitTime;
	}
	/**
	 * check if currentpacket is the last packet to send 
	 * 
	 * @return if current packet is last one to send
	 */
	public boolean isLast(){
		// True once no length follows the current one: with five entries this holds at index 4.
		return (transmitted+1 >= atbtSequence.length);
	}
	/**
	 * Check if this pair(two packets) of traffic contains same types of packets.
	 * @return True if current packet and next packet belong to one type of traffic
	 */
	public boolean isThisSameTypeThanPrevious(){
		if(typeSequence==null || transmitted <2 || typeSequence[transmitted-2]==null){
			return false;
		}else{
			// Types sit at even indexes beside the lengths, so this compares the previous packet's
			// type with the current one's.
			return typeSequence[transmitted-2].equals(typeSequence[transmitted]);
		}
	}
	/**
	 * Check if this message has next packet. A message must has at least two packets as its components
	 * 
	 * @return True if this message has next packet and can be scheduled
	 */
	public boolean hasNext(){
		// Needs an offset and a length beyond the current index: with five entries this is true at
		// 0 and 2 and false at 4.
		if(atbtSequence.length >= transmitted+3){
			return true;
		} else {
			return false;
		}
	}
}
