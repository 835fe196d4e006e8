/*
 * Builds the text commands written to the TWN4 reader and wraps its reply lines. Request instances
 * are fixed commands or are built by factories from caller values, and each ends with a carriage
 * return. Response offers success checks and slices of the reply text used by the controller's
 * decoding. Responses compare by their full text.
 */
package com.albenex.pss.discovery.external_agent.rfid;

import com.albenex.pss.discovery.util.StringUtil;

import java.nio.charset.StandardCharsets;

import pss.org.apache.commons.codec.binary.Hex;

class TWN4Util {

    /**
     * Holds one ready-to-write command string; toString gives exactly what is written to the
     * channel.
     */
    public static class Request {

        static final Request RESET = new Request("0001");
        static final Request GET_VERSION = new Request("0004FF");
        static final Request READ_TAG = new Request("050020");
        static final Request GET_TAG_TYPES = new Request("0503");
        static final Request GET_SUPPORTED_TAG_TYPES = new Request("0504");
        static final Request MODE1_READ_BLOCK = new Request("0B0114");

        static final Request BEEP_HIGH = new Request("040764600956005600");
        static final Request BEEP_HIGH_LONG = new Request("0407646009E803E803");
        static final Request BEEP_LOW = new Request("040764090856005600");

        static final Request INITIALIZE_LEDS = new Request("0400070000");
        static final Request LEDS_OFF = new Request("040307");
        static final Request LED_GREEN_ON = new Request("040202");
        static final Request LED_RED_ON = new Request("040201");
        static final Request LEDS_BLINK = new Request("040503F401F401");
        static final Request LED_GREEN_BLINK = new Request("040502F401F401");
        static final Request LED_RED_BLINK = new Request("040501F401F401");

        private String message;

        /**
         * Appends the carriage return that ends every command built through this constructor.
         */
        private Request(String message) { this.message = message + "\r"; }

        private Request()
            {}

        /**
         * Both masks are placed directly after the prefix, with no separator and no length check.
         */
        public static Request SetTagTypes(String lowFrequencyMask, String highFrequencyMask)
            { return new Request(String.format("0502%s%s", lowFrequencyMask, highFrequencyMask)); }

        /**
         * Built through the no-argument constructor, so it adds the carriage return itself; the
         * key is inserted exactly as given.
         */
        public static Request Mode1LoginRequest(String key) {
            Request r = new Request();
            r.message = "0B00"+key +"0005\r";
            return r;
        }

        public static Request desfireSelectApplication(String id) {
            // The id goes through byteOrderReverse before it is inserted.
            return new Request(String.format("0F0300%s",StringUtil.byteOrderReverse(id)));
        }

        public static Request desfireAuthenticate(String keyIndex, String key, String keyType, String mode) {
            // The key length is written as two lowercase hex digits counting character pairs; for
            // example, a 32-character key gives "10".
            return new Request(String.format("0F0400%s%02x%s%s%s",keyIndex,key.length()/2,key,keyType,mode));
        }

        public static Request desfireReadData(String fileIndex, String offset, String length, String mode) {
            return new Request(String.format("0F0800%s%s%s%s",fileIndex,offset,length,mode));
        }



        public static Request desfireGetFileIDs() {
            return new Request("0F0600FF");
        }

        public static Request desfireGetCardUID() {
            return new Request("0F1600FF");
        }

        @Override
        public String toString() { return message; }
    }




    /**
     * Wraps one line received from the reader; the controller never changes it after construction.
     */
    static class Response {

        /**
         * Matches only a reply of exactly "0000"; longer replies that start the same way are not
         * equal.
         */
        static final Response TAG_NOT_FOUND = new Response("0000");

        private String message;

        public Response(String message) {
            this.message = message;
        }

        /**
         * Any text starting with "00" counts as success, TAG_NOT_FOUND included, so callers check
         * for that value separately.
         */
        public boolean isSuccess()
            { return message.startsWith("00"); }

        public String raw()
            { return message; }

        /**
         * Drops the first ten characters; a reply of ten characters or fewer gives null.
         */
        public String asTag() { return (message.length() > 10) ? message.substring(10) : null; }

        /**
         * Needs at least 36 characters and drops the first four; otherwise it gives null.
         */
        public String asBlock() { return (message.length() >= 36) ? message.substring(4) : null; }

        public String asVersion() { String version = "unknown";
                                    // The text after the first four characters is decoded as hex
                                    // into ASCII; any failure, such as odd length or bad digits,
                                    // leaves "unknown".
                                    try { version = new String(Hex.decodeHex(message.substring(4).toCharArray()), StandardCharsets.US_ASCII); } catch (Throwable t) {}
                                    return version; }

        @Override
        public String toString()
            { return message; }

        /**
         * Hash and equality both use the message text, so replies compare by value.
         */
        @Override
        public int hashCode()
            { return message.hashCode(); }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Response))
                return false;
            Response that = (Response)o;
            return this.message.equals(that.message);
        }

    }

}
