/*
 * Runnable example rather than an assertion test: it plays a 60 s shadow media with QA and debug
 * settings so its tracking requests can be watched at a separately started server.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.provider.Settings;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

// An app plays a minute of media with tracking on; start stubs/TrackServer.java first.
@RunWith(RobolectricTestRunner.class)
public class TrackerExample {

    @Test
    public void play() throws Exception {
        MediastreamPlayerConfig config = new MediastreamPlayerConfig();
        config.environment = MediastreamPlayerConfig.Environment.QA;
        config.debug = true;
        config.accountID = "account";
        config.id = "content";
        config.src = "https://media.example/content.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(config.src), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Sets the ANDROID_ID the player reads in its constructor.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device");

        new MediastreamPlayer(RuntimeEnvironment.getApplication(), config);
        // Two pings at once, the next tick, then the end.
        idleMainLooper();
        // Real-time wait, just past 30 s, before looper time is advanced.
        Thread.sleep(31000);
        // Advances looper time past the media's 60 s length, so completion runs and the pings
        // stop.
        idleMainLooper(60, TimeUnit.SECONDS);
    }
}
