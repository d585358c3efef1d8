/*
 * Describes a time-limited access grant and whether the viewing profile has a pending request.
 * TimedAccessBuilder reads the requester, enabled flag and expiration from the grant snapshot,
 * withViewer adds the pending collection and the viewer id, and build passes all of it to the
 * constructor; skipping withViewer leaves pending false.
 */
package co.welnevo.nelson.model.data;

import com.google.firebase.database.DataSnapshot;

public class TimedAccess {

    private final String requesterId;
    private final boolean enabled;
    private final boolean sameUser;
    private final boolean pending;
    private final long expiration;

    public TimedAccess(String requesterId, boolean enabled, long expiration, DataSnapshot pendingColl, String profileId) {
        boolean pend = false;
        DataSnapshot pendingSnapshot = null;
        if (pendingColl != null) {
            pendingSnapshot = pendingColl.child(profileId);
        }
        this.requesterId = requesterId;
        this.enabled = enabled;
        // True only when both ids are non-null and equal.
        this.sameUser = requesterId != null && profileId != null && requesterId.equals(profileId);
        this.expiration = expiration;
        // Requires exists() on the viewer's entry. A Long from getValue() leaves pending false, and any other
        // value marks it pending.
        if (pendingSnapshot != null && pendingSnapshot.exists()) {
            Object dataValue = pendingSnapshot.getValue();
            if (!(dataValue instanceof Long)) {
                pend = true;
            }
        }
        pending = pend;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isExpired() {
        // An expiration equal to the current time already counts as expired, and 0 is always
        // expired.
        return expiration <= System.currentTimeMillis();
    }

    public boolean isPending() {
        return pending;
    }

    public boolean isTemporarilyEnabled() {
        return this.isEnabled() && !this.isExpired();
    }

    public long getExpiration() {
        return expiration;
    }

    public static class TimedAccessBuilder {

        private String requesterId;
        private boolean enabled;
        private long expiration;
        private DataSnapshot snapshot;
        private String viewerId;

        public TimedAccessBuilder(DataSnapshot snapshot) {
            this.requesterId = snapshot.child("requesterID").getValue(String.class);
            // Enabled only reflects whether the grant node exists.
            this.enabled = snapshot.exists();
            // A missing expiration becomes 0, so such a grant is never valid or temporarily
            // enabled.
            this.expiration = snapshot.child("expiration").exists() ? snapshot.child("expiration").getValue(Long.class) : 0;
        }

        public TimedAccessBuilder withViewer(DataSnapshot snapshot, String viewerId) {
            this.snapshot = snapshot;
            this.viewerId = viewerId;
            return this;
        }

        /**
         * Checks the same condition as isTemporarilyEnabled on the built object, without needing
         * the viewer data.
         */
        public boolean isValid() {
            return enabled && expiration > System.currentTimeMillis();
        }

        public TimedAccess build() {
            return new TimedAccess(requesterId, enabled, expiration, snapshot, viewerId);
        }

    }

}
