/*
 * Shows a map of where the members of one chat thread are, and lets the current user turn location
 * sharing on or off. Two streams feed the screen: the device location from the LocationSource, and
 * the thread's access state from the UserRepository. The access state drives the toolbar switch,
 * the sharing text, the buttons and the expiry countdown. It also drives, through switchMap, the
 * member list behind the markers, the joined count and the participant list. The map arrives later
 * through onMapReady, so members are kept in a field and their markers are replayed once it is
 * ready. The `following` flag decides whether each update refits the camera to every known
 * position.
 */
package co.welnevo.nelson.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import co.welnevo.nelson.R;
import co.welnevo.nelson.adapter.ParticipantAdapter;
import co.welnevo.nelson.adapter.ParticipantAdapter.ParticipantListener;
import co.welnevo.nelson.animation2.ViewSlideToggler;
import co.welnevo.nelson.model.AppRepositories;
import co.welnevo.nelson.model.Person;
import co.welnevo.nelson.model.User;
import co.welnevo.nelson.model.location.LocationSource;
import co.welnevo.nelson.model.data.SharedLocation;
import co.welnevo.nelson.model.data.TimedAccess;
import co.welnevo.nelson.model.repositories.UserRepository;
import co.welnevo.nelson.service.LiveLocationService;
import co.welnevo.nelson.util.CircleCropTransformation;
import co.welnevo.nelson.util.ExpiringCountDownTimer;
import co.welnevo.nelson.widget.MarkerIconTarget;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

public class LiveLocationActivity extends BaseActivity
        implements ParticipantListener, OnMapReadyCallback {
    /**
     * Request code that onRequestPermissionsResult matches to recognise the location prompt sent
     * by enableMyLocation.
     */
    private static final int REQUEST_LOCATION = 156;
    private ParticipantAdapter membersAdapter;

    private LinearLayout joinedContainer;
    private RecyclerView membersList;
    private Switch sharingSwitch;

    private LocationSource locationProvider;
    /**
     * Latest device fix, or null before the first one; fitCameraToMembers adds it to the camera
     * bounds.
     */
    private Location lastLocation;

    private MapView mapView;
    /**
     * Null until onMapReady; updateMarker, fitCameraToMembers and onParticipantSelected all check
     * it before using the map.
     */
    private GoogleMap googleMap;

    private String chatId;
    private String threadId;
    private UserRepository liveLocationRepository;
    /**
     * One entry per user id that has a marker; the MarkerIconTarget wraps the map marker and
     * receives the loaded avatar bitmap.
     */
    private Map<String, MarkerIconTarget> markers;
    /**
     * A single instance is reused for every new marker, with title and position overwritten before
     * each addMarker call, so any other option set on it would carry over to all markers.
     */
    private MarkerOptions markerOptions;
    /**
     * Last member list emitted while sharing is on, or an empty list while it is off; it stays
     * null until the first emission, and fitCameraToMembers and onMapReady check for that.
     */
    private List<SharedLocation> members;
    private TextView joinedText;
    private Button startSharingButton;
    private Button stopSharingButton;
    private TextView sharingText;
    private Toolbar toolbar;
    private ImageView yourIcon;
    private ImageView boundingBoxIcon;
    private ViewSlideToggler joinedMembersToggle;
    private ExpiringCountDownTimer expiryTimer;

    /**
     * Starts true. A touch on the map or picking a participant clears it, and the bounding-box
     * icon toggles it.
     */
    private boolean following = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_location);

        locationProvider = AppRepositories
                .getInstance()
                .getLocationSource();

        liveLocationRepository = AppRepositories
                .getInstance()
                .getUserRepository();

        mapView = (MapView) findViewById(R.id.mv_liveloc_map);
        joinedText = (TextView) findViewById(R.id.tv_liveloc_joined);
        membersList = (RecyclerView) findViewById(R.id.rv_liveloc_members);
        yourIcon = (ImageView) findViewById(R.id.iv_liveloc_youricon);
        sharingText = (TextView) findViewById(R.id.tv_liveloc_sharing);
        startSharingButton = (Button) findViewById(R.id.b_liveloc_sharing);
        stopSharingButton = (Button) findViewById(R.id.b_liveloc_stop_sharing);
        joinedContainer = (LinearLayout) findViewById(R.id.ll_liveloc_joined_container);
        boundingBoxIcon = (ImageView) findViewById(R.id.iv_liveloc_boundingbox);

        toolbar = setupToolbar();
        View mapWrapper = findViewById(R.id.map_wrapper);

        markers = new HashMap<>();
        markerOptions = new MarkerOptions();
        // MapView needs each lifecycle call forwarded to it; onCreate must get the saved state
        // before getMapAsync, and the overrides below forward the rest.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);

        Intent intent = getIntent();
        chatId = intent.getStringExtra("location.chat");
        threadId = intent.getStringExtra("location.thread");

        Glide.with(this)
                .load(User.currentUser().getProfileLargeUrl())
                .into(yourIcon);

        // Must run before subscribeToUpdates, because the access-state subscriber enables and
        // checks sharingSwitch, which is only assigned here.
        setupSharingSwitch();
        subscribeToUpdates();

        membersAdapter = new ParticipantAdapter(this);
        membersList.setLayoutManager(new LinearLayoutManager(this));
        membersList.setAdapter(membersAdapter);

        // Posting defers building the toggler to a later UI-thread message, by which time the
        // container and the list have been laid out.
        membersList.post(new Runnable() {
            @Override
            public void run() {
                joinedMembersToggle = new ViewSlideToggler(joinedContainer, membersList);
                joinedContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        joinedMembersToggle.toggle();
                    }
                });
            }
        });

        // Turning follow mode on refits the camera at once; turning it off makes the
        // fitCameraToMembers call do nothing.
        boundingBoxIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setFollowing(!following);
                fitCameraToMembers();
            }
        });

        startSharingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // LiveLocationService is started only after optIn emits, so a failed opt-in leaves
                // the service unstarted and goes to handleError instead.
                addSubscription(liveLocationRepository.optIn(chatId, threadId)
                        .subscribe(new Action1<Void>() {
                            @Override
                            public void call(Void aVoid) {
                                LiveLocationService.start(LiveLocationActivity.this);
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                handleError(throwable);
                            }
                        }));
            }
        });

        stopSharingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addSubscription(liveLocationRepository.optOut(chatId, threadId)
                        .subscribe(new Action1<Void>() {
                            @Override
                            public void call(Void aVoid) {
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                handleError(throwable);
                            }
                        }));
            }
        });

        // Any touch on the map area turns following off; returning false leaves the event
        // unconsumed, so the map still pans and zooms.
        mapWrapper.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                setFollowing(false);
                return false;
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Cancelling here stops the countdown ticks from writing to the toolbar after the activity
        // is gone.
        cancelExpiryTimer();
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The map stores its own state in the same bundle that onCreate later passes back to
        // mapView.onCreate.
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // enableMyLocation and the marker code both use googleMap, so it is stored only when a map
        // was actually delivered. Members that arrived before it get their markers now.
        if (googleMap != null) {
            this.googleMap = googleMap;
            enableMyLocation();
            if (members != null) {
                for (SharedLocation loc : members) {
                    updateMarker(loc);
                }
            }
            fitCameraToMembers();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty permissions array, as from a cancelled prompt, skips everything. Any denied
        // location permission returns early. For example, fine granted and coarse denied leaves
        // the my-location layer off. Only when none is denied does enableMyLocation run again.
        if (requestCode == REQUEST_LOCATION &&
                permissions.length != 0) {

            for (int i = 0; i < permissions.length; i++) {
                switch (permissions[i]) {
                    case Manifest.permission.ACCESS_FINE_LOCATION:
                        if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                            return;
                        }
                        break;
                    case Manifest.permission.ACCESS_COARSE_LOCATION:
                        if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                            return;
                        }
                        break;
                }
            }
            enableMyLocation();
        }
    }

    @Override
    public void onParticipantSelected(SharedLocation participant) {
        // Only opted-in participants with a known position can be focused, and only once the map
        // exists. Following is cleared so the next update does not refit the camera away from
        // them.
        if (participant.isOptedIn() && !participant.hasNoLocation() && googleMap != null) {
            setFollowing(false);
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(participant.getLatitude(), participant.getLongitude()),
                    10.0f));
        }
    }

    private void setFollowing(boolean isFollowing) {
        following = isFollowing;
        if (following) {
            // A colour of 0 is fully transparent, so the icon shows untinted while following. Grey
            // marks follow mode as off.
            boundingBoxIcon.setColorFilter(0);
        } else {
            boundingBoxIcon.setColorFilter(0xff888888);
        }
    }

    /**
     * The switch stays disabled until the first sharing state arrives from getLiveLocationAccess, which
     * enables it. This prevents toggling before the current state is known.
     */
    private void setupSharingSwitch() {
        toolbar.setTitle('#' + threadId);
        toolbar.inflateMenu(R.menu.menu_live_location);

        Menu menu = toolbar.getMenu();
        MenuItem sharingSwitchItem = menu.findItem(R.id.live_location_switch);
        View view = sharingSwitchItem.getActionView();
        // The menu's action view must be a Switch, or this cast throws.
        sharingSwitch = (Switch) view;
        sharingSwitch.setEnabled(false);
    }

    /**
     * Checking calls startLiveLocation and unchecking calls endLiveLocation. Programmatic updates go through
     * setSwitchChecked so they do not trigger these calls.
     */
    private final Switch.OnCheckedChangeListener sharingSwitchListener
            = new Switch.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                enableSharing();
            } else {
                stopSharing();
            }
        }
    };

    // Updates the switch without notifying the listener
    private void setSwitchChecked(boolean isChecked) {
        sharingSwitch.setOnCheckedChangeListener(null);
        sharingSwitch.setChecked(isChecked);
        sharingSwitch.setOnCheckedChangeListener(sharingSwitchListener);
    }

    private void enableSharing() {
        addSubscription(liveLocationRepository.startLiveLocation(chatId, threadId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new Action1<Void>() {
                            @Override
                            public void call(Void e) { }},
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                handleError(throwable);
                            }
                        }));
    }

    private void stopSharing() {
        // The timer is cancelled before the request so the subtitle shows the expired text
        // immediately, whatever the outcome of endLiveLocation.
        cancelExpiryTimer();

        addSubscription(liveLocationRepository.endLiveLocation(chatId, threadId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new Action1<Void>() {
                            @Override
                            public void call(Void e) { }},
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                handleError(throwable);
                            }
                        }));
    }

    private void enableMyLocation() {
        // Runtime permission checks apply from Android M. Below that, the method goes straight to
        // enabling the layer. The prompt is shown only when neither fine nor coarse location is
        // granted, so either one is enough to continue.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION};
                // Returns without touching the map; onRequestPermissionsResult calls this method
                // again once the permissions are granted.
                ActivityCompat.requestPermissions(this, permissions, REQUEST_LOCATION);
                return;
            }
        }
        Resources resources = getResources();
        int padding =
                resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        // setMyLocationEnabled needs a location permission, which is why the check above comes
        // first.
        googleMap.setMyLocationEnabled(true);
        // Map padding also shifts where newLatLngBounds places the fitted area, so the margin
        // applies to camera fits as well as controls.
        googleMap.setPadding(padding, padding, padding, padding);
    }

    private void updateJoinedCount(List<SharedLocation> locations) {
        // For example, five entries of which three are opted in pass (3, 5) to the format string.
        int max = locations.size();
        int count = 0;
        for (SharedLocation loc : locations) {
            if (loc.isOptedIn()) {
                count++;
            }
        }
        String joinedMembersText = getString(R.string.n_of_m_members_joined, count, max);
        joinedText.setText(joinedMembersText);
    }

    private void fitCameraToMembers() {
        // Does nothing until the map and the first member list have arrived or while follow mode
        // is off.
        if (following && members != null && googleMap != null) {
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

            // The device's own position widens the bounds, but only members are counted. If
            // lastLocation is set and every member lacks a location, count stays 0 and the camera
            // does not move.
            if (lastLocation != null) {
                double lat = lastLocation.getLatitude();
                double lon = lastLocation.getLongitude();
                boundsBuilder.include(new LatLng(lat, lon));
            }
            int count = 0;
            for (SharedLocation sharedLocation : members) {
                if (!sharedLocation.hasNoLocation()) {
                    double lat = sharedLocation.getLatitude();
                    double lon = sharedLocation.getLongitude();
                    boundsBuilder.include(new LatLng(lat, lon));
                    count++;
                }
            }
            if (count > 0) {
                LatLngBounds bounds = boundsBuilder.build();
                // The 10 px edge padding is added on top of the map padding set in
                // enableMyLocation.
                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 10));
            }
        }
    }

    /**
     * Markers are keyed by user id. An entry without a location removes its marker, a known id
     * moves its existing marker, and a new id creates one once the map has arrived.
     */
    private void updateMarker(SharedLocation sharedLocation) {
        String id = sharedLocation.getUserId();

        if (sharedLocation.hasNoLocation()) {
            if (markers.containsKey(id)) {
                MarkerIconTarget target = markers.remove(id);
                target.clearMarker();
            }
        } else {
            Person user = sharedLocation.getUser();

            LatLng position = new LatLng(
                    sharedLocation.getLatitude(), sharedLocation.getLongitude());

            if (markers.containsKey(id)) {
                MarkerIconTarget target = markers.get(id);
                // An existing marker is only moved; its title is not refreshed.
                target.setPosition(position);
            } else if (googleMap != null) {
                markerOptions.title(user.getFullName());
                markerOptions.position(position);

                MarkerIconTarget target = new MarkerIconTarget(googleMap.addMarker(markerOptions));
                markers.put(id, target);

                Resources resources = getResources();
                int size =
                    resources.getDimensionPixelSize(R.dimen.circle_marker_size);

                // The avatar is loaded as a bitmap at the circle_marker_size square, cropped to a
                // circle and handed to the marker's target.
                Glide.with(this).
                        load(user.getProfileThumbnailUrl())
                        .asBitmap()
                        .override(size, size)
                        .transform(new CircleCropTransformation(this))
                        .into(target);
            }
        }
    }

    private void subscribeToUpdates() {
        addSubscription(
                locationProvider.getLocation().subscribe(
                        new Action1<Location>() {
                            @Override
                            public void call(Location location) {
                                // Each fix is stored before refitting, so the bounds include the
                                // newest device position.
                                lastLocation = location;
                                fitCameraToMembers();
                            }
                        },
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                handleError(throwable);
                            }
                        }));

        // Reflect the current sharing state
        addSubscription(liveLocationRepository.getLiveLocationAccess(chatId, threadId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<TimedAccess>() {
                    @Override
                    public void call(TimedAccess timedAccess) {
                        // setSwitchChecked is used so that reflecting the stored state does not
                        // call startLiveLocation or endLiveLocation again.
                        sharingSwitch.setEnabled(true);
                        setSwitchChecked(timedAccess.isTemporarilyEnabled());
                        updateSharingState(timedAccess);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        handleError(throwable);
                    }
                }));

        // watch for changes in user's shared locations
        addSubscription(liveLocationRepository.getLiveLocationAccess(chatId, threadId)
                .switchMap(new Func1<TimedAccess, Observable<List<SharedLocation>>>() {
                    @Override
                    public Observable<List<SharedLocation>>
                    call(TimedAccess timedAccess) {
                        if (timedAccess.isTemporarilyEnabled()) {
                            // Listen to member locations only while sharing is enabled
                            return liveLocationRepository.getMemberLocations(chatId, threadId);
                        }
                        // Otherwise emit an empty list
                        return Observable.<List<SharedLocation>>just(new ArrayList<SharedLocation>());
                    }
                })
                .observeOn(AndroidSchedulers.mainThread()) // Deliver UI updates on the main thread
                .subscribe(new Action1<List<SharedLocation>>() {
                    @Override
                    public void call(List<SharedLocation> locations) {
                        members = locations;
                        // Markers of members no longer in the list are removed.
                        Map<String, MarkerIconTarget> gone = new HashMap<>(markers);
                        for (SharedLocation loc : locations) {
                            gone.remove(loc.getUserId());
                            updateMarker(loc);
                        }
                        for (String id : gone.keySet()) {
                            markers.remove(id).clearMarker();
                        }
                        fitCameraToMembers();
                        updateJoinedCount(locations);

                        membersAdapter.setParticipants(locations);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        handleError(throwable);
                    }
                }));
    }

    private void updateSharingState(TimedAccess timedAccess) {
        // A pending state shows the sharing text with the stop button; any other state shows the
        // not-sharing text with the start button.
        if (timedAccess.isPending()) {
            sharingText.setText(R.string.sharing_location);
            stopSharingButton.setVisibility(View.VISIBLE);
            startSharingButton.setVisibility(View.GONE);
        } else {
            sharingText.setText(R.string.not_sharing_location);
            stopSharingButton.setVisibility(View.GONE);
            startSharingButton.setVisibility(View.VISIBLE);
        }
        // A countdown runs while access has not expired; otherwise cancelExpiryTimer sets the
        // expired subtitle.
        if (!timedAccess.isExpired()) {
            startExpiryTimer(timedAccess.getExpiration());
        } else {
            cancelExpiryTimer();
        }
    }

    private void showRemainingTime(long remainingMillis) {
        // For example, 125000 ms gives 2 minutes and 125 − 120 = 5 seconds, shown as "02:05".
        // Minutes are not capped, so 3600000 ms shows "60:00".
        long minutes = TimeUnit.MILLISECONDS.toMinutes(remainingMillis);
        long seconds =
                TimeUnit.MILLISECONDS.toSeconds(remainingMillis) -
                        TimeUnit.MINUTES.toSeconds(minutes);
        toolbar.setSubtitle(String.format(Locale.US,"%02d:%02d", minutes, seconds));
    }

    private void startExpiryTimer(long expiration) {
        // Remaining time is measured against the device's wall clock at the moment the access
        // state arrives.
        long millis = expiration - System.currentTimeMillis();
        Timber.d("Live location expires in %d millies", millis);

        // A new timer replaces the old one only when there is none or differsFrom(millis) returns
        // true; otherwise the running countdown continues.
        if (expiryTimer == null || expiryTimer.differsFrom(millis)) {
            cancelExpiryTimer();
            // The remaining time is shown at once rather than after the first tick.
            showRemainingTime(millis);
            expiryTimer = new ExpiringCountDownTimer(millis) {
                @Override
                public void onTick(long millisUntilFinished) {
                    showRemainingTime(millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    toolbar.setSubtitle(R.string.live_location_expired);
                }
            };
            expiryTimer.start();
        }
    }

    private void cancelExpiryTimer() {
        if (expiryTimer != null) {
            expiryTimer.cancel();
        }
        // The expired subtitle is set even when no timer exists. The timer reference is kept after
        // cancelling.
        toolbar.setSubtitle(R.string.live_location_expired);
    }

    /**
     * Writes the same extra keys that onCreate reads for chatId and threadId.
     */
    public static void start(Context context, String chatId, String threadId) {
        Intent intent = new Intent(context, LiveLocationActivity.class);
        intent.putExtra("location.chat", chatId);
        intent.putExtra("location.thread", threadId);
        context.startActivity(intent);
    }
}
