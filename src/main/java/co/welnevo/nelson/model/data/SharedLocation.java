/*
 * Parses one user's shared location from a Firebase snapshot and falls back to an empty location
 * when the snapshot is absent, holds a plain Long, or lacks a coordinate. Coordinates stay as
 * nullable Double, so hasNoLocation can detect the empty case, while times and accuracy drop to 0.
 * equals and hashCode cover the user and every stored value.
 */
package co.welnevo.nelson.model.data;

import com.google.firebase.database.DataSnapshot;

import co.welnevo.nelson.model.Person;

public class SharedLocation {

    private final Person user;
    private final Double latitude;
    private final Double longitude;
    private final long timestamp;
    private final long optInTime;
    private final long horizontalAccuracy;

    public SharedLocation(DataSnapshot sourceSnap, Person user) {
        this.user = user;
        // A source failing exists(), or one whose getValue() is a Long, gives an empty location with both
        // coordinates null and all times 0.
        if (!sourceSnap.exists() || sourceSnap.getValue() instanceof Long) {
            latitude = null;
            longitude = null;
            timestamp = 0;
            optInTime = 0;
            horizontalAccuracy = 0;
        } else {
            latitude = sourceSnap.child("lat").getValue(Double.class);
            longitude = sourceSnap.child("lon").getValue(Double.class);
            // Missing either coordinate zeroes the times and the accuracy, so isOptedIn is false
            // for such a location.
            if (latitude == null || longitude == null) {
                timestamp = 0;
                optInTime = 0;
                horizontalAccuracy = 0;
            } else {
                // With both coordinates present, timestamp, opt-in and hAccuracy must also be
                // present, since each Long is unboxed into a primitive.
                timestamp = sourceSnap.child("timestamp").getValue(Long.class);
                optInTime = sourceSnap.child("opt-in").getValue(Long.class);
                horizontalAccuracy = sourceSnap.child("hAccuracy").getValue(Long.class);
            }
        }
    }

    /**
     * Opted in only when the opt-in time is positive; every empty location has 0 and so is not
     * opted in.
     */
    public boolean isOptedIn() {
        return optInTime > 0;
    }

    public long getOptInTime() {
        return optInTime;
    }

    /**
     * Unboxes the stored Double, so call it only after hasNoLocation returns false.
     */
    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public boolean hasNoLocation() {
        return latitude == null && longitude == null;
    }

    public String getUserId() {
        return user.getObjectId();
    }

    public Person getUser() {
        return user;
    }

    @Override public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SharedLocation that = (SharedLocation) o;

        if (timestamp != that.timestamp) {
            return false;
        }
        if (optInTime != that.optInTime) {
            return false;
        }
        if (horizontalAccuracy != that.horizontalAccuracy) {
            return false;
        }
        // user must be non-null, here and in hashCode, since both call it directly.
        if (!user.equals(that.user)) {
            return false;
        }
        if (latitude != null ? !latitude.equals(that.latitude) : that.latitude != null) {
            return false;
        }
        return longitude != null ? longitude.equals(that.longitude) : that.longitude == null;
    }

    @Override public int hashCode() {
        int result = user.hashCode();
        result = 31 * result + (latitude != null ? latitude.hashCode() : 0);
        result = 31 * result + (longitude != null ? longitude.hashCode() : 0);
        result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
        result = 31 * result + (int) (optInTime ^ (optInTime >>> 32));
        result = 31 * result + (int) (horizontalAccuracy ^ (horizontalAccuracy >>> 32));
        return result;
    }
}
