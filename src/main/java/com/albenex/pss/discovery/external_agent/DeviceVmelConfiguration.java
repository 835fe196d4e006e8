/*
 * Mutable holder of seven server, tenant, room and station settings, with a camel-case getter and
 * setter for each snake-case field. The fields match the first seven fields of
 * EmapiOpenResponseAdto by name and type.
 */
package com.albenex.pss.discovery.external_agent;

public class DeviceVmelConfiguration {
	private String server_url_type;
	private String server_primary_url;
	private String server_secondary_url;
	/**
	 * A primitive int, so an unset port reads as 0 rather than null.
	 */
	private int server_port;
	private String tenant_id;
	private String room_description;
	private String station_id;

	/**
	 * Leaves every string null and server_port 0 until the setters or the full constructor fill
	 * them.
	 */
	public DeviceVmelConfiguration() {
		super();
	}

	public DeviceVmelConfiguration(
		String server_url_type,
		String server_primary_url,
		String server_secondary_url,
		int server_port,
		String tenant_id,
		String room_description,
		String station_id) {
		super();
		this.server_url_type = server_url_type;
		this.server_primary_url = server_primary_url;
		this.server_secondary_url = server_secondary_url;
		this.server_port = server_port;
		this.tenant_id = tenant_id;
		this.room_description = room_description;
		this.station_id = station_id;
	}

	public String getServerUrlType() {
		return server_url_type;
	}

	/**
	 * The setters store the value as given and do not check it, so a null or empty string is kept
	 * as is.
	 */
	public void setServerUrlType(String server_url_type) {
		this.server_url_type = server_url_type;
	}

	public String getServerPrimaryUrl() {
		return server_primary_url;
	}

	public void setServerPrimaryUrl(String server_primary_url) {
		this.server_primary_url = server_primary_url;
	}

	public String getServerSecondaryUrl() {
		return server_secondary_url;
	}

	public void setServerSecondaryUrl(String server_secondary_url) {
		this.server_secondary_url = server_secondary_url;
	}

	public int getServerPort() {
		return server_port;
	}

	public void setServerPort(int server_port) {
		this.server_port = server_port;
	}

	public String getTenantId() {
		return tenant_id;
	}

	public void setTenantId(String tenant_id) {
		this.tenant_id = tenant_id;
	}

	public String getRoomDescription() {
		return room_description;
	}

	public void setRoomDescription(String room_description) {
		this.room_description = room_description;
	}

	public String getStationId() {
		return station_id;
	}

	public void setStationId(String station_id) {
		this.station_id = station_id;
	}

}
