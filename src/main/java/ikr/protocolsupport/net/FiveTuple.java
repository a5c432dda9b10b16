/*
 * Identifies a flow by protocol, client and server address, and client and server port. getFiv
 * parses a message as an IP packet and reads ports from its TCP or UDP header. For any other
 * payload it leaves the protocol null and both ports 0, and it returns null when IP parsing fails.
 * equals demands that all five fields match. equalsIfNull instead treats null addresses, null
 * protocol and zero ports as wildcards, so a partial tuple can match a full one. getPeerFiveTuple
 * gives the reverse direction.
 */
package ikr.protocolsupport.net;

import ikr.protocolsupport.exceptions.PacketParsingException;
import ikr.protocolsupport.messages.DataMessage;
import ikr.protocolsupport.messages.IPPacket;
import ikr.protocolsupport.messages.TCPMessage;
import ikr.protocolsupport.messages.UDPMessage;
import ikr.simlib.messages.Message;

import java.net.InetAddress;

public class FiveTuple {

  public static enum TransportProtocol {
    TCP, UDP, UTP;
  }

  private final TransportProtocol protocol;
  private final InetAddress clientIP;
  private final InetAddress serverIP;
  private final int clientPort;
  private final int serverPort;

  public FiveTuple(TransportProtocol protocol, InetAddress clientIP, InetAddress serverIP, int clientPort, int serverPort) {
    super();
    this.protocol = protocol;
    this.clientIP = clientIP;
    this.serverIP = serverIP;
    this.clientPort = clientPort;
    this.serverPort = serverPort;
  }

  /**
   * The protocol is left out of the hash, which still agrees with equals. A wildcard tuple usually
   * hashes differently from the tuples it matches through equalsIfNull, so those matches cannot be
   * found by a hash lookup.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + (clientIP == null ? 0 : clientIP.hashCode());
    result = prime * result + clientPort;
    result = prime * result + (serverIP == null ? 0 : serverIP.hashCode());
    result = prime * result + serverPort;
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (!(obj instanceof FiveTuple)) {
      return false;
    }
    FiveTuple other = (FiveTuple) obj;
    // Each nested check that fails falls through to the final return false; only a match on all
    // five fields reaches true.
    if (clientIP == null ? other.clientIP == null : clientIP.equals(other.clientIP)) {
      if (clientPort != other.clientPort) {
        return false;
      }
      if (serverIP == null ? other.serverIP == null : serverIP.equals(other.serverIP)) {
        if (serverPort != other.serverPort) {
          return false;
        }
        if (protocol == null ? other.protocol == null : protocol.equals(other.protocol)) {
          return true;
        }
      }
    }
    return false;
  }

  public boolean equalsIfNull(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (!(obj instanceof FiveTuple)) {
      return false;
    }
    FiveTuple other = (FiveTuple) obj;
    // clientIP, serverIP, clientPort, serverPort could be 0 or null
    if ((clientIP != null && other.clientIP != null) && (!clientIP.equals(other.clientIP))) {
      return false;
    }
    if (clientPort != 0 && other.clientPort != 0 && clientPort != other.clientPort) {
      return false;
    }
    if ((serverIP != null && other.serverIP != null) && (!serverIP.equals(other.serverIP))) {
      return false;
    }
    if (serverPort != 0 && other.serverPort != 0 && serverPort != other.serverPort) {
      return false;
    }
    if ((protocol != null && other.protocol != null) && (!protocol.equals(other.protocol))) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    // getHostAddress is called on both addresses, so a tuple with a null IP throws
    // NullPointerException here.
    return "(" + protocol + ")" + clientIP.getHostAddress() + ":" + clientPort + "->" + serverIP.getHostAddress() + ":" + serverPort;
  }

  /**
   * Returns a FiveTuple with the ip addresses and ports exchanged.
   * 
   * @return The other direction
   */
  public FiveTuple getPeerFiveTuple() {
    // The protocol is kept; only the endpoints swap roles.
    return new FiveTuple(protocol, serverIP, clientIP, serverPort, clientPort);
  }

  /**
   * Get the value of protocol
   * 
   * @return the protocol
   */
  public TransportProtocol getProtocol() {
    return protocol;
  }

  /**
   * Get the value of clientIP
   * 
   * @return the clientIP
   */
  public InetAddress getClientIP() {
    return clientIP;
  }

  /**
   * Get the value of serverIP
   * 
   * @return the serverIP
   */
  public InetAddress getServerIP() {
    return serverIP;
  }

  /**
   * Get the value of clientPort
   * 
   * @return the clientPort
   */
  public int getClientPort() {
    return clientPort;
  }

  public static FiveTuple getFiv(Message msg) {
    IPPacket ip;
    try {
      // A message that is not a DataMessage throws ClassCastException, which is not caught here.
      ip = new IPPacket((DataMessage)msg);
    } catch (PacketParsingException e) {
      return null;
    }
    FiveTuple fiv = null;
    // The packet's source becomes the client and its destination the server, whatever the
    // direction of the flow.
    if (ip.nextIsTCP()) {
      TCPMessage tcp = new TCPMessage(ip.getPayload()); 
      fiv = new FiveTuple(TransportProtocol.TCP, ip.getSourceAddress(), ip.getDestinationAddress(), tcp.getSourcePortNum(), tcp.getDestPortNum());
    } else if (ip.nextIsUDP()) {
      UDPMessage udp = new UDPMessage(ip.getPayload()); 
      fiv = new FiveTuple(TransportProtocol.UDP, ip.getSourceAddress(), ip.getDestinationAddress(), udp.getSourcePortNum(), udp.getDestPortNum());
    } else {
      // The null protocol and 0 ports make this tuple act as a wildcard on those fields in
      // equalsIfNull.
      fiv = new FiveTuple(null, ip.getSourceAddress(), ip.getDestinationAddress(), 0, 0);
    }
    return fiv;
  }

  
  /**
   * Get the value of serverPort
   * 
   * @return the serverPort
   */
  public int getServerPort() {
    return serverPort;
  }

}
