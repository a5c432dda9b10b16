/*
 * Tracks how much of a pending payload has been handed to a socket. readPointer counts the bytes
 * already sent, and sizeOfRemainingDataToSend() returns length minus readPointer. A block built
 * from a Message keeps only the message's length and leaves data null, while a block built from a
 * byte array keeps the bytes themselves.
 */
package ikr.protocolsupport.net;

import ikr.protocolsupport.tcpinterface.ConnectableL4Socket;
import ikr.simlib.messages.Message;

/**
 * A data block is a representation of data, which has yet to be send into a socket.
 */
public class DataBlock {

  private final byte[] data;

  private int readPointer;
  private long length;
  private Message message;
  
  private boolean isTransmitting = false;
  
  public DataBlock(Message message) {
    this.message = message;
    this.length = message.getLength();
    this.data = null;
    this.readPointer = 0;
  }

  public DataBlock(byte[] data) {
    this.length = data.length;
    this.data = data;
    this.readPointer = 0;
  }


  public long sizeOfRemainingDataToSend() {
    return length - readPointer;
  }
  
  public void remove(int amount) {
    assert(amount+readPointer <= length);
    readPointer+=amount;
  }

  /**
   * The socket may accept fewer bytes than requested, so only its returned count is consumed. For
   * example, with length 100, pointer 40 and size 50, a socket accepting 30 moves the pointer to
   * 70, leaving 30 bytes to send.
   */
  public int writeToSocket(ConnectableL4Socket socket, int size) {
    // Ensure: size <= length - readPointer -> Never read after data
    assert(readPointer+size <= length);
    int returnCode = socket.sendData(data, readPointer, size);
    assert(returnCode >= 0 && returnCode <= size);
    
    this.remove(returnCode);
    
    return returnCode;
  }
  
  public int getReadPointer() {
    return readPointer;
  }

  public byte[] getData() {
    return data;
  }
  
  public boolean isTransmitting() {
    return isTransmitting;
  }
  
  /**
   * The flag can only be switched on; nothing resets it to false.
   */
  public void setTransmitting(){
    isTransmitting = true;
  }

  public Message getMessage() {
    return message;
  }
}
