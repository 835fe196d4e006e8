/*
 * Builds network configuration text for eth0 in three formats: nameserver lines, an
 * interfaces-style stanza and a systemd-networkd unit. Each format uses the static settings when
 * they are given and DHCP when the settings are null. The networkd form turns a dotted netmask
 * into a prefix length through getPrefixLen, so an invalid mask reaches the caller as
 * UnknownHostException. The remaining methods find a network interface by display name and test
 * whether it has an IPv4 address.
 */
package com.albenex.pss.discovery.util;

import com.albenex.pss.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;

public class NetworkUtil {
    private static Log LOG = Log.makeLog();
    private static int getPrefixLen (String netmask) throws UnknownHostException {
        InetAddress address = InetAddress.getByName(netmask);
        if (address instanceof Inet4Address) {
            byte[] bytes = address.getAddress();
            int len = 0;
            boolean stop = false;
            for (int i = 0; i < 4; ++i) {
                // Bits are tested from 128 down to 1 in each byte. Once stop is set by a zero, any
                // later one bit is rejected.
                for (int b = 128; b != 0; b >>= 1) {
                    if ((bytes[i] & b) == 0) {
                        stop = true;
                    } else {
                        if (stop) {
                            throw new UnknownHostException(netmask +
                                ": invalid IPv4 network mask");
                        }
                        ++len;
                    }
                }
            }
            return len;
        }
        throw new UnknownHostException(netmask + ": invalid IPv4 network mask");
    }
    /**
     * Each non-empty DNS value becomes its own nameserver line, with the primary first. When
     * neither value is set, the result is an empty string.
     */
    public static String generateResolveConf (StaticNetworkOptions configuration) {
        StringBuilder s = new StringBuilder();
        if (!StringUtil.isEmpty(configuration.getPrimaryDns())) {
            s.append("nameserver ").append(configuration.getPrimaryDns()).append("\n");
        }
        if (!StringUtil.isEmpty(configuration.getSecondaryDns())) {
            s.append("nameserver ").append(configuration.getSecondaryDns()).append("\n");
        }
        return s.toString();
    }
    public static String generateInterfacesConfig (StaticNetworkOptions configuration) {
        StringBuilder s = new StringBuilder("auto lo\n" +
            "iface lo inet loopback\n\n" +
            "allow-hotplug eth0\n" +
            "iface eth0 inet ");
        // A null configuration selects DHCP. A non-null one always writes the address and netmask
        // lines, while the gateway line is written only when a gateway is set.
        if (configuration != null) {
            s.append("static\n").append("address ").append(configuration.getIp())
                .append("\nnetmask ").append(configuration.getNetmask()).append("\n");
            if (StringUtil.isNotEmpty(configuration.getGateway())) {
                s.append("gateway ").append(configuration.getGateway()).append("\n");
            }
        } else {
            s.append("dhcp\n");
        }
        return s.toString();
    }
    public static String generateSystemdNetworkdConfig (StaticNetworkOptions staticNetworkConfig,
    DnsOptions dnsConfiguration, boolean useOldSyntax) throws UnknownHostException {
        StringBuilder s = new StringBuilder();
        s
            .append("[Match]\n")
            .append("Name=eth0\n")
            .append("\n")
            .append("[Network]\n")
            .append("Domains=~local ~.\n")
            .append("MulticastDNS=true\n");
        if (staticNetworkConfig != null) {
            s
                .append("DHCP=no\n")
                .append("Address=" + staticNetworkConfig.getIp()
                    + "/" + NetworkUtil.getPrefixLen(staticNetworkConfig.getNetmask()) + "\n");
            if (StringUtil.isNotEmpty(staticNetworkConfig.getGateway())) {
                s.append("Gateway=" + staticNetworkConfig.getGateway() + "\n");
            }
            if (StringUtil.isNotEmpty(staticNetworkConfig.getPrimaryDns())) {
                s.append("DNS=" + staticNetworkConfig.getPrimaryDns() + "\n");
            }
            if (StringUtil.isNotEmpty(staticNetworkConfig.getSecondaryDns())) {
                s.append("DNS=" + staticNetworkConfig.getSecondaryDns() + "\n");
            }
        } else if (useOldSyntax) {
            s.append("DHCP=v4\n");
        } else {
            s.append("DHCP=ipv4\n");
        }
        if (dnsConfiguration != null) {
            s.append("DNSSEC=" + dnsConfiguration.getDnssec() + "\n");
        }
        return s.toString();
    }
    /**
     * Matches on the display name and returns the first match. Null means either no match or an
     * enumeration failure, which is logged.
     */
    public static NetworkInterface findNetworkInterface (String name) {
        try {
            for (NetworkInterface networkInterface : Collections
            .list(NetworkInterface.getNetworkInterfaces())) {
                if (StringUtil.areEqual(name, networkInterface.getDisplayName())) {
                    return networkInterface;
                }
            }
            return null;
        } catch (SocketException e) {
            LOG.error(e, "Error enumerating network interfaces(%s)", name);
            return null;
        }
    }
    /**
     * Returns false when the interface is not found, and true as soon as one Inet4Address is
     * listed.
     */
    public static boolean hasIpv4Address (String interfaceName) {
        NetworkInterface networkInterface = findNetworkInterface(interfaceName);
        if (networkInterface != null) {
            for (InetAddress address : Collections
            .list(networkInterface.getInetAddresses())) {
                if (address instanceof Inet4Address) return true;
            }
        }
        return false;
    }
}
