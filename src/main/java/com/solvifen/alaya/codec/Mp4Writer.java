package com.solvifen.alaya.codec;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.a.e.d.d;
import org.a.e.d.g;
import org.a.e.u;
import org.a.e.y;
import org.a.f.b.c.c;
import org.a.f.b.f;
import org.a.f.b.j;

public class Mp4Writer extends org.a.b.a.b {
    private y movie;
    private c muxer;
    private org.a.f.b.c.b videoTrack;
    private ByteBuffer outputBuffer;
    private org.a.d.c.c encoder;
    private org.a.i.g frameConverter;
    private g picture;
    private ArrayList<ByteBuffer> parameterNals;
    private ArrayList<ByteBuffer> frameNals;
    private int frameIndex;
    private int timeScale = 1;

    /**
     * Frames must be passed in display order; frameIndex is the only per-frame counter.
     */
    public Mp4Writer(File out) throws Exception {
        super(out);

        this.movie = u.ah(out);
        this.muxer = new c(movie, org.a.f.b.a.MP4);

        this.videoTrack = this.muxer.a(j.VIDEO, timeScale);

        this.outputBuffer = ByteBuffer.allocate(12441600);

        this.encoder = new org.a.d.c.c();
        this.frameConverter = org.a.i.b.a(d.ekL, encoder.asc()[0]);

        this.parameterNals = new ArrayList<>();
        this.frameNals = new ArrayList<>();
    }

    @Override
    public void a(g frame) throws IOException {
        // Created only on the first frame, from that frame's width and height, and reused for all
        // later frames.
        if (this.picture == null) {
            this.picture = g.a(frame.getWidth(), frame.getHeight(), this.encoder.asc()[0]);
        }

        this.frameConverter.c(frame, this.picture);
        ((Buffer) this.outputBuffer).clear();
        ByteBuffer result = this.encoder.a(this.picture, this.outputBuffer);

        // Refilled for every frame, so after the last frame they hold only that frame's NAL units,
        // which finish() uses.
        parameterNals.clear();
        frameNals.clear();

        org.a.d.c.d.a(result, parameterNals, frameNals);
        org.a.d.c.d.t(result);
        this.videoTrack.b(new f(result, frameIndex, this.timeScale, 1L, frameIndex, true, null, frameIndex, 0));
        // Starts at 0 and rises by one per written frame.
        frameIndex++;
    }

    @Override
    public void finish() throws IOException {
        videoTrack.b(org.a.d.c.d.b(parameterNals, frameNals, 4));
        muxer.writeHeader();
        u.c(movie);
    }

}
