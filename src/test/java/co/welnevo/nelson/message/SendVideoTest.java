/*
 * Records and sends a video through the message screen. The test registers a camera activity for
 * video capture and taps the first attachment action. It then writes clip bytes to the output Uri
 * the app asked for and hands the result back. An adapter observer records the latest video
 * attachment at every insert and removal, so the first record is the local row. The test then
 * serves the upload service, waits until the row has a url and no local Uri, and compares the
 * stored file with the clip.
 */
package co.welnevo.nelson.message;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import co.welnevo.nelson.AppDriver;
import co.welnevo.nelson.R;
import co.welnevo.nelson.adapter.chat.ChatAdapter;
import co.welnevo.nelson.model.attachment.MediaAttachment;
import co.welnevo.nelson.service.FileUploadService;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A video recorded with the device's camera app shows at once as a local row and then as the
 * sent video message, its file uploaded under the sender's videos.
 */
@RunWith(RobolectricTestRunner.class)
public class SendVideoTest {

    @Test
    public void recordedVideoIsSent() throws Exception {
        String me = AppDriver.signIn(AppDriver.newFacebookId("video")).getObjectId();
        String chat = AppDriver.group(me, "Band", "gigs");
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The device's camera app records video.
        ComponentName recorder = new ComponentName("com.example.camera", "com.example.camera.Record");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(recorder);
        IntentFilter records = new IntentFilter(MediaStore.ACTION_VIDEO_CAPTURE);
        records.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(recorder, records);
        MessageActivity thread = Robolectric.buildActivity(MessageActivity.class,
                MessageActivity.createIntent(app, null, chat, "gigs")).setup().get();

        ((ViewGroup) thread.findViewById(R.id.attachments_menu)).getChildAt(0).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(thread).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.intent.getAction());
        // The app names the clip's destination through EXTRA_OUTPUT, and the test writes the clip
        // there itself.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A clip of 300000 bytes, each 7, which the last assertion compares byte for byte with the
        // uploaded file.
        byte[] clip = new byte[300000];
        Arrays.fill(clip, (byte) 7);
        FileOutputStream out = new FileOutputStream(output.getPath());
        out.write(clip);
        out.close();
        final ChatAdapter list = (ChatAdapter) ((RecyclerView) thread.findViewById(R.id.recycler_view)).getAdapter();
        final List<MediaAttachment> shown = new ArrayList<>();
        // Each insert or removal appends the list's last video attachment, or null, so
        // shown.get(0) is the video row that appeared first.
        list.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                shown.add(video(list));
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                shown.add(video(list));
            }
        });
        // Returning RESULT_OK with the capture intent lets the screen show the local row and queue
        // the upload that the served FileUploadService runs.
        shadowOf(thread).receiveResult(capture.intent, Activity.RESULT_OK, null);
        AppDriver.serve(FileUploadService.class);

        AppDriver.runUntil("the sent video", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Sent means a url is set and the local Uri is gone.
                return video(list) != null && video(list).getUrl() != null && !video(list).hasUri();
            }
        });
        // Shown at once from the local file, then as sent.
        assertEquals(output, shown.get(0).getUri());
        String url = video(list).getUrl();
        assertTrue(url, url.contains("/firebase-storage/sample-app.appspot.example/v1/" + me + "/videos/"));
        // The url's path is read as a local file path, and that file's bytes must equal the clip.
        assertTrue(Arrays.equals(clip, Files.readAllBytes(new File(Uri.parse(url).getPath()).toPath())));
    }

    /** The attachment of the list's last video row, or null. */
    private static MediaAttachment video(ChatAdapter list) {
        // Scans from the last item back and returns the attachment of the first item whose type is
        // 3, or null when there is none or the list is empty. An item whose calls throw
        // ClassCastException is skipped.
        for (int i = list.getItemCount() - 1; i >= 0; i--) {
            try {
                if (list.getItem(i).getType() == 3) {
                    return list.getItem(i).getAttachment(MediaAttachment.class);
                }
            } catch (ClassCastException e) {
                // Not a message row.
            }
        }
        return null;
    }
}
