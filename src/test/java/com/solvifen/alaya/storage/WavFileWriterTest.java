package com.solvifen.alaya.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solvifen.alaya.reader.WavFileReader;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WavFileWriterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writtenSamplesReadBackWithTheirFormat() throws Exception {
        File file = tmp.newFile("tone.wav");
        byte[] pcm = new byte[48000 * 2 * 2];
        for (int i = 0; i < pcm.length; i++) pcm[i] = (byte) (i * 7);
        WavFileWriter writer = new WavFileWriter(file, 2, 48000);
        writer.write(pcm);
        writer.stop();

        WavFileReader reader = new WavFileReader();
        assertTrue(reader.openFile(file.getPath()));
        assertEquals(2, reader.getChannels());
        assertEquals(48000, reader.getSampleRate());
        assertEquals(1000, reader.getDuration());
        byte[] back = new byte[pcm.length];
        assertEquals(pcm.length, reader.read(back));
        assertArrayEquals(pcm, back);
        assertEquals(-1, reader.read(new byte[4]));
        reader.close();
    }
}
