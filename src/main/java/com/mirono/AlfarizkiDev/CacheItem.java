package com.mirono.AlfarizkiDev;

/**
 * What AudioCacheMap keeps for a key: the name of its file in the map's directory, its size, whether
 * the file is downloaded, and the status of its download.
 */
public class CacheItem
{
	public enum Status
	{
		/**
		 * The names are written to the cache file and read back by valueOf. A renamed constant
		 * makes older files fail to read.
		 */
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	String								fileName;
	/**
	 * The size is an int, as AudioCacheMap's file stores it and parses it back.
	 */
	int									size;
	boolean								cached;
	Status								status;

	CacheItem(String fileName, int size, boolean cached, Status status)
	{
		this.fileName	= fileName;
		this.size		= size;
		this.cached		= cached;
		this.status		= status;
	}
	/**
	 * The item of a key the map does not hold: no file, not cached, READY.
	 */
	public static CacheItem empty()
	{
		return new CacheItem("", 0, false, Status.READY);
	}
}
