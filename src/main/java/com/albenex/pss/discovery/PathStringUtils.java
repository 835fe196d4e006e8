/*
 * Joins path pieces with a slash after each and then collapses repeated slashes, so join("a/",
 * "/b") gives "a/b/", including the trailing slash.
 */
package com.albenex.pss.discovery;

public class PathStringUtils {

    public static String join(String... pathElems) {

        final StringBuilder sb = new StringBuilder();
        String joined = null;
        for (String path:pathElems) {
            sb.append(path);
            if (!path.endsWith("/")) {
                sb.append('/');
            }
        }

        joined = sb.toString();
        while (joined.contains("//")) {
            joined = joined.replace("//", "/");
        }

        return joined;
    }
}
