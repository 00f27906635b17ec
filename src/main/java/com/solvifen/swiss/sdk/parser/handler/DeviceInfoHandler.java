/*
 * Decodes a 60-byte version report into the shared DeviceInfo and then posts 30000 with the id in
 * arg1. It reads a product id and six 2-byte version fields at fixed offsets spaced six bytes
 * apart. Other packet lengths, or a null DeviceInfo, leave everything unchanged. It always returns
 * null.
 */
package com.solvifen.swiss.sdk.parser.handler;

import android.os.Handler;
import android.os.Message;

import com.solvifen.swiss.device.DeviceInfo;
import com.solvifen.swiss.sdk.product.ProductNames;
import com.solvifen.swiss.sdk.util.ByteUtils;
import com.solvifen.swiss.sdk.parser.FrameHandler;
import com.solvifen.swiss.sdk.parser.PacketParser;

public class DeviceInfoHandler implements FrameHandler {

    private DeviceInfo deviceInfo;
    private Handler handler;
    private int id = -1;

    public DeviceInfoHandler(DeviceInfo deviceInfo,Handler handler,int id){
        this.deviceInfo = deviceInfo;
        this.handler = handler;
        this.id = id;
    }

    @Override
    public byte[] parseFrames(byte[] packetBytes, PacketParser packetParam) {
        // Only an exact packetLen of 60 is decoded; the highest offset read, 58, lies inside that
        // length.
        if (deviceInfo!=null&&60 == packetParam.packetLen) {
            int productIntBits = ByteUtils.readInt(packetBytes, 21, 22);
            deviceInfo.setProductName(ProductNames.getProductName(productIntBits));
            int appIntBits = ByteUtils.readInt(packetBytes, 27, 28);
            // Masks to 16 bits before the short cast; toVersionString then turns, e.g., 0x1203
            // into "1.2.3".
            deviceInfo.setAppVersion(ByteUtils.toVersionString((short) (appIntBits & 0xffff)));
            int syncAppIntBits = ByteUtils.readInt(packetBytes, 33, 34);
            deviceInfo.setSyncAppVersion(ByteUtils.toVersionString((short) (syncAppIntBits & 0xffff)));
            int bleIntBits = ByteUtils.readInt(packetBytes, 39, 40);
            deviceInfo.setBleVersion(ByteUtils.toVersionString((short) (bleIntBits & 0xffff)));
            int asrIntBits = ByteUtils.readInt(packetBytes, 45, 46);
            deviceInfo.setAsrVersion(ByteUtils.toVersionString((short) (asrIntBits & 0xffff)));
            int algIntBits = ByteUtils.readInt(packetBytes, 51, 52);
            deviceInfo.setAlgVersion(ByteUtils.toVersionString((short) (algIntBits & 0xffff)));
            int bootloaderIntBits = ByteUtils.readInt(packetBytes, 57, 58);
            deviceInfo.setBootloaderVersion(ByteUtils.toVersionString((short) (bootloaderIntBits & 0xffff)));
            //发送版本消息
            Message message = new Message();
            message.what = 30000;
            message.arg1 = id;
            // Sent only after all fields are stored, so receivers of 30000 can read the updated
            // DeviceInfo.
            handler.sendMessage(message);
        }
        return null;
    }
}
