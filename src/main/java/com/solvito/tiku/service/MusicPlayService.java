/*
 * Plays one audio source at a time with a MediaPlayer, driven by PLAY, PAUSE, STOP, SEEKTO and
 * PLAY_STOP_SERVICE broadcasts and reporting back through broadcasts. PLAY_STATE carries 1 once a
 * source is prepared and started and 4 when playback completes; buffering updates carry a percent.
 * A worker thread sends the current position once a second while the player is playing, and parks
 * in wait otherwise until play, seekTo or onPrepared wakes it. In analysis mode the caller
 * supplies the duration and a start offset, and the player seeks to that offset once prepared.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.solvito.newer.tiku.util.KaoBaPlayManager;

public class MusicPlayService extends Service {
	private MediaPlayer player;
	/**
	 * True only after pause() paused a playing player; play uses it to resume instead of
	 * reloading.
	 */
	private boolean isPause;
	private boolean isLooper;
	private boolean needUpdate;
	private Thread workThread;
	private InnerReceiver receiver;
	private int currentPercent = 0;
	private String currentPath = "";
	/**
	 * Milliseconds; read from the player on prepare, or taken from the PLAY intent in analysis
	 * mode, where seekTo adds startMills to it.
	 */
	private int totalDuration = 0;
	private boolean isFromAnaly = false;
	private int startMills = 0;
	public void play(boolean newMedia) {
		// Resumes the same source only when paused and no new media was asked for; every other
		// call resets the player and loads currentPath from scratch.
		if (isPause && !newMedia) {
			player.start();
		} else {
			try {
				player.reset();
				// With no path set the method returns here, leaving the player reset, isPause
				// unchanged and the worker not woken.
				if (currentPath.equals(""))
					return;
				// The buffer percent restarts at 0, so for a remote source seekTo refuses every
				// position until buffering updates arrive.
				currentPercent = 0;
				player.setDataSource(currentPath);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// Remote "http:" and "https:" sources are prepared asynchronously and start in
				// onPrepared. Local files are prepared and started at once.
				if (currentPath.contains("http:") || currentPath.contains("https:"))
					player.prepareAsync();
				else {
					player.prepare();
					player.start();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		isPause = false;
		// For an asynchronous prepare the player is not yet playing, so the woken thread goes
		// straight back to wait; onPrepared wakes it again.
		synchronized (workThread) {
			try {
				workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void pause() {
		if (player.isPlaying()) {
			player.pause();
			isPause = true;
		}
	}

	public void stop() {
		player.stop();
		isPause = false;
	}

	public void seekTo(int currentProgress) {
		// Seeks are limited to the buffered part of a remote source. Example: totalDuration 200000
		// ms at 50 percent buffered gives total 100000, so 120000 is refused; for a local path
		// total becomes the full 200000 and it is accepted. In analysis mode startMills 30000
		// raises durations to 230000 and the limit to 115000.
		int total = totalDuration * currentPercent / 100;
		int durations = totalDuration;
		if (isFromAnaly) {
			total = (totalDuration + startMills) * currentPercent / 100;
			durations = totalDuration + startMills;
		}
		// local files are fully available, so any position within the duration is seekable
		if (!currentPath.contains("http"))
			total = durations;
		if (currentProgress >= 0 && currentProgress < durations
				&& currentProgress < total) {
			player.seekTo(currentProgress);
			// Seeking while paused also resumes playback and restarts the progress broadcasts.
			if (isPause) {
				player.start();
				isPause = false;
				synchronized (workThread) {
					try {
						workThread.notify();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		isPause = false;
		player = new MediaPlayer();
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				Intent intent = new Intent("com.solvito.xueli.tiku.action.PLAY_STATE");
				intent.putExtra("playState", 4);
				MusicPlayService.this.sendBroadcast(intent);
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				switch (what) {
				case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
					break;
				case MediaPlayer.MEDIA_ERROR_UNKNOWN:
					break;
				}
				// Returning false tells MediaPlayer the error was not handled, so the completion
				// listener runs and a PLAY_STATE 4 is broadcast.
				return false;
			}
		});

		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// Analysis mode keeps the duration from the intent and jumps to startMills;
				// otherwise the duration comes from the prepared player.
				if(isFromAnaly)
				{
					player.seekTo(startMills);
				}
				else
				{
					totalDuration = player.getDuration();
				}
				KaoBaPlayManager.pause();
				player.start();
				synchronized (workThread) {
					try {
						workThread.notify();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Intent intent = new Intent("com.solvito.xueli.tiku.action.PLAY_STATE");
				intent.putExtra("playState", 1);
				if(!isFromAnaly)
				{
					intent.putExtra("playduration", totalDuration);
				}
				MusicPlayService.this.sendBroadcast(intent);
			}
		});

		player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				currentPercent = percent;
				Intent intent = new Intent(
						"com.solvito.xueli.tiku.action.CURRENT_MUSIC_CHANGED");
				intent.putExtra("secondaryProgress", percent);
				MusicPlayService.this.sendBroadcast(intent);
			}
		});

		needUpdate = true;
		isLooper = true;
		workThread = new Thread() {
			public void run() {
				while (isLooper) {
					// Sends one position broadcast per second while updates are on and the player
					// is playing; pause, stop or completion ends this inner loop.
					while (needUpdate && player.isPlaying()) {
						Intent intent = new Intent(
								"com.solvito.xueli.tiku.action.PLAY_UPDATE_PROGRESS");
						intent.putExtra("currentProgress",
								player.getCurrentPosition());
						MusicPlayService.this.sendBroadcast(intent);
						try {
							this.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// wait until playback starts again or the service is destroyed
					synchronized (this) {
						try {
							if (isLooper)
								this.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
		workThread.start();
		receiver = new InnerReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.solvito.xueli.tiku.action.PAUSE");
		filter.addAction("com.solvito.xueli.tiku.action.STOP");
		filter.addAction("com.solvito.xueli.tiku.action.PLAY");
		filter.addAction("com.solvito.xueli.tiku.action.SEEKTO");
		filter.addAction("com.solvito.xueli.tiku.action.PLAY_STOP_SERVICE");
		filter.addAction("com.solvito.xueli.tiku.action.ACTIVITY_STARTED");
		filter.addAction("com.solvito.xueli.tiku.action.ACTIVITY_STOP");

		registerReceiver(receiver, filter, "com.solvito.custom.permission", null);
	}

	private class InnerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.solvito.xueli.tiku.action.PLAY".equals(action)) {
				// A PLAY without "newmedia" counts as new media and reloads from "newmediapath";
				// false resumes a paused source.
				boolean newMedia = intent.getBooleanExtra("newmedia", true);
				if (newMedia) {
					player.reset();
				}
				if (newMedia) {
					currentPath = intent.getStringExtra("newmediapath");
					isFromAnaly = intent.getBooleanExtra("fromanaly", false);
					if(isFromAnaly)
					{
						currentPath = intent.getStringExtra("newmediapath");
						totalDuration = intent.getIntExtra("playduration", 0);
						startMills = intent.getIntExtra("playstartmills", 0);
					}
				}
				MusicPlayService.this.play(newMedia);
			} else if ("com.solvito.xueli.tiku.action.PAUSE".equals(action)) {
				MusicPlayService.this.pause();
			} else if ("com.solvito.xueli.tiku.action.STOP".equals(action)) {
				MusicPlayService.this.stop();
			} else if ("com.solvito.xueli.tiku.action.SEEKTO".equals(action)) {
				int currentProgress = intent.getIntExtra("currentProgress", 0);
				MusicPlayService.this.seekTo(currentProgress);
			} else if ("com.solvito.xueli.tiku.action.PLAY_STOP_SERVICE"
					.equals(action)) {
				// Stops the position broadcasts before stopSelf leads to onDestroy, which ends the
				// worker thread.
				needUpdate = false;
				stopSelf();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The loop flags are cleared before notify, so the woken thread leaves its loop instead of
		// waiting again. The player is released only once the thread has ended.
		isLooper = false;
		needUpdate = false;
		isPause = false;
		synchronized (workThread) {
			try {
				workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The interrupt cuts short a one-second sleep, so join returns without waiting it out.
		workThread.interrupt();
		try {
			workThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		player.release();
		unregisterReceiver(receiver);
	}
}
