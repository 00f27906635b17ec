package com.torbelio.cameraview.engine.offset;

import com.torbelio.cameraview.controls.CameraFacing;

/**
 * Clockwise angles of the sensor, the display and the device from the natural orientation, and
 * the offsets between any two of them.
 */
public class Angles {
    private CameraFacing facing = CameraFacing.BACK_NORMAL;
    private int sensorOffset;
    private int displayOffset;
    private int deviceOrientation;

    public void setSensorOffset(CameraFacing facing, int offset) {
        this.facing = facing;
        this.sensorOffset = offset;
    }

    public void setDisplayOffset(int offset) {
        displayOffset = offset;
    }

    public void setDeviceOrientation(int orientation) {
        deviceOrientation = orientation;
    }

    private int fromBase(Reference to) {
        switch (to) {
            case SENSOR:
                return sensorOffset;
            case VIEW:
                return displayOffset;
            case OUTPUT:
                return deviceOrientation;
            default:
                return 0;
        }
    }

    /** The angle that turns from into to, in 0..359. */
    public int offset(Reference from, Reference to, Axis axis) {
        int offset = ((fromBase(to) - fromBase(from)) % 360 + 360) % 360;
        if (axis == Axis.RELATIVE_TO_SENSOR && facing == CameraFacing.FRONT) {
            offset = (360 - offset) % 360;
        }
        return offset;
    }

    /** True when the two frames are a quarter turn apart, so width and height swap. */
    public boolean flip(Reference from, Reference to) {
        return offset(from, to, Axis.ABSOLUTE) % 180 != 0;
    }
}
