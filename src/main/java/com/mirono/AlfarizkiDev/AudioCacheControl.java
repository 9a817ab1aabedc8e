package com.mirono.AlfarizkiDev;

import android.app.PendingIntent;

/**
 * What a bound client may ask of AudioCacheService, which hands itself back through its
 * ServiceBinder.
 */
public interface AudioCacheControl
{
	/**
	 * Each fromUri is the key under which AudioCacheMap keeps an item: the URI its file was
	 * downloaded from.
	 */
	boolean download(String fromUri, boolean overwriteDownload, boolean autoPlay, PendingIntent autoPlayIntent);
	boolean downloadFile(String fromUri);
	boolean deleteCachedFile(String fromUri);
	boolean isCached(String fromUri);
	boolean hasCachedFile(String fromUri);
	String getFilePath(String fromUri);
	String getFileName(String fromUri);
	void setItemSizeAndStatus(String key, int size, CacheItem.Status status);
	void setItemSize(String key, int size);
	void requestLoad(String filename);
	void switchCacheFile(String filename);
}
