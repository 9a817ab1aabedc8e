package com.mirono.AlfarizkiDev;

/**
 * One track: the file or URL it plays from, its title and description, and its track type.
 */
public class AudioItem {
    /**
     * All fields are final. Any of them may be null, as the player screen fills them from intent
     * extras.
     */
    public final String file;
    public final String title;
    public final String description;
    public final String type;

    public AudioItem(String file, String title, String description, String type) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
