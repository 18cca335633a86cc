/*
 * Stand-in for the Shoutcast metadata library (se.norberio.exoplayershoutcast), which no registry
 * serves: told of each StreamTitle in the stream.
 */
package se.norberio.exoplayershoutcast;

public interface ShoutcastMetadataListener {

    void onMetadataReceived(Metadata metadata);
}
