/*
 * Captures a photo or video from the device camera, lets the user decorate it with a caption,
 * freehand drawing and emoji, and hands the result to FileUploadService for a chat thread.
 * onCreate wires up the views and either opens the camera or asks for permission. The CameraButton
 * listener then drives capture: photos are written to a temp JPEG off the main thread, and videos
 * are recorded by MediaRecorder into a temp MP4. Both paths end in showPreview, which switches the
 * screen into edit mode, and pressing back returns to capture mode through resetCapture. The save
 * menu item renders the overlays to a bitmap file and starts the upload with the chat and thread
 * ids from the launching intent.
 */
package co.welnevo.nelson.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import co.welnevo.nelson.R;
import co.welnevo.nelson.adapter.EmojiAdapter;
import co.welnevo.nelson.adapter.callback.ValueListener;
import co.welnevo.nelson.model.data.GiphyImage;
import co.welnevo.nelson.service.FileUploadService;
import co.welnevo.nelson.util2.MediaUtils;
import co.welnevo.nelson.widget.CameraButton;
import co.welnevo.nelson.widget.CameraView;
import co.welnevo.nelson.widget.draw.DrawCoordinatorView;

import com.thebluealliance.spectrum.SpectrumPalette;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import rx.Single;
import rx.SingleSubscriber;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class SnapActivity extends BaseActivity implements Toolbar.OnMenuItemClickListener, ValueListener<GiphyImage>,
        CameraButton.RecordListener, SpectrumPalette.OnColorSelectedListener {

    /**
     * Colors offered in the draw palette. onCreate uses the first entry as both the initial stroke
     * color and the initial palette selection, so the two agree.
     */
    private static final int[] paletteColors = new int[] {
                                                          0xFF3DD84C,
                                                          0xFF47BAFB,
                                                          0xFFFEC50A,
                                                          0xFFFD8308,
                                                          0xFFFA0040,
                                                          0xFF0A5BFE,
                                                          0xFFFA1D1D,
                                                          0xFF46E0B5,
                                                          0xFF774520,
                                                          0xFF040404,
                                                          0xFF7C7B82,
                                                          0xFFAC00D8 };

    private EditText captionView;
    private View buttonsPanel;
    private RecyclerView emojiList;
    private DrawCoordinatorView drawView;
    private SpectrumPalette colorPalette;
    private CameraView cameraView;
    private VideoView videoView;
    private CameraButton cameraButton;
    private MenuItem saveItem;
    private Dialog cameraDialog;
    /**
     * Opened in startCamera, shared by photo capture and video recording, and released in
     * onDestroy.
     */
    private Camera camera;
    /**
     * Set in onRecordStart and cleared only after a successful stop. onRecordStart releases any
     * instance still held before it creates a new one.
     */
    private MediaRecorder recorder;
    private String threadId;
    private String chatId;
    /**
     * photoUri and videoUri hold the capture being edited. submitSnap chooses between them by
     * whether videoFile is set, and resetCapture clears all three.
     */
    private Uri photoUri;
    private File videoFile;
    private Uri videoUri;

    /**
     * The chat and thread ids travel as intent extras, are read back in onCreate and are passed
     * unchanged to the upload.
     */
    public static void launch(final Context context, final String chatId, final String threadId) {
        Intent intent = new Intent(context, SnapActivity.class);
        intent.putExtra("chat_id", chatId);
        intent.putExtra("thread_id", threadId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        chatId = intent.getStringExtra("chat_id");
        threadId = intent.getStringExtra("thread_id");
        setContentView(R.layout.activity_snap);
        cameraView = (CameraView) findViewById(R.id.camera_view);
        videoView = (VideoView) findViewById(R.id.video_view);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mp) {
                // Looping keeps a recorded clip replaying while the user edits the overlays.
                mp.setLooping(true);
            }
        });
        Toolbar toolbar = setupToolbar();
        toolbar.setTitle(R.string.shoot_snap);
        toolbar.inflateMenu(R.menu.menu_save);
        toolbar.setOnMenuItemClickListener(this);
        saveItem = toolbar.getMenu().findItem(R.id.action_save);
        // Hidden until a capture exists, because there is nothing to submit before showPreview
        // runs.
        saveItem.setVisible(false);
        drawView = (DrawCoordinatorView) findViewById(R.id.draw_view);
        drawView.setColor(paletteColors[0]);
        cameraButton = (CameraButton) findViewById(R.id.camera_button);
        cameraButton.setListener(this);
        colorPalette = (SpectrumPalette) findViewById(R.id.palette);
        colorPalette.setColors(paletteColors);
        colorPalette.setSelectedColor(paletteColors[0]);
        colorPalette.setOnColorSelectedListener(this);
        emojiList = (RecyclerView) findViewById(R.id.recycler_view);
        emojiList.setLayoutManager(new GridLayoutManager(this, 7));
        emojiList.setAdapter(new EmojiAdapter(this));
        captionView = (EditText) findViewById(R.id.caption_view);
        captionView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                boolean rc = false;
                // Only the keyboard's Done action commits the caption. Returning true for it marks
                // the action as handled.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    addCaptionOverlay();
                    rc = true;
                }
                return rc;
            }
        });
        buttonsPanel = findViewById(R.id.buttons_panel);
        View textButton = findViewById(R.id.text);
        View drawButton = findViewById(R.id.draw);
        View emojiButton = findViewById(R.id.emoji);
        textButton.setOnClickListener(toolButtonListener);
        drawButton.setOnClickListener(toolButtonListener);
        emojiButton.setOnClickListener(toolButtonListener);
        // When the drawing surface takes focus, any open tool panel slides away and drawing is
        // switched off.
        drawView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                if (hasFocus) {
                    hidePanels();
                }
            }
        });
        // If the permission is already granted, the camera opens at once. Otherwise
        // onRequestPermissionsResult later chooses between startCamera and showCameraError.
        if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            requestCameraPermission();
        }
    }

    /**
     * Camera.open with no argument opens the first back-facing camera and returns null when there
     * is none. An exception while opening goes to handleError. In both cases null is returned, so
     * startCamera shows the error dialog.
     */
    public Camera openCamera() {
        Camera result = null;
        try {
            result = Camera.open();
        } catch (Exception error) {
            handleError(error);
        }
        if (result != null) {
            Camera.Parameters params = result.getParameters();
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            // Rotates the preview 90 degrees for portrait display. onRecordStart uses the same 90
            // as its orientation hint, so recordings match the preview.
            result.setDisplayOrientation(90);
            result.setParameters(params);
            result.setErrorCallback(new Camera.ErrorCallback() {
                @Override
                public void onError(final int error, final Camera camera) {
                    timber.log.Timber.w("Camera error: %d", Integer.valueOf(error));
                }
            });
        }
        return result;
    }

    /**
     * Both failure paths end in showCameraError, whose dialog finishes the activity.
     */
    private void startCamera() {
        camera = openCamera();
        if (camera == null) {
            showCameraError();
        } else {
            cameraView.setCamera(camera);
        }
    }

    private void onPhotoShutter() {
    }

    /**
     * Slides the button down by twice its height over 100 ms and marks it GONE only when the
     * animation ends. onBackPressed treats a GONE button as meaning a preview is on screen.
     */
    private void hideCameraButton() {
        cameraButton.animate().translationY(cameraButton.getHeight() * 2).setDuration(100).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                cameraButton.setVisibility(View.GONE);
            }
        }).start();
    }

    /**
     * Returns to capture mode. The buttons panel slides off to the left, the camera button slides
     * back in, a recorded clip stops and gives way to the camera view, the preview restarts and
     * the overlays are cleared. All captured media references are dropped, so submitSnap cannot
     * pick up an earlier capture.
     */
    private void resetCapture() {
        if (buttonsPanel.getVisibility() != View.GONE) {
            buttonsPanel.animate().translationX(-drawView.getWidth()).setDuration(100).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(final Animator animation) {
                    buttonsPanel.setVisibility(View.GONE);
                }
            }).start();
        }
        // Starts from the same offset that hideCameraButton leaves it at, so the button slides
        // back up into place over 300 ms.
        cameraButton.setTranslationY(cameraButton.getHeight() * 2);
        cameraButton.setVisibility(View.VISIBLE);
        cameraButton.animate().translationY(0).setDuration(300).setListener(null).start();
        videoView.stopPlayback();
        videoView.setVisibility(View.GONE);
        cameraView.setVisibility(View.VISIBLE);
        cameraView.startPreview();
        drawView.clear();
        // Clearing videoFile matters most here, because submitSnap uses it to choose between
        // uploading a video and a photo.
        videoFile = null;
        videoUri = null;
        photoUri = null;
        saveItem.setVisible(false);
    }

    /**
     * Enters edit mode. It shows the capture, hides the camera button, slides the buttons panel in
     * from the left by the draw view's width and reveals the save item.
     */
    private void showPreview(final boolean isVideo, final Uri uri) {
        if (isVideo) {
            cameraView.releasePlayer();
            playVideo(uri);
        } else {
            cameraView.showImage(uri);
        }
        hideCameraButton();
        buttonsPanel.setTranslationX(-drawView.getWidth());
        buttonsPanel.animate().translationX(0).setListener(null).setDuration(300).start();
        buttonsPanel.setVisibility(View.VISIBLE);
        saveItem.setVisible(true);
    }

    private void playVideo(final Uri uri) {
        // The camera view is hidden so the video view shows the clip in its place. resetCapture
        // reverses this.
        cameraView.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);
        videoView.setVideoURI(uri);
        videoView.start();
    }

    private void showCaptionInput() {
        captionView.setVisibility(View.VISIBLE);
        captionView.requestFocus();
    }

    private void hideCaptionInput() {
        captionView.clearFocus();
        captionView.setVisibility(View.GONE);
    }

    /**
     * Turns the typed caption into a white 18sp text view with 48 px padding and adds it to the
     * drawing layer.
     */
    private void addCaptionOverlay() {
        hidePanels();
        hideCaptionInput();
        MediaUtils.hideKeyboard(captionView);
        TextView overlayText = new TextView(this);
        overlayText.setTextColor(0xFFFFFFFF);
        // The text is copied into the overlay before the input is cleared a few lines below, so
        // this order must be kept.
        overlayText.setText(captionView.getText());
        overlayText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        overlayText.setPadding(48, 48, 48, 48);
        captionView.setText(null);
        drawView.addOverlay(overlayText, false);
    }

    /**
     * Enables drawing and slides the color palette up from below. If the emoji grid is showing, it
     * slides away, so only one tool panel stays up.
     */
    private void showDrawPanel() {
        drawView.setDrawingEnabled(true);
        // The start offset is the palette height plus the buttons panel height, so the palette
        // begins fully below the panel. For a 120 px palette and an 80 px panel, it starts 200 px
        // down and animates to 0 over 300 ms.
        int offset = colorPalette.getHeight() + buttonsPanel.getHeight();
        colorPalette.setTranslationY(offset);
        colorPalette.setVisibility(View.VISIBLE);
        colorPalette.animate().translationY(0).setDuration(300).setListener(null).start();
        if (emojiList.getVisibility() != View.GONE) {
            offset = emojiList.getHeight() + buttonsPanel.getHeight();
            emojiList.setTranslationY(0);
            emojiList.animate().translationY(offset).setDuration(100).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(final Animator animation) {
                    emojiList.setVisibility(View.GONE);
                }
            }).start();
        }
    }

    /**
     * Mirror of showDrawPanel for the emoji grid. Drawing is switched off while emoji are being
     * chosen, and the palette slides away if it is showing.
     */
    private void showEmojiPanel() {
        drawView.setDrawingEnabled(false);
        int offset = emojiList.getHeight() + buttonsPanel.getHeight();
        emojiList.setTranslationY(offset);
        emojiList.setVisibility(View.VISIBLE);
        emojiList.animate().translationY(0).setDuration(300).setListener(null).start();
        if (colorPalette.getVisibility() != View.GONE) {
            int paletteOffset = colorPalette.getHeight() + buttonsPanel.getHeight();
            colorPalette.setTranslationY(0);
            colorPalette.animate().translationY(paletteOffset).setDuration(100).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(final Animator animation) {
                    colorPalette.setVisibility(View.GONE);
                }
            }).start();
        }
    }

    /**
     * Slides out whichever tool panels are showing, each over 100 ms, and sets each GONE when its
     * animation ends. It then disables drawing. It is called when a caption is committed, when an
     * emoji is picked and when the draw view gains focus.
     */
    private void hidePanels() {
        int offset;
        if (colorPalette.getVisibility() != View.GONE) {
            offset = colorPalette.getHeight() + buttonsPanel.getHeight();
            colorPalette.setTranslationY(0);
            colorPalette.animate().translationY(offset).setDuration(100).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(final Animator animation) {
                    colorPalette.setVisibility(View.GONE);
                }
            }).start();
        }
        if (emojiList.getVisibility() != View.GONE) {
            offset = emojiList.getHeight() + buttonsPanel.getHeight();
            emojiList.setTranslationY(0);
            emojiList.animate().translationY(offset).setDuration(100).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(final Animator animation) {
                    emojiList.setVisibility(View.GONE);
                }
            }).start();
        }
        drawView.setDrawingEnabled(false);
    }

    /**
     * Writes the JPEG bytes to a temp file on the io scheduler. It switches back to the main
     * thread before storing photoUri and calling showPreview, which changes views.
     */
    private void savePhoto(final byte[] data) {
        addSubscription(Single.create(new Single.OnSubscribe<Uri>() {
            @Override
            public void call(final SingleSubscriber<? super Uri> subscriber) {
                File file = MediaUtils.createTempImageFile(".jpg");
                try {
                    FileOutputStream fos = new FileOutputStream(file);
                    fos.write(data);
                    fos.close();
                    subscriber.onSuccess(Uri.fromFile(file));
                } catch (IOException error) {
                    subscriber.onError(error);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Uri>() {
            @Override
            public void call(final Uri uri) {
                photoUri = uri;
                showPreview(false, photoUri);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(final Throwable error) {
                handleError(error);
            }
        }));
    }

    @Override
    public void onTakePhoto() {
        timber.log.Timber.d("Take photo");
        // The call passes a shutter callback, a null raw callback and a JPEG callback, so only the
        // compressed image reaches savePhoto.
        camera.takePicture(new Camera.ShutterCallback() {
            @Override
            public void onShutter() {
                onPhotoShutter();
            }
        }, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(final byte[] data, final Camera camera) {
                savePhoto(data);
            }
        });
    }

    @Override
    public void onRecordStart() {
        timber.log.Timber.d("Start video");
        // Each recording gets a fresh temp file ending in .mp4.
        videoFile = MediaUtils.createTempImageFile(".mp4");
        if (recorder != null) {
            recorder.release();
        }
        recorder = new MediaRecorder();
        try {
            // The camera must be unlocked before MediaRecorder can take it over through setCamera.
            camera.unlock();
            recorder.setCamera(camera);
            // MediaRecorder needs its settings in this order: the video source first, then output
            // format, encoder and encoding settings, then the output file, and only then prepare
            // and start.
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            // Picks the first available of 1080p, 720p, 480p and the generic high profile. For
            // example, a device with 720p but not 1080p gets the 720p bit rate, frame rate and
            // size. When none matches, the format, encoder and size calls below are skipped.
            CamcorderProfile profile = null;
            if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P)) {
                profile = CamcorderProfile.get(CamcorderProfile.QUALITY_1080P);
            } else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P)) {
                profile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
            } else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P)) {
                profile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
            } else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_HIGH)) {
                profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
            }
            if (profile != null) {
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                recorder.setVideoEncodingBitRate(profile.videoBitRate);
                recorder.setVideoFrameRate(profile.videoFrameRate);
                recorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight);
            }
            recorder.setOutputFile(videoFile.getAbsolutePath());
            recorder.setPreviewDisplay(cameraView.getHolder().getSurface());
            recorder.setOrientationHint(90);
            recorder.prepare();
            recorder.start();
        } catch (Exception error) {
            handleError(error);
        }
    }

    @Override
    public void onRecordStop() {
        timber.log.Timber.d("Stop video");
        if (recorder != null) {
            try {
                recorder.stop();
                // The recorder is released and cleared and the preview shown only after a
                // successful stop.
                recorder.release();
                recorder = null;
                videoUri = Uri.fromFile(videoFile);
                showPreview(true, videoUri);
            } catch (RuntimeException error) {
                timber.log.Timber.d(error, "Stopping video error");
                videoFile.delete();
                Toast.makeText(this, R.string.video_is_too_short, Toast.LENGTH_SHORT).show();
            } catch (Exception error) {
                handleError(error);
            }
        }
    }

    /**
     * Shows loading while the overlay bitmap is saved. On success it starts the upload service and
     * finishes the activity. On failure it clears loading and calls handleError.
     */
    private void submitSnap() {
        setLoading(true);
        // The overlay bitmap is read from the draw view on the main thread, before the work moves
        // to the io scheduler.
        final Bitmap bitmap = drawView.getOverlayBitmap();
        addSubscription(Single.create(new Single.OnSubscribe<Uri>() {
            @Override
            public void call(final SingleSubscriber<? super Uri> subscriber) {
                try {
                    subscriber.onSuccess(MediaUtils.saveBitmapToUri(bitmap));
                } catch (IOException error) {
                    subscriber.onError(error);
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Uri>() {
            @Override
            public void onNext(final Uri value) {
                setLoading(false);
                // The last argument tells the upload whether the media is a video. The saved
                // overlay file is passed separately as the second uri.
                if (videoFile != null) {
                    FileUploadService.startSnapUpload(SnapActivity.this, videoUri, value, chatId, threadId, true);
                } else {
                    FileUploadService.startSnapUpload(SnapActivity.this, photoUri, value, chatId, threadId, false);
                }
                finish();
            }

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(final Throwable error) {
                setLoading(false);
                handleError(error);
            }
        }));
    }

    @Override
    public void accept(final GiphyImage image) {
        hidePanels();
        TextView emojiView = new TextView(this);
        emojiView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.emoji_size));
        emojiView.setTextColor(0xFF000000);
        emojiView.setText(image.getEmoji());
        drawView.addOverlay(emojiView);
    }

    @Override
    public void onColorSelected(final int color) {
        drawView.setColor(color);
    }

    @Override
    public void onBackPressed() {
        // While a capture is being previewed the camera button is GONE, so back returns to capture
        // mode instead of leaving the screen.
        if (cameraButton.getVisibility() == View.GONE) {
            resetCapture();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // dismissed first. The camera is then released so other code on the device can open it.
        if (cameraDialog != null && cameraDialog.isShowing()) {
            cameraDialog.dismiss();
        }
        if (camera != null) {
            camera.release();
        }
        super.onDestroy();
    }

    private void requestCameraPermission() {
        // Request code 1 is the value that onRequestPermissionsResult checks for.
        ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.CAMERA }, 1);
    }

    /**
     * Hides the capture button and shows a dialog. Its Close button and any dismissal both finish
     * the activity, so the screen does not stay open without a camera.
     */
    private void showCameraError() {
        hideCameraButton();
        cameraDialog = new AlertDialog.Builder(this).setTitle(R.string.camera_unavailable).setMessage(R.string.camera_unavailable_text)
                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        SnapActivity.this.finish();
                    }
                }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface dialog) {
                        SnapActivity.this.finish();
                    }
                }).show();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            // An interrupted permission request delivers empty results
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                showCameraError();
            }
        }
    }

    @Override
    public boolean onMenuItemClick(final MenuItem item) {
        // Only the save item triggers submission. False is returned in every case.
        if (item.getItemId() == R.id.action_save) {
            submitSnap();
        }
        return false;
    }

    /**
     * Field initializers run before onCreate, so this listener already exists when onCreate
     * attaches it to the three tool buttons. It routes each click by view id.
     */
    private final View.OnClickListener toolButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            switch (v.getId()) {
            case R.id.text:
                showCaptionInput();
                break;
            case R.id.draw:
                showDrawPanel();
                break;
            case R.id.emoji:
                showEmojiPanel();
                break;
            default:
                break;
            }
        }
    };
}
