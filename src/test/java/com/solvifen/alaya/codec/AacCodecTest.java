/*
 * Encodes one second of a generated stereo tone at 48 kHz to AAC, fed in uneven chunks. The output
 * is then walked as ADTS frames and each frame is decoded. Finally the test checks the frame count
 * and the frequency of the decoded tone.
 */
package com.solvifen.alaya.codec;

import static org.junit.Assert.assertEquals;

import com.solvifen.recorder.Tone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/** AacCodec over FdkAacCoder (its natives through the ffmpeg stand-in): PCM to ADTS and back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AacCodecTest {
    @Test
    public void toneEncodesToAdtsAndDecodesBack() throws Exception {
        AacCodec encoder = new AacCodec();
        // Init returns 1 on success, as the assertion expects; decoder init is checked the same
        // way.
        assertEquals(1, encoder.initEncoder(48000, 2, 128000, 2));
        byte[] pcm = Tone.pcm(1000, 48000, 2, 1000);
        ByteArrayOutputStream aac = new ByteArrayOutputStream();
        // odd-sized chunks: AacCodec stages them into 4096-byte blocks
        for (int i = 0; i < pcm.length; i += 3000) {
            byte[] out = encoder.encode(Arrays.copyOfRange(pcm, i, Math.min(pcm.length, i + 3000)));
            // A null result means the chunk was only staged and no complete frame is ready yet.
            if (out != null) aac.write(out);
        }
        encoder.stopEncoder();

        byte[] a = aac.toByteArray();
        AacCodec decoder = new AacCodec();
        assertEquals(1, decoder.initDecoder());
        ByteArrayOutputStream decoded = new ByteArrayOutputStream();
        int frames = 0;
        // The loop needs a full 7-byte header left; len is the ADTS frame length, which counts the
        // header, so each slice is one whole frame and i jumps to the next.
        for (int i = 0; i + 7 <= a.length; frames++) {
            // 0xFFF1 is the 12-bit ADTS sync word followed by the MPEG-4 and no-CRC bits, which is
            // why each header is 7 bytes.
            assertEquals(0xFFF1, ((a[i] & 0xFF) << 8) | (a[i + 1] & 0xFF));
            // The 13-bit length spans the low 2 bits of byte 3, all of byte 4 and the top 3 bits
            // of byte 5.
            int len = ((a[i + 3] & 3) << 11) | ((a[i + 4] & 0xFF) << 3) | ((a[i + 5] & 0xE0) >> 5);
            decoded.write(decoder.decodeFrame(Arrays.copyOfRange(a, i, i + len), len));
            i += len;
        }
        decoder.stopDecoder();
        // 1 s = 46.875 frames of 1024 samples; the encoder holds back its last two
        assertEquals(44, frames);
        // The decoded audio must measure 1000 Hz, within 10 Hz.
        assertEquals(1000, Tone.frequency(decoded.toByteArray(), 48000, 2, 0), 10);
    }
}
