/*
 * Reports playback to a tracking host through HTTP GET requests whose URLs carry session data in
 * the query string. startTrackPing schedules a timer task that fires at once and then every 30
 * seconds. Each tick calls track, which builds the URL from getUrlQueryString and hands it to a
 * background AsyncTask. The shared firstStart flag makes the first tick send one extra start
 * request. When config.dnt is true, starting and stopping the pings do nothing.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import android.net.Uri;
import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MediastreamPlayerTracker {

    /**
     * Set once in the constructor: the QA host when config.environment is QA, the production host
     * otherwise.
     */
    private String TRACK_HOST = "";
    private static String TRACK_HOST_PROD = "https://track.vendor.example/";
    private static String TRACK_HOST_QA = "https://qa.track.vendor.example/";
    /**
     * Serves as the timer period (30 * 1000 = 30000 ms) and as the jE query value.
     */
    private static Integer PING_INTERVAL_SECONDS = 30;

    private MediastreamPlayer player;
    private MediastreamPlayerConfig config;
    private Timer pingTimer;
    private boolean firstStart;
    private String uniqueID;
    private Date canPlayDate;

    public MediastreamPlayerTracker(MediastreamPlayer player, MediastreamPlayerConfig config) {
        this.player = player;
        this.config = config;
        this.firstStart = true;
        if (config.environment == MediastreamPlayerConfig.Environment.QA) {
            TRACK_HOST = TRACK_HOST_QA;
        } else {
            TRACK_HOST = TRACK_HOST_PROD;
        }
        this.uniqueID = player.getUniqueID();
    }

    public void setCanPlayDate(Date canPlayDate) {
        this.canPlayDate = canPlayDate;
    }

    public void startTrackPing() {
        if (config.dnt!=null && config.dnt) {return;}

        // A delay of 0 sends the first ping immediately; the period is in milliseconds.
        this.pingTimer = new Timer();
        this.pingTimer.schedule(new PingTask(), 0, PING_INTERVAL_SECONDS * 1000);
    }
    public void stopTrackPing() {
        if (config.dnt!=null && config.dnt) {return;}

        if (this.pingTimer != null) {
            // cancel stops future ticks and purge drops the cancelled task; nulling the field lets
            // startTrackPing create a fresh timer and makes a second stop call do nothing.
            this.pingTimer.cancel();
            this.pingTimer.purge();
            this.pingTimer = null;
        }
    }

    private class PingTask extends TimerTask {
        @Override
        public void run() {
            // The regular request goes first, then a start request on the first tick only; both
            // query strings are built while firstStart is still true, so both carry Du.
            track(false);
            if (firstStart) {
                track(true);
            }
            // Reset after both URLs are built, so Vv reports the waiting count gathered since the
            // previous tick.
            player.clearWaitingCount();
        }
    }

    private final void track(boolean firstStart) {
        String querystring = getUrlQueryString();
        String type = "media";
        if (this.config.type == MediastreamPlayerConfig.PlayerType.LIVE) {
            type = "live";
        }
        String trackUrl = TRACK_HOST;
        // A start request gets an "s/" prefix, e.g. host + "s/track/<session>/live/<id>?LE=..."
        // for a live player versus host + "track/<session>/media/<id>?..." for a media ping.
        if (firstStart) {
            trackUrl += "s/";
        }
        trackUrl += "track/" + player.getSessionID() + "/" + type + "/" + config.id + querystring;


        // Cleared only after the query string is built, so this request still includes Du.
        if (firstStart) {
            this.firstStart = false;
        }

        if (this.config.debug) {
            System.out.println("Tracking on: " + trackUrl);
        }

        // Runs off the calling thread; track returns without waiting for the response.
        new SendTrackDataTask().execute(trackUrl);

    }

    private class SendTrackDataTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String trackUrl = params[0];

            HttpURLConnection urlConnection = null;

            try {
                URL url = new URL(trackUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setUseCaches(false);
                urlConnection.setRequestProperty( "User-Agent", "android-sdk-client" );

                // Only the status code is checked; the body is never read and the task always
                // returns null.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    System.out.println("Tracking OK");
                    if (config.debug) {
                        System.out.println("Tracking response : " + urlConnection.getResponseMessage());
                    }
                } else {
                    if (config.debug) {
                        System.out.println("Tracking response code: " + urlConnection.getResponseCode() + "response message: " + urlConnection.getResponseMessage());
                    }

                }
            } catch (Exception e) {
                // Any failure, such as a malformed URL or an I/O error, is logged and the ping is
                // dropped without a retry.
                System.out.println("Error on tracking: " + e);
                return null;
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return null;
        }
    }

    private String getUrlQueryString() {

        // LE always comes first, so every later key is appended with "&".
        String querystring = "?LE=" + this.config.accountID;
        if (this.config.customerID != null) {
            querystring += "&YB=" + this.config.customerID;
        }
        if (this.config.analyticsCustom != null) {
            // Free-form values are percent-encoded with Uri.encode; the other values are appended
            // as they are.
            querystring += "&CU=" + Uri.encode(this.config.analyticsCustom);
        }
        if (this.player != null) {
            querystring += "&Wo=" + player.getSessionID();
        }
        querystring += "&iG=" + this.uniqueID;

        querystring += "&jE=" + PING_INTERVAL_SECONDS;
        querystring += "&Vv=" + this.player.getWaitingCount();
        if (this.config.referer != null) {
            querystring +="&ref=" + Uri.encode(this.config.referer);
        }
        if (this.player != null) {
            Integer height = this.player.getHeight();
            Integer bitrate = this.player.getBitrate();
            Long bandwidth = this.player.getBandwidth();
            Integer duration = this.player.getDuration();
            long currentTime = this.player.getCurrentPosition();
            String hostname = this.player.getHostname();

            // Zero or negative metrics are left out of the query.
            if (height > 0) {
                querystring += "&VH=" + height;
            }
            if (bitrate > 0) {
                querystring += "&cP=" + bitrate;
            }
            if (bandwidth > 0) {
                querystring += "&bw=" + bandwidth;
            }
            if (duration > 0) {
                querystring += "&mD=" + duration;
            }
            if (currentTime > 0) {
                querystring += "&CT=" + currentTime;
            }
            if (this.player != null) {
                // Appends the player's toString output.
                querystring += "&pt=" + this.player;
            }
            if (hostname != null) {
                querystring += "&es=" + hostname;
            }
        }
        // Du is the milliseconds since the date passed to setCanPlayDate, e.g. a date set 1500 ms
        // earlier gives &Du=1500.
        if (this.firstStart && this.canPlayDate!=null) {
            long delay = (new Date()).getTime() - this.canPlayDate.getTime();
            querystring += "&Du=" + delay;
        }

        // The current epoch milliseconds make the URL vary between requests; caching is also
        // disabled on the connection.
        querystring += "&_=" + (new Date()).getTime();

        return querystring;
    }

}
