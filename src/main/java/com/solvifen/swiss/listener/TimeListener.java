package com.solvifen.swiss.listener;

import com.solvifen.swiss.config.ResultCode;

/**
 * Callback for current and total time updates and for device information results.
 */
public interface TimeListener {
    void onTimeUpdate(long current, long total);

    void onDeviceInfo(ResultCode info);
}
