/*
 * Shows one GIF item, loaded at the Gif's own width and height over a gray color placeholder, and
 * reports taps anywhere on the row as item clicks by adapter position.
 */
package co.welnevo.nelson.viewholder;

import android.view.View;
import android.widget.ImageView;

import co.welnevo.nelson.R;
import co.welnevo.nelson.model.Gif;

import com.bumptech.glide.Glide;

public class MessageImageViewHolder extends BaseViewHolder {

    private final ImageView messageImage;

    public MessageImageViewHolder(View itemView, final ItemClickListener listener) {
        super(itemView);
        messageImage = (ImageView) itemView.findViewById(R.id.message_image);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(getPosition());
            }
        });
    }

    public void loadImage(Gif gif) {
        Glide.with(messageImage.getContext())
                .load(gif.getUrl())
                .placeholder(R.color.mb_gray)
                .override(gif.getWidth(), gif.getHeight())
                .into(messageImage);
    }

    @Override
    public void bind(Object object) {
        loadImage((Gif) object);
    }
}
