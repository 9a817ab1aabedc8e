/*
 * Shows the track from the start intent and, when the info button is pressed, downloads that track
 * into the cache directory, reads its tags and shows them in a dialog. ContentDownloader calls
 * TrackDownloadListener on the main thread. A file whose type starts with audio/ has its tags read
 * on a worker thread and handed back through runOnUiThread to TrackInfoListener; other types go to
 * NoMetadataTask, and failures end in TrackInfoErrorTask. Results reach the views through the
 * package fields below: updateProgressTask runs every second from the button press until onDestroy
 * and copies them into the views once infoReady is set.
 */
package com.mirono.AlfarizkiDev;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The player screen: the track it was started with, and its info (tags) on demand.
 */
public class Audioplayer_Activity extends Activity {
    /**
     * Set on the main thread by TrackDownloadListener.onError, then read and cleared by
     * updateProgressTask.
     */
    String errorMessage;
    String trackTitle;
    String artist;
    String album;
    String genre;
    String lyrics;
    String extraInfo;
    /**
     * Once true, every run of updateProgressTask writes the four text fields into their views;
     * nothing sets it back to false.
     */
    boolean infoReady;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AudioItem item;
    /**
     * Written by readTags on its worker thread and shown by updateAlbumArt on the main thread;
     * null shows the placeholder.
     */
    private byte[] albumArt;
    private TextView titleView;
    private TextView artistView;
    private TextView albumView;
    private TextView genreView;
    private ImageView albumArtView;

    private final Runnable updateProgressTask = new Runnable() {
        @Override
        public void run() {
            // TrackDownloadListener only records a failed download; the screen learns of it here.
            if (errorMessage != null) {
                // Cleared first, so one failed download gives one toast even though the task runs
                // every second.
                errorMessage = null;
                new TrackInfoErrorTask(Audioplayer_Activity.this).run();
            }
            if (infoReady) {
                titleView.setText(trackTitle);
                artistView.setText(artist);
                albumView.setText(album);
                genreView.setText(genre);
            }
            // Reposts itself each second; only cancelUpdateProgressTask stops the chain.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        Intent intent = getIntent();
        this.item = new AudioItem(intent.getDataString(), intent.getStringExtra(Intent.EXTRA_TITLE),
                intent.getStringExtra("description"), intent.getType());
        this.titleView = findViewById(R.id.track_title);
        this.artistView = findViewById(R.id.artist);
        this.albumView = findViewById(R.id.album);
        this.genreView = findViewById(R.id.genre);
        this.albumArtView = findViewById(R.id.album_art);
        this.titleView.setText(this.item.title);
        // albumArt is still null here, so the placeholder shows until tags have been read.
        updateAlbumArt();
        findViewById(R.id.info_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(3);
                // Running during the download too, the refresh task notices a failed one.
                resetProgressTask();
                new ContentDownloader(getCacheDir(), item.file,
                        new TrackDownloadListener(Audioplayer_Activity.this, item)).start();
            }
        });
    }

    @Override
    protected void onDestroy() {
        cancelUpdateProgressTask();
        super.onDestroy();
    }

    /**
     * Called on the main thread from TrackDownloadListener; each path ends in exactly one of the
     * result handlers.
     */
    void extractTags(final AudioItem item, final DownloadedContent content) {
        // String.valueOf turns a missing content type into "null", which goes to NoMetadataTask
        // like any type outside audio/; a type with parameters after audio/ still passes.
        if (!String.valueOf(content.mimeType).startsWith("audio/")) {
            new NoMetadataTask(this, item).run();
            return;
        }
        // The decoder may take long on a big file: not on the main thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    final TrackMetadata metaData = readTags(content.file);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new TrackInfoListener(Audioplayer_Activity.this, item).onMetadata(metaData);
                        }
                    });
                } catch (IOException | RuntimeException e) {
                    runOnUiThread(new TrackInfoErrorTask(Audioplayer_Activity.this));
                }
            }
        }.start();
    }

    /** Returns null when the file holds none of the tags. */
    private TrackMetadata readTags(File file) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getPath());
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            // The picture is kept even when the method then returns null, so a file with art but
            // no text tags still shows its art.
            this.albumArt = retriever.getEmbeddedPicture();
            // Null reaches TrackInfoListener, which then shows empty strings for artist, album and
            // genre.
            if (artist == null && album == null && genre == null) {
                return null;
            }
            return new TrackMetadata(artist, album, genre);
        } finally {
            retriever.release();
        }
    }

    void cancelUpdateProgressTask() {
        this.handler.removeCallbacks(this.updateProgressTask);
    }

    void resetProgressTask() {
        // Removing first keeps a single chain running; without it, each button press would add
        // another task reposting every second.
        cancelUpdateProgressTask();
        this.handler.post(this.updateProgressTask);
    }

    void updateAlbumArt() {
        if (this.albumArt != null) {
            this.albumArtView.setImageBitmap(BitmapFactory.decodeByteArray(this.albumArt, 0, this.albumArt.length));
        } else {
            this.albumArtView.setImageResource(R.drawable.album_art_placeholder);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // The message is set in onPrepareDialog, each time the dialog opens; set here too so
            // that the dialog keeps a view for it.
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage("")
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getText(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            ((AlertDialog) dialog).setMessage(getString(R.string.track_info_text, this.trackTitle, this.artist,
                    this.album, this.genre, this.extraInfo));
        }
    }

    static final class TrackDownloadListener implements ContentDownloader.Listener {
        final Audioplayer_Activity activity;
        final AudioItem item;

        TrackDownloadListener(Audioplayer_Activity activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onDownloaded(DownloadedContent content) {
            this.activity.extractTags(this.item, content);
        }

        @Override
        public final void onError(String error, int rc) {
            // ContentDownloader sends -3 for an HTTP status of 400 or more and -1 for an
            // IOException, its only two codes, so every failure is recorded.
            if (rc == -3 || rc == -1) {
                this.activity.errorMessage = error;
            }
        }
    }

    static final class TrackInfoListener implements TrackMetadataListener {
        final Audioplayer_Activity activity;
        final AudioItem item;

        TrackInfoListener(Audioplayer_Activity activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onMetadata(TrackMetadata metaData) {
            // removeDialog drops the progress dialog entirely, so the next press builds a new one
            // in onCreateDialog.
            this.activity.removeDialog(3);
            this.activity.cancelUpdateProgressTask();
            this.activity.trackTitle = this.item.title;
            if (metaData != null) {
                this.activity.artist = metaData.artist;
                this.activity.album = metaData.album;
                this.activity.genre = metaData.genre;
            } else {
                this.activity.artist = "";
                this.activity.album = "";
                this.activity.genre = "";
            }
            this.activity.lyrics = "";
            this.activity.extraInfo = this.item.description;
            this.activity.updateAlbumArt();
            // Set before the refresh task is reposted, so the task's next run fills the views.
            this.activity.infoReady = true;
            this.activity.resetProgressTask();
            this.activity.showDialog(2);
        }
    }

    static final class NoMetadataTask implements Runnable {
        final Audioplayer_Activity activity;
        final AudioItem item;

        NoMetadataTask(Audioplayer_Activity activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            this.activity.cancelUpdateProgressTask();
            // The reposted task runs only after this method returns on the main thread, so it
            // already sees infoReady and the fields set below.
            this.activity.resetProgressTask();
            this.activity.trackTitle = this.item.title;
            this.activity.artist = "";
            this.activity.album = "";
            this.activity.genre = "";
            this.activity.lyrics = "";
            this.activity.extraInfo = this.item.description;
            this.activity.updateAlbumArt();
            this.activity.infoReady = true;
            this.activity.showDialog(2);
        }
    }

    static final class TrackInfoErrorTask implements Runnable {
        final Audioplayer_Activity activity;

        TrackInfoErrorTask(Audioplayer_Activity activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            // Dialog 3 is closed here without dialog 2 being shown.
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
