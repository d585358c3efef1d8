package co.welnevo.nelson.viewholder;

import android.view.View;
import android.widget.ImageView;

import co.welnevo.nelson.R;
import co.welnevo.nelson.model.data.Snap;
import co.welnevo.nelson.model.attachment.MediaAttachment;

import com.bumptech.glide.c_2;
import com.bumptech.glide.g_2;

/**
 * Message row showing a MediaAttachment image. Taps on the image report the adapter position
 * through onItemClick.
 */
public class ImageMessageViewHolder extends PollButtonViewHolder {

    private ImageView imageView;

    public ImageMessageViewHolder(View itemView, final MessageActionListener listener) {
        super(itemView, listener);
        imageView = (ImageView) itemView.findViewById(R.id.message_image);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(getPosition());
            }
        });
    }

    @Override
    public void bindMessage(Snap snap) {
        super.bindMessage(snap);
        // The Snap must carry a MediaAttachment, because it is used without a check.
        MediaAttachment media = snap.getAttachment(MediaAttachment.class);
        // Fall back to the URI when there is no URL
        Object url = media.getUrl();
        c_2 request = g_2.b(imageView.getContext())
                .a(url == null ? media.getUri() : url)
                .a(R.drawable.ic_photo_library);

        (media.hasSize() ? request.a(media.getWidth(), media.getHeight()) : request).a(imageView);

        if(snap.getType() ==3)
        {
            imageView.setClickable(snap.getType()==3);
        }
    }

    @Override
    public void bind(Object object) {
        bindMessage((Snap) object);
    }
}
