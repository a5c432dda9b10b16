package ikr.protocolsupport.net;

public class MacAddressAllocation {

  private static final byte[] PREFIX = { 0x52, 0x54 };

  /**
   * Shared across all callers; each call consumes one value.
   */
  private static int nextHostNum = 1;

  /**
   * Prefix 52:54 plus the counter big-endian: the first call yields 52:54:00:00:00:01, host 258
   * yields 52:54:00:00:01:02.
   */
  public static MACAddress getNextFreeMac() {
    int hostNum = nextHostNum++;
    byte[] suffix = intToByte(hostNum);
    byte[] retval = new byte[6];
    retval[0] = PREFIX[0];
    retval[1] = PREFIX[1];
    for (int i = 0; i < 4; i++) {
      retval[i + 2] = suffix[i];
    }
    return new MACAddress(retval);
  }

  /**
   * Converts an int into its four bytes, most significant first.
   * 
   * @param in int
   * @return byte[] of int
   */
  private static byte[] intToByte(int in) {
    return new byte[] { (byte)((in >> 24) & 0xFF), (byte)((in >> 16) & 0xFF), (byte)((in >> 8) & 0xFF), (byte)((in >> 0) & 0xFF) };
  }

}
