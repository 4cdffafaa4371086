package com.zalrelix.utility;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * Chooses the local IPv4 address, using the interfaces enumerated once, at construction.
 */
public class NetworkHosts {

  /**
   * Holds IPv4 addresses only, in interface enumeration order. Interfaces added later are not
   * seen.
   */
  private ArrayList<Inet4Address> addresses = new ArrayList();

  public NetworkHosts() {
    try {
      for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
        NetworkInterface networkInterface = (NetworkInterface) en.nextElement();
        for (Enumeration enAddrs = networkInterface.getInetAddresses(); enAddrs.hasMoreElements();) {
          InetAddress address = (InetAddress) enAddrs.nextElement();
          if (address instanceof Inet4Address) {
            addresses.add((Inet4Address)address);
          }
        }
      }
    }
    catch (Exception e) {
      // ignore it, there was no support for network enumeration
    }
  }

  /**
   * Recognises the private ranges 10/8, 192.168/16 and 172.16/12 (172.16 to 172.31).
   */
  private boolean isPrivateAddress(String ip) {
    // checks for the private address ranges
    if (ip.startsWith("10.")) return true;

    if (ip.startsWith("192.168")) return true;

    int octets[] = ipStringToInts(ip);
    if (octets[0] == 172) {
      if ((octets[1] >= 16) && (octets[1] <= 31)) return true;
    }

    return false;
  }

  public InetAddress localHost() throws UnknownHostException {
    // Order of preference: the sole address, then the first private one, then the first
    // non-loopback one, and finally InetAddress.getLocalHost.
    if (addresses.size() == 0) {
      return InetAddress.getLocalHost();
    }
    // only one, we can assume it is our ip
    if (addresses.size() == 1) {
      return addresses.get(0);
    }
    // there is ambiguity, attempt to resolve it

    // check for private addresses
    for (int i = 0; i < addresses.size(); i++) {
      InetAddress address = addresses.get(i);
      if (isPrivateAddress(address.getHostAddress())) return address;
    }
    // there were no private addresses, grab a non-loopback address
    for (int i = 0; i < addresses.size(); i++) {
      InetAddress address = addresses.get(i);
      if (!address.isLoopbackAddress()) return address;
    }
    // fall back to the default local host
    return InetAddress.getLocalHost();
  }

  /**
   * Returns null for non-numeric parts or values outside 0..255. The part count is not checked:
   * "1.2" gives two elements and "" gives an empty array.
   */
  public static int[] ipStringToInts(String ip) {
    try {
      // parse the string
      StringTokenizer tokenizer = new StringTokenizer(ip, ".");
      int octets[] = new int[tokenizer.countTokens()];
      int cnt = 0;
      while (tokenizer.hasMoreTokens()) {
        octets[cnt] = Integer.parseInt(tokenizer.nextToken());
        if ((octets[cnt] < 0) || (octets[cnt] > 255)) return null;
        cnt++;
      }
      return octets;
    }
    catch (Exception e) {
      return null;
    }
  }

  /**
   * Compare the ip number of the address with the ip number of the subnet,
   * all bits in the subnet to compare, as identified in the subnet mask
   * @param ip1 example: "192.168.0.1"
   * @param ip2 example: "192.168.0.0"
   * @param subnetMaskStr example: "255.255.0.0"
   * @return true if the address ip is within the subnet
   */
  public static boolean isSubnet(String ip1, String ip2, String subnetMaskStr) {
    int[] ip1num = ipStringToInts(ip1);
    int[] ip2num = ipStringToInts(ip2);
    int[] subnetMask = ipStringToInts(subnetMaskStr);
    if (ip1num == null) return false;
    if (ip2num == null) return false;
    if (subnetMask == null) return false;
    // Arrays of different lengths never match, so mixed address forms compare as false.
    if (ip1num.length != ip2num.length) return false;
    if (ip1num.length != subnetMask.length) return false;
    for (int i = 0; i < ip1num.length; i++) {
      if ((ip1num[i] & subnetMask[i]) != (ip2num[i] & subnetMask[i])) return false;
    }
    return true;
  }

}
