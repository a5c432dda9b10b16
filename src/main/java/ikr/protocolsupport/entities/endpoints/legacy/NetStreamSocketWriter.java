package ikr.protocolsupport.entities.endpoints.legacy;

import ikr.protocolsupport.net.ByteArray;
import ikr.protocolsupport.net.DataBlock;
import ikr.protocolsupport.tcpinterface.ConnectableL4Socket;
import ikr.protocolsupport.tcpinterface.actions.WakeupCallback;
import ikr.simlib.messages.Message;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedList;

@Deprecated
public class NetStreamSocketWriter {
	
	/**
	 * Length of the prefix that getHeader writes: DataOutputStream.writeInt always emits exactly 4
	 * bytes, high byte first.
	 */
	public static final int headerLength = 4;
	
	// Members___________________________________________________________________
	
	private final int sendBufferSize;
	
	private final ConnectableL4Socket socket;
	
	private final LinkedList<DataBlock> buffer;
	
	private final boolean closeWhenDone;
	
	// Construction______________________________________________________________
	
	public NetStreamSocketWriter(final ConnectableL4Socket socket, int sendBufferSize, boolean closeWhenDone){
		this.socket = socket;
		this.sendBufferSize = sendBufferSize;
		this.buffer = new LinkedList<DataBlock>();
		this.closeWhenDone = closeWhenDone;		
		
		// We register the callback to clean up waiting socket writes		
		socket.registerWakeupCallbackForSocketLifetime(new WakeupCallback(){
			// Resumes draining the queue on every wakeup, including the first one after the
			// connection is established, since send does nothing while unconnected.
			@Override public void wakeup() {
				NetStreamSocketWriter.this.send();				
			}
		});
	}
		
	// Functionality_____________________________________________________________
	
	public void write(Message message) {
		// Only the length of the message is carried: the body is that many zero bytes, and the
		// long length is cast to int.
		write(new byte[(int) message.getLength()]);		
	}
	
	public void write( byte[] payload ) {
		
		assert payload != null;
		
		// 1. Wrap the whole thing in a header
		ByteArray header = new ByteArray(getHeader(payload.length));
		ByteArray body = new ByteArray(payload);
		
		// 2. Merge data blocks
		ByteArray bytes = new ByteArray();
		bytes.append(header.getAllBytes());
		bytes.append(body.getAllBytes());
		bytes.merge();
		
		// 3. Add the block at the end of the queue
		buffer.add(new DataBlock(bytes.getAllBytes()));
		
		// 4. Try to send
		send();
	}
	
	/*
	 * Try to send the contents of the buffer.
	 * We check number of bytes written.
	 * If all was written, we continue. If any bytes were remaining, we stop, as things are probably backlogged at L4.
	 */
	private void send() {
		// Only try if we are connected
		if(socket.isConnected()) {
			boolean proceed = true;
				
			while(!buffer.isEmpty()&&proceed){
				// Each pass hands at most sendBufferSize bytes to L4. For example, with 10000
				// bytes left and a sendBufferSize of 4096, 4096 are offered this pass.
				int numberOfBytesToSend = (int) Math.min(buffer.getFirst().sizeOfRemainingDataToSend(), sendBufferSize);
				
				int written = buffer.getFirst().writeToSocket(socket, numberOfBytesToSend);
				
				// Remove datablock if done. Don't remove datablocks that are only partially written, otherwise mark is gone.
				if(buffer.getFirst().sizeOfRemainingDataToSend()==0){
					buffer.removeFirst();
				}

				// Zero bytes taken means L4 is backlogged. Stop here; the wakeup callback calls
				// send again when the socket can take more.
				if(written==0){
					proceed = false;
				}
			}
			
			// We are done
			if(buffer.isEmpty()&&closeWhenDone){
				// Disconnects only once every queued block has been fully handed to L4.
				socket.disconnect();
			}
		}
	}		
		
	/**
	 * Encodes the payload length as a 4-byte big-endian int. For example, 300 becomes 00 00 01 2C.
	 */
	private static byte[] getHeader(int payloadLength){
		
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(bytes);
		
		try {
			stream.writeInt(payloadLength);
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}
		
		byte[] data = bytes.toByteArray();
		
		assert data.length == headerLength;
		
		return data;
	}
}
