/*
 * Static entry point for network control. Bandwidth calls go to TrafficControl. Each firewall call
 * builds a throwaway IcbFirewallPortController with a fixed direction and verdict and applies one
 * rule. The delete calls flush the input or output pss chain.
 */
package com.albenex.pss.discovery.network;

public class NetworkManager {

    public static void limitBandwidth(long kbits) {
        TrafficControl.limit(kbits);
    }

    public static void reset() {
        TrafficControl.reset();
    }

    /**
     * Adds an input rule with the accept verdict. The output variant below differs only in
     * direction.
     */
    public static void allowInputNftFirewall(int port, String desc, String protocole, String ifname) {
        IcbFirewallPortController icbPort = IcbFirewallPortController.get(port, desc, true, protocole, ifname, true);
        icbPort.createRule();
    }

    public static void allowOutputNftFirewall(int port, String desc, String protocole, String ifname) {
        IcbFirewallPortController icbPort = IcbFirewallPortController.get(port, desc, false, protocole, ifname, true);
        icbPort.createRule();
    }

    /**
     * The block variants use the return verdict, which leaves the pss chain instead of accepting
     * the packet.
     */
    public static void blockInputNftFirewall(int port, String desc, String protocole, String ifname) {
        IcbFirewallPortController icbPort = IcbFirewallPortController.get(port, desc, true, protocole, ifname, false);
        icbPort.createRule();
    }

    public static void blockOutputNftFirewall(int port, String desc, String protocole, String ifname) {
        IcbFirewallPortController icbPort = IcbFirewallPortController.get(port, desc, false, protocole, ifname, false);
        icbPort.createRule();
    }

    /**
     * Flushes every rule in the input chain, including rules added by both the allow and block
     * calls.
     */
    public static void deleteInputNftFirewallRules() {
        IcbFirewallPortController.resetRules(true);
    }

    public static void deleteOutputNftFirewallRules() {
        IcbFirewallPortController.resetRules(false);
    }
}
