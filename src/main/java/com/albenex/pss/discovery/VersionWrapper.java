/*
 * Exposes the static Version.getImgUuid through an instance method.
 */
package com.albenex.pss.discovery;

public class VersionWrapper {
    public String getImgUuid() {
        return Version.getImgUuid();
    }
}
