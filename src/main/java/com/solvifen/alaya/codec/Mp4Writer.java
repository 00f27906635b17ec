/*
 * Encodes RGB Picture frames to H.264 with jcodec and muxes them into one video track of an MP4
 * file. encodeNativeFrame converts each frame into the encoder's colour space and encodes it into
 * a reused buffer. It then strips the parameter-set NAL units into two lists and adds the rest as
 * a key frame. finish must run once after the last frame: it builds the sample entry from the
 * lists that frame filled, writes the header and closes the file.
 */
package com.solvifen.alaya.codec;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.jcodec.api.android.SequenceEncoder;
import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.NIOUtils;
import org.jcodec.common.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.Brand;
import org.jcodec.containers.mp4.MP4Packet;
import org.jcodec.containers.mp4.TrackType;
import org.jcodec.containers.mp4.muxer.FramesMP4MuxerTrack;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.scale.ColorUtil;
import org.jcodec.scale.Transform;

public class Mp4Writer extends SequenceEncoder {
    private SeekableByteChannel movie;
    private MP4Muxer muxer;
    private FramesMP4MuxerTrack videoTrack;
    private ByteBuffer outputBuffer;
    private H264Encoder encoder;
    private Transform frameConverter;
    private Picture picture;
    private ArrayList<ByteBuffer> parameterNals;
    private ArrayList<ByteBuffer> frameNals;
    private int frameIndex;
    private int timeScale = 1;

    public Mp4Writer(File out) throws Exception {
        super(out);

        this.movie = NIOUtils.writableFileChannel(out);
        this.muxer = new MP4Muxer(movie, Brand.MP4);

        // With time scale 1 and each packet lasting 1 unit, every frame spans one second: frames
        // 0, 1 and 2 sit at 0 s, 1 s and 2 s.
        this.videoTrack = this.muxer.addTrack(TrackType.VIDEO, timeScale);

        this.outputBuffer = ByteBuffer.allocate(12441600);

        this.encoder = new H264Encoder();
        this.frameConverter = ColorUtil.getTransform(ColorSpace.RGB, encoder.getSupportedColorSpaces()[0]);

        this.parameterNals = new ArrayList<>();
        this.frameNals = new ArrayList<>();
    }

    @Override
    public void encodeNativeFrame(Picture frame) throws IOException {
        // The picture is created from the first frame only, so later frames are converted into a
        // picture of the first frame's size.
        if (this.picture == null) {
            this.picture = Picture.create(frame.getWidth(), frame.getHeight(), this.encoder.getSupportedColorSpaces()[0]);
        }

        this.frameConverter.transform(frame, this.picture);
        ((Buffer) this.outputBuffer).clear();
        ByteBuffer result = this.encoder.encodeFrame(this.picture, this.outputBuffer);

        parameterNals.clear();
        frameNals.clear();

        // wipePS moves the parameter-set NAL units out of result into the two lists. The lists are
        // cleared for each frame, so finish sees only the last frame's sets.
        H264Utils.wipePS(result, parameterNals, frameNals);
        // Start codes are replaced with length prefixes, matching the 4-byte NAL length that
        // finish passes to the sample entry.
        H264Utils.encodeMOVPacket(result);
        this.videoTrack.addFrame(new MP4Packet(result, frameIndex, this.timeScale, 1L, frameIndex, true, null, frameIndex, 0));
        frameIndex++;
    }

    @Override
    public void finish() throws IOException {
        videoTrack.addSampleEntry(H264Utils.createMOVSampleEntry(parameterNals, frameNals, 4));
        muxer.writeHeader();
        NIOUtils.closeQuietly(movie);
    }

}
