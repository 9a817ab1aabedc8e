/*
 * Callback that receives the tags read for one track.
 */
package com.mirono.AlfarizkiDev;

interface TrackMetadataListener {
    void onMetadata(TrackMetadata metaData);
}
