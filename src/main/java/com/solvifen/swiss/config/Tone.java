/*
 * Five tone presets coded 0 to 4, with lookup both ways.
 */
package com.solvifen.swiss.config;

public enum Tone {
	NORMAL(0), LOW(1), HIGH(2), CLEAR(3), SOFT(4);
	private int value;
	private Tone(int value){
		this.value = value;
	}
	public int getValue(){
		return value;
	}
	/**
	 * Codes outside 0..4 fall back to NORMAL rather than null.
	 */
	public static Tone fromValue(int value){
		switch (value){
			case 0:
				return NORMAL;
			case 1:
				return LOW;
			case 2:
				return HIGH;
			case 3:
				return CLEAR;
			case 4:
				return SOFT;
			default:
				return NORMAL;
		}
	}
}
