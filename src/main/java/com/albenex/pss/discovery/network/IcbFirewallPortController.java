/*
 * Builds nftables rules that accept or return traffic on one port in the input_allow_pss or
 * output_allow_pss chain of the inet filter table, and flushes those chains on reset. Callers get
 * an instance from get with a direction, protocol, optional interface and verdict, then call
 * createRule, which runs nft in the foreground. On success the instance is stored in a static map
 * keyed by port, and the current list of open ports is logged. resetRules flushes a whole chain
 * and leaves that map unchanged.
 */
package com.albenex.pss.discovery.network;

import com.albenex.pss.discovery.util.ProcessCommand;
import com.albenex.pss.discovery.util.ProcessUtils;
import com.albenex.pss.discovery.util.StringUtil;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class IcbFirewallPortController {
    private static final Log LOG = Log.makeLog();

    private int port;
    /**
     * Derived once in the constructor: chain from the direction, ifname already joined with its
     * iifname or oifname keyword, and verdict from the accept flag.
     */
    private String chain, desc, ifname, protocol, verdict; // example: {"nft add rule inet filter " + chain +
                                                           // " iifname DeviceNetworkId ct state new tcp dport "
                                                           // + ports.value + " accept")

    private boolean open;
    /**
     * Shared by all instances, kept in insertion order and guarded by synchronizing on the map
     * itself. A second rule on the same port replaces the earlier entry, so there is one entry per
     * port.
     */
    private static final Map<Integer, IcbFirewallPortController> openPorts = new LinkedHashMap<>();

    public static IcbFirewallPortController get(int port, String desc, boolean input, String protocol, String ifname,
                                                boolean accept) {
        return new IcbFirewallPortController(port, desc, input, protocol, ifname, accept);
    }

    private IcbFirewallPortController(int port, String desc, boolean input, String protocol, String ifname,
                                      boolean accept) {
        this.port = port;
        this.chain = input ? "input_allow_pss" : "output_allow_pss";
        this.desc = desc;
        // Stays null when no interface is given.
        this.ifname = ifname != null ? (input ? "iifname " : "oifname ") + ifname : null;
        this.protocol = protocol;
        this.verdict = accept ? "accept" : "return"; // return means exit this chain, not fast-forward to accept
    }

    @Override
    public String toString() {
        return desc + " (" + port + ")";
    }

    public void createRule() {

        synchronized (openPorts) {
            if (protocol.equals("tcp") || protocol.equals("udp")) {
                try {
                    LOG.info("Opening %s for %s", port, desc);
                    // UDP rules match every packet to the port, while TCP rules match only new
                    // connections. For example, tcp on port 8080 as an input accept rule on eth0
                    // runs "nft add rule inet filter input_allow_pss iifname eth0 ct state new tcp
                    // dport 8080 accept".
                    final String match = protocol.equals("udp") ? "udp" : "ct state new tcp";
                    ProcessUtils.execForeground(
                            ProcessCommand.withArgs("nft", "add", "rule", "inet", "filter", chain, ifname,
                                                    match, "dport", "" + port, verdict));
                    LOG.info("Opened %s for %s", port, desc);
                    // Reached only if execForeground does not throw, so a failed launch never
                    // marks the port open or adds it to the map.
                    open = true;
                    openPorts.put(port, this);
                    updateStatus();
                } catch (InterruptedException | IOException e) {
                    LOG.error(e, "Error opening firewall port %s using protocol %s", port, protocol);
                }
            } else {
                LOG.error("Not opening port %s for %s: no valid protocol given", port, desc);
            }
        }
    }

    /**
     * Restore the pristine state by flushing the input or output pss chain.
     */
    public static void resetRules(boolean input) {
        String direction = input ? "input" : "output";
        try {
            ProcessUtils.execForeground(
                    ProcessCommand.withArgs("nft", "flush", "chain", "inet", "filter", direction + "_allow_pss"));
        } catch (InterruptedException | IOException e) {
            LOG.error(e, "Error flushing the firewall chain %s_allow_pss", direction);
        }
    }

    private static void updateStatus() {
        if (openPorts.isEmpty()) {
            LOG.info("Firewall: closed");
        } else {
            LOG.info("Firewall: open ports: " + StringUtil.cList(openPorts.values()));
        }
    }
}
