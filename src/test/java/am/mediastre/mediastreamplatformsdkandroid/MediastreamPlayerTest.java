/*
 * Robolectric test of the player's tracking. A local HTTPS server collects each request as a line,
 * four players are built from different configs and shadow media, and their lines are matched
 * against expected URL patterns. Pings are told apart by session ID, and the main looper is
 * advanced by hand so prepared and timed callbacks run.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.sun.net.httpserver.HttpsServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.util.DataSource;

import stubs.TrackServer;

@RunWith(RobolectricTestRunner.class)
public class MediastreamPlayerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled from the server's threads and read by the test thread, hence a thread-safe list.
     */
    private final List<String> pings = new CopyOnWriteArrayList<>();
    private HttpsServer server;

    @Before
    public void setUp() throws Exception {
        this.server = TrackServer.start(this.pings::add);
        // Fixes ANDROID_ID so the expected pings can contain device1.
        Settings.Secure.putString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID, "device1");
    }

    @After
    public void tearDown() {
        this.server.stop(0);
    }

    private static MediastreamPlayerConfig config(String id, MediaInfo media) {
        MediastreamPlayerConfig config = new MediastreamPlayerConfig();
        config.id = id;
        config.accountID = "acc";
        config.src = "https://media.example/" + id;
        // Registers the shadow media under this URL so the player's setDataSource and prepare
        // succeed.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(config.src), media);
        return config;
    }

    // The player's pings, once there are count of them or after 40 s.
    private List<String> pingsOf(MediastreamPlayer player, int count) throws InterruptedException {
        List<String> own;
        // Polls every 100 ms. With count 0 it returns at once, giving only what has arrived so
        // far.
        for (int waited = 0; (own = this.pings.stream().filter(ping -> ping.contains(player.getSessionID())).toList()).size() < count
                && waited < 40000; waited += 100) {
            Thread.sleep(100);
        }
        return own;
    }

    @Test
    public void pingsTwiceWhenPreparedThenEveryThirtySecondsUntilCompletion() throws Exception {
        MediaInfo media = new MediaInfo(120000, 0);
        // An underrun 5 s into playback, lasting 1 s.
        media.scheduleBufferUnderrunAtOffset(5000, 1000);
        MediastreamPlayerConfig config = config("vod", media);
        config.environment = MediastreamPlayerConfig.Environment.QA;
        config.customerID = "cust";
        config.analyticsCustom = "a&b";
        config.referer = "http://p/?q=1";
        ShadowMediaMetadataRetriever.addMetadata(config.src, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        ShadowMediaMetadataRetriever.addMetadata(config.src, MediaMetadataRetriever.METADATA_KEY_BITRATE, "2000000");
        // Live: a negative duration, and no end.
        MediaInfo liveMedia = new MediaInfo(Integer.MAX_VALUE, 0);
        // Overrides the media's duration to -1.
        liveMedia.duration = -1;
        MediastreamPlayerConfig live = config("live", liveMedia);
        live.type = MediastreamPlayerConfig.PlayerType.LIVE;
        MediastreamPlayerConfig untracked = config("untracked", new MediaInfo(120000, 0));
        untracked.dnt = true;
        List<ShadowMediaPlayer> mediaPlayers = new CopyOnWriteArrayList<>();
        // Records shadows in creation order, so index 0 belongs to the first player.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> mediaPlayers.add(shadow));

        MediastreamPlayer player = new MediastreamPlayer(this.context, config);
        MediastreamPlayer livePlayer = new MediastreamPlayer(this.context, live);
        MediastreamPlayer ending = new MediastreamPlayer(this.context, config("ending", new MediaInfo(10000, 0)));
        MediastreamPlayer untrackedPlayer = new MediastreamPlayer(this.context, untracked);
        // One buffering start on the first player; its pings are then expected with Vv=1, the live
        // player's with Vv=0.
        mediaPlayers.get(0).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        // Runs the pending prepared callbacks, which start playback and the pings.
        idleMainLooper();

        String id = player.getSessionID();
        // Four %s slots: text before track in the path, then after cP, after mD and after es; %%
        // keeps literal percent signs through String.format.
        String ping = "qa.track.vendor.example/%strack/" + id + "/media/vod\\?LE=acc&YB=cust&CU=a%%26b&Wo=" + id
                + "&iG=device1&jE=30&Vv=1&ref=http%%3A%%2F%%2Fp%%2F%%3Fq%%3D1&VH=720&cP=2000000%s&mD=120000%s&pt=.+&es=media.example%s&_=\\d+ android-sdk-client";
        List<String> first = pingsOf(player, 2);
        // The first ping has no path prefix and a Du value; the second differs by s/ before track.
        assertTrue(first.get(0), first.get(0).matches(String.format(ping, "", "", "", "&Du=\\d+")));
        assertTrue(first.get(1), first.get(1).matches(String.format(ping, "s/", "", "", "&Du=\\d+")));
        id = livePlayer.getSessionID();
        String livePing = pingsOf(livePlayer, 1).get(0);
        assertTrue(livePing, livePing.matches("track.vendor.example/track/" + id + "/live/live\\?LE=acc&Wo=" + id
                + "&iG=device1&jE=30&Vv=0&pt=.+&es=media.example&Du=.+"));

        // Bandwidth from now on; buffering at 5 s, and the shorter media ends.
        ConnectivityManager connectivity = this.context.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(),
                shadowOf(ShadowNetworkCapabilities.newInstance()).setLinkDownstreamBandwidthKbps(5000));
        // Advances looper time 15 s. The third ping is expected with bw=5000000 from the
        // capabilities just set and CT=14000, a second less than the clock moved, matching the 1 s
        // underrun.
        idleMainLooper(15, TimeUnit.SECONDS);
        String next = pingsOf(player, 3).get(2);
        assertTrue(next, next.matches(String.format(ping, "", "&bw=5000000", "&CT=14000", "")));
        // Gives pending requests time to reach the server before counting.
        Thread.sleep(1000);
        // The 10 s media has completed by now, so only its first two pings exist.
        assertEquals(2, pingsOf(ending, 0).size());
        // With dnt set, no ping carries this player's session.
        assertEquals(0, pingsOf(untrackedPlayer, 0).size());
    }
}
