package com.mirono.AlfarizkiDev;

import java.io.File;

/**
 * A downloaded file and the MIME type that the server gave it.
 */
final class DownloadedContent {
    final File file;
    /**
     * This is null when the server sent no Content-Type.
     */
    final String mimeType;

    DownloadedContent(File file, String mimeType) {
        this.file = file;
        this.mimeType = mimeType;
    }
}
