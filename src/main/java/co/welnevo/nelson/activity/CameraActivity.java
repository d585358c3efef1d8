/*
 * Takes a single still photo with the device camera and returns it to the calling activity as a
 * file URI. If the device reports no camera, onCreate finishes at once. Otherwise it opens the
 * camera, hands it to CameraView for the preview and wires the capture button. A tap asks the
 * camera for a JPEG, whose bytes are written to the cache directory before the result is set and
 * the activity finishes. onDestroy releases the camera.
 */
package co.welnevo.nelson.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import co.welnevo.nelson.R;
import co.welnevo.nelson.widget.CameraView;

import java.io.File;
import java.io.FileOutputStream;

public class CameraActivity extends BaseActivity {

    private View captureButton;
    private Camera camera;
    private CameraView cameraView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera);

        if (!hasCamera()) {
            finish();
        } else {
            camera = openCamera();
            captureButton = findViewById(R.id.capture_button);
            cameraView = (CameraView) findViewById(R.id.camera_view);
            cameraView.setCamera(camera);
            captureButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    capturePhoto();
                }
            });
        }
    }

    private boolean hasCamera() {
        PackageManager manager = getPackageManager();
        return manager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    private Camera openCamera() {
        // Stays null if Camera.open throws, for example when another app holds the camera. The
        // error is then reported, and capturePhoto ignores later taps.
        Camera camera = null;

        try{
            camera = Camera.open();
        } catch (Exception ex) {
            handleError(ex);
        }

        return camera;
    }

    private void capturePhoto() {
        // Without a camera (openCamera has shown the error) a tap takes nothing.
        if (camera == null) {
            return;
        }

        Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                saveAndReturnPhoto(data);
            }
        };

        // Only the JPEG callback is given, and the shutter and raw callbacks are null, so the
        // saved bytes are the compressed JPEG image.
        camera.takePicture(null, null, jpegCallback);
    }

    private void saveAndReturnPhoto(byte[] data) {
        // Because the file name is fixed, each capture overwrites the previous photo.jpg in the
        // cache directory.
        File photo = new File(getCacheDir().toString(), "photo.jpg");

        try {
            FileOutputStream fos = new FileOutputStream(photo);
            fos.write(data);
            fos.close();

            Intent result = new Intent();
            Uri photoUri = Uri.fromFile(photo);
            result.setData(photoUri);

            // The result carries a file: URI in its data and goes back to the caller at once. If
            // writing fails, no result is set.
            setResult(Activity.RESULT_OK, result);
            finish();

        } catch (Exception fnfe) {
            handleError(fnfe);
        }
    }

    @Override
    protected void onDestroy() {
        // The camera is released so that other apps and later launches can open it.
        if (camera != null) {
            camera.release();
        }
        super.onDestroy();
    }
}
