/*
 * Plain holder of public fields: server URL values, a port, tenant, room and station ids, a
 * permissive-proxy flag and a connect host and port.
 */
package com.albenex.pss.discovery.emapi;

public class EmapiOpenResponseAdto {
	public String server_url_type;
	public String server_primary_url;
	public String server_secondary_url;
	public int server_port;
	public String tenant_id;
	public String room_description;
	public String station_id;
	public boolean permissiveProxy;
	public String connectHost;
	public int connectPort;
}
