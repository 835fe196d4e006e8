/*
 * Kinds of synced data, each with a file name and flags for encryption at rest and for the RTA.
 */
package com.albenex.pss.discovery.bas;

import com.albenex.pss.discovery.util.CipherUtil;

public enum DataType {
    Jar("pss-bas.jar", false, false),
    User("users.json", true, true),
    Profile("device_info.json", true, false);

    public final String filename;
    public final boolean encrypted;
    //encrypted data that is kept encrypted for the RTA keeps its stored size
    public final boolean encryptedForRta;

    DataType(String filename, boolean encrypted, boolean encryptedForRta) {
        this.filename = filename;
        this.encrypted = encrypted;
        this.encryptedForRta = encryptedForRta;
    }
    /**
     * Jar (unencrypted) and User (encryptedForRta) keep their size; Profile, encrypted but not for
     * the RTA, is converted with CipherUtil.getUnencryptedSize.
     */
    public long adjustedSize(long size) {
        return encrypted ? encryptedForRta ? size : CipherUtil.getUnencryptedSize(size) : size;
    }
}
