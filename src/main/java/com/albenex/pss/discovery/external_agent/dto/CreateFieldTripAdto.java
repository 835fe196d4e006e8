package com.albenex.pss.discovery.external_agent.dto;

/** The server's answer to a new field trip; nothing in the dock reads its fields. */
public class CreateFieldTripAdto {
}
