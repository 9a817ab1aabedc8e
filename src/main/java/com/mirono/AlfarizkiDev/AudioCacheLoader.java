package com.mirono.AlfarizkiDev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files and registers its map with
 * AudioCacheService under that name, before the reply tells the service to take it.
 */
public class AudioCacheLoader
	extends		IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.mirono.app.extra.FILENAME");
		String action;
		try {
			// FileNotFoundException is caught before IOException, its superclass, so a missing
			// file gets its own reply rather than ERROR. A line that does not parse gives ERROR,
			// and no map is registered.
			AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(getFileStreamPath(filename)));
			action = "com.mirono.app.AudioCacheLoader.broadcast.LOADED";
		} catch (FileNotFoundException e) {
			action = "com.mirono.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} catch (IOException e) {
			action = "com.mirono.app.AudioCacheLoader.broadcast.ERROR";
		}
		// FILENAME and MERGE_AND_DELETE go back as they were asked
		LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.reply(action, intent));
	}
}
