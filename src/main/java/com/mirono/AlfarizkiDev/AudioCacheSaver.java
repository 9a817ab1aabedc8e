package com.mirono.AlfarizkiDev;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's files.
 */
public class AudioCacheSaver
	extends		IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}
	/**
	 * A service started with startForegroundService must go foreground at once; AudioCacheUpdater
	 * shows the same notification, on the channel AudioCacheService created. Its own id, as it
	 * goes when the saver stops, while the download notification stays.
	 */
	static void showNotification(Service service)
	{
		service.startForeground(R.id.audio_cache_save_notification,
								new NotificationCompat.Builder(service, "audio_cache")
									.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
									.setSmallIcon(android.R.drawable.stat_notify_sync)
									.build());
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs for every start, before the intent is queued, so the service is in the
		// foreground even while earlier intents wait.
		showNotification(this);
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.mirono.app.extra.FILENAME");
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
		// The reply is ERROR unless the write succeeds, so a missing map and a failed write give
		// the same reply.
		String action = "com.mirono.app.AudioCacheSaver.broadcast.ERROR";
		if ( cacheMap != null ) {
			try {
				// write holds the map's lock, so the service's changes to the map wait until the
				// file is written.
				cacheMap.write(getFileStreamPath(filename));
				action = "com.mirono.app.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException e) {
				// reported as ERROR
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.reply(action, intent));
	}
}
