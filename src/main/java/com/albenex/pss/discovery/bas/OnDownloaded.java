/*
 * Callback given a downloaded file's path and whether it was streamed.
 */
package com.albenex.pss.discovery.bas;

import java.nio.file.Path;

public interface OnDownloaded {
    void download(Path fileDownloaded, boolean streamed);
}
