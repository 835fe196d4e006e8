package com.albenex.pss.discovery.leds;

public class RGBLedAnimation{
	
	/* Each RGB LED gets its own sequence of values separated by commas (,):
- -> for off
* -> for on
f1-f8 -> for fading
O for Orange LED
	*/
	private RGBLedPattern pattern;
	
    private int current;
    private int limit;
    private String[] values;
	
	
	public RGBLedAnimation(RGBLedPattern pattern){
		this.pattern = pattern;
		// One token per tick; nextByte returns the token as written, such as "f3" or "O", and
		// wraps after the last.
		this.values = pattern.sequence.split(",");
		this.limit = values.length;
	}
	
	public RGBLedPattern getRGBPattern(){
		return pattern;
	}
	
	public String nextByte(){
		if(current == limit){
			current = 0;
		}
		return values[current++];
	}
	
	public static enum RGBLedPattern {
		
		//@formatter:off
		/*
		 * String constants, comma separated string of values for each short time frame, can be 
		 * any number of values for the length of the pattern.
		 */
		
		off      		("-"),
		on				("*"),
		blink			("*,*,*,*,*,*,*,*,*,*,-,-,-,-,-,-,-,-,-,-"),
		fade		    ("-,f1,f2,f3,f4,f5,f6,f7,f8,*,*,f8,f7,f6,f5,f4,f3,f2,f1,-"),
		orange_g 		("O"),
		blink_orange_g	("O,O,O,O,O,O,O,O,O,O,-,-,-,-,-,-,-,-,-,-"),
		orange_green_swap	("O,O,O,O,O,O,O,O,O,O,*,*,*,*,*,*,*,*,*,*");
		
		//@formatter:on
		
		private String sequence;
		
		private RGBLedPattern(String sequence) {
			// Counts characters including commas, not tokens: blink has 20 tokens but 39
			// characters.
			assert (sequence.length() <= Long.SIZE);
			this.sequence = sequence;
		}
	}
}
