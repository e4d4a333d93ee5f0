/*
 * Opens a media URL with MediaPlayer, reads the video height and bitrate from its metadata up
 * front, and keeps per-playback values: a random session ID, the device's ANDROID_ID, the URL's
 * host and a count of buffering starts. The constructor wires a MediastreamPlayerTracker to the
 * player's callbacks. On prepare, the tracker gets a date, playback starts, then its pings start.
 * On completion, they stop. Preparation runs asynchronously, so getDuration and getCurrentPosition
 * report whatever state the MediaPlayer is in when called.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.provider.Settings;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

public class MediastreamPlayer {

    private MediaPlayer mediaPlayer;
    private ConnectivityManager connectivityManager;
    /**
     * A new random UUID per instance, so each player has its own session ID.
     */
    private String sessionID = UUID.randomUUID().toString();
    private String uniqueID;
    private String hostname;
    /**
     * Counts MEDIA_INFO_BUFFERING_START events; only clearWaitingCount resets it.
     */
    private int waitingCount;
    private int height;
    private int bitrate;

    public MediastreamPlayer(Context context, MediastreamPlayerConfig config) throws IOException {
        this.uniqueID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        this.hostname = Uri.parse(config.src).getHost();
        this.connectivityManager = context.getSystemService(ConnectivityManager.class);
        // try-with-resources releases the retriever; a failure in setDataSource leaves the
        // constructor before any MediaPlayer is made.
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(config.src, new HashMap<>());
            this.height = readMetadata(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            this.bitrate = readMetadata(retriever, MediaMetadataRetriever.METADATA_KEY_BITRATE);
        }
        // Built before the listeners so the lambdas below can capture it.
        MediastreamPlayerTracker tracker = new MediastreamPlayerTracker(this, config);

        this.mediaPlayer = new MediaPlayer();
        this.mediaPlayer.setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                this.waitingCount++;
            }
            // Returning false leaves the event unhandled here.
            return false;
        });
        this.mediaPlayer.setOnPreparedListener(mp -> {
            tracker.setCanPlayDate(new Date());
            mp.start();
            tracker.startTrackPing();
        });
        this.mediaPlayer.setOnCompletionListener(mp -> tracker.stopTrackPing());
        this.mediaPlayer.setDataSource(config.src);
        // Returns at once; the prepared listener later runs the date, start and ping steps.
        this.mediaPlayer.prepareAsync();
    }

    private static int readMetadata(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // Missing metadata gives 0; a non-numeric value throws NumberFormatException.
        return value == null ? 0 : Integer.parseInt(value);
    }

    public String getSessionID() {
        return this.sessionID;
    }

    public String getUniqueID() {
        return this.uniqueID;
    }

    public int getWaitingCount() {
        return this.waitingCount;
    }

    public void clearWaitingCount() {
        this.waitingCount = 0;
    }

    public Integer getHeight() {
        return this.height;
    }

    public Integer getBitrate() {
        return this.bitrate;
    }

    public Long getBandwidth() {
        NetworkCapabilities network = this.connectivityManager.getNetworkCapabilities(this.connectivityManager.getActiveNetwork());
        // Kbps times 1000 gives bits per second, e.g. 5000 becomes 5000000; no capabilities for
        // the active network gives 0.
        return network == null ? 0L : network.getLinkDownstreamBandwidthKbps() * 1000L;
    }

    public Integer getDuration() {
        return this.mediaPlayer.getDuration();
    }

    public long getCurrentPosition() {
        return this.mediaPlayer.getCurrentPosition();
    }

    public String getHostname() {
        return this.hostname;
    }
}
