/*
 * Lets the user take a photo or pick one from the gallery, optionally preview or edit it, and then
 * hands its Uri to the host activity or target fragment through ImageSelectionListener. The "mode"
 * argument decides whether the source panel is shown or an external picker opens at once. The
 * "editing" argument decides whether a returned image goes to the send/edit panel or is delivered
 * at once. Results come back through onActivityResult, and sending passes through
 * verifyUriPermission. deliverResult then marks resultDelivered and dismisses, which lets
 * onDismiss send onPickerDismissed. imageUri is the state shared by all steps; it is saved in
 * instance state, and permission requests use codes 11, 12 and 13.
 */
package co.welnevo.nelson.dialog;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import co.welnevo.nelson.R;
import co.welnevo.nelson.activity.EditImageActivity;
import co.welnevo.nelson.util2.MediaUtils;

import java.io.File;

public class ImagePickerDialog extends DialogFragment {

    /**
     * The three request codes are distinct so that onActivityResult can tell the gallery, camera
     * and editor results apart.
     */
    private static final int SELECT_IMAGE_CODE = 101;
    private static final int TAKE_PHOTO_CODE = 100;
    private static final int EDIT_IMAGE_CODE = 102;

    /**
     * Read from the "mode" argument; MODE_DEFAULT keeps the source buttons so the user chooses a
     * source.
     */
    public static final int MODE_DEFAULT = 0;
    public static final int MODE_TAKE_PHOTO = 1;
    public static final int MODE_FROM_EXISTING = 2;

    public interface ImageSelectionListener {
        public void onImageSelected(Uri uri);
        public void onPickerDismissed();
    }

    private View sourcePanel;
    private View cameraButton;
    private View galleryButton;

    private View submitPanel;
    private View sendButton;
    private View editButton;

    /**
     * Set before the camera starts, from the gallery result, or from the editor result; it is the
     * Uri that is sent, edited and saved across recreation.
     */
    private Uri imageUri;

    private int mode;
    /**
     * True unless the caller passes false, so a picked image first shows the send/edit panel
     * instead of being delivered at once.
     */
    private boolean editing;

    /**
     * Set only in deliverResult after a listener has been told, so onDismiss can tell a completed
     * pick from a cancel.
     */
    private boolean resultDelivered = false;
    private boolean restored;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // A dialog rebuilt by the system keeps its image and does not launch the picker again.
        restored = savedInstanceState != null;
        if (restored) {
            imageUri = savedInstanceState.getParcelable("imageUri");
        }

        mode = args != null ? args.getInt("mode", MODE_DEFAULT) : MODE_DEFAULT;
        // Missing arguments or a missing "editing" key both give true; showCameraFirst and
        // showGalleryFirst rely on this.
        editing = args == null || args.getBoolean("editing", true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View imagePickerView = inflater.inflate(R.layout.dialog_image_picker, null);
        setupViews(imagePickerView);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(imagePickerView);

        return builder.create();
    }

    /**
     * Looks up both panels and their buttons; the rest of the class toggles these views by
     * imageUri and mode.
     */
    private void setupViews(View imagePickerView) {
        sourcePanel = imagePickerView.findViewById(R.id.source_panel);
        cameraButton = imagePickerView.findViewById(R.id.camera_button);
        galleryButton = imagePickerView.findViewById(R.id.gallery_button);

        submitPanel = imagePickerView.findViewById(R.id.submit_panel);
        sendButton = imagePickerView.findViewById(R.id.send_button);
        editButton = imagePickerView.findViewById(R.id.edit_button);

        bindClickListeners();
        // Runs from onCreateDialog after the listeners are bound. The two direct modes launch the
        // external picker at once, unless the dialog was rebuilt.
        applyMode();
    }

    private void bindClickListeners() {
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchCameraCapture();
            }
        });

        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchGalleryPicker();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verifyUriPermission();
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openEditor();
            }
        });
    }

    /**
     * In MODE_DEFAULT nothing is changed, so the panels keep the visibility defined in the layout.
     */
    private void applyMode() {
        if (restored) {
            updatePreviewVisibility();
            return;
        }
        switch (mode) {
            case MODE_DEFAULT:
                break;
            case MODE_TAKE_PHOTO:
                updatePreviewVisibility();
                launchCameraCapture();
                break;
            case MODE_FROM_EXISTING:
                updatePreviewVisibility();
                launchGalleryPicker();
                break;
        }
    }

    /**
     * With an image the send/edit panel replaces the source panel. Without one, the direct modes
     * hide both panels while the external picker is open; for example, MODE_TAKE_PHOTO with no Uri
     * yet shows neither panel.
     */
    private void updatePreviewVisibility() {
        if (imageUri != null) {
            sourcePanel.setVisibility(View.GONE);
            submitPanel.setVisibility(View.VISIBLE);
            return;
        }

        if (mode == MODE_TAKE_PHOTO || mode == MODE_FROM_EXISTING) {
            sourcePanel.setVisibility(View.GONE);
            submitPanel.setVisibility(View.GONE);
        } else {
            sourcePanel.setVisibility(View.VISIBLE);
            submitPanel.setVisibility(View.GONE);
        }
    }

    /**
     * The picked image's Uri comes back in the result data under SELECT_IMAGE_CODE.
     */
    private void launchGalleryPicker() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, SELECT_IMAGE_CODE);
    }

    /**
     * Storage permissions are checked first and camera permission second; each missing one starts
     * a request and returns. onRequestPermissionsResult calls back in after a grant, so the camera
     * can open on the first, second or third pass.
     */
    private void launchCameraCapture() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            requestPermissions(new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            }, 12);

            return;
        }

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            requestPermissions(new String[] {
                    Manifest.permission.CAMERA
            }, 13);

            return;
        }

        Intent cameraCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // On a null file only an error toast is shown; no camera is started and imageUri keeps its
        // earlier value.
        File file = MediaUtils.createTempImageFile(".jpg");
        if (file == null) {
            Toast.makeText(getContext(), R.string.error_failed_create_file, Toast.LENGTH_LONG).show();
        } else {
            // The Uri is stored before the camera opens because the camera writes to it through
            // EXTRA_OUTPUT; the TAKE_PHOTO result then relies on this field and not on the result
            // data.
            imageUri = Uri.fromFile(file);
            cameraCapture.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(cameraCapture, TAKE_PHOTO_CODE);
        }
    }

    private void openEditor() {
        // Hands the current image to the editor; the edited Uri comes back under EDIT_IMAGE_CODE.
        EditImageActivity.start(ImagePickerDialog.this, EDIT_IMAGE_CODE, imageUri);
    }

    /**
     * Delivers the image only when this process can read it, through a Uri grant or through the
     * storage permission. Otherwise it requests READ_EXTERNAL_STORAGE with code 11, and a grant
     * finishes the delivery. A missing Uri or a detached dialog does nothing.
     */
    private void verifyUriPermission() {
        Context context = getContext();
        if (imageUri == null || context == null) {
            return;
        }

        //Check if we have permission to open the image
        int permission = context.checkUriPermission(
                imageUri,
                Process.myPid(),
                Process.myUid(),
                Intent.FLAG_GRANT_READ_URI_PERMISSION);

        //No permission for image but if the image has a global read permission
        //  we should be able to read the file without a problem.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {

                timber.log.Timber.d("Permission not granted for URI, but granted globally");
                deliverResult();
            } else {
                timber.log.Timber.d("No permission granted");
                requestPermissions(new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE
                }, 11);
            }
        } else {
            timber.log.Timber.d("Permission granted for URI");
            deliverResult();
        }
    }

    /**
     * The host context is preferred; the target fragment is used only when the context is not a
     * listener. If neither listens, nothing is delivered and the dialog stays open with
     * resultDelivered still false.
     */
    private void deliverResult() {
        Context context = getContext();
        if (context instanceof ImageSelectionListener) {
            ((ImageSelectionListener) context).onImageSelected(imageUri);
            resultDelivered = true;
            dismiss();
        } else {
            Fragment fragment = getTargetFragment();
            if (fragment != null && fragment instanceof ImageSelectionListener) {
                ((ImageSelectionListener) fragment).onImageSelected(imageUri);
                resultDelivered = true;
                dismiss();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate, so a rebuilt dialog still shows the send/edit panel for the same
        // image.
        outState.putParcelable("imageUri", imageUri);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        Context context = getContext();
        // onPickerDismissed is called only after a successful delivery. Cancelling or closing
        // without a result skips it.
        if (!resultDelivered || imageUri == null) {
            return;
        }

        if (context instanceof ImageSelectionListener) {
            ((ImageSelectionListener) context).onPickerDismissed();
        } else {
            Fragment fragment = getTargetFragment();
            if (fragment != null && fragment instanceof ImageSelectionListener) {
                ((ImageSelectionListener) fragment).onPickerDismissed();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, including a cancel from the camera, gallery or editor, closes the
        // whole dialog, whatever the mode.
        if (resultCode != Activity.RESULT_OK) {
            dismiss();
            return;
        }

        switch (requestCode) {
            case SELECT_IMAGE_CODE:
                // The gallery returns its selection as the data Uri.
                imageUri = data.getData();
                if (editing) {
                    updatePreviewVisibility();
                } else {
                    deliverResult();
                }
                break;
            // The photo is in the file whose Uri was stored in imageUri before the capture
            // started.
            case TAKE_PHOTO_CODE:
                if (editing) {
                    updatePreviewVisibility();
                } else {
                    deliverResult();
                }
                break;
            case EDIT_IMAGE_CODE:
                // The editor's result replaces the current image.
                imageUri = data.getData();
                if (imageUri != null && imageUri.getScheme() == null) {
                    // A result without a scheme is treated as a plain file path and turned into a
                    // file Uri so the permission check and the listeners get a usable Uri.
                    imageUri = Uri.fromFile(new File(imageUri.toString()));
                }
                // An edited image skips the preview and goes straight to permission checking and
                // delivery.
                verifyUriPermission();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For code 12, the entries follow request order: write, then read. If it is denied in
        // MODE_TAKE_PHOTO, the dialog closes because there is no source panel to fall back on; in
        // other modes it stays open.
        // An interrupted request returns no results and counts as a denial.
        if (requestCode == 11 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Code 11 is only requested from verifyUriPermission, so a grant completes the pending
            // send; a denial leaves the dialog open with its panels unchanged.
            deliverResult();
        } else if (requestCode == 12) {
            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                //Launch camera again
                launchCameraCapture();
            } else if (mode == MODE_TAKE_PHOTO) {
                dismiss();
            }
        } else if (requestCode == 13 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            //Launch camera again
            launchCameraCapture();
        }
    }

    /**
     * No target fragment is set, so only an activity implementing ImageSelectionListener can
     * receive the image; mode stays MODE_DEFAULT.
     */
    public static void showForActivity(AppCompatActivity activity, boolean editing) {
        Bundle args = new Bundle();
        args.putBoolean("editing", editing);

        ImagePickerDialog dialog = new ImagePickerDialog();
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), "picker");
    }

    /**
     * Returns without showing anything if the fragment is not attached. The target fragment
     * receives the result only when the host activity is not itself a listener.
     */
    public static void showForFragment(Fragment fragment, boolean editing) {
        if (!fragment.isAdded()) {
            return;
        }

        Bundle args = new Bundle();
        args.putBoolean("editing", editing);

        ImagePickerDialog dialog = new ImagePickerDialog();
        dialog.setArguments(args);
        dialog.setTargetFragment(fragment, 0);
        dialog.show(fragment.getFragmentManager(), "picker");
    }

    /**
     * No "editing" argument is set, so editing defaults to true and the photo goes to the
     * send/edit panel before delivery.
     */
    public static void showCameraFirst(final Fragment fragment) {
        if (fragment.isAdded()) {

            Bundle args = new Bundle();
            args.putInt("mode", ImagePickerDialog.MODE_TAKE_PHOTO);

            ImagePickerDialog dialog = new ImagePickerDialog();
            dialog.setArguments(args);
            dialog.setTargetFragment(fragment, 0);
            dialog.show(fragment.getFragmentManager(), "picker");
        }
    }

    /**
     * Opens the gallery at once; like showCameraFirst, it leaves editing at its default of true.
     */
    public static void showGalleryFirst(Fragment fragment) {
        if (fragment.isAdded()) {

            Bundle args = new Bundle();
            args.putInt("mode", ImagePickerDialog.MODE_FROM_EXISTING);

            ImagePickerDialog dialog = new ImagePickerDialog();
            dialog.setArguments(args);
            dialog.setTargetFragment(fragment, 0);
            dialog.show(fragment.getFragmentManager(), "picker");
        }
    }

}
