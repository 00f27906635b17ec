/*
 * LED modes tied to codes 0x12 to 0x15, with a static code-to-mode lookup.
 */
package com.solvifen.swiss.config;

public enum LedMode {
	INVALID(0x12),CLOSE(0x13),TWINKLE(0x14),BREATHING(0x15);
	private int value;
	private LedMode(int value){
		this.value = value;
	}
	public int getValue() {
		return value;
	}
	/**
	 * Unknown codes give INVALID, the same result as 0x12.
	 */
	public static LedMode fromValue(int value){
		switch (value){
			case 0x12:
				return INVALID ;
			case 0x13:
				return CLOSE;
			case 0x14:
				return TWINKLE;
			case 0x15:
				return BREATHING;
			default:
				return INVALID;
		}
	}
}
