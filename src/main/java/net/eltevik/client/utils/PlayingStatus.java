/*
 * Process-wide playback state held in static fields: a status code and a time length, read and
 * written through static methods only.
 */
package net.eltevik.client.utils;

public class PlayingStatus {
    public static final short MEDIA_STOPPED = 7;
    public static final short MEDIA_PLAYING = 9;
    private static short mPlayingStatus = MEDIA_STOPPED;
    private static long mTimeLength = 0;

    private PlayingStatus() {
    }

    public static short getPlayingStatus() {
        return mPlayingStatus;
    }

    public static boolean isPlaying() {
        return getPlayingStatus() == MEDIA_PLAYING;
    }

    public static void setPlayingStatus(String playingStatus) {
        // Only the exact, case-sensitive text "Playing" sets MEDIA_PLAYING. Any other text, such
        // as "Paused", counts as stopped.
        if (playingStatus.equals("Playing")) {
            mPlayingStatus = MEDIA_PLAYING;
        } else {
            mPlayingStatus = MEDIA_STOPPED;
        }
    }

    /**
     * Any short is stored unchecked, and isPlaying is true only for MEDIA_PLAYING.
     */
    public static void setPlayingStatus(short playingStatus) {
        mPlayingStatus = playingStatus;
    }

    public static long getTimeLength() {
        return mTimeLength;
    }

    public static void setTimeLength(long mTimeLength) {
        PlayingStatus.mTimeLength = mTimeLength;
    }
}
