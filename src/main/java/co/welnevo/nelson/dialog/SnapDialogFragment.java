/*
 * Shows the media attachment of one chat message in an alert dialog, as an image or a playable
 * video, and reports screenshots taken while it is on screen. The work is a chain of callbacks.
 * onCreateDialog inflates the layout, and bindViews picks the visible view and calls loadSnap,
 * which records the view and fetches the message. The message's storage reference becomes a
 * download address that showMedia loads. The ready callback for either media kind then calls
 * onMediaReady, which hides the spinner and starts the screenshot watch. The ids and the video
 * flag come from arguments that showSnap sets and onAttach reads.
 */
package co.welnevo.nelson.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import co.welnevo.nelson.R;
import co.welnevo.nelson.model.AppRepositories;
import co.welnevo.nelson.model.data.Snap;
import co.welnevo.nelson.model.attachment.VotableMedia;
import co.welnevo.nelson.model.repositories.MembershipRepository;
import co.welnevo.nelson.model.repositories.TopicRepository;
import co.welnevo.nelson.util.ScreenshotDetector;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.storage.StorageReference;

import rx.Subscription;

public class SnapDialogFragment extends DialogFragment implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, RequestListener<Uri, GlideDrawable> {

    private ScreenshotDetector screenshotDetector;
    private MembershipRepository snapRepository;
    private TopicRepository messageRepository;
    /**
     * These three ids name the message and go unchanged to every repository call.
     */
    private String chatId;
    private String threadId;
    private String messageId;
    /**
     * Chooses which content view is visible and whether showMedia loads a video or an image.
     */
    private boolean isVideo;
    /**
     * Set only once the media is ready and null until then, which is why onDestroy checks it.
     */
    private Subscription screenshotSubscription;

    private View progressView;
    private View contentFrame;
    private TextView errorView;
    private ImageView snapImage;
    private VideoView snapVideo;

    /**
     * Repositories and arguments are read here, before onCreateDialog, because bindViews and
     * loadSnap use them straight away.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        AppRepositories repositories = AppRepositories.getInstance();
        messageRepository = repositories.getTopicRepository();
        snapRepository = repositories.getMembershipRepository();
        screenshotDetector = repositories.getScreenshotDetector();

        Bundle args = getArguments();
        chatId = args.getString("chatId");
        threadId = args.getString("threadId");
        messageId = args.getString("messageId");
        isVideo = args.getBoolean("isVideo");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.snap);
        // Both the OK button and the end of video playback (onCompletion) close the dialog.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });

        // Inflated with no parent, since the AlertDialog supplies the container through setView.
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_snap, null, false);
        bindViews(dialogView);
        builder.setView(dialogView);

        return builder.create();
    }

    private void bindViews(View dialogView) {
        progressView = dialogView.findViewById(R.id.progress_view);
        errorView = (TextView) dialogView.findViewById(R.id.error_view);
        snapImage = (ImageView) dialogView.findViewById(R.id.snap_image);
        snapVideo = (VideoView) dialogView.findViewById(R.id.snap_video);
        contentFrame = dialogView.findViewById(R.id.content_frame);

        // Only one content view is visible. The VideoView is still wired below for images, where
        // it stays gone.
        if (isVideo) {
            snapVideo.setVisibility(View.VISIBLE);
            snapImage.setVisibility(View.GONE);
        } else {
            snapVideo.setVisibility(View.GONE);
            snapImage.setVisibility(View.VISIBLE);
        }

        // Anchoring the controller to the video view places its playback controls over the video.
        MediaController mediaController = new MediaController(getContext());
        mediaController.setAnchorView(snapVideo);
        snapVideo.setMediaController(mediaController);

        // onPrepared ends the loading state, and onCompletion closes the dialog.
        snapVideo.setOnPreparedListener(this);
        snapVideo.setOnCompletionListener(this);

        // Loading starts only after every view field is bound, so later callbacks can rely on
        // them.
        loadSnap();
    }

    private void loadSnap() {
        // Nothing loads when the fragment is not attached to an activity.
        if (!isAdded()) {
            return;
        }

        // Marks the snap as viewed as soon as it opens, whether or not the media later loads. The
        // result is ignored, and an error is only printed.
        snapRepository.updateSnapView(chatId, threadId, messageId).subscribe(new rx.functions.Action1<Void>() {
            @Override
            public void call(Void item) {
            }
        }, new rx.functions.Action1<Throwable>() {
            @Override
            public void call(Throwable error) {
                error.printStackTrace();
            }
        });

        // Delivered on the main thread because the following steps touch views. A message without
        // a VotableMedia attachment leaves the dialog as it was inflated.
        messageRepository.getMessage(chatId, threadId, messageId)
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.functions.Action1<Snap>() {
                    @Override
                    public void call(Snap snap) {
                        VotableMedia media = snap.getAttachment(VotableMedia.class);
                        if (media != null) {
                            loadFromStorage(media.getStorageReference());
                        }
                    }
                }, new rx.functions.Action1<Throwable>() {
                    @Override
                    public void call(Throwable error) {
                        error.printStackTrace();
                    }
                });
    }

    private void loadFromStorage(StorageReference ref) {
        // The task result is passed to showMedia as is. A failure, e.g. a missing file, is only
        // printed.
        ref.getDownloadUrl().addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Uri>() {
            @Override
            public void onComplete(com.google.android.gms.tasks.Task<Uri> task) {
                if (!task.isSuccessful()) {
                    task.getException().printStackTrace();
                    return;
                }
                // A snap closed before its address arrives shows nothing.
                if (isAdded()) {
                    showMedia(task.getResult());
                }
            }
        });
    }

    /**
     * Switches between the spinner and the content frame, so after each call exactly one of them
     * is visible.
     */
    private void showProgress(boolean show) {
        if (show) {
            progressView.setVisibility(View.VISIBLE);
            contentFrame.setVisibility(View.GONE);
        } else {
            progressView.setVisibility(View.GONE);
            contentFrame.setVisibility(View.VISIBLE);
        }
    }

    private void showMedia(Uri uri) {
        // Progress stays visible until onPrepared or the image-ready callback calls
        // onMediaReady.
        showProgress(true);
        if (isVideo) {
            // The video view needs a surface to prepare, so its frame shows under the progress.
            contentFrame.setVisibility(View.VISIBLE);
            snapVideo.setVideoURI(uri);
        } else {
            // This fragment is the Glide listener, so onResourceReady runs once the image is
            // ready.
            Glide.with(getContext())
                    .load(uri)
                    .listener(this)
                    .into(snapImage);
        }
    }

    /**
     * Shared end point for both media kinds. It reveals the content first and then starts the
     * screenshot watch, so the watch covers only the time the media is shown.
     */
    private void onMediaReady() {
        showProgress(false);
        scheduleScreenshotCheck();
    }

    private void scheduleScreenshotCheck() {
        // Every emission reports one screenshot. The timestamp value itself is not used. The
        // watch ends in onDestroy.
        screenshotSubscription = screenshotDetector.getNewScreenshots().observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.functions.Action1<Long>() {
                    @Override
                    public void call(Long timestamp) {
                        reportScreenshot();
                    }
                });
    }

    /**
     * The toast appears only while the fragment is attached, but the report goes to the repository
     * either way, and report failures are logged through Timber.
     */
    private void reportScreenshot() {
        if (isAdded()) {
            Toast.makeText(getContext(), "Screenshot detected!", Toast.LENGTH_SHORT).show();
        }
        snapRepository.reportScreenshot(chatId, threadId, messageId)
                .subscribe(new rx.functions.Action1<Void>() {
                    @Override
                    public void call(Void item) {
                    }
                }, new rx.functions.Action1<Throwable>() {
                    @Override
                    public void call(Throwable error) {
                        timber.log.Timber.e(error.getMessage());
                    }
                });
    }

    // VideoView Listener
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        onMediaReady();
    }

    // ImageView Listener
    @Override
    public boolean onException(Exception e, Uri model, Target<GlideDrawable> target, boolean isFirstResource) {
        // Returning false lets Glide go on with its default failure handling.
        return false;
    }

    @Override
    public boolean onResourceReady(GlideDrawable resource, Uri model, Target<GlideDrawable> target,
                     boolean isFromMemoryCache, boolean isFirstResource) {
        onMediaReady();
        // Returning false lets Glide still put the drawable into snapImage itself.
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Playback reaching its end closes the snap.
        dismiss();
    }

    @Override
    public void onDestroy() {
        // Screenshots are watched only while the snap is open.
        if (screenshotSubscription != null) {
            screenshotSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    /**
     * Does nothing when the snap has no VotableMedia attachment, so no empty dialog appears.
     * Otherwise the message key becomes messageId, and the fragment is added under the tag
     * snapView.
     */
    public static void showSnap(FragmentManager fm, String chatId, String threadId,
                                        Snap snap) {
        VotableMedia media = snap.getAttachment(VotableMedia.class);
        if (media == null) {
            return;
        }
        SnapDialogFragment dialog = new SnapDialogFragment();
        Bundle args = new Bundle();
        args.putString("chatId", chatId);
        args.putString("threadId", threadId);
        args.putString("messageId", snap.getKey());
        // type 7 is a video snap
        args.putBoolean("isVideo", snap.getType() == 7);
        dialog.setArguments(args);
        dialog.show(fm, "snapView");
    }
}
