package com.mivorio.dev137436.app231334;

/**
 * The tags read from an audio file. A tag the file does not carry is null.
 */
public class TrackMetadata {
    public String title;
    public String artist;
    public String album;
    public String year;
}
