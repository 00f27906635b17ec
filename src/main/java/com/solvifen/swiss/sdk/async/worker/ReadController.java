/*
 * Start and stop contract taking a bitrate and a device index.
 */
package com.solvifen.swiss.sdk.async.worker;

import com.solvifen.swiss.config.BitRate;

public interface ReadController {
    void startReading(BitRate bitrate, int deviceIndex);
    void stopReading(BitRate bitrate, int deviceIndex);
}
