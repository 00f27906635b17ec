/*
 * Plays Android sound resources through a SoundPool, one after another on a background thread.
 * Each constructor turns its input into a list of resource ids and loads every one. A
 * load-complete listener counts the callbacks, and start's thread waits on lock until all loads
 * have reported or release is called. Then it plays each id in order, sleeping loopDelay after
 * each.
 */
package com.solvifen.swiss.latency;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

public class SoundPlayer {
	private SoundPool soundPool;
	private int[] soundIds;
	private boolean loaded = false;
	private boolean released = false;
	private int loadedCount = 0;
	private Object lock;

	private long loopDelay = 0;

	/**
	 * Plays a single resource once
	 */
	public SoundPlayer(Context context, int sound) {
		// One sound with no delay between plays.
		this(context, new int[] { sound }, 0);
	}

        /**
         * Plays one resource the given number of times,
         * waiting loopWait milliseconds after each play
         */

	public SoundPlayer(Context context, int sound, int loop, long loopWait) {
		lock = new Object();
		// A loop of 0 gives an empty array, so nothing is loaded, soundIds stays null and start
		// returns at once.
		int[] sounds = new int[loop];
		for (int i = 0; i < loop; i++) {
			sounds[i] = sound;
		}
		setup(context, sounds, loopWait);
	}

	public SoundPlayer(Context context, int[] sounds, long loopWait) {
		lock = new Object();
		setup(context, sounds, loopWait);
	}

	private void setup(Context context, int[] sounds, long loopWait) {
		loopDelay = loopWait;

		// One stream per entry, so every queued sound can play at the same time.
		soundPool = new SoundPool(sounds.length, AudioManager.STREAM_MUSIC, 0);
		loaded = false;

		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				// Set once every queued load has completed, whatever its status.
				synchronized (lock) {
					loadedCount++;
					// With three queued loads, the third callback sets loaded and wakes the
					// waiting thread.
					if (soundIds != null && loadedCount >= soundIds.length) {
						loaded = true;
						lock.notifyAll();
					}
				}
			}
		});
		loadSounds(context, sounds);
	}

	private void loadSounds(Context context, int[] sounds) {
		if (sounds != null && sounds.length > 0) {
			soundIds = new int[sounds.length];
			for (int i = 0, length = sounds.length; i < length; i++) {
				soundIds[i] = soundPool.load(context, sounds[i], 1);
			}
		}
	}

	/**
	 * Wakes a thread still waiting in start; it returns without playing if loading had not
	 * finished.
	 */
	public void release() {
		synchronized (lock) {
			released = true;
			lock.notifyAll();
		}
		if (soundPool != null) {
			soundPool.release();
		}
	}

	public void start() {
		if (soundPool == null || soundIds == null) {
			return;
		}

		Thread t = new Thread(new Runnable() {
			public void run() {
				synchronized (lock) {
					// The loop keeps waiting through interrupts and spurious wakeups until loaded
					// or released is set.
					while (!loaded && !released) {
						try {
							lock.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				// Reached by release before loading finished, so nothing is played on a released
				// pool.
				if (!loaded) {
					return;
				}

				try {
					for (int i = 0, length = soundIds.length; i < length; i++) {
						// Each entry is played once at normal rate, without SoundPool's own
						// looping.
						soundPool.play(soundIds[i], 15, 15, 1, 0, 1f);
						if (loopDelay > 0) {
							// The sleep also follows the last sound, so the thread ends loopDelay
							// after the final play.
							Thread.sleep(loopDelay);
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
		});

		t.start();

	}

}
