package com.mirono.AlfarizkiDev;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its details and its tracks.
 *
 * A playlist file is plain text in the app's files: a header line with the time the file was
 * written and the playlist's details, then one line a track (file, title, description, type).
 * The values of a line are separated by tabs; an empty value stands for null.
 */
public class Playlist {
    public final String id;
    public final String title;
    public String description;
    public String author;
    public String category;
    public String artist;
    public String album;
    public String artwork;
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads a playlist file in two steps, so the managers can judge its age from the header
     * before reading the tracks, or writes one.
     */
    public static class PlaylistLoader {
        /**
         * PENDING until a read or write starts. CANCELLED, once set, outlasts every later step.
         */
        public enum LoaderState { PENDING, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * The managers set CANCELLED from the main thread while a read runs on their worker
         * thread; the read checks it before each track.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        // Time at which the file was written, from its header.
        public long timestamp;
        private Playlist playlist;
        private String filename;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the header of the app's file of that name: its time and the playlist's details.
         * The loader stays READING until readPlaylist reads the tracks.
         *
         * @throws java.io.FileNotFoundException if there is no such file.
         * @throws IOException if it cannot be read or its header is malformed.
         */
        public void readHeader(Context context, String filename) throws IOException {
            this.filename = filename;
            setState(LoaderState.READING);
            try (BufferedReader reader = open(context, filename)) {
                // Nine values: the time, the id, the title and the six details. An empty file
                // gives a null line, hence zero values and a malformed-header IOException.
                final String[] values = split(reader.readLine(), 9);
                try {
                    // An empty time has become null here; parseLong(null) also throws
                    // NumberFormatException, so it is reported as malformed.
                    timestamp = Long.parseLong(values[0]);
                } catch (NumberFormatException e) {
                    throw new IOException("Malformed playlist header in " + filename, e);
                }
                // An empty id or title is read back as null, like the other values.
                playlist = new Playlist(values[1], values[2]);
                playlist.description = values[3];
                playlist.author = values[4];
                playlist.category = values[5];
                playlist.artist = values[6];
                playlist.album = values[7];
                playlist.artwork = values[8];
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
        }

        /**
         * Reads the tracks of the file that readHeader read.
         *
         * @return the playlist, or null if the read was cancelled.
         */
        public Playlist readPlaylist(Context context) throws IOException {
            // The file is opened again, so a stale file whose tracks are never read leaves
            // nothing open.
            try (BufferedReader reader = open(context, filename)) {
                // Skips the header, which readHeader has already read.
                reader.readLine();
                String line;
                // Cancel is checked before each line. The tracks read so far stay in the playlist,
                // but the method then returns null.
                while (!isCancelled() && (line = reader.readLine()) != null) {
                    final String[] values = split(line, 4);
                    // A track line with other than four values throws, and the loader turns
                    // FAILED.
                    playlist.tracks.add(new AudioItem(values[0], values[1], values[2], values[3]));
                }
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
            // Also catches a cancel that came while the last line was read.
            if (isCancelled()) {
                return null;
            }
            setState(LoaderState.DONE);
            return playlist;
        }

        /**
         * Writes the playlist to the app's file of that name, dated with the current time.
         */
        public void writePlaylist(Context context, String filename) throws IOException {
            setState(LoaderState.WRITING);
            // Taken before the write starts, and kept even if the write fails.
            timestamp = System.currentTimeMillis();
            // MODE_PRIVATE replaces any earlier file of this name.
            try (Writer writer = new BufferedWriter(new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8))) {
                // Nine values, in the order and count that readHeader expects.
                writeLine(writer, Long.toString(timestamp), playlist.id, playlist.title, playlist.description,
                        playlist.author, playlist.category, playlist.artist, playlist.album, playlist.artwork);
                for (AudioItem track : playlist.tracks) {
                    writeLine(writer, track.file, track.title, track.description, track.type);
                }
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
            setState(LoaderState.DONE);
        }

        public boolean isCancelled() {
            // Stays true for good, because setState never leaves CANCELLED.
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isReading() {
            return state == LoaderState.READING;
        }

        public boolean isWriting() {
            return state == LoaderState.WRITING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            // PENDING, DONE, FAILED and CANCELLED are not running.
            return state == LoaderState.READING || state == LoaderState.WRITING;
        }

        // A cancel set from another thread is kept, never overwritten by a later step.
        private void setState(LoaderState state) {
            if (this.state != LoaderState.CANCELLED) {
                this.state = state;
            }
        }

        private static BufferedReader open(Context context, String filename) throws IOException {
            return new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8));
        }

        private static String[] split(String line, int count) throws IOException {
            // The limit -1 keeps trailing empty values. For example, "a\t\t" gives 3 values;
            // without it, it would give 1 and fail the count.
            final String[] values = (line == null) ? new String[0] : line.split("\t", -1);
            if (values.length != count) {
                throw new IOException("Malformed playlist line: " + line);
            }
            for (int i = 0; i < count; i++) {
                // This mirrors writeLine, which writes nothing for null. An empty string and null
                // therefore read back the same, as null.
                if (values[i].isEmpty()) {
                    values[i] = null;
                }
            }
            return values;
        }

        /**
         * No value may contain a tab or a newline, or it reads back as more values or more lines.
         */
        private static void writeLine(Writer writer, String... values) throws IOException {
            for (int i = 0; i < values.length; i++) {
                if (i > 0) {
                    writer.write('\t');
                }
                if (values[i] != null) {
                    writer.write(values[i]);
                }
            }
            writer.write('\n');
        }
    }

    /**
     * Makes a playlist of the tracks given as arrays of values, such as the string arrays of the
     * built-in playlist. cancel may be called from another thread; expand checks it before each
     * track.
     */
    public static class PlaylistExpander {
        private final String id;
        private final String title;
        public String description;
        public String author;
        public String category;
        public String artist;
        public String album;
        public String artwork;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Makes one track for each entry of files, with the title, description and type at the
         * same index.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            // titles, descriptions and types must be at least as long as files, or the indexing
            // throws.
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
            }
            // Set even when a cancel stopped the loop; the status methods check cancelled first.
            finished = true;
            return this;
        }

        public Playlist toPlaylist() {
            final Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.artist = artist;
            playlist.album = album;
            playlist.artwork = artwork;
            // Takes only the tracks made so far, so call it once expand has returned.
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // A cancel before expand starts makes the expander neither pending nor running.
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return started && !finished && !cancelled;
        }
    }
}
