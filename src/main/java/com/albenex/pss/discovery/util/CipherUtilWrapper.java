/*
 * Exposes CipherUtil's static file store driver through a singleton instance; it returns null
 * until CipherUtil.init has run.
 */
package com.albenex.pss.discovery.util;

import com.albenex.pss.discovery.filestore.FileStoreDriver;

public class CipherUtilWrapper {
    private final static CipherUtilWrapper instance = new CipherUtilWrapper();

    public static CipherUtilWrapper getInstance() {
        return instance;
    }

    public FileStoreDriver driver() {
        return CipherUtil.driver();
    }
}
