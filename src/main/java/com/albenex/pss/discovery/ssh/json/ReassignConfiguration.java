package com.albenex.pss.discovery.ssh.json;

/** The value of the <code>reassignConfigure</code> message; nothing in this program reads its fields. */
public class ReassignConfiguration {
}
