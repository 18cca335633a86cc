/*
 * Stand-in for the Shoutcast metadata library (se.norberio.exoplayershoutcast), which no registry
 * serves: one StreamTitle as the library hands it on.
 */
package se.norberio.exoplayershoutcast;

public final class Metadata {

    private final String artist;
    private final String song;
    private final String show;

    public Metadata(String artist, String song, String show) {
        this.artist = artist;
        this.song = song;
        this.show = show;
    }

    public String getArtist() {
        return artist;
    }

    public String getSong() {
        return song;
    }

    public String getShow() {
        return show;
    }
}
