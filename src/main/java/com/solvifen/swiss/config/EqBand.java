/*
 * Six equalizer bands numbered 0 to 5 (BAND_MASTER_G is 0), with lookup both ways.
 */
package com.solvifen.swiss.config;

public enum EqBand {
	BAND_MASTER_G(0),BAND1_G(1),BAND2_G(2),BAND3_G(3),BAND4_G(4),BAND5_G(5);
	private int value;
	private EqBand(int value){
		this.value = value;
	}
	public int getValue(){
		return value;
	}
	/**
	 * Instance method; the receiver is ignored, and any number outside 0..5 gives BAND_MASTER_G.
	 */
	public EqBand fromValue(int value){
		switch (value){
			case 0:	return BAND_MASTER_G;
			case 1: return BAND1_G;
			case 2: return BAND2_G;
			case 3: return BAND3_G;
			case 4: return BAND4_G;
			case 5: return BAND5_G;
			default: return BAND_MASTER_G;
		}
	}
}
