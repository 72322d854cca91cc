/*
 * Plays a video through ExoPlayer in the activity_player layout: the video of a Content passed in
 * the intent under the "content" key or, without one, the live stream. A video value starting with
 * "http" is played as it is; any other value, and the live stream, are first resolved to a URL by
 * Api, whose Observe callback calls nativeVideo on success or shows the exception message in a
 * toast. nativeVideo builds an HLS source and a player bound to the PlayerView, and onDestroy
 * stops and releases that player.
 */
package dream.view.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import dream.view.DreamApplication;
import dream.view.R;
import dream.view.network.Api;
import dream.view.network.Observe;
import dream.view.network.model.Content;

public class PlayerActivity extends Activity {

    private SimpleExoPlayer player;
    private static ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        Tracker mTracker = ((DreamApplication) getApplication()).getTracker(DreamApplication.TrackerName.APP_TRACKER);
        mTracker.setScreenName("Canlı Yayın");
        mTracker.send(new HitBuilders.AppViewBuilder().build());

        Api api = new Api(PlayerActivity.this);

        Bundle extras = getIntent().getExtras();
        // Intents with no extras, or with an empty or blank video value, fall through to the live
        // stream below.
        if(extras != null && !extras.isEmpty()) {
            Content content = (Content) extras.getSerializable("content");
            if(content.getVideo() != null && !content.getVideo().equals("")) {
                // A value starting with "http" is taken as a playable URL; anything else is
                // treated as a key for Api to resolve.
                if(content.getVideo().startsWith("http"))
                    nativeVideo(content.getVideo(), false);
                else
                    api.getVideoUrl(content.getVideo(), new Observe() {
                        @Override
                        public void Get(String url, Exception ex) {
                            if(ex == null)
                                nativeVideo(url, false);
                            else
                                showMessage(ex.getMessage());
                        }
                    });
                // Returning here keeps the live stream from starting as well.
                return;
            }
        }
        // The live stream is played with islive set, which hides the playback controls.
        api.getLiveUrl(new Observe() {
            @Override
            public void Get(String url, Exception ex) {
                if(ex == null)
                    nativeVideo(url, true);
                else
                    showMessage(ex.getMessage());
            }
        });
    }

    /**
     * Shows the message centred, with the default offsets halved.
     */
    private void showMessage(String message){
        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
        toast.show();
    }

    private void nativeVideo(String url, boolean islive){
        // A URL that arrives after onDestroy starts nothing, since nothing would release the player.
        if (isDestroyed())
            return;
        DataSource.Factory dataSourceFactory;
        DefaultBandwidthMeter bandwidthMeter;
        ExoTrackSelection.Factory videoTrackSelectionFactory;
        TrackSelector trackSelector;

        // The user agent is built from the app's package name.
        String userAgent = Util.getUserAgent(this, this.getApplicationInfo().packageName);
        // The final true lets HTTP redirects cross between http and https.
        DefaultHttpDataSourceFactory defaultHttpDataSourceFactory = new DefaultHttpDataSourceFactory(userAgent, null, DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS,
                DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS, true);
        // The default data source factory sends network URIs to the HTTP factory and can also open
        // local ones such as files.
        dataSourceFactory = new DefaultDataSourceFactory(this, null,
                defaultHttpDataSourceFactory);
        // HLS source with a minimum loadable retry count of 1.
        MediaSource mediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(1))
                .createMediaSource(MediaItem.fromUri(url));
        PlayerView view = findViewById(R.id.exo_player);
        bandwidthMeter = new DefaultBandwidthMeter();
        videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        // A new player is made per call. onCreate reaches here once, directly or through a
        // callback.
        // The bandwidth meter, which the adaptive selection reads, goes to the player.
        player = new SimpleExoPlayer.Builder(this, new DefaultRenderersFactory(this))
                .setTrackSelector(trackSelector).setBandwidthMeter(bandwidthMeter).build();
        view.setPlayer(player);
        // prepare starts loading the HLS source, and setPlayWhenReady(true) makes playback begin
        // as soon as enough is buffered.
        player.prepare(mediaSource);
        player.setPlayWhenReady(true);
        if (islive) {
            // Live playback has no controller, so no seeking or pausing from the UI.
            view.setUseController(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // player is still null if no URL ever arrived; otherwise it is stopped and released,
        // freeing its decoders and network resources.
        if(player != null) {
            player.stop();
            player.release();
        }
    }
}
