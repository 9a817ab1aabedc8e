package com.mirono.AlfarizkiDev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and broadcasts its progress locally. Every
 * broadcast carries the request's extras back, so AudioCacheService can tell the download and the
 * cache file it belongs to.
 */
public class FileDownloader
	extends		IntentService
{
	private LocalBroadcastManager		broadcastManager;
	/**
	 * The latest cancel time by URI. A request made before it (its TIMESTAMP is not later) is
	 * cancelled, whether it is running or still queued; a later request of the same URI is not.
	 */
	private final Map<String, Long>		cancelTimes = new ConcurrentHashMap<String, Long>();

	public FileDownloader()
	{
		super("FileDownloader");
	}
	@Override
	public void onCreate()
	{
		super.onCreate();
		// onCreate runs before onStartCommand, so this is set before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Caught here on the main thread, as the download it cancels runs on the worker thread.
		if ( intent != null && "com.mirono.app.FileDownloader.action.CANCEL".equals(intent.getAction()) ) {
			// Without a TIMESTAMP, the cancel covers every request of the URI made up to now. A
			// later cancel replaces the earlier time, and entries are never removed.
			cancelTimes.put(intent.getStringExtra("com.mirono.app.extra.FROM_URI"),
							intent.getLongExtra("com.mirono.app.extra.TIMESTAMP", System.currentTimeMillis()));
		}
		return super.onStartCommand(intent, flags, startId);
	}
	private boolean isCancelled(String fromUri, long timestamp)
	{
		Long cancelTime = cancelTimes.get(fromUri);
		// The test is >=, so a request stamped in the same millisecond as the cancel is cancelled
		// too.
		return cancelTime != null && cancelTime >= timestamp;
	}
	/**
	 * A reply that carries the request's extras back; the loader, saver and updater reply so too.
	 */
	static Intent reply(String action, Intent request)
	{
		Intent broadcast = new Intent(action);
		// With this category, a receiver's IntentFilter must name CATEGORY_DEFAULT as well, or
		// LocalBroadcastManager does not deliver to it.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The extras are copied back; the request's action is not, as this broadcast has its own.
		broadcast.putExtras(request);
		return broadcast;
	}
	private void broadcastError(Intent request, String message)
	{
		broadcastManager.sendBroadcast(reply("com.mirono.app.FileDownloader.broadcast.ERROR", request)
									   .putExtra("com.mirono.app.extra.ERROR_MESSAGE", message));
	}
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// super.onStartCommand queues CANCEL intents too, so they reach this method and do
		// nothing.
		if ( intent == null || "com.mirono.app.FileDownloader.action.CANCEL".equals(intent.getAction()) ) {
			// cancelling is handled in onStartCommand
			return;
		}
		String fromUri	= intent.getStringExtra("com.mirono.app.extra.FROM_URI");
		// A request without a TIMESTAMP counts as 0, so any cancel of its URI covers it.
		long timestamp	= intent.getLongExtra("com.mirono.app.extra.TIMESTAMP", 0);
		File file		= new File(intent.getStringExtra("com.mirono.app.extra.TO_PATH"));
		// This check is made before connecting, for a request cancelled while it was still queued.
		if ( isCancelled(fromUri, timestamp) ) {
			broadcastManager.sendBroadcast(reply("com.mirono.app.FileDownloader.broadcast.CANCELLED", intent));
			return;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra("com.mirono.app.extra.ACCEPT_HEADER");
			if ( accept != null ) {
				connection.setRequestProperty("Accept", accept);
			}
			int responseCode = connection.getResponseCode();
			// Only 200 is stored; any other code, 204 and 206 included, gives an ERROR broadcast.
			if ( responseCode != HttpURLConnection.HTTP_OK ) {
				broadcastError(intent, "HTTP " + responseCode + " " + connection.getResponseMessage());
				return;
			}
			// a refused type, such as an HTML error page, is not stored
			String mimeType = connection.getContentType();
			ArrayList<String> refused = intent.getStringArrayListExtra("com.mirono.app.extra.UNACCEPTABLE_MIME_TYPES");
			if ( mimeType != null && refused != null ) {
				// Parameters are dropped, so "text/html; charset=UTF-8" is compared as
				// "text/html": exactly, case included.
				mimeType = mimeType.split(";")[0].trim();
				if ( refused.contains(mimeType) ) {
					broadcastError(intent, "Unacceptable MIME type " + mimeType);
					return;
				}
			}
			// This is -1 when the server gives no length, and receivers get it as TOTAL_BYTES
			// unchanged.
			long totalBytes = connection.getContentLength();
			// DOWNLOADING goes once, after the checks and before the first byte.
			broadcastManager.sendBroadcast(reply("com.mirono.app.FileDownloader.broadcast.DOWNLOADING", intent));
			boolean cancelled = false;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				long progressBytes = 0;
				long lastProgressTime = 0;
				int count;
				while ( (count = in.read(buffer)) >= 0 ) {
					// This is checked once per buffer, so a cancel takes effect as soon as the
					// read in progress returns.
					if ( isCancelled(fromUri, timestamp) ) {
						cancelled = true;
						break;
					}
					out.write(buffer, 0, count);
					progressBytes += count;
					// at most two updates a second, as each one redraws the notification
					long now = System.currentTimeMillis();
					// lastProgressTime starts at 0, so the first buffer always sends a PROGRESS
					// broadcast.
					if ( now - lastProgressTime >= 500 ) {
						lastProgressTime = now;
						broadcastManager.sendBroadcast(reply("com.mirono.app.FileDownloader.broadcast.PROGRESS", intent)
													   .putExtra("com.mirono.app.extra.PROGRESS_BYTES", progressBytes)
													   .putExtra("com.mirono.app.extra.TOTAL_BYTES", totalBytes));
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if ( cancelled ) {
				// a partial file is not kept
				file.delete();
				broadcastManager.sendBroadcast(reply("com.mirono.app.FileDownloader.broadcast.CANCELLED", intent));
			}
			else {
				broadcastManager.sendBroadcast(reply("com.mirono.app.FileDownloader.broadcast.DOWNLOADED", intent));
			}
		} catch (IOException e) {
			// A failed download leaves no file at TO_PATH.
			file.delete();
			broadcastError(intent, e.toString());
		} finally {
			if ( connection != null ) {
				connection.disconnect();
			}
		}
	}
}
