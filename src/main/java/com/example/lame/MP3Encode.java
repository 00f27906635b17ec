/*
 * Wraps one jump3r LAME encoder kept in static fields, so only one MP3 stream can be encoded at a
 * time. init wires the encoder's modules, sets the format and stores the encoder. After that,
 * encode is called for each block of samples, flush is called once at the end for the buffered
 * frames, and close releases the encoder. Before init or after close, encode and flush return -1.
 */
package com.example.lame;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

/**
 * LAME MP3 encoder (one at a time) on jump3r, the Java port of LAME. Samples are 16-bit, one
 * array per channel.
 */
public class MP3Encode {
    private static Lame lame;
    private static LameGlobalFlags flags;

    public static void init(int inSampleRate, int channels, int outSampleRate, int bitRate, int quality) {
        Lame l = new Lame();
        GainAnalysis ga = new GainAnalysis();
        BitStream bs = new BitStream();
        Presets p = new Presets();
        QuantizePVT qupvt = new QuantizePVT();
        Quantize qu = new Quantize();
        VBRTag vbr = new VBRTag();
        Version ver = new Version();
        ID3Tag id3 = new ID3Tag();
        Reservoir rv = new Reservoir();
        Takehiro tak = new Takehiro();
        MPGLib mpg = new MPGLib();
        Interface intf = new Interface();
        Common common = new Common();
        // The modules reference one another, so each gets its collaborators before lame_init is
        // called.
        l.setModules(ga, bs, p, qupvt, qu, vbr, ver, id3, mpg);
        bs.setModules(ga, mpg, ver, vbr);
        id3.setModules(bs, ver);
        p.setModules(l);
        qu.setModules(bs, rv, qupvt, tak);
        qupvt.setModules(tak, rv, l.enc.psy);
        rv.setModules(bs);
        tak.setModules(qupvt);
        vbr.setModules(l, bs, ver);
        mpg.setModules(intf, common);
        intf.setModules(vbr, common);

        LameGlobalFlags f = l.lame_init();
        f.num_channels = channels;
        f.in_samplerate = inSampleRate;
        f.out_samplerate = outSampleRate;
        f.brate = bitRate;
        f.quality = quality;
        // The ID3 tag state is set up, but the encoder does not write a tag on its own.
        id3.id3tag_init(f);
        f.write_id3tag_automatic = false;
        // This call must follow the field assignments, because it derives the encoder's internal
        // settings from them.
        l.lame_init_params(f);
        lame = l;
        flags = f;
    }

    /**
     * Returns the count of MP3 bytes written to mp3buf (0 while LAME is still filling a frame).
     */
    public static int encode(short[] bufferLeft, short[] bufferRight, int samples, byte[] mp3buf) {
        if (lame == null) return -1;
        int[] left = new int[samples];
        int[] right = new int[samples];
        for (int i = 0; i < samples; i++) {
            // jump3r takes 32-bit samples
            left[i] = bufferLeft[i] << 16;
            right[i] = bufferRight[i] << 16;
        }
        // Returns a byte count; negative results are LAME error codes.
        return lame.lame_encode_buffer_int(flags, left, right, samples, mp3buf, 0, mp3buf.length);
    }

    public static int flush(byte[] mp3buf) {
        if (lame == null) return -1;
        return lame.lame_encode_flush(flags, mp3buf, 0, mp3buf.length);
    }

    public static void close() {
        // The fields are also cleared, so later calls return -1 until init runs again.
        if (lame != null) lame.lame_close(flags);
        lame = null;
        flags = null;
    }
}
