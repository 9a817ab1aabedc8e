package com.mirono.AlfarizkiDev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download made for a cache file that is no longer the current one: KEY is marked
 * cached at PATH in the map of AUDIO_CACHE_FILENAME, which is then saved to its file.
 */
public class AudioCacheUpdater
	extends		IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		AudioCacheSaver.showNotification(this);
		return super.onStartCommand(intent, flags, startId);
	}
	/**
	 * Its one action is com.mirono.app.AudioCacheUpdater.action.SET_DOWNLOADED.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename	= intent.getStringExtra("com.mirono.app.extra.AUDIO_CACHE_FILENAME");
		String key		= intent.getStringExtra("com.mirono.app.extra.KEY");
		File cacheFile	= getFileStreamPath(filename);
		String action;
		try {
			// the registered map is the newest; without one the file holds the map
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
			if ( cacheMap == null ) {
				// A missing file throws FileNotFoundException, an IOException, so the reply is
				// ERROR and nothing is written.
				cacheMap = AudioCacheMap.read(cacheFile);
			}
			// Only the name is stored; the map joins it to its own directory.
			cacheMap.setFileName(key, new File(intent.getStringExtra("com.mirono.app.extra.PATH")).getName());
			cacheMap.setItemFlag(key, true);
			// The status goes last, so a statusListener already sees the file name and the cached
			// flag set.
			cacheMap.setItemStatus(key, CacheItem.Status.DOWNLOADED);
			// Whichever map was used, registered or read, is written over the whole file.
			cacheMap.write(cacheFile);
			action = "com.mirono.app.AudioCacheUpdater.broadcast.SAVED";
		} catch (IOException e) {
			action = "com.mirono.app.AudioCacheUpdater.broadcast.ERROR";
		}
		// KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT go back with the rest of the request
		LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.reply(action, intent));
	}
}
