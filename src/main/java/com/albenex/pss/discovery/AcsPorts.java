package com.albenex.pss.discovery;

/** A value class allowing both plain and https connections */
public record AcsPorts(Integer acsPlainPort, Integer acsSecurePort) {
}
