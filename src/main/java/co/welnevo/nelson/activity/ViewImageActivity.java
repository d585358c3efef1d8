/*
 * Displays one image fetched from a URL with Glide, with an optional title and a back arrow. The
 * launcher puts the title and URL into intent extras, and onCreate reads them back and starts the
 * load. The progress bar stays visible until Glide reports either a ready image or a failure. On
 * failure the screen also shows a toast and closes.
 */
package co.welnevo.nelson.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import co.welnevo.nelson.R;
import co.welnevo.nelson.util2.SessionCounter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public class ViewImageActivity extends AppCompatActivity {

    private String title;
    private String imageUrl;

    /**
     * The extra keys written here must match the ones read in onCreate.
     */
    public static void launch(final Activity activity, final String title, final String url) {
        Intent intent = new Intent(activity, ViewImageActivity.class);
        intent.putExtra("arg.title", title);
        intent.putExtra("arg.url", url);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ab_back_material);
        }
        // Without an intent there is no URL to show, so the screen closes at once.
        if (getIntent() == null) {
            finish();
        } else {
            title = getIntent().getStringExtra("arg.title");
            imageUrl = getIntent().getStringExtra("arg.url");
            // A missing title leaves the activity's default title in place.
            if (title != null) {
                setTitle(title);
            }
            final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
            ImageView imageView = (ImageView) findViewById(R.id.image);
            if (imageUrl != null && imageView != null) {
                // fitCenter scales the whole image into the view and keeps its aspect ratio. Both
                // listener methods return false, so Glide still carries out its default handling
                // after the spinner is hidden.
                Glide.with(this).load(imageUrl).fitCenter().listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(final Exception e, final String model, final Target<GlideDrawable> target,
                            final boolean isFirstResource) {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(ViewImageActivity.this, R.string.failed_to_load_image, Toast.LENGTH_SHORT).show();
                        ViewImageActivity.this.finish();
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(final GlideDrawable resource, final String model, final Target<GlideDrawable> target,
                            final boolean isFromMemoryCache, final boolean isFirstResource) {
                        progressBar.setVisibility(View.GONE);
                        return false;
                    }
                }).into(imageView);
            }
        }
    }

    /**
     * The up arrow arrives as android.R.id.home and finishes the screen. Other items go to the
     * default handling.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        boolean rc;
        switch (id) {
            case android.R.id.home:
                finish();
                rc = true;
                break;
            default:
                rc = super.onOptionsItemSelected(item);
                break;
        }
        return rc;
    }

    /**
     * SessionCounter.start here and SessionCounter.stop in onPause keep the counter paired with
     * each visible period of this screen.
     */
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
