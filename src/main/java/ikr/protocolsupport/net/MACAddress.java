package ikr.protocolsupport.net;

import java.util.Arrays;

public class MACAddress {

  private final byte[] mac = new byte[6];

  /**
   * @param text in human readable format like "12:AF:33:44:AB:11"
   */
  public MACAddress(String text) {
    String[] octets = text.split(":");
    assert (octets.length == 6);
    for (int i = 0; i < 6; i++) {
      // Parsed as short so "FF" fits before narrowing: 255 becomes byte -1.
      mac[i] = (byte)Short.parseShort(octets[i], 16);
    }
  }

  /**
   * @param bytes a byte array with length 6
   */
  public MACAddress(byte[] bytes) {
    assert (bytes.length == 6);
    for (int i = 0; i < 6; i++) {
      mac[i] = bytes[i];
    }
  }

  /**
   * Returns the internal array; changing it changes equals and hashCode.
   */
  public byte[] getBytes() {
    return mac;
  }

  @Override
  public String toString() {
    byte m[] = getBytes();
    // %02X prints a negative byte as unsigned, so -1 shows as FF.
    String ret =
        String.format("%02X:%02X:%02X:%02X:%02X:%02X", m[0], m[1], m[2], m[3], m[4], m[5]);
    return ret;
  }


  @Override
  public int hashCode() {
    return Arrays.hashCode(getBytes());
  }

  /**
   * Equals returns true only if the other parameter is also a MACAddress with looking exactly the same
   */
  @Override
  public boolean equals(Object other) {
    if (!(other instanceof MACAddress)) {
      return false;
    }
    return Arrays.equals(getBytes(), ((MACAddress)other).getBytes());
  }
}
