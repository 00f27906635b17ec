package com.solvifen.swiss.sdk.async.worker;

import com.solvifen.swiss.config.BitRate;

public interface ReadController {
    void startReading(BitRate bitrate, int portId);
    void stopReading(BitRate bitrate, int portId);
}
