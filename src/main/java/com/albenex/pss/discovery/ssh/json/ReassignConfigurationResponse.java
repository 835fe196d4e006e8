package com.albenex.pss.discovery.ssh.json;

/** The value of the <code>reassignConfigureResponse</code> message; nothing in this program reads its fields. */
public class ReassignConfigurationResponse {
}
