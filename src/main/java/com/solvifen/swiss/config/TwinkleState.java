/*
 * Two twinkle states coded 0 and 1, with lookup both ways.
 */
package com.solvifen.swiss.config;

public enum TwinkleState {
	TWINKLE_0(0),TWINKLE_1(1);
	private int value;
	private TwinkleState(int value){
		this.value = value;
	}
	
	/**
	 * Any code other than 1 gives TWINKLE_0.
	 */
	public static TwinkleState fromValue(int value){
		switch (value) {
		case 0x00:
			return TWINKLE_0;
		case 0x01:
			return TWINKLE_1;
		default:
			return TWINKLE_0;
		}
	}
	
	public int getValue(){
		return value;
	}

}
