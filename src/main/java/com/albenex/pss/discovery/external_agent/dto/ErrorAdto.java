package com.albenex.pss.discovery.external_agent.dto;

/** Why a command failed: a code, a message key and its arguments. */
public class ErrorAdto {
    public enum Code {
        FIRMWARE_UPGRADE_FAILED,
    }

    public Code code;
    public String errorKey;
    public String[] args;

    /**
     * The no-argument constructor used when the JSON is read; the reader fills the fields.
     */
    protected ErrorAdto() {}

    public ErrorAdto(Code code, String errorKey, String[] args) {
        this.code = code;
        this.errorKey = errorKey;
        this.args = args;
    }
}
