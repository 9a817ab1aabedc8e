/*
 * The tests drive the service through its own methods or onStartCommand, then run the services it
 * started with runStarted or run and idle the main looper so its broadcasts reach received.
 * Assertions then check the collected broadcasts, the service's items and the cache files in the
 * app's files directory. setUp and tearDown share state across each test: java.io.tmpdir points at
 * a temporary folder, a local HttpServer records the Accept header of its latest request, and a
 * receiver listens for seven actions. All of these are restored or removed afterwards. Work that
 * finishes off the test thread is polled with await.
 */
package com.mirono.AlfarizkiDev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Each job of AudioCacheService from its start to its result. The test does Android's part: it
 * runs each service the code started, on the test thread, and delivers the local broadcasts.
 * Downloads come from a server on 127.0.0.1; NetworkGate needs an interface other than loopback up.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Body of every response the server sends; the download test compares the cached file with it
	 * byte for byte.
	 */
	private static final byte[]	AUDIO = "ID3 not quite audio".getBytes();
	/**
	 * Prefix of each extra name used with the service, e.g. EXTRA + "TO_PATH".
	 */
	private static final String	EXTRA = "com.mirono.app.extra.";

	/**
	 * A new folder for each test, deleted after it; since setUp points java.io.tmpdir at it, no
	 * two tests share cached files.
	 */
	@Rule
	public TemporaryFolder		tmp = new TemporaryFolder();
	/**
	 * Value java.io.tmpdir had before setUp, since System.setProperty returns the previous value;
	 * tearDown puts it back.
	 */
	private String				tmpdir;
	private HttpServer			server;
	/**
	 * Set on the server's thread while it handles a request, read by the test only after the
	 * download has been run.
	 */
	private String				accept;
	private Application			app;
	private AudioCacheService	service;
	/**
	 * Broadcasts in the order they were delivered; last searches it from the end.
	 */
	private final List<Intent>	received = new ArrayList<>();
	private final BroadcastReceiver
								receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			received.add(intent);
		}
	};

	@Before
	public void setUp() throws IOException
	{
		// the cache directory lies under java.io.tmpdir
		tmpdir = System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
		// Port 0 lets the system choose a free port, which url reads back; any path without a
		// context gets 404.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Both contexts send the same bytes and differ only in Content-Type, so /page tests a
		// download whose type is not audio.
		server.createContext("/a.mp3", exchange -> serve(exchange, "audio/mpeg"));
		server.createContext("/page", exchange -> serve(exchange, "text/html"));
		server.start();
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		// A broadcast with any action outside these seven is never added to received.
		for ( String name : new String[] { "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR" } ) {
			filter.addAction("com.mirono.app.AudioCache.broadcast." + name);
		}
		// A filter matches only intents whose categories it all contains, so listing DEFAULT also
		// admits broadcasts that carry that category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// The controller is not kept, so tearDown calls onDestroy directly.
		service = Robolectric.buildService(AudioCacheService.class).create().get();
	}

	@After
	public void tearDown()
	{
		// LocalBroadcastManager is a singleton that outlives the test: no receiver may stay
		service.onDestroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		server.stop(0);
		// Restores the property so later tests in the same JVM see the system's folder again.
		System.setProperty("java.io.tmpdir", tmpdir);
	}

	private void serve(HttpExchange exchange, String type) throws IOException
	{
		accept = exchange.getRequestHeaders().getFirst("Accept");
		exchange.getResponseHeaders().set("Content-Type", type);
		// A length above zero makes the server send a fixed-length body, not a chunked one.
		exchange.sendResponseHeaders(200, AUDIO.length);
		exchange.getResponseBody().write(AUDIO);
		exchange.close();
	}

	private String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** The latest broadcast of the service with this name, or null. */
	private Intent last(String name)
	{
		// Searching from the end means repeated actions yield the newest one, e.g. the ERROR of
		// the third case in failedDownloadsReportAnError.
		for ( int i = received.size() - 1; i >= 0; i-- ) {
			if ( received.get(i).getAction().equals("com.mirono.app.AudioCache.broadcast." + name) ) {
				return received.get(i);
			}
		}
		return null;
	}

	private Intent next()
	{
		// Each recorded start is handed out once and then removed; null once none are left.
		return shadowOf(app).getNextStartedService();
	}

	/** Runs a started IntentService's work on this thread, then delivers its broadcasts. */
	@SuppressWarnings("unchecked")
	private void run(Intent intent) throws Exception
	{
		// The class comes from the intent's component, so only explicit intents can be run.
		Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		Service started = Robolectric.buildService(cls, intent).create().get();
		// getDeclaredMethod finds only methods declared by cls itself, so cls must override
		// onHandleIntent; it is protected, so it is made accessible.
		Method onHandleIntent = cls.getDeclaredMethod("onHandleIntent", Intent.class);
		onHandleIntent.setAccessible(true);
		// Called directly on the test thread, so the IntentService's own worker thread takes no
		// part.
		onHandleIntent.invoke(started, intent);
		// Delivers the local broadcasts the work posted, along with any other queued main-thread
		// work.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs every service started so far, and those they start in turn. */
	private void runStarted() throws Exception
	{
		// next() is asked again after each run, so services started by a run are run too.
		for ( Intent intent = next(); intent != null; intent = next() ) {
			run(intent);
		}
	}

	/** Waits for work of a background thread that ends on the main thread. */
	private void await(BooleanSupplier done) throws InterruptedException
	{
		// At most 500 checks 10 ms apart, about five seconds; idling lets results posted to the
		// main thread arrive, and the assert fails the test if they never do.
		for ( int i = 0; i < 500 && ! done.getAsBoolean(); i++ ) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private void startCommand(String action, String extra, String value)
	{
		// Each command carries one String extra under EXTRA + extra, with flags 0 and startId 1.
		service.onStartCommand(new Intent("com.mirono.app.AudioCache.action." + action).putExtra(EXTRA + extra, value), 0, 1);
	}

	private void writeCacheFile(String filename, String key, int size) throws IOException
	{
		// A map of at most 4 entries with no listener, used only to write a file holding one
		// downloaded entry of the given size.
		AudioCacheMap cacheMap = new AudioCacheMap(4, null);
		cacheMap.setFileName(key, "k.mp3");
		cacheMap.setItemSizeAndStatus(key, size, CacheItem.Status.DOWNLOADED);
		cacheMap.setItemFlag(key, true);
		// The same directory the tests read the service's own saved files from.
		cacheMap.write(app.getFileStreamPath(filename));
	}

	@Test
	public void downloadsIntoTheCacheAndSavesItAfterTheLastDownload() throws Exception
	{
		String uri = url("/a.mp3");
		// Switching first, and running what it starts, gives the service the file dl in which to
		// save after the download.
		service.switchCacheFile("dl");
		runStarted();
		startCommand("DOWNLOAD", "FROM_URI", uri);
		runStarted();
		assertEquals("audio/*", accept);
		assertNotNull(last("DOWNLOADING"));
		String path = last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
		assertNotNull(last("SAVED"));
		assertTrue(AudioCacheMap.read(app.getFileStreamPath("dl")).hasCachedFile(uri));
		// Already cached: the call returns true, starts no service, and ALREADY_IN_CACHE arrives
		// once the looper is idled.
		assertTrue(service.downloadFile(uri));
		assertNull(next());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		// no download started, so nothing may hold the service in the foreground
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void cancelStopsTheRequestButNotALaterOne() throws Exception
	{
		String uri = url("/a.mp3");
		service.downloadFile(uri);
		// The download is taken but not handled yet, so the cancel below reaches the downloader
		// first.
		Intent download = next();
		service.cancelDownload(uri);
		Intent cancel = next();
		// startCommand hands the cancel to this FileDownloader, and the download is then handled
		// by the same instance.
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class, cancel).create().startCommand(0, 1).get();
		downloader.onHandleIntent(download);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CacheItem.Status.CANCELLED, service.getItem(uri).status);
		assertFalse(new File(service.getFilePath(uri)).exists());
		// requests carry the time in milliseconds: the next one must come after the cancel's
		long cancelTime = cancel.getLongExtra(EXTRA + "TIMESTAMP", 0);
		await(() -> System.currentTimeMillis() > cancelTime);
		service.downloadFile(uri);
		// The same downloader handles the new request, whose time is later than the cancel's, so
		// this one completes.
		downloader.onHandleIntent(next());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.hasCachedFile(uri));
	}

	@Test
	public void failedDownloadsReportAnError() throws Exception
	{
		// Each case pairs a uri with text the error message must contain: a path the server lacks,
		// a page of type text/html, and port 1, where the connection is expected to fail.
		String[][] cases = { { url("/missing.mp3"), "404" }, { url("/page"), "text/html" },
							 { "http://127.0.0.1:1/a.mp3", "ConnectException" } };
		for ( String[] c : cases ) {
			service.downloadFile(c[0]);
			runStarted();
			assertEquals(CacheItem.Status.ERROR, service.getItem(c[0]).status);
			assertTrue(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains(c[1]));
			assertFalse(new File(service.getFilePath(c[0])).exists());
		}
		// None of the three cases may have broadcast a completed download.
		assertNull(last("DOWNLOADED"));
	}

	@Test
	public void deletesACachedFile() throws Exception
	{
		String uri = url("/a.mp3");
		service.downloadFile(uri);
		runStarted();
		String path = service.getFilePath(uri);
		assertTrue(new File(path).exists());
		startCommand("DELETE", "FROM_URI", uri);
		// DELETED is only expected after a wait, so it is polled rather than read at once.
		await(() -> last("DELETED") != null);
		assertFalse(new File(path).exists());
		assertFalse(service.hasCachedFile(uri));
	}

	@Test
	public void savesOnlyIfChangedWhenAsked() throws Exception
	{
		service.switchCacheFile("save");
		runStarted();
		service.setItemSizeAndStatus("k", 7, CacheItem.Status.DOWNLOADED);
		// ONLY_IF_CHANGED set: the first request follows a change and must save.
		Intent save = new Intent("com.mirono.app.AudioCache.action.SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
		service.onStartCommand(save, 0, 1);
		runStarted();
		assertEquals("save", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals(7, AudioCacheMap.read(app.getFileStreamPath("save")).getItem("k").size);
		// The same request with no change in between must start no service.
		service.onStartCommand(save, 0, 1);
		assertNull(next());
	}

	@Test
	public void switchingLoadsTheFileAndAMissingFileIsAnError() throws Exception
	{
		writeCacheFile("load", "k", 3);
		service.switchCacheFile("load");
		runStarted();
		assertEquals("load", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(service.hasCachedFile("k"));
		assertNull(last("ERROR"));
		// Loading a file that does not exist must broadcast ERROR.
		startCommand("LOAD_CACHE", "FILENAME", "absent");
		runStarted();
		assertNotNull(last("ERROR"));
	}

	@Test
	public void requestLoadMergesAnotherFileAndDeletesIt() throws Exception
	{
		service.switchCacheFile("main");
		runStarted();
		// "mine" exists only in the current map, "both" in both files, with sizes 1 here and 9 in
		// other.
		service.setItemSize("mine", 1);
		service.setItemSize("both", 1);
		writeCacheFile("other", "both", 9);
		service.requestLoad("other");
		runStarted();
		assertEquals("other", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(service.isCached("mine"));
		// the loaded entries win over the current ones
		assertEquals(9, service.getItem("both").size);
		// The merged file is expected to disappear only after a wait, so its absence is polled.
		await(() -> ! app.getFileStreamPath("other").exists());
	}

	@Test
	public void aDownloadOfAnotherCacheFileIsRecordedThere() throws Exception
	{
		String uri = url("/a.mp3");
		service.switchCacheFile("first");
		runStarted();
		service.downloadFile(uri);
		// Taken while the cache file is first and run only after switching to second.
		Intent download = next();
		service.switchCacheFile("second");
		runStarted();
		run(download);
		runStarted();
		assertEquals(uri, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
		// The entry lands in first's file, not in the map now in use.
		assertFalse(service.isCached(uri));
		assertTrue(AudioCacheMap.read(app.getFileStreamPath("first")).hasCachedFile(uri));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aBoundClientUsesTheServiceAsAudioCacheControl()
	{
		// The binder's service is used only through AudioCacheControl; the change must show on the
		// service itself.
		AudioCacheControl control = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
		control.setItemSizeAndStatus("k", 3, CacheItem.Status.DOWNLOADED);
		assertTrue(control.isCached("k"));
		assertEquals(3, service.getItem("k").size);
	}

	@Test
	public void pastItsSizeTheLeastRecentlyUsedEntryAndItsFileGo() throws IOException
	{
		List<String> deleted = new ArrayList<>();
		// Capacity 2, and each removal records its uri and whether its file was deleted.
		AudioCacheMap cacheMap = new AudioCacheMap(2, (uri, path, success) -> deleted.add(uri + " " + success));
		new File(cacheMap.getDirectory()).mkdirs();
		for ( String key : new String[] { "a", "b" } ) {
			cacheMap.setFileName(key, key);
			cacheMap.setItemFlag(key, true);
			// Real files, so their deletion can be checked.
			new File(cacheMap.getFilePath(key)).createNewFile();
		}
		String pathOfB = cacheMap.getFilePath("b");
		// Reading a makes b the least recently used.
		cacheMap.getItem("a");
		// A third entry exceeds the capacity of 2: b and its file go, while a stays.
		cacheMap.setItemStatus("c", CacheItem.Status.QUEUED);
		assertEquals(List.of("b true"), deleted);
		assertFalse(new File(pathOfB).exists());
		assertTrue(cacheMap.hasCachedFile("a") && ! cacheMap.isCached("b"));
	}
}
