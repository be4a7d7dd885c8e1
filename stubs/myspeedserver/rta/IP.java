package myspeedserver.rta;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Stand-in for the RTA engine's IP: an IP address, handing on to java.net.InetAddress.
 */
public class IP
{
    private InetAddress address;

    private IP(InetAddress address) {
        this.address = address;
    }

    /**
     * @param s is a host name or an IP address
     * @return true for an IPv4 or IPv6 address literal
     */
    public static boolean isIP(String s) {
        return s.matches("\\d{1,3}(\\.\\d{1,3}){3}") || s.indexOf(':') >= 0;
    }

    /**
     * Resolves a host name.
     * @param host is the host name
     * @return its addresses
     * @throws UnknownHostException if it doesn't resolve
     */
    public static IP[] getAllByName(String host) throws UnknownHostException {
        InetAddress[] all = InetAddress.getAllByName(host);
        IP[] ips = new IP[all.length];
        for (int i = 0; i < all.length; i++) {
            ips[i] = new IP(all[i]);
        }
        return ips;
    }

    /** @return the address as text */
    public String toIP() {
        return address.getHostAddress();
    }
}
