/*
 * Plays a fixed on/off LED pattern one step per call. The constructor turns the pattern's binary
 * string into a bit set, and next returns one bit at a time, wrapping back to the start after as
 * many steps as the string has characters.
 */
package com.albenex.pss.discovery.leds;

import java.util.BitSet;

public class LedAnimation {
  
  private LedPattern pattern;
  private BitSet     bits;
  private int        current;
  private int        limit;
  
  public LedAnimation(LedPattern pattern) {
    this.pattern = pattern;
    limit = pattern.sequence.length();
    // Long.parseLong makes the last character the lowest bit, so playback runs right to left. For
    // example, off_blink_on gives true first and then forty falses, and fast_blink "10" gives
    // false and then true.
    bits = BitSet.valueOf(new long[] { Long.parseLong(pattern.sequence, 2) });
  }
  
  public LedPattern getPattern() {
    return pattern;
  }
  
  public boolean next() {
    if (current == limit) {
      current = 0;
    }
    return bits.get(current++);
  }
  
  public static enum LedPattern {
    
    //@formatter:off
    
    on      ("1"),
    off     ("0"),
    fast_blink ("10"),
    slow_blink ("11111111111111110000000000000000"),
    off_blink_on ("00000000000000000000000000000000000000001"),
    
    single_blink       ("111111111111111100001111111111111111"),
    
    double_blink       ("11111111111111110000111100001111111111111111"),
    
    triple_blink       ("1111111111111111000011110000111100001111111111111111"),

    quadruple_blink("111111111111111100001111000011110000111100001111111111111111"),
    
    off_double_blink("00000000000000001111000011110000000000000000");
    
    //@formatter:on
    
    private String sequence;
    
    private LedPattern(String sequence) {
      assert (sequence.length() <= Long.SIZE);
      this.sequence = sequence;
    }
  }
}
