/*
 * Shows an image message. The parent chain binds the shared message views first, then the media
 * attachment's picture is loaded into the image view. Taps on that view report item clicks by
 * adapter position.
 */
package co.welnevo.nelson.viewholder;

import android.view.View;
import android.widget.ImageView;

import co.welnevo.nelson.R;
import co.welnevo.nelson.model.data.Snap;
import co.welnevo.nelson.model.attachment.MediaAttachment;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;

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
        // The snap must carry a MediaAttachment, since its fields are read without a null check.
        MediaAttachment media = snap.getAttachment(MediaAttachment.class);
        // Fall back to the URI when there is no URL
        Object url = media.getUrl();
        DrawableRequestBuilder request = Glide.with(imageView.getContext())
                .load(url == null ? media.getUri() : url)
                .placeholder(R.drawable.ic_photo_library);

        (media.hasSize() ? request.override(media.getWidth(), media.getHeight()) : request).into(imageView);

        // Only a snap of type 3 changes the image's clickable flag here.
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
