/*
 * Shows one tutorial page: an image, a title and a body text, given as resource ids. newInstance
 * puts the ids into the arguments bundle, onCreate reads them into fields, and onViewCreated binds
 * them to the inflated views. Because the ids travel in the arguments, a fragment that the
 * framework recreates through the empty constructor keeps its content.
 */
package co.welnevo.nelson.tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.welnevo.nelson.R;

public class WelcomeFragment extends Fragment {
    private static final String ARG_IMAGE_ID = "arg.image.id";
    private static final String ARG_TEXT_ID = "arg.text.id";
    private static final String ARG_TITLE_ID = "arg.title.id";

    private int imageResId;
    private int titleResId;
    private int textResId;

    private ImageView imageView;
    private TextView titleView;
    private TextView bodyView;

    /**
     * The framework needs this empty constructor to recreate the fragment after state loss.
     * Content must come through newInstance, not through constructor parameters.
     */
    public WelcomeFragment() {

    }

    public static WelcomeFragment newInstance(int imageId, int titleId, int textId) {
        Bundle args = new Bundle();
        args.putInt(ARG_IMAGE_ID, imageId);
        args.putInt(ARG_TEXT_ID, textId);
        args.putInt(ARG_TITLE_ID, titleId);
        WelcomeFragment fragment = new WelcomeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, all three ids stay 0.
        if (getArguments() != null) {
            imageResId = getArguments().getInt(ARG_IMAGE_ID);
            titleResId = getArguments().getInt(ARG_TITLE_ID);
            textResId = getArguments().getInt(ARG_TEXT_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        imageView = (ImageView) view.findViewById(R.id.image);
        imageView.setImageResource(imageResId);
        titleView = (TextView) view.findViewById(R.id.title);
        titleView.setText(titleResId);
        bodyView = (TextView) view.findViewById(R.id.text);
        bodyView.setText(textResId);
    }
}
