/*
 * Serves user profiles from Parse to the app through RxJava. Single users come from a blocking
 * query moved onto the io scheduler. A set of ids is fanned out to those lookups and joined back
 * into one list. Search goes through a Parse cloud function, and the full profile list comes from
 * a background query of local contacts whose observable is built once and cached. Several
 * interface methods are not supported and throw UnsupportedOperationException when called.
 */
package co.welnevo.nelson.model.repositories.parse;

import co.welnevo.nelson.model.FriendRequest;
import co.welnevo.nelson.model.PreviewMode;
import co.welnevo.nelson.model.User;
import co.welnevo.nelson.model.Person;
import co.welnevo.nelson.model.data.Participant;
import co.welnevo.nelson.model.repositories.ProfileRepository;

import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import rx.Observable;
import rx.Single;
import rx.Subscriber;
import rx.functions.FuncN;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subjects.Subject;
import timber.log.Timber;

/**
 * A {@link ProfileRepository} backed by Parse; most operations are not supported.
 */
public class ParseUserRepository implements ProfileRepository {
    private final Subject<List<FriendRequest>, List<FriendRequest>> messagesSubject =
            BehaviorSubject.create();
    private final Subject<List<Person>, List<Person>> usersSubject =
            BehaviorSubject.create();

    private List<FriendRequest> messages = new ArrayList<>();
    private List<Person> users = new ArrayList<>();
    private Observable<List<Person>> cachedUsers;

    /**
     * A null id short-circuits to a single null emission, so getProfilesByIds gets a null entry in
     * place of that user rather than an error. Otherwise query.get blocks, which is why the
     * observable subscribes on the io scheduler; a failed lookup arrives as onError.
     */
    public Observable<Person> getUserById(final String userId) {
        if (userId == null) {
            return Observable.just(null);
        }

        return Observable.create(new Observable.OnSubscribe<Person>() {
            @Override
            public void call(Subscriber<? super Person> subscriber) {
                ParseQuery<User> query = new ParseQuery<>(User.class);
                try {
                    subscriber.onNext(query.get(userId));
                    subscriber.onCompleted();
                } catch (ParseException e) {
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    @Override
    public Observable<List<Person>> getProfilesByIds(Collection<String> ids) {
        // A null or empty collection returns an empty list at once, since combineLatest over no
        // sources would complete without emitting any list.
        if (ids == null || ids.size() == 0) {
            return Observable.just(new ArrayList<Person>());
        }

        List<Observable<Person>> userObservables = new ArrayList<>(ids.size());
        for (String id : ids) {
            userObservables.add(getUserById(id));
        }

        // combineLatest waits until every lookup has emitted, then passes their values in the
        // order the ids were iterated; for ids a and b it emits the list [person a, person b]. A
        // single failed lookup fails the whole result.
        return Observable.combineLatest(userObservables, new FuncN<List<Person>>() {
            @Override
            public List<Person> call(Object... args) {
                return toPersonList(args);
            }

            public List<Person> toPersonList(Object... args) {
                List<Person> people = new ArrayList<Person>(args.length);
                for (int i = 0, l = args.length; i < l; i++) {
                    people.add((Person) args[i]);
                }
                return people;
            }
        });
    }

    @Override
    public Observable<List<Person>> getChatMembers(String chatId) {
        throw new UnsupportedOperationException("Not implemented!");
    }

    @Override
    public Observable<List<Person>> getThreadMembers(String chatId, String threadId) {
        throw new UnsupportedOperationException("Not implemented!");
    }

    @Override
    public Observable<List<String>> getThreadMemberIds(String chatId, String threadId) {
        throw new UnsupportedOperationException("Not implemented!");
    }

    @Override
    public Observable<List<Person>> searchProfiles(final String query, final int limit, final int skip) {
        Timber.i("Performing search query: %s", query);

        // The parameters are forwarded unchanged to the userSearch cloud function on each
        // subscription. The callback emits the returned users copied into a new list and
        // completes, or passes the ParseException on as onError.
        return Observable.create(new Observable.OnSubscribe<List<Person>>() {
            @Override
            public void call(Subscriber<? super List<Person>> subscriber) {
                android.support.v4.util.ArrayMap<String, Object> params = new android.support.v4.util.ArrayMap<>(3);
                params.put("q", query);
                params.put("skip", skip);
                params.put("limit", limit);
                ParseCloud.callFunctionInBackground("userSearch", params, new FunctionCallback<List<User>>() {
                    @Override
                    public void done(List<User> users, ParseException e) {
                        handleSearchResult(users, e);
                    }

                    public void handleSearchResult(List<User> result, ParseException error) {
                        if (error == null) {
                            subscriber.onNext(new ArrayList<Person>(result));
                            subscriber.onCompleted();
                        } else {
                            subscriber.onError(error);
                        }
                    }
                });
            }
        });
    }

    @Override
    public Single<Void> updateProfile(PreviewMode newPreviewMode) {
        throw new UnsupportedOperationException("Not implemented!");
    }

    /**
     * Builds the users observable on first use and reuses it afterwards.
     */
    @Override
    public Observable<List<Person>> getProfiles() {
        // cacheWithInitialCapacity subscribes to the merged source only for the first subscriber
        // and replays every list already emitted to later ones, so the local contacts query runs
        // once for the life of this repository rather than once per caller.
        if (cachedUsers == null) {
            cachedUsers = Observable.merge(fetchAllUsers(), usersSubject)
                    .cacheWithInitialCapacity(1);
        }
        return cachedUsers;
    }

    private Observable<List<Person>> fetchAllUsers() {
        return Observable.create(new Observable.OnSubscribe<List<Person>>() {
            @Override
            public void call(final Subscriber<? super List<Person>> subscriber) {
                // The background find reports back through this callback. On success the list,
                // empty when Parse returns null, is stored in the users field and emitted; a
                // failure becomes onError.
                User.queryLocalContacts().findInBackground(new FindCallback<User>() {
                    @Override
                    public void done(List<User> result, ParseException e) {
                        if (e == null) {
                            List<Person> users;
                            if (result == null) {
                                users = new ArrayList<>();
                            } else {
                                users = new ArrayList<Person>(result.size());
                                users.addAll(result);
                            }
                            ParseUserRepository.this.users = users;
                            subscriber.onNext(users);
                        } else {
                            subscriber.onError(e);
                        }
                    }
                });
            }
        });
    }

    @Override
    public Observable<List<FriendRequest>> getBlockedRequests() {
        return Observable.create(new Observable.OnSubscribe<List<FriendRequest>>() {
            @Override
            public void call(Subscriber<? super List<FriendRequest>> subscriber) {
                try {
                    // find blocks and no scheduler is applied here, so the query runs on whichever
                    // thread subscribes.
                    subscriber.onNext(FriendRequest.queryBlockedRequests().find());
                    subscriber.onCompleted();
                } catch (ParseException e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    @Override
    public Observable<Person> getCurrentProfile() {
        // just evaluates User.currentUser() when this method is called, not at subscription, so a
        // later login or logout is not reflected in an observable obtained earlier.
        return Observable.just(User.currentUser());
    }

    @Override
    public Observable<List<String>> getChatMemberIds(final String chatId) {
        throw new UnsupportedOperationException("Not implemented!");
    }

    @Override
    public Observable<List<Participant>> getPendingMembers(String chatId) {
        throw new UnsupportedOperationException("Not implemented!");
    }
}
