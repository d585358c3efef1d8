/*
 * Lets the user mark up a picture and returns the result as a new JPEG file. The picture named by
 * the "uri" extra becomes the drawing view's background. A two-page pager offers a colour palette
 * on page 0 and emoji on the other page, and page changes switch drawing on or off and move the
 * button highlight. Toolbar actions save, clear or undo; saving renders the drawing view to a
 * bitmap, writes it to a temporary file and finishes with RESULT_OK and that file's Uri. Focusing
 * an overlay hides the pager until a mode button shows it again.
 */
package co.welnevo.nelson.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import co.welnevo.nelson.R;
import co.welnevo.nelson.adapter.PalettePagerAdapter;
import co.welnevo.nelson.model.data.GiphyImage;
import co.welnevo.nelson.util2.MediaUtils;
import co.welnevo.nelson.widget.draw.DrawCoordinatorView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class EditImageActivity extends BaseActivity implements PalettePagerAdapter.PaletteListener,
        DrawCoordinatorView.DrawFocusListener {
    private DrawCoordinatorView drawView;
    private int color;
    private ViewPager viewPager;
    private ImageView drawButton;
    private ImageView emojiButton;
    private ImageView textButton;
    private EditText textInput;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // May be null when no image was passed; in that case no background is loaded.
        Uri uri = intent.getParcelableExtra("uri");
        setContentView(R.layout.activity_edit_image);
        drawView = findViewById(R.id.draw_view);
        viewPager = findViewById(R.id.view_pager);
        textButton = findViewById(R.id.text);
        drawButton = findViewById(R.id.draw);
        emojiButton = findViewById(R.id.emoji);

        drawView.setFocusListener(this);
        // The picture to edit becomes the drawing's background, so getBitmap saves it with the
        // strokes and overlays.
        if (uri != null) {
            // Glide loads and decodes the image asynchronously and calls onResourceReady on the
            // main thread, so the background is set some time after onCreate returns.
            Glide.with(this).load(uri).asBitmap().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    drawView.setBackground(new BitmapDrawable(getResources(), resource));
                }
            });
        }
        viewPager.addOnPageChangeListener(pageListener);
        toolbar = setupToolbar();
        toolbar.setTitle(R.string.edit_image);
        toolbar.inflateMenu(R.menu.menu_edit_image);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Returning true marks the item as handled; unknown ids return false so other menu
                // handling can still see them.
                switch(item.getItemId()) {
                    case R.id.action_save:
                        saveImage();
                        break;
                    case R.id.action_clear:
                        clearDrawing();
                        break;
                    case R.id.action_undo:
                        drawView.undo();
                        break;
                    default:
                        return false;
                }
                return true;
            }
        });
        viewPager.setAdapter(new PalettePagerAdapter(this, this));
        // ViewPager does not call onPageSelected for the page it starts on, so the draw button is
        // highlighted here by hand to match page 0.
        highlightButton(drawButton);
        textButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addTextInput();
            }
        });
        drawButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selecting the page already shown fires no onPageSelected, so when the pager is
                // already on this page the click only makes it visible again.
                viewPager.setVisibility(View.VISIBLE);
                viewPager.setCurrentItem(0);
            }
        });
        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setVisibility(View.VISIBLE);
                viewPager.setCurrentItem(1);
            }
        });
    }

    @Override
    public void onColorSelected(int color) {
        this.color = color;
        drawView.setColor(color);
    }

    @Override
    public void accept(GiphyImage image) {
        TextView textView = new TextView(this);
        // getDimensionPixelSize already converts the dimension to whole pixels, so the size is
        // applied as COMPLEX_UNIT_PX; using SP here would scale it a second time.
        textView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.emoji_size));
        textView.setTextColor(Color.BLACK);
        textView.setText(image.getEmoji());
        drawView.addOverlay(textView);
    }

    private void addTextInput() {
        if (textInput != null) {
            drawView.addTextInput(textInput, true);
        }
    }

    private void highlightButton(ImageView button) {
        // SRC_IN keeps the icon's shape and replaces its colours with the accent colour; setting
        // the filter to null, as onPageSelected does, restores the original icon.
        button.setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);
    }

    private void clearDrawing() {
        drawView.clear();
    }

    /**
     * Writes the rendered drawing at JPEG quality 95 to a new temporary file with a .jpg suffix.
     * On success the caller gets RESULT_OK with a file Uri. If no file can be created, or writing
     * throws, handleError is called and the activity stays open.
     */
    private void saveImage() {
        Bitmap image = drawView.getBitmap();
        File imageFile = MediaUtils.createTempImageFile(".jpg");
        if (imageFile != null) {
            try {
                OutputStream out = new FileOutputStream(imageFile);
                image.compress(Bitmap.CompressFormat.JPEG, 95, out);
                out.flush();
                out.close();
                Intent resultIntent = new Intent();
                resultIntent.setData(Uri.fromFile(imageFile));
                // The result must be set before finish(), or the caller receives no data.
                setResult(RESULT_OK, resultIntent);
                finish();
            } catch(Exception e) {
                handleError(e);
            }
        } else {
            handleError(new FileNotFoundException("Unable to create temporary file"));
        }
    }

    @Override
    public void onOverlayFocused() {
        // Hides the palette and emoji pages while an overlay has focus; the draw and emoji buttons
        // make the pager visible again.
        viewPager.setVisibility(View.GONE);
    }

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Page 0 is the palette, so touches draw. Every other page is treated as emoji mode
            // and drawing is switched off, so touches on the view add no strokes.
            if (position == 0) {
                emojiButton.setColorFilter(null);
                highlightButton(drawButton);
                drawView.setDrawingEnabled(true);
            } else {
                drawButton.setColorFilter(null);
                highlightButton(emojiButton);
                drawView.setDrawingEnabled(false);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * Started from a Fragment so the result goes to that fragment's onActivityResult with the
     * given request code; a null uri opens the editor with no picture loaded.
     */
    public static void start(Fragment context, int requestCode, Uri uri) {
        Intent intent = new Intent(context.getContext(), EditImageActivity.class);
        intent.putExtra("uri", uri);
        context.startActivityForResult(intent, requestCode);
    }
}
