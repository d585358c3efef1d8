/*
 * Shows a location message. After the shared message views are bound, a static map image centered
 * on the attachment's coordinates is loaded. The map URL includes the API key given at
 * construction. The place's name and address fill two text views that may be absent from a layout.
 */
package co.welnevo.nelson.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.welnevo.nelson.R;
import co.welnevo.nelson.model.data.Snap;
import co.welnevo.nelson.model.attachment.LocationAttachment;

import com.bumptech.glide.Glide;

public class LocationMessageViewHolder extends PollButtonViewHolder {

    private final ImageView mapImage;
    private final TextView locationNameView;
    private final TextView locationPlaceView;
    private final String apiKey;

    public LocationMessageViewHolder(View itemView, String apiKey, MessageActionListener listener) {
        super(itemView, listener);
        mapImage = (ImageView) itemView.findViewById(R.id.map_image);
        locationNameView = (TextView) itemView.findViewById(R.id.location_name);
        locationPlaceView = (TextView) itemView.findViewById(R.id.location_place);
        this.apiKey = apiKey;
    }

    @Override
    public void bindMessage(Snap snap) {
        super.bindMessage(snap);
        Context context = mapImage.getContext();
        LocationAttachment locationAttachment = snap.getAttachment(LocationAttachment.class);
        String name = locationAttachment.getName();
        String place = locationAttachment.getAddress();
        String url = buildMapUrl(locationAttachment.getLatitude(), locationAttachment.getLongitude());
        Glide.with(context).load(url).into(mapImage);
        // Each text view is checked because a layout may lack it, and a null name or address shows
        // the n_a string so no stale text stays in a reused row.
        if (locationNameView != null) {
            if (name != null) {
                locationNameView.setText(name);
            } else {
                locationNameView.setText(R.string.n_a);
            }
        }
        if (locationPlaceView != null) {
            if (place != null) {
                locationPlaceView.setText(place);
            } else {
                locationPlaceView.setText(R.string.n_a);
            }
        }
    }

    @Override
    public void bind(Object object) {
        bindMessage((Snap) object);
    }

    /**
     * Puts the same coordinates in both the center and the green marker, at zoom 18 and 640x480
     * pixels; for example 48.85 and 2.35 give center=48.85,2.35. The doubles are joined with
     * Java's default conversion, which always uses a dot.
     */
    private String buildMapUrl(double locLat, double locLong){

        return "http://maps.google.com/maps/api/staticmap?center="+
        locLat + "," + locLong + "&zoom=18&size=640x480&maptype=roadmap&markers=color:green%7Clabel:%7C" +
                locLat + "," + locLong + "&key=" + apiKey;

    }
}
