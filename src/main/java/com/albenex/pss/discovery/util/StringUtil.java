package com.albenex.pss.discovery.util;

import com.albenex.pss.util.ByteArraySlice;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

public class StringUtil {


  /**
   * Each character of delims is a separator, and empty tokens are dropped. For example,
   * split("a,,b", ",") gives ["a", "b"], and "" gives an empty array.
   */
  public static String[] split(String str, String delims) {
    StringTokenizer st = new StringTokenizer(str, delims);
    List<Object> list = Collections.list(st);
    return list.toArray(new String[0]);
  }

  public static final Charset UTF8 = StandardCharsets.UTF_8;
  /**
   * isHex accepts both cases, but toHex writes only the lowercase digits.
   */
  public static final String HEX_CHARS = "0123456789abcdefABCDEF";
  public static final Charset ASCII = StandardCharsets.US_ASCII;

  /**
   * A separator goes only between elements. Null elements appear as "null", and an empty array
   * gives "".
   */
  public static String join(Object[] words, String seperator) {
    StringBuilder sb = new StringBuilder();
    for (int w = 0; w < words.length; w++) {
      if (w != 0)
        sb.append(seperator);
      sb.append(words[w]);
    }
    return sb.toString();
  }

  public static byte[] toAscii(String str) {
    return str.getBytes(StandardCharsets.US_ASCII);
  }

  public static String join(Object[] words) {
    return join(words, " ");
  }

  public static String cList(Collection<?> values) {
    return StringUtil.join(values.toArray(), ", ");
  }

  /**
   * Convert a string into a byte array interpreted as UTF8.
   *
   * @param str String to be converted
   * @return String in UTF8 encoding
   */
  public static byte[] toUtf8(String str) {
    return str.getBytes(UTF8);
  }

  /**
   * Convert a byte array into a String interpreted as UTF8.
   *
   * @param bytes Byte array to convert to a string.
   * @return String in UTF8 encoding
   */
  public static String fromUtf8(byte[] bytes) {
    return new String(bytes, UTF8);
  }
  public static String fromUtf8(byte[] bytes, int offset, int length) {
    return new String(bytes, offset, length, UTF8);
  }

  public static String fromUtf8(ByteArraySlice slice) {
    return new String(slice.getBytes(), slice.getStart(), slice.getLength(), UTF8);
  }

  /**
   * Given a byte array containing ASCII data, produce a string where non-printable values and '<' are converted to
   * hex codes (e.g. <hh>).
   */
  public static String fromAsciiWithHex(byte[] bytes, int offset, int len) {
    // Calculate len without trailing NULs (ie 0 at the end)
    while (len > 0 && bytes[offset + len - 1] == 0) len--;
    // Only trailing zero bytes are dropped; embedded zeros still show as <00>. For example, bytes
    // {'a', 0, '<', 0, 0} give "a<00><3c>".
    StringBuffer s = new StringBuffer(len);
    for (int i = 0; i < len; i++) {
      byte v = bytes[offset + i];
      if (v >= '\u0020' && v <= '\u007e' && v != '<') {
        s.append((char) v);
      } else {
        // byte is signed, so 0x80-0xff are negative and fail the range test. For a Byte, %02x
        // prints the unsigned value, so 0xe9 appears as "<e9>".
        s.append(String.format("<%02x>", v));
      }
    }
    return s.toString();
  }

  public static String fromAsciiWithHex(ByteArraySlice slice) {
    return fromAsciiWithHex(slice.getBytes(), slice.getStart(), slice.getLength());
  }

  /**
   * Given a hex string reverses it as a byte array.  String length must be even.
   *
   * @param hexString Hex string.
   * @return String in byte order reverse.
   */
  public static String byteOrderReverse(String hexString) {
    // Odd length returns null rather than throwing. Hex digit pairs are reversed, not single
    // characters: "a1b2c3" gives "c3b2a1".
    if (hexString.length() % 2 != 0) return null;
    StringBuilder sb = new StringBuilder(hexString.length());
    for (int i = hexString.length(); i > 0; i -= 2) {
      sb.append(hexString, i - 2, i);
    }
    return sb.toString();
  }

  /**
   * An empty string returns true, and a "0x" prefix is not accepted.
   */
  public static boolean isHex(String text) {
    for (int i = 0; i < text.length(); i++) {
      if (!isHex(text.charAt(i))) {
        return false;
      }
    }
    return true;
  }

  private static boolean isHex(char c) {
    return HEX_CHARS.indexOf(c) != -1;
  }

  /**
   * Convert a byte array to a hex string of lowercase hex digits 0-9a-f.
   *
   * @param bytes Bytes to be converted to a hex string.
   * @return Bytes in lowercase hexadecimal format.
   */
  public static String toHex(byte[] bytes) {
    StringBuilder s = new StringBuilder(bytes.length * 2);
    for (byte b : bytes) {
      // A shift on a byte sign-extends, so the mask is needed. For example, 0xA7 gives 'a' then
      // '7'.
      s.append(hexNibble((b >> 4) & 0x0f));
      s.append(hexNibble(b & 0x0f));
    }
    return s.toString();
  }

  /**
   * Convert a nibble (0-15) to a hexadecimal character.
   *
   * @param v Value to convert to hex digit.
   * @return Hexadecimal character corresponding to the value.
   */
  public static char hexNibble(int v) {
    // Only valid for 0-15; larger values give non-hex letters (16 gives 'g').
    return (char) (v < 10 ? v + '0' : (v + 'a' - 10));
  }

  public static boolean areEqual(String str1, String str2) {
    return str1 == null ? str2 == null : str1.equals(str2);
  }

  /**
   * Return true iff the given string is null, empty or whitespace only
   *
   * @param s String to check
   * @return true iff null or empty or whitespace only
   */
  public static boolean isEmpty(String s) {
    // trim() removes every character up to U+0020, so whitespace-only input counts as empty.
    return s == null || s.trim().isEmpty();
  }

  public static boolean isAscii(String text) {
    for (int i = 0; i < text.length(); i++) {
      // Checks for 7-bit ASCII; any char above 127 fails, and an empty string passes.
      if (text.charAt(i) > 127) {
        return false;
      }
    }
    return true;
  }

  /**
   * Return true iff the given string is not null and contains at least one non-whitespace character
   *
   * @param str String to check
   * @return true iff not null and contains a non-whitespace character
   */
  public static boolean isNotEmpty(String str) {
    return !isEmpty(str);
  }

  public static String defaultIfEmpty(String str, String defaultValue) {
    return isEmpty(str) ? defaultValue : str;
  }

  public static String trimToNull(String s) {
    return isEmpty(s) ? null : s.trim();
  }

  public static String trimToEmpty(String str) {
    str = trimToNull(str);
    return str == null ? "" : str;
  }

  /**
   * Expects at least 10 characters, and shorter input throws StringIndexOutOfBoundsException.
   * Everything from index 10 on goes into the last group, so "aabbccddeeff" gives
   * "aa:bb:cc:dd:ee:ff".
   */
  public static String formatMacAddress(String mac) {
    return new StringBuilder(mac.substring(0, 2)).append(":")
        .append(mac.substring(2, 4)).append(":")
        .append(mac.substring(4, 6)).append(":")
        .append(mac.substring(6, 8)).append(":")
        .append(mac.substring(8, 10)).append(":")
        .append(mac.substring(10))
        .toString();
  }

  public static boolean equalsOneOf(String str, String... strings) {
    for (String candidate : strings) {
      // Candidates must not be null. A null str never matches, because equals(null) is false.
      if (candidate.equals(str)) return true;
    }
    return false;
  }

  public static boolean equalsOneOfIgnoreCase(String str, String... strings) {
    for (String candidate : strings) {
      if (candidate.equalsIgnoreCase(str)) return true;
    }
    return false;
  }

  /**
   * @param fmt        Format string to apply to values (may be null to just use toString()).
   * @param sep        String to insert between each pair of values.
   * @param lastSep    String to insert between the last pair of values.  Must not be null.
   * @param wrapPrefix Prefix to apply to each value.
   * @param wrapSuffix Suffix to apply to each value.
   * @param values     Collection of values to list.
   * @return Resulting string.
   */
  public static String listC(String fmt, String sep, String lastSep, String wrapPrefix, String wrapSuffix,
                              Collection<?> values) {
    if (values == null) return "";
    StringBuffer str = new StringBuffer();
    int i = 0;
    for (Object v : values) {
      // i is incremented before the comparison, so it equals size() exactly at the last element.
      // For example, [a, b, c] with sep ", " and lastSep " and " gives "a, b and c".
      if (i++ > 0) str.append(i == values.size() ? lastSep : sep);
      str.append(wrapPrefix);
      // A null value still gets its prefix and suffix, so with wrap "\"" it appears as "".
      if (v != null) str.append(fmt == null ? v : String.format(fmt, v));
      str.append(wrapSuffix);
    }
    return str.toString();
  }

  /**
   * @param sep        String to insert between each pair of values.
   * @param lastSep    String to insert between the last pair of values.  Must not be null.
   * @param wrapPrefix Prefix to apply to each value.
   * @param wrapSuffix Suffix to apply to each value.
   * @param values     Collection of values to list.
   * @return Resulting string.
   */
  public static String listC(String sep, String lastSep, String wrapPrefix, String wrapSuffix, Collection<?> values) {
    return listC(null, sep, lastSep, wrapPrefix, wrapSuffix, values);
  }

  /**
   * @param sep        String to insert between each pair of values.
   * @param lastSep    String to insert between the last pair of values.  Must not be null.
   * @param wrap       Prefix and Suffix to apply to each value.
   * @param values     Collection of values to list.
   * @return Resulting string.
   */
  public static String listC(String sep, String lastSep, String wrap, Collection<?> values) {
    return listC(sep, lastSep, wrap, wrap, values);
  }

  /**
   * @param fmt        Format string to apply to values (may be null to just use toString()).
   * @param sep        String to insert between each pair of values.
   * @param lastSep    String to insert between the last pair of values.  Must not be null.
   * @param wrapPrefix Prefix to apply to each value.
   * @param wrapSuffix Suffix to apply to each value.
   * @param values     Array of values to list.
   * @return Resulting string.
   */
  public static String listA(String fmt, String sep, String lastSep, String wrapPrefix, String wrapSuffix,
                              Object[] values) {
    // A null array is listed as empty, giving "".
    return listC(fmt, sep, lastSep, wrapPrefix, wrapSuffix, values == null ? Collections.emptyList() : Arrays.asList(values));
  }

  /**
   * @param sep        String to insert between each pair of values.
   * @param lastSep    String to insert between the last pair of values.  Must not be null.
   * @param wrapPrefix Prefix to apply to each value.
   * @param wrapSuffix Suffix to apply to each value.
   * @param values     Array to list.
   * @return Resulting string.
   */
  public static String listA(String sep, String lastSep, String wrapPrefix, String wrapSuffix, Object[] values) {
    return listC(sep, lastSep, wrapPrefix, wrapSuffix, values == null ? Collections.emptyList() : Arrays.asList(values));
  }

  /**
   * @param sep        String to insert between each pair of values.
   * @param lastSep    String to insert between the last pair of values.  Must not be null.
   * @param wrap       Prefix and Suffix to apply to each value.
   * @param values     Array to list.
   * @return Resulting string.
   */
  public static String listA(String sep, String lastSep, String wrap, Object[] values) {
    return listA(sep, lastSep, wrap, wrap, values);
  }

  /**
   * @param sep        String to insert between each pair of values.
   * @param lastSep    String to insert between the last pair of values.  Must not be null.
   * @param wrapPrefix Prefix to apply to each value.
   * @param wrapSuffix Suffix to apply to each value.
   * @param values     Variadic array of values to list.
   * @return Resulting string.
   */
  public static String listV(String sep, String lastSep, String wrapPrefix, String wrapSuffix, Object... values) {
    return listA(sep, lastSep, wrapPrefix, wrapSuffix, values);
  }

  public static String cList(Object[] values) {
    return listA(", ", ", ", "", values);
  }

  public static String cqList(Object[] values) {
    return listA(", ", ", ", "\"", values);
  }

  public static String cqList(Collection<?> values) {
    return listC(", ", ", ", "\"", values);
  }

  public static String cnsList(Collection<?> values) {
    return listC(",", ",", "", values);
  }

  public static String spList(Collection<?> values) {
    return listC(" ", " ", "", values);
  }

  public static boolean areEqualIgnoringCase(String str1, String str2) {
    // Two nulls are equal; a null and a non-null are not.
    if (str1 == null) return str2 == null;
    return str1.equalsIgnoreCase(str2);
  }

  public static byte[] base64toByteArray(String base64) throws IllegalArgumentException {
    // Uses the basic Base64 alphabet, so URL-safe characters and line breaks are rejected with
    // IllegalArgumentException. A non-ASCII character becomes '?' when encoded to ASCII, and is
    // rejected the same way.
    return Base64.getDecoder().decode(base64.getBytes(ASCII));
  }
}
