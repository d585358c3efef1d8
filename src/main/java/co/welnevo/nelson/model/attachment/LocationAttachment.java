/*
 * Carries a latitude and longitude pair as attachment type 4, built either from a database
 * snapshot or from two doubles. toMap writes the nested "location" map with the same "lat" and
 * "long" keys the snapshot constructor reads, so a written map can be read back into an equal
 * object. Both values are final.
 */
package co.welnevo.nelson.model.attachment;

import com.google.firebase.database.DataSnapshot;

import java.util.HashMap;
import java.util.Map;

/*
 * Location attachment holds the location attributes.
 */

public class LocationAttachment extends Attachment {
    private final double latitude;
    private final double longitude;

    public LocationAttachment(DataSnapshot snap) {
        // location attachment type
        super(4);
        final DataSnapshot location = snap.child("location");
        // Unboxing the Double throws a NullPointerException if the lat or long child is absent, so
        // both children must exist.
        latitude = location.child("lat").getValue(Double.class);
        longitude = location.child("long").getValue(Double.class);
    }

    public LocationAttachment(double latitude, double longitude) {
        super(4);
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return null;
    }

    public String getAddress() {
        return null;
    }

    @Override
    public void toMap(Map<String, Object> map) {
        final Map<String, Object> location = new HashMap<>();
        location.put("lat", latitude);
        location.put("long", longitude);
        map.put("location", location);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LocationAttachment that = (LocationAttachment) o;
        // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, which keeps
        // equals consistent with the doubleToLongBits hash below.
        if (Double.compare(that.latitude, latitude) != 0) return false;
        return Double.compare(that.longitude, longitude) == 0;
    }

    @Override
    public int hashCode() {
        long temp;
        temp = Double.doubleToLongBits(latitude);
        int result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(longitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }
}
