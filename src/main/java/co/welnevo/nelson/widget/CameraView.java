/*
 * Shows one of three things on a single SurfaceView: the live camera preview, a still image loaded
 * with Glide and drawn straight onto the surface, or a looping video played by MediaPlayer. mode
 * and mediaUri record what is on screen, so the SurfaceHolder callbacks can redraw it when the
 * surface is created or changes size. showImage and playVideo stop the preview; startPreview and
 * releasePlayer set mode back to CAMERA. A Camera must be supplied through setCamera before
 * showImage or playVideo is called.
 */
package co.welnevo.nelson.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.BaseTarget;
import com.bumptech.glide.request.target.SizeReadyCallback;

public class CameraView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Values of mode; reapplyMode switches on them.
     */
    private static final int CAMERA = 0;
    private static final int IMAGE = 1;
    private static final int VIDEO = 2;

    private SurfaceHolder holder;
    private Camera camera;
    private MediaPlayer mediaPlayer;
    private int mode;
    /**
     * Source of the image or video in IMAGE and VIDEO modes, reused when the surface is rebuilt.
     */
    private Uri mediaUri;

    public CameraView(Context context) {
        super(context);
        init(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(21)
    public CameraView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        holder = getHolder();
        // Registers for surface lifecycle callbacks so content is redrawn once the surface exists.
        holder.addCallback(this);
        mode = CAMERA;
    }

    public void setCamera(Camera camera) {
        // A null camera is ignored and the previous one kept.
        if (camera != null) {
            this.camera = camera;
            startPreview();
        }
    }

    /**
     * setCamera must have been called first: camera is used here without a null check. A playing
     * video is released first, so the image can take the surface.
     */
    public void showImage(Uri uri) {
        releasePlayer();
        mode = IMAGE;
        mediaUri = uri;
        camera.stopPreview();
        Glide.with(getContext())
                .load(uri)
                .asBitmap().into(new BaseTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                // Glide calls this later, on delivery; the bitmap is drawn at the surface's
                // top-left corner with no further scaling here.
                if (holder != null) {

                    Canvas canvas = null;
                    try {
                        // If lockCanvas yields null, the drawBitmap call throws and is logged, and
                        // the finally block posts only a canvas that was actually locked.
                        canvas = holder.lockCanvas();
                        canvas.drawBitmap(resource, 0f, 0f, null);
                    } catch (Exception ex) {
                        timber.log.Timber.w(ex, "Failed to display image on surfaceView");
                    } finally {
                        if (canvas != null) {
                            holder.unlockCanvasAndPost(canvas);
                        }
                    }
                }
            }

            @Override
            public void getSize(SizeReadyCallback cb) {
                // Asks Glide for a bitmap sized to the view's current width and height.
                cb.onSizeReady(CameraView.this.getWidth(), CameraView.this.getHeight());
            }
        });
    }

    public void playVideo(Uri uri) {
        // Mode and URI are stored before the try, so a start that fails is attempted again on the
        // next surface callback.
        mode = VIDEO;
        mediaUri = uri;
        camera.stopPreview();
        try {
            // An earlier player is released before a new one takes the display.
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(getContext(), uri);
            mediaPlayer.setDisplay(holder);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setScreenOnWhilePlaying(true);
            // prepare is synchronous and blocks the calling thread until the source is ready.
            mediaPlayer.prepare();
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
        } catch (Exception ex) {
            timber.log.Timber.w(ex, "Failed to play the video");
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Restores whichever mode was active before the surface was lost.
        reapplyMode();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the preview is stopped here; any MediaPlayer is left as it is.
        if (mode == CAMERA && camera != null) {
            camera.stopPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Runs on each size or format change and re-applies the whole mode, so an image is
        // reloaded and a video is recreated and starts from the beginning.
        if (this.holder.getSurface() != null) {
            reapplyMode();
        }
    }

    private void reapplyMode() {
        switch (mode) {
            case CAMERA:
                startPreview();
                break;
            case IMAGE:
                showImage(mediaUri);
                break;
            case VIDEO:
                playVideo(mediaUri);
                break;
        }
    }

    public void startPreview() {
        if (camera != null && holder.getSurface() != null) {
            try {
                // Stopping first lets this run while a preview is already going; failures of this
                // stop are ignored.
                camera.stopPreview();
            } catch (Exception ex) {
                //ignore
            }
            try {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            } catch (Exception ex) {
                timber.log.Timber.e("Error starting camera preview: %s", ex.getMessage());
            }
        }
        // Mode becomes CAMERA even when the camera or surface is missing, so the next surface
        // callback starts the preview.
        mode = CAMERA;
    }

    /**
     * Frees the player and stops the preview without restarting it; with mode set to CAMERA, a
     * later startPreview call or surface callback brings the preview back.
     */
    public void releasePlayer() {
        if (camera != null) {
            camera.stopPreview();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mode = CAMERA;
    }
}
