/*
 * Immutable record of one playlist track; type is compared against "stream" to choose how its
 * details are shown.
 */
package com.evnetro.ranumondal;

/**
 * One track: path is the URL it plays from.
 */
public class AudioItem {
    final String title;
    final String path;
    final String description;
    final String type;

    AudioItem(String title, String path, String description, String type) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.type = type;
    }
}
