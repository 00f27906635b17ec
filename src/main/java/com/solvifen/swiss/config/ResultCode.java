/*
 * Result codes with small positive values, plus a decoder that maps signed status numbers onto
 * them; the decoded number and the constant's stored value differ.
 */
package com.solvifen.swiss.config;

public enum ResultCode {
    SUCCESS(0),
    NO_FILE(0x01),
    IO_ERROR(0x02),
    FAIL(0x03),
    STATE_ERROR(0x04),
    NO_SUPPORT(0x05),
    TIME_OUT(0x06),
    OTA_LENGTH_ERROR(0x07),
    OTA_CHECKSUM_ERROR(0x08),
    OTA_INVALID_PTR_ERROR(0x09),
    OTA_FLASH_OPEN_ERROR(0x0a),
    OTA_FLASH_WRITE_ERROR(0x0b),
    OTA_LENGTH_OVERFLOW(0x0c),
    OTA_FLASH_CLAIM_ERROR(0x0d),
    OTA_FLASH_INVALID_LEN(0x0e),
    OTA_UNKNOWN_ERROR(0x0f);

    /**
     * Returned by getValue; fromValue does not read it.
     */
    private int value;

    private ResultCode(int value) {
        this.value = value;
    }
    // Device status bytes arrive sign-extended
    public static ResultCode fromValue(int value){
        // Example: status byte 0xFE read as a Java byte is -2 and stays -2 when widened to int,
        // giving OTA_CHECKSUM_ERROR, whose getValue is 8. The value -16 and anything unlisted give
        // OTA_UNKNOWN_ERROR; NO_FILE through TIME_OUT are never returned here.
        switch (value){
            case -32:
                return ResultCode.SUCCESS;
            case -16:
                return ResultCode.OTA_UNKNOWN_ERROR;
            case -1:
                return ResultCode.OTA_LENGTH_ERROR;
            case -2:
                return ResultCode.OTA_CHECKSUM_ERROR;
            case -3:
                return ResultCode.OTA_INVALID_PTR_ERROR;
            case -4:
                return ResultCode.OTA_FLASH_OPEN_ERROR;
            case -5:
                return ResultCode.OTA_FLASH_WRITE_ERROR;
            case -6:
                return ResultCode.OTA_LENGTH_OVERFLOW;
            case -7:
                return ResultCode.OTA_FLASH_CLAIM_ERROR;
            case -8:
                return ResultCode.OTA_FLASH_INVALID_LEN;
            default:
                return ResultCode.OTA_UNKNOWN_ERROR;
        }
    }

    public int getValue() {
        return value;
    }
}
