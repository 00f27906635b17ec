/*
 * Scene presets whose codes are built from four ToggleState values each through
 * BroadcastUtils.packBits4, except REVERT, which uses the fixed code 0x6b. There is no lookup from
 * code back to preset, only getValue.
 */
package com.solvifen.swiss.config;

import com.solvifen.swiss.sdk.protocol.command.ToggleState;
import com.solvifen.swiss.sdk.util.BroadcastUtils;

public enum SceneMode {

	/**
	 * Each _CLOSE/_OPEN pair below passes the same first three ToggleState arguments and differs
	 * only in the fourth.
	 */
	NORMAL_CLOSE(BroadcastUtils.packBits4(ToggleState.CLOSE, ToggleState.CLOSE, ToggleState.FOURTH, ToggleState.CLOSE)),
	NORMAL_OPEN(BroadcastUtils.packBits4(ToggleState.CLOSE, ToggleState.CLOSE, ToggleState.FOURTH, ToggleState.OPEN)),
	DRY_CLOSE(BroadcastUtils.packBits4(ToggleState.OPEN, ToggleState.CLOSE, ToggleState.THIRD, ToggleState.CLOSE)),
	DRY_OPEN(BroadcastUtils.packBits4(ToggleState.OPEN, ToggleState.CLOSE, ToggleState.THIRD, ToggleState.OPEN)),
	SING_ALONG_CLOSE(BroadcastUtils.packBits4(ToggleState.CLOSE, ToggleState.CLOSE, ToggleState.CLOSE, ToggleState.CLOSE)),
	SING_ALONG_OPEN(BroadcastUtils.packBits4(ToggleState.CLOSE, ToggleState.CLOSE, ToggleState.CLOSE, ToggleState.OPEN)),
	CANTATA_CLOSE(BroadcastUtils.packBits4(ToggleState.CLOSE, ToggleState.CLOSE, ToggleState.THIRD, ToggleState.CLOSE)),
	CANTATA_OPEN(BroadcastUtils.packBits4(ToggleState.CLOSE, ToggleState.CLOSE, ToggleState.THIRD, ToggleState.OPEN)),
	THIRD_MODE(BroadcastUtils.packBits4(ToggleState.OPEN, ToggleState.OPEN, ToggleState.THIRD, ToggleState.OPEN)),
	DEVOCAL_OPEN(BroadcastUtils.packBits4(ToggleState.OPEN,ToggleState.CLOSE,ToggleState.OPEN,ToggleState.OPEN)),
	REVERT(0X6b);
	/**
	 * The initializer runs before the constructor body, so every constant ends up with the value
	 * passed to it.
	 */
	private int value = 0;
	
	private SceneMode(int value){
		this.value = value;
	}

	public int getValue(){
		return value;
	}
}
