/*
 * Turns a discovery reply of the form DID followed by comma-separated key=value pairs into an
 * object with public fields. parse builds the object through the private constructor, which runs
 * parseResponse to take the DID before the first comma and then parseKeyValues to walk the
 * remaining pairs, setting a field for each recognised key. parse returns null when StringUtil
 * reports the DID as empty. The source text is used only in log messages.
 */
package com.albenex.pss.discovery;

import com.albenex.pss.discovery.util.StringUtil;
import com.albenex.pss.util.Log;

public class DiscoveryResponse {

    private static final Log LOG = Log.makeLog();

    /**
     * For example, "abc,seq=5" gives did "abc" and seq 5. The reply must not be null, because
     * parseResponse calls reply.length() on it.
     */
    public static DiscoveryResponse parse(String reply, String source) {
        // Returns null when the reply carries no DID
        DiscoveryResponse response = new DiscoveryResponse(reply, source);
        if (StringUtil.isEmpty(response.did)) {
            return null;
        } else {
            return response;
        }
    }

    private DiscoveryResponse(String reply, String source)
    {
        // Source is stored before parsing because the warnings and errors logged during parsing
        // include it.
        this.source = source;
        parseResponse(reply);
    }
    
    private void parseResponse(String reply) {
        int length = reply.length();
        // find and extract the did - the part before the first comma
        int i = reply.indexOf(',');
        // With no comma, the whole reply becomes the DID and i stays -1, so the key-value loop
        // never runs.
        if (i == -1) {
            did = reply.substring(0,length);
        } else {
            did = reply.substring(0,i);
        }
 
        // An empty DID, as in ",seq=5", stops parsing here and leaves every other field at its
        // default.
        if (did.length() == 0) {
            LOG.warn("No DID found in discovery reply packet from " + source + " : " + reply);
            return;
        }

        parseKeyValues(reply, length, i);
    }

    /**
     * Each pass finds the '=' after the comma at i, takes the key between them, then moves i to
     * the next comma after the '='. So a value can hold '=' but not ','. Trace for
     * "abc,seq=5,id=x": i=3, j=7, key "seq", i=9, value "5"; then j=12, key "id", i=-1, value "x",
     * and the loop ends.
     */
    private void parseKeyValues(String reply, int length, int i) {
        // i is index of ',' which starts section of key=value pairs
        while (i != -1)
        {
            int j = reply.indexOf('=', i + 1);
            // A trailing fragment without '=', as in "abc,seq=5,x", ends the loop with an error,
            // but fields already set are kept.
            if (j == -1)
            {
                // no '=' found
                LOG.error("Invalid post-did data in discovery packet from " + source + " : " + reply);
                break;
            }

            // i is index of the ',' before the key, j is index of the '='
            String key = reply.substring(i + 1, j);
            i = reply.indexOf(',', j + 1);
            String value = reply.substring(j + 1, i == -1 ? length : i);

            boolean recognised = false;
            
            // Pairs with an empty key or value match no branch and are logged as unrecognised.
            if (key.length() > 0 && value.length() > 0) {
                // The assignment happens inside the condition. A non-numeric value therefore
                // stores null, overwriting any earlier value for that key, and the pair falls
                // through as unrecognised. The same holds for the other Integer and Long keys.
                if (key.equals("bootId") && (bootId = parseInt(value)) != null) {
                    recognised = true;
                } else if (key.equals("seq") && (seq = parseInt(value)) != null) {
                    recognised = true;
                } else if (key.equals("id")) {
                    shortId = value;
                    recognised = true;
                } else if (key.equals("hw")) {
                    hardwareRevision = value;
                    recognised = true;
                } else if (key.equals("hwIds")) {
                    hwIds = value;
                    recognised = true;
                } else if (key.equals("svnUrlTail")) {
                    svnUrlTail = value;
                    recognised = true;
                } else if (key.equals("svnRevision")) {
                    svnRevision = value;
                    recognised = true;
                } else if (key.equals("mcrVer")) {
                    mcrVer = value;
                    recognised = true;
                } else if (key.equals("mcrCaps") && (mcrCaps = parseInt(value)) != null) {
                    recognised = true;
                } else if (key.equals("rkFpt")) {
                    resetKeyFingerprint = value;
                    recognised = true;
                } else if (key.equals("skFpt")) {
                    shareableKeyFingerprint = value;
                    recognised = true;
                } else if (key.equals("skDesc")) {
                    shareableKeyDescription = value;
                    recognised = true;
                } else if (key.equals("skCaps")) {
                    shareableKeyCapabilities = value;
                    recognised = true;
                } else if (key.equals("bsFpt")) {
                    basestationKeyFingerprint = value;
                    recognised = true;
                } else if (key.equals("bsIp")) {
                    basestationIp = value;
                    recognised = true;
                } else if (key.equals("bsUuid")) {
                    basestationUuid = value;
                    recognised = true;
                } else if (key.equals("bsHost")) {
                    basestationHost = value;
                    recognised = true;
                } else if (key.equals("bsUser")) {
                    basestationUser = value;
                    recognised = true;
                } else if (key.equals("disconnect") && value.equals("please")) {
                    requestDisconnect = true;
                    recognised = true;
                } else if (key.equals("upgrade") && value.equals("ready")) {
                    recognised = true;
                } else if (key.equals("upgrade") && value.equals("busy")) {
                    recognised = true;
                } else if (key.equals("usb") && value.equals("y")) {
                    usbAttached = true;
                    recognised = true;
                } else if (key.equals("sshPort") && (sshPort = parseInt(value)) != null) {
                    recognised = true;
                } else if (key.equals("httpPort") && (httpPort = parseInt(value)) != null) {
                    recognised = true;
                } else if (key.equals("videoPort") && (videoPort = parseInt(value)) != null) {
                    recognised = true;
                } else if (key.equals("ntpInPort") && (ntpInPort = parseInt(value)) != null) {
                    recognised = true;
                } else if (key.equals("rtspLivePort") && (rtspLivePort = parseInt(value)) != null) {
                    recognised = true;
                } else if (key.equals("rtspLivePath")) {
                    rtspLivePath = value;
                    recognised = true;
                } else if (key.equals("rtspLiveVcodec")) {
                    recognised = true;
                } else if (key.equals("netIf")) {
                    netIf = value;
                    recognised = true;
                } else if (key.equals("reqn") && (reqN = parseLong(value)) != null) {
                    recognised = true;
                } else if (key.equals("rec")) {
                    // Unlike usb, any value other than "y" sets rec to false instead of leaving it
                    // unset.
                    rec = value.equals("y");
                    recognised = true;
                } else if (key.equals("serial")) {
                    serialNumber = value;
                    recognised = true;
                } else if (key.equals("devagent")) {
                    devAgent = value.equals("y");
                    recognised = true;
                }
            }
            
            // Unrecognised pairs are logged only at trace level and never stop the parse.
            if (!recognised) {
                LOG.trace("Unrecognised key-value [" + key + "=" + value + "] in post-did data in discovery packet from " + source + " : " + reply);
            }
        }
    }

    /**
     * Returns null instead of throwing for non-numeric or out-of-range text; for example,
     * "2147483648" gives null.
     */
    private static Integer parseInt(String value) {
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Same as parseInt, but over the long range.
     */
    private static Long parseLong(String value) {
        try {
            return Long.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Delegates to StringUtil.areEqual.
     */
    public static boolean areEqual(String s1, String s2) {
        return StringUtil.areEqual(s1, s2);
    }

    /**
     * did is set on every parse; each other field stays at its null or false default unless its
     * key appears with an accepted value.
     */
    public String did = null;
    public Integer bootId = null;
    public Integer seq = null;
    public String shortId = null;
    public String hardwareRevision = null;
    public String hwIds = null;
    public String svnUrlTail = null;
    public String svnRevision = null;
    public String mcrVer = null;
    public Integer mcrCaps = null;
    public String resetKeyFingerprint = null;
    public String shareableKeyFingerprint = null;
    public String shareableKeyDescription = null;
    public String shareableKeyCapabilities = null;
    public String basestationKeyFingerprint = null;
    public String basestationIp = null;
    public String basestationUuid = null;
    public String basestationHost = null;
    public String basestationUser = null;
    public boolean requestDisconnect = false;
    public boolean usbAttached = false;
    public Integer sshPort = null;
    public Integer httpPort = null;
    public Integer videoPort = null;
    public Integer ntpInPort = null;
    public Integer rtspLivePort = null;
    public String rtspLivePath = null;
    public String netIf = null;
    public Long reqN = null;
    /**
     * Boolean rather than boolean, so a reply without rec (null) can be told apart from one that
     * sends a value other than "y" (false).
     */
    public Boolean rec = null;
    public String serialNumber = null;
    public boolean devAgent = false;

    /**
     * Identifies where the reply came from, for log messages only.
     */
    private String source;
}
