package com.albelia.dragonballsuper.tonesoffline;

/**
 * The tags read from a track's file.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
}
