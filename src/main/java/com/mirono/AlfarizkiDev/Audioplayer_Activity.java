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

import java.io.File;
import java.io.IOException;

/**
 * The player screen: the track it was started with, and its info (tags) on demand.
 * Its anonymous classes $16 to $19 are kept as top-level files, so it declares fewer than 16
 * anonymous classes of its own.
 */
public class Audioplayer_Activity extends Activity {
    String errorMessage;
    String trackTitle;
    String artist;
    String album;
    String genre;
    String lyrics;
    String extraInfo;
    boolean infoReady;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AudioItem item;
    private byte[] albumArt;
    private TextView titleView;
    private TextView artistView;
    private TextView albumView;
    private TextView genreView;
    private ImageView albumArtView;

    private final Runnable updateProgressTask = new Runnable() {
        @Override
        public void run() {
            // $16 only records a failed download; the screen learns of it here.
            if (errorMessage != null) {
                errorMessage = null;
                new Audioplayer_Activity$19(Audioplayer_Activity.this).run();
            }
            if (infoReady) {
                titleView.setText(trackTitle);
                artistView.setText(artist);
                albumView.setText(album);
                genreView.setText(genre);
            }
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
        this.titleView = (TextView) findViewById(R.id.track_title);
        this.artistView = (TextView) findViewById(R.id.artist);
        this.albumView = (TextView) findViewById(R.id.album);
        this.genreView = (TextView) findViewById(R.id.genre);
        this.albumArtView = (ImageView) findViewById(R.id.album_art);
        this.titleView.setText(this.item.title);
        updateAlbumArt();
        findViewById(R.id.info_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(3);
                // Running during the download too, the refresh task notices a failed one.
                resetProgressTask();
                new ContentDownloader(getCacheDir(), item.file,
                        new Audioplayer_Activity$16(Audioplayer_Activity.this, item)).start();
            }
        });
    }

    @Override
    protected void onDestroy() {
        cancelUpdateProgressTask();
        super.onDestroy();
    }

    void extractTags(final AudioItem item, final DownloadedContent content) {
        if (!String.valueOf(content.mimeType).startsWith("audio/")) {
            new Audioplayer_Activity$18(this, item).run();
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
                            new Audioplayer_Activity$17(Audioplayer_Activity.this, item).onMetadata(metaData);
                        }
                    });
                } catch (IOException | RuntimeException e) {
                    runOnUiThread(new Audioplayer_Activity$19(Audioplayer_Activity.this));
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
            this.albumArt = retriever.getEmbeddedPicture();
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
}
