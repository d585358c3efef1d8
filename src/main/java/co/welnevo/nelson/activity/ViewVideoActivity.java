/*
 * Plays a video from a URL passed in the launching intent, with the passed title in the action bar
 * and a MediaController for playback controls. start puts both extras on the intent, and onCreate
 * reads them back and starts playback at once. SessionCounter is started in onResume and stopped
 * in onPause, so it covers only the time the screen is in the foreground. The class extends
 * AppCompatActivity directly, so it has none of BaseActivity's login-state or error handling.
 */
package co.welnevo.nelson.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.MediaController;
import android.widget.VideoView;

import co.welnevo.nelson.R;
import co.welnevo.nelson.util2.SessionCounter;

public class ViewVideoActivity extends android.support.v7.app.AppCompatActivity {
    private static final String ARG_TITLE = "arg.title";
    private static final String ARG_URL = "arg.url";

    private String url;
    private String title;

    /**
     * A null title is allowed and leaves the activity's default title; the URL is parsed in
     * onCreate exactly as given.
     */
    public static void start(Context context, String title, String url) {
        Intent intent = new Intent(context, ViewVideoActivity.class);
        intent.putExtra(ARG_TITLE, title);
        intent.putExtra(ARG_URL, url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar is optional in the layout; without it, any action bar comes from the theme,
        // and the null check below covers having none.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ab_back_material);
        }

        // Without an intent the screen closes before any video is set up.
        if (getIntent() == null) {
            finish();
        } else {
            title = getIntent().getStringExtra(ARG_TITLE);
            url = getIntent().getStringExtra(ARG_URL);

            if (title != null) {
                setTitle(title);
            }

            VideoView videoView = (VideoView) findViewById(R.id.video);

            MediaController controller = new MediaController(this);
            // Anchoring places the playback controls over the video view.
            controller.setAnchorView(videoView);
            videoView.setMediaController(controller);
            videoView.setVideoURI(Uri.parse(url));
            // VideoView begins playing once the stream has been prepared, so calling start
            // straight after setting the URI is enough.
            videoView.start();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow closes this screen instead of navigating to a parent activity.
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SessionCounter.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SessionCounter.stop();
    }
}
