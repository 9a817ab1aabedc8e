package com.mirono.AlfarizkiDev;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache file by key (the URI a file was downloaded from), least recently
 * used first. Past its size the least recently used entry goes and its file is deleted. Loader,
 * saver and updater threads use a map while the service changes it, so its methods synchronize.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDeleted(String from_uri, String pathname, boolean success);
	}

	/**
	 * A shared placeholder that holds nothing; AudioCacheService never writes to it.
	 */
	public static final AudioCacheMap	EMPTY = new AudioCacheMap(0, null);

	StatusListener						statusListener;
	DeleteListener						deleteListener;
	private final LinkedHashMap<String, CacheItem>
										items;

	public AudioCacheMap(final int capacity, DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
		// access order, so the eldest entry is the least recently used one
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
			{
				// This runs after each put. With capacity 2, the third key put evicts whichever of
				// the three was used least recently.
				if ( size() <= capacity ) {
					return false;
				}
				CacheItem item = eldest.getValue();
				// Only a downloaded item with a name has a file to delete; the entry goes either
				// way.
				if ( item.cached && item.fileName.length() > 0 ) {
					File file = new File(getDirectory(), item.fileName);
					// A file already gone counts as deleted, as the system may have cleared the
					// cache directory.
					boolean success = file.delete() || ! file.exists();
					if ( AudioCacheMap.this.deleteListener != null ) {
						AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), file.getPath(), success);
					}
				}
				return true;
			}
		};
	}
	/**
	 * On Android java.io.tmpdir is the app's cache directory, which the system may clear when
	 * storage runs low.
	 */
	public String getDirectory()
	{
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	}
	/**
	 * The hash keeps keys with the same last path segment apart; the segment keeps the name
	 * readable, with its extension.
	 */
	public String makeFileName(String key)
	{
		String segment = Uri.parse(key).getLastPathSegment();
		// The hash is written unsigned, so a negative one gives eight hex digits and no minus
		// sign. A key ending in /song.mp3 gives that hex, then "_song.mp3"; a key with no path
		// segment gives the hex alone.
		return Integer.toHexString(key.hashCode()) + ( segment != null ? "_" + segment : "" );
	}
	/**
	 * This is not synchronized itself; every caller holds the lock. The put may evict the eldest
	 * entry, and delete its file, when the map is full.
	 */
	private CacheItem getOrCreate(String key)
	{
		CacheItem item = items.get(key);
		if ( item == null ) {
			item = CacheItem.empty();
			items.put(key, item);
		}
		return item;
	}
	/**
	 * On an access-ordered map, get moves the key to the most recent end. Even this read changes
	 * the map, so it holds the lock.
	 */
	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		// A key that is not held gets a fresh empty item that is not stored, so writing to it
		// changes nothing.
		return item != null ? item : CacheItem.empty();
	}
	/**
	 * Whether the map holds the key, whatever its status.
	 */
	public synchronized boolean isCached(String key)
	{
		// Unlike get, containsKey does not count as a use and leaves the order as it is.
		return items.containsKey(key);
	}
	/**
	 * Whether the key's file was downloaded; the file itself may have gone since.
	 */
	public synchronized boolean hasCachedFile(String key)
	{
		CacheItem item = getItem(key);
		return item.cached && item.fileName.length() > 0;
	}
	public synchronized CacheItem.Status getStatus(String key)
	{
		return getItem(key).status;
	}
	public synchronized String getFileName(String key)
	{
		return getItem(key).fileName;
	}
	/**
	 * An empty string when the key has no file name.
	 */
	public synchronized String getFilePath(String key)
	{
		String fileName = getItem(key).fileName;
		return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
	}
	public synchronized void setFileName(String key, String fileName)
	{
		getOrCreate(key).fileName = fileName;
	}
	public synchronized void setItemFlag(String key, boolean isCached)
	{
		getOrCreate(key).cached = isCached;
	}
	public synchronized void setItemSize(String key, int size)
	{
		getOrCreate(key).size = size;
	}
	public synchronized void setItemSizeAndStatus(String key, int size, CacheItem.Status status)
	{
		getOrCreate(key).size = size;
		// Java monitors are reentrant, so this nested synchronized call does not block on the lock
		// already held.
		setItemStatus(key, status);
	}
	/**
	 * Only a change is told to statusListener.
	 */
	public synchronized void setItemStatus(String key, CacheItem.Status status)
	{
		CacheItem item = getOrCreate(key);
		if ( item.status != status ) {
			item.status = status;
			if ( statusListener != null ) {
				// The listener runs with this map's lock held.
				statusListener.onStatusChanged(key, status);
			}
		}
	}
	/**
	 * Copies in the entries of other whose keys this map lacks; its own entries stay as they are.
	 */
	public synchronized void mergeFrom(AudioCacheMap other)
	{
		// Both locks are held, this map's first, so other cannot change while it is copied.
		synchronized ( other ) {
			for ( Map.Entry<String, CacheItem> entry : other.items.entrySet() ) {
				if ( ! items.containsKey(entry.getKey()) ) {
					CacheItem item = entry.getValue();
					// Each entry is copied, so the two maps never share an item. Copied keys
					// become the most recent here, and a full map evicts as they go in.
					items.put(entry.getKey(), new CacheItem(item.fileName, item.size, item.cached, item.status));
				}
			}
		}
	}
	/**
	 * The file format, one entry a line: key, file name, size, cached flag and status, separated by
	 * tabs, least recently used first, so reading the lines back keeps the order. A missing file
	 * throws FileNotFoundException, a line that does not parse IOException.
	 */
	static AudioCacheMap read(File file) throws IOException
	{
		// A read map has no delete listener. A file with more lines than the default size evicts
		// its earliest lines as they are read, and deletes their files.
		AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		try {
			String line;
			while ( (line = reader.readLine()) != null ) {
				// With a limit of -1, empty fields are kept, even trailing ones.
				// "k\t\t0\tfalse\tREADY" gives five fields with an empty file name.
				String[] fields = line.split("\t", -1);
				if ( fields.length != 5 ) {
					throw new IOException("bad cache entry: " + line);
				}
				// parseBoolean gives false for anything but "true", in any case, so that field
				// never fails.
				cacheMap.items.put(fields[0], new CacheItem(fields[1], Integer.parseInt(fields[2]),
															Boolean.parseBoolean(fields[3]),
															CacheItem.Status.valueOf(fields[4])));
			}
		} catch (IllegalArgumentException e) {
			throw new IOException("bad cache entry", e);
		} finally {
			reader.close();
		}
		return cacheMap;
	}
	/**
	 * The lock is held for the whole write, so the file holds one state of the map. Iterating the
	 * entries does not reorder them.
	 */
	synchronized void write(File file) throws IOException
	{
		Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		try {
			for ( Map.Entry<String, CacheItem> entry : items.entrySet() ) {
				CacheItem item = entry.getValue();
				writer.write(entry.getKey() + "\t" + item.fileName + "\t" + item.size + "\t" + item.cached
							 + "\t" + item.status.name() + "\n");
			}
		} finally {
			writer.close();
		}
	}
}
