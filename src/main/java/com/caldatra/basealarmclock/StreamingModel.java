/*
 * Holds one stream's link, attribution link and text, title, length and two flags. The constructor
 * stores its nine arguments in fields of the same names. The fields are package-private, so
 * classes in this package, such as MyRecyclerViewAdapter with title and shouldShowLove, read them
 * directly.
 */
package com.caldatra.basealarmclock;

import android.net.Uri;

/**
 * One row of the streaming list, read from assets/stream_targets.json.
 */
public class StreamingModel {

    Uri uriStream;
    Uri uriAttribution;
    String title;
    String attribution;
    String length;
    boolean shouldShowLove;
    boolean isRandom;
    String file;
    String attributionText;

    public StreamingModel(Uri uriStream, Uri uriAttribution, String title, String attribution, String length, boolean shouldShowLove, boolean isRandom, String file, String attributionText) {
        this.uriStream = uriStream;
        this.uriAttribution = uriAttribution;
        this.title = title;
        this.attribution = attribution;
        this.length = length;
        this.shouldShowLove = shouldShowLove;
        this.isRandom = isRandom;
        this.file = file;
        this.attributionText = attributionText;
    }
}
