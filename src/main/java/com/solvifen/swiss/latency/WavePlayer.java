/*
 * Plays a WAV raw resource through a 44100 Hz stereo 16-bit streaming AudioTrack and measures how
 * long playback takes to start. play opens the resource and starts three threads: a feed thread
 * that checks the RIFF header tags and queues fixed-size chunks of sample data, a playback thread
 * that turns chunks into shorts and writes them to the track, and a monitor thread that polls the
 * playback head. The feed thread waits once 300 chunks are queued until the playback thread
 * signals at 150 or fewer. When the head first leaves zero, the time since play started is kept
 * for getDelay.
 */
package com.solvifen.swiss.latency;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class WavePlayer {
	private static final String TAG = "AudioTrackManager";

	/**
	 * Stop flag read by all three threads; volatile so the false written by stopThread reaches
	 * their loops.
	 */
	private volatile boolean running = false;
	private int sampleRate = 44100;

	/**
	 * Set at the start of play, before old threads are stopped, so the measured delay includes
	 * that stop time.
	 */
	private long startTimeMillis;
	/**
	 * Written by the monitor thread once per play; keeps its previous value until the head first
	 * moves.
	 */
	private long delayMillis;

	private Thread playbackThread;
	private Thread feedThread;
	private Thread monitorThread;

	private DataInputStream dataStream;
	private InputStream rawStream;

	private String riffTag = null;
	private long riffSize = 0;
	private String waveTag = null;
	private String fmtTag = null;
	private long fmtSize = 0;
	private int audioFormat = 0;
	private int numChannels = 0;
	private long byteRate = 0;
	private long blockAlignSize = 0;
	private int bitDepth = 0;
	private int extraParam = 0;
	private String dataTag = null;
	private long dataSize = 0;

	private Lock lock = new ReentrantLock();
	private Condition dataAvailable = lock.newCondition();
	/**
	 * Minimum track buffer in bytes from getMinBufferSize; also the size of every queued chunk
	 * and, halved, of the playback short cache.
	 */
	private int bufferSize;
	private AudioTrack audioTrack;
	
	/**
	 * Each array is bufferSize bytes long; a last partial read leaves the rest of its array at
	 * zero.
	 */
	private Queue<byte[]> bufferQueue = new ConcurrentLinkedQueue<byte[]>();
	private int playbackHeadPosition;
	
	/**
	 * The feed parser takes its tag widths, and readInt its int width, from these constants.
	 */
	private static int bitsPerSampleUnit = 4;
	private static int channelCount = 2;
	private static int bytesPerSample = 2;
	private static int dataTagLength = 4;
	private static int headerIntSize = 4;
	private static int riffTagLength = 4;
	private static int waveTagLength = 4;
	private static int waveTagLengthField = 4;
	private static int fmtTagLength = 4;
	private static int fmtFieldLength = 4;
	private static int blockAlign = 2;
	private static int bitsPerSample = 2;
	private static int formatTagLength = 2;

	private Runnable feedRunnable = new Runnable() {

		@Override
		public void run() {
			// Each tag is checked with endsWith on four bytes read; a short read leaves zero bytes
			// in the string, so the check fails and the thread ends with IllegalArgumentException,
			// which the handler set in startThread logs.
			riffTag = readString(riffTagLength);
			if (!riffTag.endsWith("RIFF"))
				throw new IllegalArgumentException("RIFF miss, this is not a wave file." + riffTag);
			riffSize = readInt();

			waveTag = readString(waveTagLengthField);
			if (!waveTag.endsWith("WAVE"))
				throw new IllegalArgumentException("WAVE miss, this is not a wave file.");

			fmtTag = readString(fmtTagLength);
			if (!fmtTag.endsWith("fmt "))
				throw new IllegalArgumentException("fmt miss, this is not a wave file.");

			// The fmt fields are read in fixed order as little-endian values: size, format,
			// channels, then two 4-byte and two 2-byte fields.
			fmtSize = readInt();
			audioFormat = readShort();
			numChannels = readShort();
			byteRate = readInt();
			blockAlignSize = readInt();
			bitDepth = readShort();
			extraParam = readShort();
			// Scans one byte at a time for the first 'd' after those fields, skipping any bytes in
			// between; end of stream or a read error here ends parsing with
			// IllegalArgumentException.
			do {
				int b;
				try {
					b = dataStream.read();
				} catch (IOException e) {
					b = -1;
				}
				if (b == -1)
					throw new IllegalArgumentException("data miss, this is not a wave file.");
				dataTag = String.valueOf((char) b);
			} while (!dataTag.endsWith("d"));
			// Only the next three bytes are read to complete the tag; if they do not finish
			// "data", parsing stops instead of scanning on.
			dataTag += readString(dataTagLength - 1);
			if (!dataTag.endsWith("data"))
				throw new IllegalArgumentException("data miss, this is not a wave file.");

			dataSize = readInt();

			// The data size is cast to int and counts down by readSize per chunk; the loop also
			// ends when running turns false or a read returns 0 or -1.
			int rest = (int) dataSize;
			int readSize;

			while (rest > 0 && running) {

				// At 300 or more queued chunks the feed waits on dataAvailable until the playback
				// thread signals at 150 or fewer, or close signals it; it waits once and then
				// reads on without checking the size again.
				if (bufferQueue.size() >= 300) {
					lock.lock();
					try {
						dataAvailable.await();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}finally{
						lock.unlock();
					}
				}

				if (rest > bufferSize) {
					readSize = bufferSize;
				} else {
					readSize = rest;
				}
				byte[] inBuffer = new byte[bufferSize];
				try {
					int cnt = dataStream.read(inBuffer, 0, readSize);
					if (cnt <= 0) {
						break;
					}
					synchronized (bufferQueue) {
						bufferQueue.offer(inBuffer);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				rest -= readSize;
			}
		}
	};

	private Runnable playRunnable = new Runnable() {

		@Override
		public void run() {

			try {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

				// One short per two bytes of a chunk, rounded up: a 4096-byte buffer gives 2048
				// shorts, so each chunk becomes exactly one write.
				short[] cache = new short[(bufferSize + 1) / 2];

				audioTrack.play();

				while (running) {

					// Signals on every pass while 150 or fewer chunks remain, waking a feed thread
					// parked at the 300 mark.
					if (bufferQueue.size() <= 150) {
						lock.lock();
						dataAvailable.signalAll();
						lock.unlock();
					}

					// With nothing queued the thread sleeps 5 ms and polls again, so it keeps
					// running after the feed thread has finished until running is false.
					if (bufferQueue.isEmpty()) {
						Thread.sleep(5);
						continue;
					}
					
					try {
						byte[] buffer = bufferQueue.poll();

						convertBytes(buffer, cache);
						audioTrack.write(cache, 0, cache.length);
					}catch (Exception e) {
						e.printStackTrace();
						break;
					}
				}

				// The track is stopped and released when the loop ends, which is why play checks
				// the track's state before the next playback.
				audioTrack.stop();
				audioTrack.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};
	
	private Runnable monitorRunnable = new Runnable() {
		
		@Override
		public void run() {
			while (running) {

				// Polls every 5 ms until the head leaves 0, then stores the elapsed time once and
				// exits; for play at 1000 ms and a first non-zero head at 1180 ms, delayMillis is
				// 180.
				playbackHeadPosition = audioTrack.getPlaybackHeadPosition();
				if (playbackHeadPosition == 0) {
					try {
						Thread.sleep(5);
						continue;
					} catch (InterruptedException e) {
						e.printStackTrace();
						continue;
					}
				}

				delayMillis = (System.currentTimeMillis() - startTimeMillis);
				Log.e(TAG, "startDelayTimes = " + delayMillis+"; headPosition = "+playbackHeadPosition);
				break;
			}
			
			
		}
	};

	@SuppressWarnings("deprecation")
	public WavePlayer() {
		// The buffer size comes from the device, so chunk and cache sizes follow from it rather
		// than from the file.
		bufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
		// A track that fails to initialize is released and set to null; play then returns at once
		// for the life of this object.
		if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
			audioTrack.release();
			audioTrack = null;
		}

		rawStream = null;
	}

	@SuppressWarnings("resource")
	private void openResource(Context context,int resourceId) {
		// Closing the previous DataInputStream also closes its underlying raw stream before the
		// new resource replaces both.
		if (dataStream != null) {
			try {
				dataStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		rawStream = context.getResources().openRawResource(resourceId);
		dataStream = new DataInputStream(rawStream);
	}

	/**
	 * Joins byte pairs little-endian, low byte first: bytes 0x34, 0x12 give 0x1234. A trailing odd
	 * byte becomes a short holding only that byte, zero-extended.
	 */
	private int convertBytes(byte[] inBuffer, short[] outBuffer) {
		int max = 0;
		int shortCount = 0;
		while (true) {
			int firstByteIndex = shortCount * 2;
			int secondByteIndex = (shortCount * 2) + 1;
			if (secondByteIndex > inBuffer.length) {
				return max;
			} else if (secondByteIndex == inBuffer.length) {
				outBuffer[shortCount] = (short) (inBuffer[firstByteIndex] & 0xff);
				break;
			} else {
				outBuffer[shortCount] = (short) ((inBuffer[secondByteIndex] << 8) | (inBuffer[firstByteIndex] & 0xff));
			}
			shortCount++;
		}
		return max;
	}
	
	/**
	 * A short read is logged and the partly filled array is still returned, with zero bytes at its
	 * end.
	 */
	private String readString(int length) {
		byte data[] = new byte[length];
		try {
			if (dataStream.read(data) != length)
				throw new IOException("no more data!!!");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new String(data);
	}

	private int readShort() {
		int value = 0;
		byte[] data = new byte[2];
		try {
			if (dataStream.read(data) != 2) {
				throw new IOException("no more data!!!");
			}
			// Little-endian with the high byte sign-extended: bytes 0x01, 0x00 give 1, and 0xFF,
			// 0xFF give -1; a short read returns 0.
			value = ((data[1] << 8) | data[0] & 0xff);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * The playback and feed threads are interrupted and joined, and the playback thread is
	 * cleared. The monitor thread ends at its next check of running.
	 */
	private void stopThread() {
		running = false;
		try {
			if (playbackThread != null && playbackThread.isAlive()) {
				try {
					// running is already false, so the 50 ms pause gives the playback loop time to
					// see it and leave before the interrupt.
					Thread.sleep(50);
					playbackThread.interrupt();
					playbackThread.join();
				} catch (Exception ce) {
					playbackThread = null;
				}
			}
			if (feedThread != null && feedThread.isAlive()) {
				feedThread.interrupt();
				feedThread.join();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			playbackThread = null;
		}
	}

	private void startThread() {

		// stopThread always clears playbackThread, so the check below passes and a fresh set of
		// threads is built on each call.
		stopThread();
		running = true;
		if (playbackThread == null) {

			playbackThread = new Thread(playRunnable);
			feedThread = new Thread(feedRunnable);
			feedThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(Thread t, Throwable e) {
					Log.e(TAG, "feed failed", e);
				}
			});
			monitorThread = new Thread(monitorRunnable);
			
			// Start order is monitor, playback, then feed; if header parsing throws, the feed
			// handler only logs and the playback thread idles until stopped.
			monitorThread.start();
			playbackThread.start();
			feedThread.start();
		}
	}

	private long readInt() {
		long value = 0;
		try {
			long tmp[] = new long[headerIntSize];
			for (int i = 0; i < headerIntSize; i++) {
				tmp[i] = dataStream.read();
				if (tmp[i] == -1) {
					throw new IOException("no more data!!!");
				}
			}
			// Assembles four unsigned bytes little-endian into a long: 0x10, 0x00, 0x00, 0x00
			// gives 16. A missing byte is logged and 0 is returned.
			value = tmp[0] | (tmp[1] << 8) | (tmp[2] << 16) | (tmp[3] << 24);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return value;
	}

	public void close() {
		try {
			// Signalling first wakes a feed thread parked on dataAvailable, so the join in
			// stopThread does not wait on it.
			lock.lock();
			dataAvailable.signalAll();
			lock.unlock();
			stopThread();
			try {
				if (audioTrack != null) {
					if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
						audioTrack.stop();
					}
					if (audioTrack != null) {
						audioTrack.release();
					}
				}
			} catch (IllegalStateException e) {
			}

			if (dataStream != null) {
				dataStream.close();
			}
			if (rawStream != null) {
				rawStream.close();
				rawStream = null;
			}
			// Dropping queued chunks keeps a later play from starting with sound left over from
			// this one.
			if(!bufferQueue.isEmpty()){
				while(bufferQueue.size() > 0){
					bufferQueue.poll();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("deprecation")
	public void play(Context context,int sourceResourceId) {

		if (audioTrack == null) {
			return;
		}

		try {
			startTimeMillis = System.currentTimeMillis();
			stopThread();
			if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
				// Rebuilt when the current track is no longer initialized, as after the playback
				// thread has released it.
				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
			}
			openResource(context, sourceResourceId);
			startThread();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Zero until the first measurement; afterwards it holds the last value until a new playback's
	 * head moves.
	 */
	public long getDelay(){
		return delayMillis;
	}
	
	/**
	 * The head position last read by the monitor thread, which is 0 while it is still polling.
	 */
	public int getPosition(){
		return playbackHeadPosition;
	}
}
