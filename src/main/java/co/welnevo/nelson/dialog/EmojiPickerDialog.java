/*
 * Shows a grid of emoji in a dialog and passes the chosen one on. onCreate builds an EmojiAdapter
 * with this dialog as its ValueListener. onCreateDialog then inflates the layout and setupViews
 * attaches that adapter to a five-column RecyclerView. When accept receives a GiphyImage, its
 * emoji string goes to the host context and to the target fragment, each only if it implements
 * EmojiSelectionListener, and then the dialog closes. showEmojiPicker sets no target fragment, so
 * a dialog opened through it can notify only its host context.
 */
package co.welnevo.nelson.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import co.welnevo.nelson.R;
import co.welnevo.nelson.adapter.EmojiAdapter;
import co.welnevo.nelson.adapter.callback.ValueListener;
import co.welnevo.nelson.model.data.GiphyImage;

public class EmojiPickerDialog extends DialogFragment implements ValueListener<GiphyImage> {

    /**
     * Created in onCreate, which runs before onCreateDialog, so it already exists when setupViews
     * hands it to the RecyclerView.
     */
    private EmojiAdapter adapter;
    private RecyclerView recyclerView;
    private View closeButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing this dialog as the ValueListener makes accept the place where the adapter can
        // report a chosen image.
        adapter = new EmojiAdapter(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View emojiView = inflater.inflate(R.layout.dialog_emoji_picker, null);
        setupViews(emojiView);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(emojiView);

        return builder.create();
    }

    public void setupViews(View emojiView) {
        recyclerView = (RecyclerView) emojiView.findViewById(R.id.recycler_view);
        closeButton = emojiView.findViewById(R.id.close_btn);

        // Five columns per row; the number of rows comes from the adapter's item count.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 5);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * The two checks are independent: if both the host context and the target fragment implement
     * the listener, both receive the same emoji.
     */
    @Override
    public void accept(GiphyImage image) {
        Context context = getContext();
        Fragment fragment = getTargetFragment();
        if (context != null && context instanceof EmojiSelectionListener) {
            ((EmojiSelectionListener) context).onEmojiSelected(image.getEmoji());
        }

        if (fragment != null && fragment instanceof EmojiSelectionListener) {
            ((EmojiSelectionListener) fragment).onEmojiSelected(image.getEmoji());
        }

        // Dismisses even when neither listener exists, so a tap always closes the picker.
        dismiss();
    }

    public interface EmojiSelectionListener {
        void onEmojiSelected(String emoji);
    }

    /**
     * Sets no target fragment, so only an activity host implementing EmojiSelectionListener hears
     * about the selection.
     */
    public static void showEmojiPicker(FragmentManager fragmentManager) {
        EmojiPickerDialog emojiPickerDialog = new EmojiPickerDialog();
        emojiPickerDialog.show(fragmentManager, "emoji_picker");
    }

}
