/*
 * Signs a user in through Facebook on Parse, records and verifies their phone by SMS, and then
 * signs into Firebase with a custom token kept on the user's Parse token object. Both
 * loginWithFragment and verifySmsCode end in signInFirebaseIfNeeded, which chains
 * fetchFirebaseToken and signInFirebase and, on a failure, asks a cloud function to refresh the
 * tokens once before retrying. updateProfile can upload a photo through the upload repository
 * before saving name and photo URL on the current Parse user. observeAccountChanges pairs Firebase
 * auth-state changes with the current Parse user as LoginState values, and reports the Firebase
 * uid to analytics along the way. The Parse saves, cloud calls and Firebase sign-in run inside
 * Single.create blocks, so they start only when a caller subscribes.
 */
package co.welnevo.nelson.model;

import android.accounts.AuthenticatorException;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;

import co.welnevo.nelson.model.data.LoginState;
import co.welnevo.nelson.model.data.UploadTask;
import co.welnevo.nelson.model.repositories.EventRepository;
import co.welnevo.nelson.model.repositories.UploadRepository;
import co.welnevo.nelson.model.analytics.AnalyticsTracker;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.parse.FunctionCallback;
import com.parse.LogInCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.Arrays;
import java.util.Map;

import rx.Observable;
import rx.Single;
import rx.SingleSubscriber;
import rx.Subscriber;
import rx.functions.Action0;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;
import timber.log.Timber;

public class LoginManager implements AccountService {

    private final FirebaseAuth firebaseAuth;
    /**
     * Read permissions requested from Facebook when no Parse user is cached; they are passed as a
     * list on each fresh login.
     */
    private static final String[] facebookPermissions = new String[]{
            "public_profile", "email", "user_friends"
    };
    /**
     * Built on the first call to observeAccountChanges and returned to every later caller; no
     * sharing operator is applied, so each subscriber runs its own combineLatest and registers its
     * own Firebase auth listener.
     */
    private Observable<LoginState> cachedAuthState;
    private final UploadRepository imageRepository;
    private final AnalyticsTracker analytics;
    private final EventRepository eventRepository;
    /**
     * Set to true on the first failed Firebase sign-in of this instance and only ever set to true
     * here, so from then on every sign-in failure in this instance goes straight to the caller
     * without a token refresh.
     */
    private boolean tokenRefreshAttempted = false;

    public LoginManager(UploadRepository imageRepository,
                        AnalyticsTracker analytics,
                        EventRepository eventRepository
    ) {
        this.imageRepository = imageRepository;
        this.analytics = analytics;
        this.eventRepository = eventRepository;
        // The default FirebaseAuth instance, so sign-in state here is the app-wide Firebase
        // session.
        this.firebaseAuth = FirebaseAuth.getInstance();
    }

    @Override
    public Single<User> loginWithFragment(final Fragment fragment) {
        Timber.i("Logging with facebook");
        return getOrLoginFacebookUser(fragment)
                .flatMap(new Func1<User, Single<? extends User>>() {
                    @Override
                    public Single<? extends User> call(final User user) {
                        return Single.just(user);
                    }
                })
                .flatMap(new Func1<User, Single<? extends User>>() {
                    @Override
                    public Single<? extends User> call(final User user) {
                        // Without a verified phone the caller gets a user with a Parse session
                        // only; Firebase sign-in then happens later through verifySmsCode.
                        if (user.isSmsVerified() && user.getPhoneNumber() != null) {
                            Timber.i("User has passed SMS verification, signing in Firebase");
                            return signInFirebaseIfNeeded()
                                    .map(new Func1<Void, User>() {
                                        @Override
                                        public User call(final Void aVoid) {
                                            return user;
                                        }
                                    });
                        } else {
                            Timber.i("User has not passed SMS verification, only Parse sign in complete");
                            return Single.just(user);
                        }
                    }
                });
    }

    /**
     * A cached Parse user is refetched from the server rather than used as is, so flags such as
     * SMS verification reflect the server; with no cached user, the Facebook flow starts from a
     * logged-out state.
     */
    private Single<User> getOrLoginFacebookUser(final Fragment fragment) {
        final User user = User.currentUser();
        if (user != null) {
            return Single.create(new Single.OnSubscribe<User>() {
                @Override
                public void call(final SingleSubscriber<? super User> subscriber) {
                    try {
                        // fetch blocks on the network, which is why this Single is moved to the io
                        // scheduler below.
                        subscriber.onSuccess((User) user.fetch());
                    } catch (ParseException e) {
                        subscriber.onError(e);
                    }
                }
            }).subscribeOn(Schedulers.io());
        } else {
            return Single.create(new Single.OnSubscribe<User>() {
                @Override
                public void call(final SingleSubscriber<? super User> subscriber) {
                    // Both logouts run before the Facebook flow, so the new login cannot mix with
                    // a leftover local session.
                    User.logOut();
                    ParseUser.logOut();
                    ParseFacebookUtils.logInWithReadPermissionsInBackground(
                            fragment, Arrays.asList(facebookPermissions),
                            new LogInCallback() {
                                @Override
                                public void done(final ParseUser parseUser, final ParseException e) {
                                    if (e == null) {
                                        final User loggedUser = (User) parseUser;
                                        // A callback with neither user nor error is turned into an
                                        // AuthenticatorException, so the subscriber still gets
                                        // exactly one terminal signal.
                                        if (loggedUser == null) {
                                            subscriber.onError(new AuthenticatorException("Failed to authenticate"));
                                        } else {
                                            subscriber.onSuccess(loggedUser);
                                        }
                                    } else {
                                        subscriber.onError(e);
                                    }
                                }
                            }
                    );
                }
            }).subscribeOn(Schedulers.io());
        }
    }

    @Override
    public Single<User> verifyPhone(
            final String countryCode,
            final String number,
            final String regionCode) {
        return Single.create(new Single.OnSubscribe<User>() {
            @Override
            public void call(final SingleSubscriber<? super User> subscriber) {
                final User user = User.currentUser();
                final PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
                try {
                    final Phonenumber.PhoneNumber phoneNumber =
                            phoneNumberUtil.parse(number, regionCode);
                    final String normalizedNumber =
                            phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
                    // Expects a logged-in Parse user; the number is stored before the save, and a
                    // failed save is passed to the subscriber unchanged.
                    user.setPhone(countryCode, normalizedNumber);
                    user.saveInBackground(
                            new SaveCallback() {
                                @Override
                                public void done(final ParseException e) {
                                    if (e == null) {
                                        subscriber.onSuccess(user);
                                    } else {
                                        subscriber.onError(e);
                                    }
                                }
                            }
                    );
                } catch (NumberParseException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    @Override
    public Single<User> updateProfile(
            final String firstName,
            final String lastName,
            @Nullable final Uri photoUrl) {
        if (photoUrl != null) {
            // upload the photo first and take its result as a Single
            return imageRepository
                    .uploadMediaTo(photoUrl, UploadRepository.Destination.USER)
                    .last()
                    .toSingle()
                    .flatMap(new Func1<UploadTask, Single<? extends User>>() {
                        @Override
                        public Single<? extends User> call(final UploadTask task) {
                            return saveUserProfile(firstName, lastName, task.downloadUrl);
                        }
                    });
        } else {
            return saveUserProfile(firstName, lastName, null);
        }
    }

    /**
     * First and last name are always overwritten, even with null; a null photoUrl keeps the stored
     * photo URL instead of clearing it.
     */
    private Single<User> saveUserProfile(
            final String firstName,
            final String lastName,
            @Nullable final String photoUrl) {
        return Single.create(new Single.OnSubscribe<User>() {
            @Override
            public void call(final SingleSubscriber<? super User> subscriber) {
                final User user = User.currentUser();
                user.setFirstName(firstName);
                user.setLastName(lastName);
                if (photoUrl != null) {
                    user.setProfileLargeUrl(photoUrl);
                }
                user.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(final ParseException e) {
                        if (e == null) {
                            subscriber.onSuccess(user);
                        } else {
                            subscriber.onError(e);
                        }
                    }
                });
            }
        });
    }

    @Override
    public Single<Void> verifySmsCode(final String code) {
        return Single.create(new Single.OnSubscribe<Void>() {
            @Override
            public void call(final SingleSubscriber<? super Void> subscriber) {
                // Sized for the single code parameter the cloud function takes.
                final Map<String, String> params = new ArrayMap<>(1);
                params.put("code", code);
                try {
                    Timber.i("Verifying code");
                    // Synchronous call on the io scheduler set below; it throws ParseException
                    // when the server rejects the code.
                    ParseCloud.callFunction("verifyCode", params);
                    // Refetches the user so the local copy carries what the server changed during
                    // verification before Firebase sign-in reads the user's tokens.
                    User.currentUser().fetch();
                    Timber.i("Code is valid");
                    subscriber.onSuccess(null);
                } catch (final ParseException e) {
                    Timber.i(e, "Failed to verify code");
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io()).flatMap(new Func1<Void, Single<? extends Void>>() {
            @Override
            public Single<? extends Void> call(final Void aVoid) {
                return signInFirebaseIfNeeded();
            }
        });
    }

    /**
     * Does nothing when Firebase already has a current user; otherwise fetches the custom token
     * from Parse and signs in with it.
     */
    private Single<Void> signInFirebaseIfNeeded() {
        if (firebaseAuth.getCurrentUser() == null) {
            return fetchFirebaseToken().flatMap(new Func1<String, Single<? extends Void>>() {
                @Override
                public Single<? extends Void> call(final String token) {
                    Timber.i("Firebase token from Parse received");
                    return signInFirebase(token);
                }
            // on failure, refresh the tokens once and retry with a freshly fetched token; later
            // failures are passed on
            }).retryWhen(new Func1<Observable<? extends Throwable>, Observable<?>>() {
                @Override
                public Observable<?> call(final Observable<? extends Throwable> errors) {
                    return errors.flatMap(new Func1<Throwable, Observable<?>>() {
                        @Override
                        public Observable<?> call(final Throwable throwable) {
                            if (!tokenRefreshAttempted) {
                                Timber.i("Trying to refresh tokens");
                                tokenRefreshAttempted = true;
                                return refreshTokens().toObservable();
                            } else {
                                Timber.i(throwable, "Already tried refreshing, error");
                                return Observable.error(throwable);
                            }
                        }
                    });
                }
            });
        } else {
            Timber.i("Firebase is already signed in");
            return Single.just(null);
        }
    }

    /**
     * Asks the refreshTokens cloud function to renew the tokens stored in the current user's
     * UserTokens object, identified by its objectId; the function's return value is ignored and
     * only success or failure is passed on.
     */
    private Single<Void> refreshTokens() {
        return Single.create(new Single.OnSubscribe<Void>() {
            @Override
            public void call(final SingleSubscriber<? super Void> subscriber) {
                final Map<String, Object> params = new ArrayMap<>();
                final UserTokens tokens = User.currentUser().getTokens();
                params.put("tokens", tokens.getObjectId());
                ParseCloud.callFunctionInBackground(
                        "refreshTokens",
                        params,
                        new FunctionCallback<Object>() {
                            @Override
                            public void done(final Object object, final ParseException e) {
                                if (e == null) {
                                    subscriber.onSuccess(null);
                                } else {
                                    subscriber.onError(e);
                                }
                            }
                        }
                );
            }
        });
    }

    /**
     * Refetches the UserTokens object so the token reflects any server-side refresh, pins both
     * user and tokens to the local datastore in the background, and emits the Firebase custom
     * token string.
     */
    private Single<String> fetchFirebaseToken() {
        return Single.create(new Single.OnSubscribe<String>() {
            @Override
            public void call(final SingleSubscriber<? super String> subscriber) {
                final User user = User.currentUser();
                try {
                    final UserTokens tokens = user.getTokens();
                    Timber.i("Fetching Firebase token from Parse");
                    // Blocking network fetch, hence the io scheduler below.
                    tokens.fetch();
                    user.pinInBackground();
                    tokens.pinInBackground();
                    subscriber.onSuccess(tokens.getFirebaseAuthToken());
                } catch (final ParseException e) {
                    Timber.i(e, "Fetch failed");
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Bridges the Firebase Task to a Single; Task listeners added without an executor run on the
     * main thread, so downstream steps continue there.
     */
    private Single<Void> signInFirebase(final String token) {
        return Single.create(new Single.OnSubscribe<Void>() {
            @Override
            public void call(final SingleSubscriber<? super Void> subscriber) {
                Timber.i("Signing in firebase");
                firebaseAuth.signInWithCustomToken(token)
                        .addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                            @Override
                            public void onSuccess(final AuthResult authResult) {
                                Timber.i("Signed in successfully");
                                subscriber.onSuccess(null);
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(final Exception e) {
                                Timber.i(e, "Failed to sign in");
                                subscriber.onError(e);
                            }
                        });
            }
        });
    }

    @Override
    public Observable<LoginState> observeAccountChanges() {
        if (cachedAuthState == null) {
            cachedAuthState = Observable.combineLatest(
                    observeFirebaseToken(),
                    observeCurrentUser(),
                    new Func2<String, User, LoginState>() {
                        @Override
                        public LoginState call(final String firebaseToken, final User user) {
                            return new LoginState(firebaseToken, user);
                        }
                    }
            );
        }
        return cachedAuthState;
    }

    /**
     * Emits an ID token each time Firebase reports an auth change, or null when no Firebase user
     * is signed in; Firebase calls the listener once on registration, so the first value arrives
     * right away.
     */
    private Observable<String> observeFirebaseToken() {
        return Observable.create(new Observable.OnSubscribe<FirebaseAuth>() {
            @Override
            public void call(final Subscriber<? super FirebaseAuth> subscriber) {
                final FirebaseAuth.AuthStateListener listener = new FirebaseAuth.AuthStateListener() {
                    @Override
                    public void onAuthStateChanged(final FirebaseAuth firebaseAuth) {
                        subscriber.onNext(firebaseAuth);
                    }
                };
                firebaseAuth.addAuthStateListener(listener);
                // The listener goes when the subscriber unsubscribes, so it keeps no subscriber.
                subscriber.add(Subscriptions.create(new Action0() {
                    @Override
                    public void call() {
                        firebaseAuth.removeAuthStateListener(listener);
                    }
                }));
            }
        }).flatMap(new Func1<FirebaseAuth, Observable<String>>() {
            @Override
            public Observable<String> call(final FirebaseAuth auth) {
                return Observable.create(new Observable.OnSubscribe<String>() {
                    @Override
                    public void call(final Subscriber<? super String> subscriber) {
                        final FirebaseUser user = auth.getCurrentUser();
                        if (user == null) {
                            // Clears the analytics identity on sign-out so later events are not
                            // tied to the previous user.
                            analytics.identify(null);
                            subscriber.onNext(null);
                        } else {
                            // false asks for the cached ID token unless it has expired, avoiding a
                            // network refresh on each auth event.
                            user.getIdToken(false)
                                    .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                                        @Override
                                        public void onComplete(final Task<GetTokenResult> task) {
                                            if (task.isSuccessful()) {
                                                final String token = task.getResult().getToken();
                                                analytics.identify(user.getUid());
                                                subscriber.onNext(token);
                                            } else {
                                                // A failed token lookup is emitted as an error,
                                                // which ends this stream and the combined LoginState
                                                // stream with it.
                                                subscriber.onError(task.getException());
                                            }
                                        }
                                    });
                        }

                    }
                });
            }
        });
    }

    private Observable<User> observeCurrentUser() {
        // Reads the current user at each subscription, not once when the stream is built, so a
        // later login or logout is seen by the screens that subscribe after it.
        return Observable.defer(new Func0<Observable<User>>() {
            @Override
            public Observable<User> call() {
                // Emits null when no one is logged in, and combineLatest passes that null on to
                // LoginState.
                return Observable.just(User.currentUser());
            }
        });
    }
}
