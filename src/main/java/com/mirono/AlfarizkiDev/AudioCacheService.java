/*
 * Runs a bound or started Android service that keeps a download cache of audio files, held in an
 * AudioCacheMap for the current cache file, plus a static registry of maps by file name. Requests
 * come through the AudioCacheControl methods or through onStartCommand actions. Work is handed to
 * other services (FileDownloader, AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater), whose
 * result broadcasts come back to four inner receivers. Those receivers update the map and
 * re-announce results as AudioCache.broadcast actions through LocalBroadcastManager. Counting of
 * active downloads keeps the service in the foreground, and a save is started when the last
 * download ends or the service is destroyed.
 */
package com.mirono.AlfarizkiDev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService
	extends			Service
	implements		AudioCacheControl
{
	/**
	 * Used as the SharedPreferences file name that holds the "notfound_" flags, written by
	 * markNotFound and read by requestLoad.
	 */
	private static final String			SERVICENAME = "AudioCacheService";
	/**
	 * Capacity given to every AudioCacheMap this class creates; getDefaultCacheSize exposes it to
	 * the package.
	 */
	private static 	final int			DEFAULT_CACHE_SIZE 			= 1024;
	private NotificationManager			notificationManager;
	/**
	 * Built once by getNotificationBuilder and reused, so the foreground notification and later
	 * progress updates share one builder and one notification id.
	 */
	private   	  NotificationCompat.Builder
										notificationBuilder;
	private AudioCacheUpdaterReceiver		updaterReceiver;
	/**
	 * Assigned in onCreate; every broadcast method goes through it, so none of them can run before
	 * onCreate.
	 */
	LocalBroadcastManager			broadcastManager;
	private FileDownloaderReceiver	downloaderReceiver;
							
	/**
	 * URIs whose download this service is waiting on. Every removal path sets the field back to
	 * null once the set is empty, which is why isDownloading and each removal check for null
	 * first.
	 */
	private Set<String>					pendingDownloads;
	/**
	 * Map for currentFilename; it is replaced when switching files or merging a loaded map, and it
	 * is null after onDestroy.
	 */
	private AudioCacheMap				cache;
									    
	private AudioCacheSaverReceiver		saverReceiver;
	/**
	 * Set only when the saver reports SAVED. hasUnsavedChanges compares it with lastChangeTime.
	 */
	private long						lastSaveTime;
	/**
	 * Moved forward by every status change and by each load that replaces the map, which marks the
	 * cache as needing a save.
	 */
	private long						lastChangeTime;
									    
	private AudioCacheLoaderReceiver	loaderReceiver;
	
	/**
	 * Raised by showForegroundNotification and lowered by each end event. It is clamped at 0, and
	 * reaching 0 triggers saveIfChanged and stopForeground.
	 */
	private int							activeDownloadCount;
	/**
	 * Static, so it outlives a single service instance. It is created lazily by registerCacheMap;
	 * a ConcurrentHashMap is used because the registry can be reached through the public static
	 * methods from other threads.
	 */
	private static Map<String, AudioCacheMap>
									cacheMaps;
	/**
	 * Empty means no cache file is selected; download passes this value to the downloader to tag
	 * each request.
	 */
	private 		String 				currentFilename = "";
	/**
	 * Name of the single load started by loadFile. A second request for the same name is ignored,
	 * and results for other names are ignored unless they match currentFilename.
	 */
	private 		String				loadingFilename;
	/**
	 * When non-empty after a save finishes, the saver receiver calls loadFile with it.
	 */
	private			String				queuedFilename  = ""; 
	/**
	 * Name of the save in flight. startSaving refuses the same name twice, and the saver receiver
	 * reacts only to results for it.
	 */
	private 		String				savingFilename;
	// receives item status changes after they have been broadcast
	private 		StatusListener		statusListener;
										    
	/**
	 * Builds a map before onCreate runs. onCreate keeps it unless it is null or the EMPTY
	 * sentinel, and it attaches the status listener there.
	 */
	public AudioCacheService()
	{
		cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);
	}
	static int 	getDefaultCacheSize()
	{
		return DEFAULT_CACHE_SIZE;
	}
	/**
	 * Each call must be matched by exactly one later decrement from an end event; otherwise the
	 * service stays in the foreground. Every call uses the same id as the progress updates, so
	 * they replace one notification.
	 */
	private void showForegroundNotification(Notification notification)
	{
		activeDownloadCount++;
		startForeground(R.id.audio_download_notification, notification);
	}
	/**
	 * Handles results from AudioCacheUpdater, which records downloads made for a cache file other
	 * than the current one; it is started with SET_DOWNLOADED in FileDownloaderReceiver.
	 */
	public class AudioCacheUpdaterReceiver
		extends		BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			// The auto-play intent is sent before the downloaded broadcast. The count is lowered
			// only if the key was still pending, which happens when the finished download was not
			// in the current map and so FileDownloaderReceiver left the key in the set.
			if ( "com.mirono.app.AudioCacheUpdater.broadcast.SAVED".equals(action) ) {
		    	String key	   	= intent.getStringExtra("com.mirono.app.extra.KEY");
		    	if ( key == null || key.length() <= 0 ) {
		    		return;
		    	}
		    	String pathname = intent.getStringExtra("com.mirono.app.extra.PATH");
		    	boolean autoPlay = intent.getBooleanExtra("com.mirono.app.extra.AUTOPLAY", false);
				if ( autoPlay ) {
			    	PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mirono.app.extra.AUTOPLAY_INTENT");
			    	if ( autoPlayIntent != null ) {
			    		try {
			    			autoPlayIntent.send();
			    		} catch (PendingIntent.CanceledException e) {
			    			// nothing to play
						}
			    	}
				}
	    		if ( isDownloading(key) ) {
	    			if ( pendingDownloads != null ) {
	    				pendingDownloads.remove(key);
	    				if ( pendingDownloads.isEmpty() ) {
	    					pendingDownloads = null;
	    				}
	    			}
		    		broadcastDownloaded(key, pathname);
	    			// Example: two downloads in flight give a count of 2; the first end leaves 1
	    			// and the notification stays, and the second gives 0, so the cache is saved if
	    			// changed and the notification is removed.
	    			activeDownloadCount--;
	    			if ( activeDownloadCount <= 0 ) {
	    				activeDownloadCount = 0;
	    		    	saveIfChanged();
			    		stopForeground(true);
	    			}
	    		}
	    		else {
		    		broadcastDownloaded(key, pathname);
	    		}
			}
			else if ( "com.mirono.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action) ) {
		    	String key	   = intent.getStringExtra("com.mirono.app.extra.KEY");
	    		if ( key != null && key.length() > 0 ) {
	    			if ( isDownloading(key) ) {
	    				if ( pendingDownloads != null ) {
	    					pendingDownloads.remove(key);
	    					if ( pendingDownloads.isEmpty() ) {
	    						pendingDownloads = null;
	    					}
	    				}
	        			activeDownloadCount--;
	        			if ( activeDownloadCount <= 0 ) {
	        				activeDownloadCount = 0;
	        		    	saveIfChanged();
	    		    		stopForeground(true);
	        			}
	    			}
				}
	    	}
			else if ( "com.mirono.app.AudioCacheUpdater.broadcast.ERROR".equals(action) ) {
		    	String key	   = intent.getStringExtra("com.mirono.app.extra.KEY");
	    		if ( key != null && key.length() > 0 ) {
	    			if ( isDownloading(key) ) {
	    				if ( pendingDownloads != null ) {
	    					pendingDownloads.remove(key);
	    					if ( pendingDownloads.isEmpty() ) {
	    						pendingDownloads = null;
	    					}
	    				}
	        			activeDownloadCount--;
	        			if ( activeDownloadCount <= 0 ) {
	        				activeDownloadCount = 0;
	        		    	saveIfChanged();
	    		    		stopForeground(true);
	        			}
	    			}
				}
	    	}
		}
	}
	/**
	 * Handles AudioCacheSaver results. Only the result for savingFilename counts, so late results
	 * for an earlier save are dropped.
	 */
	public class AudioCacheSaverReceiver
		extends		BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if ( "com.mirono.app.AudioCacheSaver.broadcast.SAVED".equals(action) ) {
		    	String filename = intent.getStringExtra("com.mirono.app.extra.FILENAME");
		    	if ( filename != null && filename.equals(savingFilename) ) {
		    		// Only a successful save clears the dirty state. After CANCELLED or ERROR,
		    		// hasUnsavedChanges stays true and the next saveIfChanged tries again.
		    		lastSaveTime = System.currentTimeMillis();
					broadcastSaved(filename);
					// Clearing the name lets startSaving accept this file again, and the queued
					// load is started only once no save is in flight.
					savingFilename = "";
					if ( queuedFilename != null && queuedFilename.length() > 0 ) {
						loadFile(queuedFilename);
						queuedFilename = "";
					}
		    	}
			}
			else if ( "com.mirono.app.AudioCacheSaver.broadcast.CANCELLED".equals(action) ) {
		    	String filename = intent.getStringExtra("com.mirono.app.extra.FILENAME");
		    	if ( filename != null && filename.equals(savingFilename) ) {
					broadcastCancelled(filename);
					savingFilename = "";
					if ( queuedFilename != null && queuedFilename.length() > 0 ) {
						loadFile(queuedFilename);
						queuedFilename = "";
					}
		    	}
			}
			else if ( "com.mirono.app.AudioCacheSaver.broadcast.ERROR".equals(action) ) {
		    	String filename = intent.getStringExtra("com.mirono.app.extra.FILENAME");
		    	if ( filename != null && filename.equals(savingFilename) ) {
					broadcastError();
					savingFilename = "";
					if ( queuedFilename != null && queuedFilename.length() > 0 ) {
						loadFile(queuedFilename);
						queuedFilename = "";
					}
		    	}
			}
		}
	}
	/**
	 * Handles AudioCacheLoader results. A load started by requestLoad carries MERGE_AND_DELETE and
	 * is handled apart from the single load tracked by loadingFilename.
	 */
	public class AudioCacheLoaderReceiver
		extends		BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if ( "com.mirono.app.AudioCacheLoader.broadcast.LOADED".equals(action) ) {
		    	String filename = intent.getStringExtra("com.mirono.app.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.mirono.app.extra.MERGE_AND_DELETE", false);
				// A merge load adopts the loaded map as the current one, folds the current entries
				// into it and re-registers it under currentFilename; an empty currentFilename
				// makes that registration a no-op. The loaded file is then deleted in the
				// background, flagged as not found so requestLoad skips it later, and dropped from
				// the registry under its own name.
				if ( mergeAndDelete ) {
					if ( filename != null && filename.length() > 0 && ! filename.equals(currentFilename) ) {
				    	AudioCacheMap cacheMap = getCacheMap(filename);
						if ( cacheMap != null ) {
							// the loaded map takes over the current entries and its file is deleted
			    			if ( cacheMap != null ) {
			    				cacheMap.statusListener	= cacheStatusListener;
		    					cacheMap.deleteListener	= mapListener;
			    				if ( cacheMap != cache && cache != null) {
									cacheMap.mergeFrom(cache);
								}
			    				cache = cacheMap;
			    				registerCacheMap(currentFilename, cache);
			    			}
					    	File cacheFile = getFileStreamPath(filename);
					    	String cachePath = cacheFile.getAbsolutePath();
			        		if ( cacheFile.exists() ) {
			        				FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
			        					@Override
			        					public void onResult(boolean success) {
											// the result is not used
			        					}
			        				};
			        				FileDeleteTask deleter = new FileDeleteTask(callback);
									deleter.execute(cachePath);
			        		}
				        	markNotFound(AudioCacheService.this, filename);
				        	if ( filename != null && filename.length() > 0 && cacheMaps != null ) {
				        		cacheMaps.remove(filename);
				        	}
							// The merged map exists only in memory, so it is marked changed to get
							// it saved later.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
				}
				else if ( filename != null && filename.length() > 0 && filename.equals(currentFilename) ) {
					// The name is still in loadingFilename here, so if no map is registered under
					// it, the loadFile call inside switchToFile sees the same name and does not
					// start a second load. Otherwise the registered map becomes current, with
					// entries gathered meanwhile merged in.
					switchToFile(filename, true);
					if ( filename.equals(queuedFilename) ) {
						queuedFilename = "";
					}
					lastChangeTime = System.currentTimeMillis();
					broadcastLoaded(filename);
					loadingFilename = "";
				}
				else if ( filename != null && filename.equals(loadingFilename) ) {
					// Another file's map stays registered under its name for a later switch.
					broadcastLoaded(filename);
					loadingFilename = "";
				}
			}
			else if ( "com.mirono.app.AudioCacheLoader.broadcast.CANCELLED".equals(action) ) {
		    	String filename = intent.getStringExtra("com.mirono.app.extra.FILENAME");
		    	if ( filename != null && filename.equals(loadingFilename) ) {
					broadcastCancelled(filename);
					loadingFilename = "";
		    	}
			}
			else if ( "com.mirono.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) ) {
		    	// For a merge load, a missing file is remembered through markNotFound so
		    	// requestLoad will not ask for it again; it is not reported as an error.
		    	String filename = intent.getStringExtra("com.mirono.app.extra.FILENAME");
		    	boolean mergeAndDelete = intent.getBooleanExtra("com.mirono.app.extra.MERGE_AND_DELETE", false);
				if ( mergeAndDelete ) {
					markNotFound(AudioCacheService.this, filename);
				}
				else 
				if ( filename != null && filename.equals(loadingFilename) ) {
					broadcastError();
					loadingFilename = "";
				}
			}
			else if ( "com.mirono.app.AudioCacheLoader.broadcast.ERROR".equals(action) ) {
		    	String filename = intent.getStringExtra("com.mirono.app.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.mirono.app.extra.MERGE_AND_DELETE", false);
				// Failed merge loads are silent; only the tracked load reports an error.
				if ( ! mergeAndDelete && filename != null && filename.equals(loadingFilename) ) {
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}
	/**
	 * Handles FileDownloader broadcasts. The cache file name extra is the currentFilename at the
	 * time download() ran, so isCurrentFile is false if the service has switched files since. Such
	 * events are still applied when the URI is also in the current map.
	 */
	public class FileDownloaderReceiver 
		extends		BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.mirono.app.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrentFile = filename != null && filename.equals(currentFilename);
			if ( "com.mirono.app.FileDownloader.broadcast.DOWNLOADING".equals(action) ) {
		    	String key	   = intent.getStringExtra("com.mirono.app.extra.FROM_URI");
	    		if ( key != null && key.length() > 0) {
	    			if ( isCurrentFile || cache.isCached(key) ) {
	    				String pathname = intent.getStringExtra("com.mirono.app.extra.TO_PATH");
		    			cache.setItemStatus(key, CacheItem.Status.DOWNLOADING);
		    			// download() already added the key; the set ignores the duplicate.
		    			addPendingDownload(key); 
		    			broadcastDownloading(key, pathname);
	    			}
				}
	    	}
			if ( "com.mirono.app.FileDownloader.broadcast.DOWNLOADED".equals(action) ) {
		    	String key	   = intent.getStringExtra("com.mirono.app.extra.FROM_URI");
	    		if ( key != null && key.length() > 0 ) {
	    			boolean decreaseCount = false;
	    			if ( isCurrentFile || cache.isCached(key) ) {
	    				String pathname = intent.getStringExtra("com.mirono.app.extra.TO_PATH");
				    	cache.setItemFlag(key, true);
			    		cache.setItemStatus(key, CacheItem.Status.DOWNLOADED);
			    		boolean autoPlay = intent.getBooleanExtra("com.mirono.app.extra.AUTOPLAY", false);
						if ( autoPlay ) {
					    	PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mirono.app.extra.AUTOPLAY_INTENT");
					    	if ( autoPlayIntent != null ) {
					    		try {
					    			autoPlayIntent.send();
					    		} catch (PendingIntent.CanceledException e) {
					    			// nothing to play
								}
					    	}
					    }
						// Worked out before the key leaves the pending set, because isDownloading
						// reads that set.
						decreaseCount = isCurrentFile || isDownloading(key);
						if ( pendingDownloads != null ) {
							pendingDownloads.remove(key);
							if ( pendingDownloads.isEmpty() ) {
								pendingDownloads = null;
							}
						}
			    		broadcastDownloaded(key, pathname);
	    			}
					if ( decreaseCount ) {
	        			activeDownloadCount--;
	        			if ( activeDownloadCount <= 0 ) {
	        				activeDownloadCount = 0;
	        		    	saveIfChanged();
	    		    		stopForeground(true);
	        			}
	    			}
	    			// If the current map did not know the key, decreaseCount stayed false and the
	    			// key is still pending, so the updater's SAVED result is what later lowers the
	    			// count.
	    			if ( ! isCurrentFile ) {
	    				// the download belongs to another cache file: let the updater record it there
	    				String pathname = intent.getStringExtra("com.mirono.app.extra.TO_PATH");
	    				if ( filename != null && filename.length() > 0 && key != null && key.length() > 0
		    					 && pathname != null && pathname.length() > 0 ) {
			    			Intent updateCacheFile = new Intent("com.mirono.app.AudioCacheUpdater.action.SET_DOWNLOADED", null,
				    		  			  					   getApplicationContext(), AudioCacheUpdater.class);
			    			if ( intent != null ) {
			    				// The original extras are copied first so the auto-play flag and
			    				// intent reach the updater, and the three explicit puts then
			    				// override any same-named values.
			    				updateCacheFile.putExtras(intent.getExtras());
			    			}
			    			updateCacheFile.putExtra("com.mirono.app.extra.AUDIO_CACHE_FILENAME", filename);
			    			updateCacheFile.putExtra("com.mirono.app.extra.KEY", key);
			    			updateCacheFile.putExtra("com.mirono.app.extra.PATH", pathname);
			    			ContextCompat.startForegroundService(AudioCacheService.this, updateCacheFile);						
	    				}
	    			} 
	    		}
	    	}

			else if ( "com.mirono.app.FileDownloader.broadcast.PROGRESS".equals(action) ) {
		    	String key	   		= intent.getStringExtra("com.mirono.app.extra.FROM_URI");
	    		if ( key != null && key.length() > 0 && (isCurrentFile || cache.isCached(key)) ) {
					long progressBytes 	= intent.getLongExtra("com.mirono.app.extra.PROGRESS_BYTES", 0);
					long contentLength 	= intent.getLongExtra("com.mirono.app.extra.TOTAL_BYTES", 0);
					String displayName = "";
					String pathname = intent.getStringExtra("com.mirono.app.extra.TO_PATH");
					if ( pathname != null ) {
						// Example: "/data/music/a.mp3" gives "a.mp3". A path with no '/' is tried
						// with '\\', and a bare name is used as it is.
						int pos = pathname.lastIndexOf('/');
						if ( pos < 0 ) {
							pos = pathname.lastIndexOf('\\');
						}
						if ( pos >= 0 ) {
							displayName = pathname.substring(pos + 1);
						}
						else {
							displayName = pathname;
						}
					}
					// The lengths are cast to int for setProgress. When either extra is missing it
					// defaults to 0.
					Notification notification = getNotificationBuilder().setContentText(displayName)
												 .setProgress((int)contentLength, (int)progressBytes, false)
												 .build();
					// Uses the foreground notification's id, so the shown notification is updated
					// in place rather than a second one being added.
					notificationManager.notify(R.id.audio_download_notification, notification);
	    		}
			}
			else if ( "com.mirono.app.FileDownloader.broadcast.CANCELLED".equals(action) ) {
		    	String key	   = intent.getStringExtra("com.mirono.app.extra.FROM_URI");
	    		if ( key != null && key.length() > 0 ) {
	    			if ( isCurrentFile || cache.isCached(key) ) {
				    	cache.setItemStatus(key, CacheItem.Status.CANCELLED);	    		
		    			// The slot is released only for downloads this service counted: those
		    			// tagged with the current file, or still pending here.
		    			if ( isCurrentFile || isDownloading(key) ) {
					    	if ( pendingDownloads != null ) {
				    			pendingDownloads.remove(key);
				    			if ( pendingDownloads.isEmpty() ) {
			    					pendingDownloads = null;
				    			}
			    			}
		        			activeDownloadCount--;
		        			if ( activeDownloadCount <= 0 ) {
		        				activeDownloadCount = 0;
		        		    	saveIfChanged();
		    		    		stopForeground(true);
		        			}
		    			}
	    			}
	    		}
	    	}
			else if ( "com.mirono.app.FileDownloader.broadcast.ERROR".equals(action) ) {
		    	String key	   = intent.getStringExtra("com.mirono.app.extra.FROM_URI");
	    		if ( key != null && key.length() > 0 ) {
	    			if ( isCurrentFile || cache.isCached(key) ) {
				    	cache.setItemStatus(key, CacheItem.Status.ERROR);
				    	String msg = intent.getStringExtra("com.mirono.app.extra.ERROR_MESSAGE");
				    	if ( msg != null && msg.length() > 0 ) {
							// The key travels in the FILE extra of the error broadcast; without a
							// message, a generic error with an empty FILE is sent.
							broadcastErrorMessage(key, msg);
				    	}
				    	else {
		    				broadcastError();
				    	}
		    			if ( isCurrentFile || isDownloading(key) ) {
		    				if ( pendingDownloads != null ) {
		    					pendingDownloads.remove(key);
		    					if ( pendingDownloads.isEmpty() ) {
			    					pendingDownloads = null;
		    					}
		    				}
		        			activeDownloadCount--;
		        			if ( activeDownloadCount <= 0 ) {
		        				activeDownloadCount = 0;
		        		    	saveIfChanged();
		    		    		stopForeground(true);
		        			}
		    			}
	    			}
	    		}
			}
		}
	}
	@Override
	public IBinder onBind(Intent intent) 
	{
	    // Each bind hands out a new ServiceBinder around this instance.
	    return new ServiceBinder<AudioCacheService>(this);
	}
	/**
	 * Ignores an empty or null name, and a null map removes the entry. The registry is created on
	 * first use, so getCacheMap returns null until something has been registered.
	 */
	public static void registerCacheMap(String filename, AudioCacheMap cacheMap)
	{
		if ( filename != null && filename.length() > 0 ) {
			if ( cacheMaps == null ) {
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if ( cacheMaps != null ) {
				if ( cacheMap != null ) {
					cacheMaps.put(filename, cacheMap);
				}
				else {
					cacheMaps.remove(filename);
				}
			}
		}
	}
	/**
	 * Returns null for an empty name, before any registration, or when nothing is registered under
	 * the name.
	 */
	public static AudioCacheMap getCacheMap(String filename)
	{
		AudioCacheMap cacheMap;
		if ( filename != null && filename.length() > 0 && cacheMaps != null ) {
			cacheMap = cacheMaps.get(filename);
		}
		else {
			cacheMap = null;
		}
		return cacheMap;
	}
	/**
	 * Static and given a Context so that it writes through that context's preferences. apply()
	 * writes in the background; requestLoad reads the flag back as "notfound_" plus the file name.
	 */
	private static void markNotFound(Context c, String filename)
	{
		if ( filename != null && filename.length() > 0 ) {
    		SharedPreferences settings = c.getSharedPreferences(SERVICENAME, MODE_PRIVATE);
    		if ( settings != null ) {
    			SharedPreferences.Editor editor = settings.edit();
    			if ( editor != null ) {
    				editor.putBoolean("notfound_"+filename, true);
    				editor.apply();
    			}
    		}
    	}
	}
	/**
	 * Always saves the current map, but under the given name; switchCacheFile uses this to save
	 * the old file before switching.
	 */
	private void saveCache(String filename)
	{
		startSaving(filename, cache);
	}

	/**
	 * The saver receives only the file name, so the map is registered under that name first. A
	 * request for the name already being saved is dropped, and a request for a different name
	 * replaces savingFilename, so results for the earlier save are then ignored.
	 */
	private void startSaving(String filename, AudioCacheMap cache)
	{
		if ( filename != null && filename.length() > 0 && cache != null && ! filename.equals(savingFilename) ) {
			 Intent intent = new Intent(this, AudioCacheSaver.class);
			 registerCacheMap(filename, cache);
			 intent.putExtra("com.mirono.app.extra.FILENAME", filename);
			 savingFilename = filename;
			 ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * With no registered map, the current entries are replaced by a fresh, registered map whether
	 * or not mergePrevious is set, and a load of the file is requested. With a registered map, the
	 * listeners are re-attached because a map from the registry may still carry another instance's
	 * listeners, and the current entries are merged in only when mergePrevious is set.
	 */
	private void switchToFile(String filename, boolean mergePrevious)
	{
    	AudioCacheMap cacheMap = getCacheMap(filename);
    	if ( cacheMap == null ) {
    		cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);
		    cache.statusListener = cacheStatusListener;
	    	registerCacheMap(filename, cache);
			loadFile(filename);    		
    	}
    	else {
			cacheMap.deleteListener	= mapListener;
			cacheMap.statusListener	= cacheStatusListener;
			if ( mergePrevious && cache != null && cacheMap != cache ) {
				cacheMap.mergeFrom(cache);
			}
			cache = cacheMap;
    	}
		currentFilename = filename;
	}
	/**
	 * Starts the loader only for a new name. A different name replaces loadingFilename, so results
	 * for the earlier name are then handled only if they match currentFilename.
	 */
	final void loadFile(String filename) 
	{
		if ( filename != null && filename.length() > 0 && ! filename.equals(loadingFilename) ) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
		    intent.putExtra("com.mirono.app.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(intent);
			if ( filename.equals(queuedFilename) ) {
				queuedFilename = "";
			}
		}
	}

	/**
	 * Saves under currentFilename; when that is empty, startSaving ignores the call.
	 */
	private void saveIfChanged()
	{
		if ( hasUnsavedChanges() ) {
			startSaving(currentFilename, cache);
		}
	}
	final void broadcastCancelled(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.mirono.app.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mirono.app.extra.FILENAME", filename);    		
		broadcastManager.sendBroadcast(broadcast);
	}
	/**
	 * Sends an empty FILE extra, so listeners cannot tell which item failed.
	 */
	final void broadcastError()
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.mirono.app.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mirono.app.extra.FILE", "");    		
		broadcastManager.sendBroadcast(broadcast);
	}
	/**
	 * The first argument may be a URI or a file name; it is sent as the FILE extra next to the
	 * message.
	 */
	final void broadcastErrorMessage(String filename, String message)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.mirono.app.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mirono.app.extra.ERROR_MESSAGE", message);    		
		broadcast.putExtra("com.mirono.app.extra.FILE", filename);    		
		broadcastManager.sendBroadcast(broadcast);
	}
	private void broadcastSaved(String filename)
    {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mirono.app.AudioCache.broadcast.SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mirono.app.extra.FILENAME", filename);    		
		broadcastManager.sendBroadcast(broadcast);
    	
    }
	final void broadcastLoaded(String filename)
    {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mirono.app.AudioCache.broadcast.LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mirono.app.extra.FILENAME", filename);    		
		broadcastManager.sendBroadcast(broadcast);
    }
	final void broadcastDeleted(String key, String pathname)
    {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mirono.app.AudioCache.broadcast.DELETED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mirono.app.extra.FROM_URI", key); 
		broadcast.putExtra("com.mirono.app.extra.TO_PATH", pathname);    		
		broadcastManager.sendBroadcast(broadcast);
    }
	final void broadcastDownloaded(String key, String pathname)
    {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mirono.app.AudioCache.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mirono.app.extra.FROM_URI", key); 
		broadcast.putExtra("com.mirono.app.extra.TO_PATH", pathname);    		
		broadcastManager.sendBroadcast(broadcast);
    }
	private void broadcastAlreadyInCache(String key, String pathname)
    {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mirono.app.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mirono.app.extra.FROM_URI", key); 
		broadcast.putExtra("com.mirono.app.extra.TO_PATH", pathname);    		
		broadcastManager.sendBroadcast(broadcast);
    }
	private void broadcastDownloading(String key, String pathname)
    {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mirono.app.AudioCache.broadcast.DOWNLOADING");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mirono.app.extra.FROM_URI", key); 
		broadcast.putExtra("com.mirono.app.extra.TO_PATH", pathname);    		
		broadcastManager.sendBroadcast(broadcast);
    }
	/**
	 * Compares wall-clock times: true when any change has been recorded since the last SAVED
	 * result, and false when nothing was ever changed, since both fields start at 0.
	 */
	private        boolean	hasUnsavedChanges()
	{
		return lastChangeTime > lastSaveTime;
	}
	/**
	 * The channel id matches the one created in onCreate. Callers reset the content text, because
	 * the shared builder keeps the last text and progress.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if ( notificationBuilder == null ) {
			notificationBuilder
		         = new NotificationCompat.Builder(getApplicationContext(),
		        		 						  "audio_cache")
		         	.setContentTitle(getString(R.string.status_downloading))
		         	.setCategory(NotificationCompat.CATEGORY_SERVICE)
		         	.setSmallIcon(android.R.drawable.stat_sys_download)
		        	.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}
	private void addPendingDownload(String key)
	{
		if ( pendingDownloads == null ) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(key);
	}
	/**
	 * Receives the map's file-deletion results and reports them as DELETED broadcasts or as a
	 * localized error naming the path.
	 */
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
		
		@Override
		public void onDeleted(String from_uri, String pathname, boolean success) {
			if ( success ) {
				broadcastDeleted(from_uri, pathname);
			}
			else {
				broadcastErrorMessage(from_uri, getString(R.string.unable_to_delete_file, 
											  pathname));
			}
		}
	};
	/**
	 * On Android O and above, the channel must exist before any notification on "audio_cache" is
	 * posted. It is created with low importance, hidden on the lock screen, and with no badge,
	 * lights or vibration.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
															getString(R.string.audio_manager_notification_channel),
							 							     NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}	

		if ( cache != null ) {
			// The EMPTY sentinel is never used as the working map; a fresh map replaces it.
			if ( cache == AudioCacheMap.EMPTY ) {
				cache = null;
			}
		}
		if ( cache == null ) {
			cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);
		}
		cache.statusListener = cacheStatusListener;
		
		// Each receiver is registered once per instance and unregistered in onDestroy. The loading
		// and saving names are reset so no stale in-flight name blocks new requests.
		if ( downloaderReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.mirono.app.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mirono.app.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mirono.app.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mirono.app.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mirono.app.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver	= new FileDownloaderReceiver();
			if ( downloaderReceiver != null ) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if ( saverReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.mirono.app.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mirono.app.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mirono.app.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver	  	= new AudioCacheSaverReceiver();
			if ( saverReceiver != null ) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				savingFilename = "";
			}
		}
		if ( loaderReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.mirono.app.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mirono.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mirono.app.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mirono.app.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver	  	= new AudioCacheLoaderReceiver();
			if ( loaderReceiver != null ) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}
		if ( updaterReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.mirono.app.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mirono.app.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mirono.app.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver	 	= new AudioCacheUpdaterReceiver();
			if ( updaterReceiver != null ) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}
	/**
	 * Dispatches on the intent action; an action that matches none of the branches is ignored.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
			String action = intent.getAction();
			if ( action.equals("com.mirono.app.AudioCache.action.START") ) {
				// starting the service is all this action does
			}
			else if ( action.equals("com.mirono.app.AudioCache.action.SET_ITEM") ) {
				// not handled by this service
			}
			else if ( action.equals("com.mirono.app.AudioCache.action.DOWNLOAD") ) {
				download(intent.getStringExtra("com.mirono.app.extra.FROM_URI"), 
			   			 intent.getBooleanExtra("com.mirono.app.extra.OVERWRITE",  false),
			   			 intent.getBooleanExtra("com.mirono.app.extra.AUTOPLAY",  false),
			   			 intent.getParcelableExtra("com.mirono.app.extra.AUTOPLAY_INTENT"));
			}
			else if ( action.equals("com.mirono.app.AudioCache.action.DELETE") ) {
		    	String key	   = intent.getStringExtra("com.mirono.app.extra.FROM_URI");
				deleteCachedFile(key);
			}
			else if ( action.equals("com.mirono.app.AudioCache.action.LOAD_CACHE") ) {
				String filename = intent.getStringExtra("com.mirono.app.extra.FILENAME");
				// LOAD_CACHE and SAVE_CACHE fall back to the current file when no name is given.
				// If both are empty, loadFile and startSaving ignore the call.
				if ( (filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0 ) {
					filename = currentFilename;
				}
				loadFile(filename);
			}
			else if ( action.equals("com.mirono.app.AudioCache.action.SAVE_CACHE") ) {
				String filename = intent.getStringExtra("com.mirono.app.extra.FILENAME");
				if ( (filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0 ) {
					filename = currentFilename;
				}
				boolean	onlyIfChanged = intent.getBooleanExtra("com.mirono.app.extra.ONLY_IF_CHANGED", false);
				// With ONLY_IF_CHANGED set, nothing is saved unless a change has happened since
				// the last successful save.
				if ( ! onlyIfChanged || hasUnsavedChanges() ) {
					saveCache(filename);
				}
			}
		// The system does not recreate the service after killing it; the next start or bind
		// creates it again.
		return START_NOT_STICKY;
	}

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

	/**
	 * Receivers go first so no result can change state during teardown, and clearing
	 * savingFilename lets the final saveIfChanged start even if a save was in flight. The map
	 * stays in the static registry through startSaving, while cache becomes null, so the public
	 * accessors fall back to their empty results.
	 */
	@Override
	public void onDestroy() 
	{
    	if ( downloaderReceiver != null ) {
    		broadcastManager.unregisterReceiver(downloaderReceiver);
        	downloaderReceiver	= null;
    	}
    	if ( saverReceiver != null ) {
    		broadcastManager.unregisterReceiver(saverReceiver);
    		saverReceiver = null;
			savingFilename = "";
    	}
    	if ( loaderReceiver != null ) {
    		broadcastManager.unregisterReceiver(loaderReceiver);
    		loaderReceiver = null;
			loadingFilename = "";
    	}
    	if ( updaterReceiver != null ) {
    		broadcastManager.unregisterReceiver(updaterReceiver);
        	updaterReceiver	= null;
    	}
		saveIfChanged();
		if ( cache != null ) {
	    	cache.statusListener	= null;
	    	cache.deleteListener	= null;
		}
		cache = null;
		super.onDestroy();
	}
	@Override
	public void onTaskRemoved(Intent rootIntent) 
	{
		super.onTaskRemoved(rootIntent);
	}
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}
	/**
	 * Every status change marks the cache dirty, then goes out as a STATUS_CHANGE broadcast
	 * carrying the status name and the key in FILE, and then reaches the optional statusListener.
	 */
	private StatusListener cacheStatusListener = new StatusListener() {
		
		@Override
		public void onStatusChanged(String key, CacheItem.Status status) 
		{
    		lastChangeTime = System.currentTimeMillis();
			Intent intent	   	= new Intent();
			intent.setAction("com.mirono.app.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mirono.app.extra.STATUS",   status.name());
			intent.putExtra("com.mirono.app.extra.FILE", 	key);
			broadcastManager.sendBroadcast(intent);
        	if ( statusListener != null ) {
        		statusListener.onStatusChanged(key, status);
        	}
		}
	};
	/**
	 * Returns true without a new request when the URI is already pending, or when a cached file
	 * still exists on disk, which is marked READY and announced as ALREADY_IN_CACHE. A cached
	 * entry whose file is gone falls through to a fresh download. A new download starts only when
	 * NetworkGate.isAvailable() is true; it returns false for a null cache, an empty URI or no
	 * network.
	 */
	@Override
	public final boolean download(String fromUri, boolean overwriteDownload, boolean autoPlay, PendingIntent autoPlayIntent) {
		if ( isDownloading(fromUri) ) {
			return true;
		}
		boolean started = false;
		if ( cache != null && fromUri != null && fromUri.length() > 0 ) {
	        if ( ! overwriteDownload ) {
				if ( cache.hasCachedFile(fromUri) ) {
			        String pathname = cache.getFilePath(fromUri);
			        File file = new File(pathname);
			        if ( file.exists() ) {
				    	cache.setItemStatus(fromUri, CacheItem.Status.READY);
	            		broadcastAlreadyInCache(fromUri, pathname);
						started = true;
			        }
				}
	        }
	        if ( ! started ) {
	        	if ( NetworkGate.isAvailable() ) {
					// Only a download that starts goes foreground: its end event lowers the count.
					Notification notification = getNotificationBuilder().setContentText("").build();
					showForegroundNotification(notification);
					cache.setItemStatus(fromUri, CacheItem.Status.QUEUED);
		    		(new File(cache.getDirectory())).mkdirs();
			    	String pathname = cache.makeFileName(fromUri);
			    	cache.setFileName(fromUri, pathname);
			        Intent dlIntent  = new Intent(this, FileDownloader.class);
					dlIntent.putExtra("com.mirono.app.extra.FROM_URI", fromUri);
					dlIntent.putExtra("com.mirono.app.extra.TO_PATH", cache.getFilePath(fromUri));
					dlIntent.putExtra("com.mirono.app.extra.ACCEPT_HEADER", "audio/*");
					dlIntent.putExtra("com.mirono.app.extra.AUTOPLAY", autoPlay);
					dlIntent.putExtra("com.mirono.app.extra.AUDIO_CACHE_FILENAME", currentFilename);
					dlIntent.putExtra("com.mirono.app.extra.TIMESTAMP", System.currentTimeMillis()); 
					if ( autoPlayIntent != null ) {
						dlIntent.putExtra("com.mirono.app.extra.AUTOPLAY_INTENT", autoPlayIntent);
					}
					// The downloader is never asked to overwrite, and text/html responses are
					// rejected so that an error page is not saved as audio.
					dlIntent.putExtra("com.mirono.app.extra.OVERWRITE", false);
					ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
					unacceptableMimeTypes.add("text/html");
   					dlIntent.putStringArrayListExtra("com.mirono.app.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);    					
					startService(dlIntent);
					addPendingDownload(fromUri);
					started = true;
	        	}
	        }
		}
		return started;
	}
	@Override
	public final boolean downloadFile(String fromUri) 
	{
		return download(fromUri, false, false, null);
	}
	public final String getCacheDirectory()
	{
		if ( cache != null ) {
			return cache.getDirectory();
		}
		else {
			return "";
		}
	}
	/**
	 * Only QUEUED or DOWNLOADING items are cancelled. The downloader's CANCELLED broadcast then
	 * sets the status and releases the foreground slot in FileDownloaderReceiver.
	 */
	public final void cancelDownload(String fromUri)
	{
		if ( cache != null && fromUri != null && fromUri.length() > 0 ) {
	        CacheItem.Status status = cache.getStatus(fromUri);
	        if ( status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
				Intent cancelDownload
					 = new Intent("com.mirono.app.FileDownloader.action.CANCEL", null,
		    		  			  getApplicationContext(), FileDownloader.class);
				cancelDownload.putExtra("com.mirono.app.extra.FROM_URI", fromUri);
				cancelDownload.putExtra("com.mirono.app.extra.TIMESTAMP", System.currentTimeMillis()); 
				cancelDownload.putExtra("com.mirono.app.extra.AUDIO_CACHE_FILENAME", currentFilename); 
				startService(cancelDownload);
			}
		}
	}
	/**
	 * Returns true whenever the map has a cached file for the URI, even when its path is empty and
	 * nothing is deleted. It also needs NetworkGate.isAvailable() to be true.
	 */
	@Override
	public final boolean deleteCachedFile(String fromUri)
	{
		boolean started = false;
		if ( cache != null && fromUri != null && fromUri.length() > 0 && NetworkGate.isAvailable()
			) {
			if ( cache.hasCachedFile(fromUri) ) {
		        String pathname = cache.getFilePath(fromUri);
		        if ( pathname != null && pathname.length() > 0 ) {
			        File file = new File(pathname);
					// Runs when the background delete finishes: on success the entry stays in the
					// map but loses its cached flag and goes back to READY.
					FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
	        			@Override
	        			public void onResult(boolean success) {
	        				if ( success ) {

	        			    	cache.setItemFlag(fromUri, false);
        				    	cache.setItemStatus(fromUri, CacheItem.Status.READY);
		        				broadcastDeleted(fromUri, pathname);
	        				}
	        				else {
								broadcastErrorMessage(fromUri, 
														getString(R.string.unable_to_delete_file, 
																  pathname));
	        				}
	        			}  
	        		};
				    if ( file.exists() ) {
	        			FileDeleteTask deleter = new FileDeleteTask(callback);
						deleter.execute(pathname);			        	
				    }
				    else {  // the file is already gone
				    	// The entry is reset at once when the file is already missing, and no
				    	// DELETED broadcast is sent in that case.
				    	cache.setItemFlag(fromUri, false);
					    cache.setItemStatus(fromUri, CacheItem.Status.READY);
				    }
		        }
				started = true;				
			}
		}
		return started;
	}
	public final CacheItem getItem(String fromUri) 
	{
		if ( cache != null ) {
			return cache.getItem(fromUri);
		}
		else {
			return CacheItem.empty();
		}
	}	
	@Override
	public final boolean isCached(String fromUri) 
	{
		if ( cache != null ) {
			return cache.isCached(fromUri);
		}
		else {
			return false;
		}
	}
	@Override
	public final boolean hasCachedFile(String fromUri) 
	{
		if ( cache != null ) {
			return cache.hasCachedFile(fromUri);
		}
		else {
			return false;
		}
	}
	/**
	 * Reads only this service's pending set, not the item status in the map.
	 */
	final boolean isDownloading(String fromUri)
	{
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}
	@Override
	public final String getFilePath(String fromUri) 
	{
		if ( cache != null ) {
			return cache.getFilePath(fromUri);
		}
		else {
			return "";
		}
	}
	@Override
	public final String getFileName(String fromUri) 
	{
		if ( cache != null ) {
			return cache.getFileName(fromUri);
		}
		else {
			return "";
		}
	}
	/**
	 * The setters that follow are no-ops once onDestroy has cleared the map.
	 */
	public final void setItemFlag(String key, boolean isCached) 
	{
		if ( cache != null ) {
			cache.setItemFlag(key, isCached);
		}
	}
	public final void setItemStatus(String key, CacheItem.Status status) {
		if ( cache != null ) {
			cache.setItemStatus(key, status);
		}
	}
	@Override
	public final void setItemSizeAndStatus(String key, int size, CacheItem.Status status) {
		if ( cache != null ) {
			cache.setItemSizeAndStatus(key, size, status);
		}
	}
	@Override
	public final void setItemSize(String key, int size) 
	{
		if ( cache != null ) {
			cache.setItemSize(key, size);
		}
	}
	/**
	 * Asks the loader for another cache file to be merged into the current one (see the LOADED
	 * branch above). Names flagged by markNotFound and the current file are skipped.
	 * loadingFilename is not touched, so this can run while a normal load is in flight.
	 */
	@Override
	public final void requestLoad(String filename) 
	{
		if ( filename.length() > 0 ) {
			boolean previouslyNotFound = false;
			if ( filename.length() > 0 ) {
				SharedPreferences settings = getSharedPreferences(SERVICENAME, MODE_PRIVATE);
				if ( settings != null ) {
					previouslyNotFound = settings.getBoolean("notfound_"+filename, false);
				}
			}
			if ( ! previouslyNotFound && ! filename.equals(currentFilename) ) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
			    intent.putExtra("com.mirono.app.extra.FILENAME", filename);
			    intent.putExtra("com.mirono.app.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}
	/**
	 * Switching from a named file registers and saves the old map, then switches without merging,
	 * so entries stay with their own file. Example: going from "a" to "b" saves "a", then adopts
	 * the map registered as "b" or creates one and loads "b". With no previous name, the entries
	 * gathered so far are merged into the new file's map.
	 */
	@Override
	public final void switchCacheFile(String filename) 
	{
		boolean started = false;
		if ( filename.length() > 0 ) {
			if ( cache != null ) {
				if ( filename.equals(currentFilename) ) {
					started = true;
				}
				else {
					String oldFilename = currentFilename;
					if ( currentFilename != null && currentFilename.length() > 0 ) {
						registerCacheMap(oldFilename, cache);
						saveCache(oldFilename);
					}
					else {
						// no previous file: keep the current entries in the new map
						switchToFile(filename, true);
						started = true;
					}
				}  
			}
			// Also reached when cache is null, which switches without merging.
			if ( ! started ) {
				switchToFile(filename, false);
			}
		}
	}
}
