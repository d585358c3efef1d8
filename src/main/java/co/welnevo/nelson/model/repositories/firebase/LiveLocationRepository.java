/*
 * Reads and writes live-location state in the Firebase Realtime Database and exposes it as RxJava
 * streams. Starting and ending delegate to ChatRepository and record analytics events; opting in
 * first reads the current access through getLiveLocationAccess, writes its expiration, then stamps
 * the user's member node, while opting out clears the thread's access node and marks the member
 * node with -1 in parallel. Reads wrap ValueEventListeners in Observables and tie listener removal
 * to the subscriber. updateLocation reads the chat/thread pairs under locationAccessRef once and
 * writes the location to the user's member node in each pair.
 */
package co.welnevo.nelson.model.repositories.firebase;

import android.location.Location;
import android.util.Pair;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.DatabaseReference.CompletionListener;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import co.welnevo.nelson.contacts.FirebaseRefs;
import co.welnevo.nelson.exceptions.NoShareableLocationsException;
import co.welnevo.nelson.model.Person;
import co.welnevo.nelson.model.User;
import co.welnevo.nelson.model.analytics.AnalyticsTracker;
import co.welnevo.nelson.model.data.SharedLocation;
import co.welnevo.nelson.model.data.TimedAccess;
import co.welnevo.nelson.model.repositories.ProfileRepository;
import co.welnevo.nelson.model.repositories.UserRepository;

import rx.Observable;
import rx.Single;
import rx.SingleSubscriber;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.functions.FuncN;

/**
 * Repository for one user's live-location sharing, built on a profile source for members and the
 * current profile, and an analytics tracker.
 */
public class LiveLocationRepository implements UserRepository
{
	/**
	 * Supplies the thread member lists and the current profile; both are read as Observables and
	 * combined with Firebase listeners below.
	 */
	private final ProfileRepository userRepository;
    private final AnalyticsTracker analytics;

    public LiveLocationRepository(ProfileRepository userRepository, AnalyticsTracker analytics) {
		this.userRepository = userRepository;
        this.analytics = analytics;
    }

	@Override
	public Single<Void> startLiveLocation(String chatId, final String threadId) {
        // The event is timed before the request and tracked in doOnSuccess, so only a start that
        // succeeds records live_location_on.
        analytics.timeEvent("live_location_on");
        return ChatRepository.startLiveLocation(chatId, threadId, 1L).doOnSuccess(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                analytics.track("live_location_on");
            }
        });
	}

	@Override
	public Single<Void> endLiveLocation(String chatId, String threadId) {
        // Same pattern as startLiveLocation: a failed end records no event.
        analytics.timeEvent("live_location_off");
        return ChatRepository.endLiveLocation(chatId, threadId).doOnSuccess(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                analytics.track("live_location_off");
            }
        });
	}

	@Override
	public Single<Void> optIn(final String chatId, final String threadId) {
		// getLiveLocationAccess keeps its listeners attached indefinitely; first() takes the first
		// TimedAccess and unsubscribes, which detaches them, and toSingle() turns that single
		// value into the Single the chain needs.
		return getLiveLocationAccess(chatId, threadId).first().toSingle().flatMap(
				new Func1<TimedAccess, Single<Void>>()
				{
					@Override
					public Single<Void> call(final TimedAccess access) {
						return Single.create(
								new Single.OnSubscribe<Void>()
								{
									@Override
									public void call(final SingleSubscriber<? super Void> subscriber) {
										// The member opt-in write below is chained with flatMap,
										// so it runs only after this expiration write succeeds; a
										// failure here ends optIn with that error and skips the
										// second write.
										FirebaseRefs.locationAccessItemRef(chatId, threadId).setValue(
												access.getExpiration(),
												new CompletionListener()
												{
													@Override
													public void onComplete(DatabaseError firebaseError, DatabaseReference databaseReference) {
														if (firebaseError == null) {
															subscriber.onSuccess(null);
														}
														else {
															subscriber.onError(firebaseError.toException());
														}
													}
												}
										);
									}
								}
						).flatMap(
								new Func1<Void, Single<Void>>()
								{
									@Override
									public Single<Void> call(Void aVoid) {
										return Single.create(
												new Single.OnSubscribe<Void>()
												{
													@Override
													public void call(final SingleSubscriber<? super Void> subscriber) {
														// The opt-in child holds the wall-clock time of
														// opting in; a later updateLocation replaces the
														// whole member node, so that value is then
														// overwritten with the location's own fix time.
														FirebaseRefs.liveLocationMembersRef(chatId, threadId).child(
																User.currentUser().getObjectId()
														).child("opt-in").setValue(
																System.currentTimeMillis(),
																new CompletionListener()
																{
																	@Override
																	public void onComplete(
																			DatabaseError firebaseError,
																			DatabaseReference databaseReference) {
																		if (firebaseError == null) {
																			subscriber.onSuccess(null);
																		}
																		else {
																			subscriber.onError(firebaseError.toException());
																		}
																	}
																}
														);
													}
												}
										);
									}
								}
						);
					}
				}
		);
	}

	@Override
	public Single<Void> optOut(final String chatId, final String threadId) {
		// zip subscribes both writes together with no order between them; if either fails the
		// returned Single fails, even though the other write may already have been applied.
		return Single.zip(
				Single.create(
						new Single.OnSubscribe<Void>()
						{
							@Override
							public void call(final SingleSubscriber<? super Void> subscriber) {
								// Removing this thread's node from locationAccessRef takes it out
								// of the pairs getSharingPairs reads, so later updateLocation
								// calls stop writing here.
								FirebaseRefs.locationAccessRef().child(chatId).child(threadId).removeValue(
										new CompletionListener()
										{
											@Override
											public void onComplete(DatabaseError firebaseError, DatabaseReference databaseReference) {
												if (firebaseError == null) {
													subscriber.onSuccess(null);
												}
												else {
													subscriber.onError(firebaseError.toException());
												}
											}
										}
								);
							}
						}
				),
				Single.create(
						new Single.OnSubscribe<Void>()
						{
							@Override
							public void call(final SingleSubscriber<? super Void> subscriber) {
								// setValue replaces the whole member node with -1, dropping its
								// location fields and opt-in stamp.
								FirebaseRefs.liveLocationMembersRef(chatId, threadId).child(
										User.currentUser().getObjectId()
								).setValue(
										-1,
										new CompletionListener()
										{
											@Override
											public void onComplete(DatabaseError firebaseError, DatabaseReference databaseReference) {
												if (firebaseError == null) {
                                                    subscriber.onSuccess(null);
                                                }
												else {
													subscriber.onError(firebaseError.toException());
                                                }
											}
										}
								);
							}
						}
				),
				new Func2<Void, Void, Void>()
				{
					// Both results are Void; the combiner only marks that both writes finished.
					@Override
					public Void call(Void accessRemoved, Void optedOut) {
						return null;
					}
				}
		);
	}

	@Override
	public Observable<List<SharedLocation>> getMemberLocations(final String chatId, final String threadId) {
		// Every member list the profile repository emits is turned into its own combined stream of
		// locations.
		return userRepository.getThreadMembers(
				chatId,
				threadId
		).flatMap(
				new Func1<List<Person>, Observable<List<SharedLocation>>>()
				{
					@Override
					public Observable<List<SharedLocation>> call(final List<Person> profiles) {
						// One listener-backed stream per member, kept in the same order as the
						// profiles list.
						List<Observable<SharedLocation>> observables = new ArrayList<Observable<SharedLocation>>();
						for (Person profile : profiles) {
							observables.add(getMemberLocation(chatId, threadId, profile));
						}
						// An empty list is answered with an empty list, since combineLatest would emit nothing.
						return observables.isEmpty() ? Observable.just(new ArrayList<SharedLocation>(0))
								: Observable.combineLatest(
								observables,
								new FuncN<List<SharedLocation>>()
								{
									@Override
									public List<SharedLocation> call(Object... args) {
										// args arrive in the order of the observables list, so the
										// result matches the member order.
										List<SharedLocation> locations = new ArrayList<SharedLocation>(args.length);
										for (Object arg : args) {
											locations.add((SharedLocation) arg);
										}
										return locations;
									}
								}
						);
					}
				}
		);
	}

	/**
	 * Emits a SharedLocation for the member's node each time Firebase reports its value, starting
	 * with the current value right after the listener is attached.
	 */
	private Observable<SharedLocation> getMemberLocation(
			final String chatId,
			final String threadId,
			final Person person)
	{
		return Observable.create(
				new Observable.OnSubscribe<SharedLocation>()
				{
					@Override
					public void call(final Subscriber<? super SharedLocation> subscriber) {
						final DatabaseReference ref = FirebaseRefs.liveLocationMemberRef(chatId, threadId, person.getObjectId());
						final ValueEventListener listener = ref.addValueEventListener(
								new ValueEventListener()
								{
									@Override
									public void onDataChange(DataSnapshot snapshot) {
										subscriber.onNext(new SharedLocation(snapshot, person));
									}

									@Override
									public void onCancelled(DatabaseError firebaseError) {
										// A cancelled listener ends this member's stream with an
										// error, which combineLatest passes on and so ends the
										// whole member list.
										subscriber.onError(firebaseError.toException());
									}
								}
						);
						// The subscription from FirebaseRefs.removal is added to the subscriber,
						// so it is unsubscribed together with the subscriber.
						subscriber.add(FirebaseRefs.removal(ref, listener));
					}
				}
		);
	}

	/**
	 * Rebuilds TimedAccess whenever the thread's info node or, for valid settings, the members
	 * node changes.
	 */
	@Override
	public Observable<TimedAccess> getLiveLocationAccess(final String chatId, final String threadId) {
		// An invalid builder is passed on as it is, without the viewer's data.
		return fetchLocationSettings(chatId, threadId).switchMap(
				new Func1<TimedAccess.TimedAccessBuilder, Observable<TimedAccess.TimedAccessBuilder>>()
				{
					@Override
					public Observable<TimedAccess.TimedAccessBuilder> call(
							TimedAccess.TimedAccessBuilder builder) {

						// invalid settings are passed on unchanged
						return builder.isValid() ? attachUserSettings(builder, chatId, threadId) : Observable.just(builder);
					}
				}
		).map(
				new Func1<TimedAccess.TimedAccessBuilder, TimedAccess>()
				{
					@Override
					public TimedAccess call(TimedAccess.TimedAccessBuilder builder) {
						// build() runs on every emission, including the repeated emissions of the
						// same builder from attachUserSettings.
						return builder.build();
					}
				}
		);
	}

	@Override
	public Single<Void> updateLocation(final Location location) {
		// The pairs are read once and then all writes are made; an empty pair list fails with
		// NoShareableLocationsException from sendLocationToAll.
		return getSharingPairs().flatMap(
				new Func1<List<Pair<String, String>>, Single<? extends Void>>()
				{
					@Override
					public Single<? extends Void> call(List<Pair<String, String>> sharingPairs) {
						return sendLocationToAll(location, sharingPairs);
					}
				}
		);
	}

	/**
	 * Emits a fresh TimedAccessBuilder for every change of the thread's live-location info node
	 * and keeps the listener until unsubscribed.
	 */
	private Observable<TimedAccess.TimedAccessBuilder> fetchLocationSettings(
			final String chatId,
			final String threadId)
	{
		return Observable.create(
				new Observable.OnSubscribe<TimedAccess.TimedAccessBuilder>()
				{
					@Override
					public void call(final Subscriber<? super TimedAccess.TimedAccessBuilder> sub) {
						final DatabaseReference ref = FirebaseRefs.liveLocationInfoRef(chatId, threadId);
						final ValueEventListener listener = ref.addValueEventListener(
								new ValueEventListener()
								{
									@Override
									public void onDataChange(DataSnapshot snapshot) {
										sub.onNext(new TimedAccess.TimedAccessBuilder(snapshot));
									}

                                    @Override
                                    public void onCancelled(DatabaseError firebaseError) {
                                        sub.onError(firebaseError.toException());
                                    }
								}
						);
						sub.add(FirebaseRefs.removal(ref, listener));
					}
				}
		);
	}

	/**
	 * Adds the current viewer's member data to the given builder each time the members node or the
	 * current profile changes.
	 */
	private Observable<TimedAccess.TimedAccessBuilder> attachUserSettings(
			final TimedAccess.TimedAccessBuilder builder,
			final String chatId,
			final String threadId)
	{
		return userRepository.getCurrentProfile().switchMap(
				new Func1<Person, Observable<TimedAccess.TimedAccessBuilder>>()
				{
					@Override
					public Observable<TimedAccess.TimedAccessBuilder> call(final Person profile) {
						return Observable.create(
								new Observable.OnSubscribe<TimedAccess.TimedAccessBuilder>()
								{
									@Override
									public void call(final Subscriber<? super TimedAccess.TimedAccessBuilder> sub) {
										final DatabaseReference ref = FirebaseRefs.liveLocationMembersRef(chatId, threadId);
										final ValueEventListener listener = ref.addValueEventListener(
												new ValueEventListener()
												{
													@Override
													public void onDataChange(DataSnapshot snapshot) {
														// The same builder instance is changed in place and
														// emitted again on each snapshot, so downstream code
														// sees one object whose viewer data follows the
														// latest snapshot.
														builder.withViewer(snapshot, profile.getObjectId());
														sub.onNext(builder);
													}

                                                    @Override
                                                    public void onCancelled(DatabaseError firebaseError) {
                                                        if (firebaseError.getCode() == DatabaseError.PERMISSION_DENIED) {
                                                            // A denied read emits the builder without the
                                                            // viewer's data rather than ending the stream.
                                                            // Every other error is passed on.
                                                            sub.onNext(builder);
                                                        }
                                                        else {
                                                            sub.onError(firebaseError.toException());
                                                        }
                                                    }
                                                }
										);
										sub.add(FirebaseRefs.removal(ref, listener));
									}
								}
						);
					}
				}
		);
	}

	/**
	 * Builds one write per pair inside Single.create, then zips them so the result succeeds only
	 * after every write has succeeded.
	 */
	private Single<Void> sendLocationToAll(
			final Location location,
			final List<Pair<String, String>> sharing)
	{
		return Single.create(
				new Single.OnSubscribe<List<Single<Void>>>()
				{
					@Override
					public void call(SingleSubscriber<? super List<Single<Void>>> subscriber) {
						if (sharing.isEmpty()) {
							// No topic to share the location with (any more).
							subscriber.onError(new NoShareableLocationsException());
							return;
						}
						List<Single<Void>> singles = new ArrayList<>();
						for (Pair<String, String> pair : sharing) {
							// writeLocation returns a lazy Single, so no write starts here; the
							// writes run when Single.zip subscribes to them.
							singles.add(writeLocation(location, pair.first, pair.second));
						}
						subscriber.onSuccess(singles);
					}
				}
		).flatMap(
				new Func1<List<Single<Void>>, Single<? extends Void>>()
				{
					@Override
					public Single<? extends Void> call(List<Single<Void>> singles) {
						// If any write fails, zip fails the whole update with that error; writes
						// that already finished are not undone.
						return Single.zip(
								singles,
								new FuncN<Void>()
								{
									@Override
									public Void call(Object... args) {
										// The per-write results are Void and are discarded.
										return null;
									}
								}
						);
					}
				}
		);
	}

	/**
	 * setValue replaces the user's whole member node with the location map, overwriting the -1 set
	 * by optOut or the opt-in stamp set by optIn.
	 */
	private Single<Void> writeLocation(
			final Location location,
			final String chatId,
			final String threadId)
	{
		return Single.create(
				new Single.OnSubscribe<Void>()
				{
					@Override
					public void call(final SingleSubscriber<? super Void> subscriber) {
						// The pair's first value is passed as chatId and the second as the thread
						// id, matching the order built in getSharingPairs.
						FirebaseRefs.liveLocationMembersRef(
								chatId,
								threadId
						).child(User.currentUser().getObjectId()).setValue(
								toLocationData(location),
								new CompletionListener()
								{
									@Override
									public void onComplete(DatabaseError firebaseError, DatabaseReference databaseReference) {
										if (firebaseError == null) {
                                            subscriber.onSuccess(null);
                                        }
										else {
											subscriber.onError(firebaseError.toException());
                                        }
									}
								}
						);
					}
				}
		);
	}

	/**
	 * Collects every chat/thread key pair under locationAccessRef from one snapshot of that node.
	 */
	private Single<List<Pair<String, String>>> getSharingPairs() {
		return userRepository.getCurrentProfile().flatMap(
				new Func1<Person, Observable<List<Pair<String, String>>>>()
				{
					@Override
					public Observable<List<Pair<String, String>>> call(Person me) {
						return Observable.create(
								new Observable.OnSubscribe<List<Pair<String, String>>>()
								{
									@Override
									public void call(final Subscriber<? super List<Pair<String, String>>> sub) {
										final DatabaseReference ref = FirebaseRefs.locationAccessRef();
										final ValueEventListener listener = ref.addValueEventListener(
												new ValueEventListener()
												{
													@Override
													public void onDataChange(DataSnapshot snapshot) {
														List<Pair<String, String>> pairs = new ArrayList<>();
														// Two levels are walked: chat keys, then thread keys
														// under each. For example, c1 with threads t1 and t2
														// plus c2 with t3 gives the pairs (c1,t1), (c1,t2),
														// (c2,t3).
														for (DataSnapshot chatSnapshot : snapshot.getChildren()) {
															for (DataSnapshot threadSnapshot : chatSnapshot.getChildren()) {
																pairs.add(new Pair<String, String>(
																		chatSnapshot.getKey(),
																		threadSnapshot.getKey()
																)
																);
															}
														}
														sub.onNext(pairs);
														// Completing after the first snapshot makes this a
														// one-shot read; together with first() the stream
														// ends after one list, and the removal subscription
														// added below is unsubscribed with it.
														sub.onCompleted();
                                                    }

                                                    @Override
                                                    public void onCancelled(DatabaseError firebaseError) {
                                                        sub.onError(firebaseError.toException());
                                                    }
                                                }
										);
										sub.add(FirebaseRefs.removal(ref, listener));
									}
								}
						);
					}
				}
		).first().toSingle();
	}

	/**
	 * Maps the fix to the member-node fields: accuracy from getAccuracy, latitude and longitude,
	 * opt-in from the fix's own time, and timestamp from the device clock at write time.
	 */
	private Map<String, Object> toLocationData(final Location location) {
		final Map<String, Object> map = new android.support.v4.util.ArrayMap<>();
		map.put("hAccuracy", location.getAccuracy());
		map.put("lat", location.getLatitude());
		map.put("lon", location.getLongitude());
		map.put("opt-in", location.getTime());
		map.put("timestamp", System.currentTimeMillis());
		return map;
	}
}
