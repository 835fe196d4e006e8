/*
 * Gets a key string by running an external command with the given salt and key length. The
 * command's non-empty output lines are captured by a LineParser handed to
 * PlatformUtil.execForeground and joined into one string.
 */
package com.albenex.pss.discovery.util;

import com.albenex.pss.discovery.Main;
import com.albenex.pss.discovery.fs.PlatformUtil;
import com.albenex.pss.util.Log;

import java.io.IOException;

public class Keygen
{
    private static final Log LOG = Log.makeLog();

    public static String generateKey(String salt, int keylen) throws InterruptedException, IOException
    {
        final StringBuilder sb = new StringBuilder();

        final ProcessCommand cmd = ProcessCommand.withArgs("/usr/bin/icb-eeprom", "keygen", "--salt", salt, "--keylen", String.valueOf(keylen), "/run/icb/eeprom");
        
        final ProcessUtils.FilterFactory[] lineParserFactory = {
            os -> new LineParser(os, false){
                @Override
                protected void parseLine(String line) {
                    // Lines are joined with no separator, so output spread over several lines
                    // becomes one string; LineParser has already removed line ends and replaced
                    // non-printable bytes.
                    sb.append(line);
                }
            }
        };

        // Any non-zero exit status yields null instead of partial output.
        if (PlatformUtil.execForeground(cmd, lineParserFactory, null, true, true, false) != 0) {
            LOG.error("Keygen failed");
            return null;
        }
        return sb.toString();
    }

    public static void main(String[] args)
    {
        Main.initPlatform();
        try {
            // Prints null when the command exits non-zero.
            System.out.println(generateKey("asdjkhasdjkhad", 64));
        }
        catch (InterruptedException e) {
            System.out.println(e);
        }
        catch (IOException e) {
            System.out.println(e);
        }
    }
}
