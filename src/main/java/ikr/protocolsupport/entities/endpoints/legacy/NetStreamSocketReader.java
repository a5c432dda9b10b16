/*
 * Reassembles one length-prefixed message from a stream socket: a 4-byte length header, decoded
 * big-endian by DataInputStream, followed by that many body bytes. Data that arrives in pieces
 * builds up across repeated read calls until isComplete is true. reset must then be called before
 * reading the next message.
 */
package ikr.protocolsupport.entities.endpoints.legacy;

import ikr.protocolsupport.net.ByteArray;
import ikr.protocolsupport.tcpinterface.ConnectableL4Socket;
import ikr.simlib.messages.Message;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

@Deprecated
public class NetStreamSocketReader {

	public final int headerLength = Integer.BYTES; 
	private ByteArray header;
	private ByteArray body;
	
	public NetStreamSocketReader()
		{
		this.reset();
		}
	
	public Message getMessage()
		{
		assert this.isComplete();
		// The message is sized by the body byte count only; the 4 header bytes are not included.
		return new Message(this.body.size());
		}
	
	public byte[] getPayload()
		{
		assert this.isComplete();
		return this.body.getAllBytes();
		}
	
	public boolean isComplete()
		{
		// The && stops the check before the length is decoded unless all 4 header bytes are
		// present. readInt on a shorter header would throw.
		return this.header.size() == this.headerLength && 
			   this.body.size() == this.getPayloadSizeFromHeader();
				   
		}

	public void reset()
		{
		this.header = new ByteArray();
		this.body = new ByteArray();
		}
	
	public void read(ConnectableL4Socket socket)
		{
		assert !this.isComplete();
		
		byte[] dataRead = null;
		if (this.header.size() < this.headerLength)
			{
			// Requests only the missing header bytes. For example, with 1 of 4 bytes present it
			// asks for 3, so no body bytes end up in the header.
			dataRead = socket.readData(this.headerLength - this.header.size());
			this.header.append(dataRead);
			}
		
		if (this.header.size() ==  this.headerLength)
			{
			do
				{
				// Reads in chunks of at most 16384 bytes, capped by what is left. A 40000-byte
				// body read from scratch comes in as 16384, 16384 and 7232 bytes. The loop ends
				// when a read returns null or an empty array.
				int readBufferSize = Math.min(16384,
						this.getPayloadSizeFromHeader() - this.body.size());
				dataRead = socket.readData(readBufferSize);
				this.body.append(dataRead);
				} while (dataRead != null && dataRead.length > 0);
			}
		}
	
	public int size()
		{
		return this.body.size();
		}
	
	private int getPayloadSizeFromHeader()
		{
		ByteArrayInputStream bytes = new ByteArrayInputStream(this.header.getAllBytes());
		DataInputStream stream = new DataInputStream(bytes);
		try
			{
			return stream.readInt();
			}
		catch (IOException e)
			{
			throw new RuntimeException("unexpected IO exception", e);
			}
		}

	}
