package co.welnevo.nelson.model.repositories.firebase;

import android.net.Uri;

import co.welnevo.nelson.contacts.FirebaseRefs;
import co.welnevo.nelson.model.Person;
import co.welnevo.nelson.model.PreviewMode;
import co.welnevo.nelson.model.User;
import co.welnevo.nelson.model.data.Comment;
import co.welnevo.nelson.model.data.Conversation;
import co.welnevo.nelson.model.data.Entity;
import co.welnevo.nelson.model.data.Group;
import co.welnevo.nelson.model.data.Reaction;
import co.welnevo.nelson.model.data.UploadTask;
import co.welnevo.nelson.model.repositories.FeedRepository;
import co.welnevo.nelson.model.repositories.PostRepository;
import co.welnevo.nelson.model.repositories.ProfileRepository;
import co.welnevo.nelson.model.repositories.UploadRepository;

import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import rx.Single;
import rx.b.n;
import rx.d_2;
import rx.h_2;
import rx.i_2;

/**
 * Allows interaction with group conversations
 */
public class GroupRepositoryImpl implements PostRepository {

    /**
     * Used only by createChat, to upload the group image once the group exists.
     */
    private final UploadRepository uploadRepository;
    private final ProfileRepository userRepository;
    private final FeedRepository memberRepository;
    private final android.support.v4.f.g<String, d_2<Group>> chatCache;
    private d_2<Group[]> chatsCache;

    public GroupRepositoryImpl(UploadRepository uploadRepository,
                               ProfileRepository userRepository,
                               FeedRepository memberRepository) {
        this.uploadRepository = uploadRepository;
        this.userRepository = userRepository;
        this.memberRepository = memberRepository;
        // Per-chat streams are kept here by chat id, so repeated getPost calls for one chat share
        // one stream.
        this.chatCache = new android.support.v4.f.g<>(20);
    }

    @Override
    public d_2<Group[]> getAllPosts() {
        // The list stream is built on the first call for the profile current at that time. Every
        // later call returns that same stream.
        if (chatsCache == null) {
            chatsCache = userRepository.getCurrentProfile().b(new rx.b.e<Person, d_2<List<d_2<Group>>>>() {
                @Override
                public d_2<List<d_2<Group>>> call(final Person person) {
                    // Each child key under this node is read as a chat id.
                    final com.google.firebase.database.d ref = FirebaseRefs.userGroupsRef(person.getObjectId());

                    return d_2.a(new d_2.a_2<List<d_2<Group>>>() {
                        @Override
                        public void call(final i_2<? super List<d_2<Group>>> subscriber) {
                            ref.a(new com.google.firebase.database.n() {
                                @Override
                                public void a(com.google.firebase.database.b_2 snapshot) {
                                    // The list is rebuilt from scratch on every change to the
                                    // node, so groups that were left drop out.
                                    List<d_2<Group>> chatsList = new ArrayList<>();

                                    for (com.google.firebase.database.b_2 member: snapshot.f()) {
                                        String chatId = member.e();
                                        // getPost returns the cached stream for a chat id it has
                                        // already seen, so a rebuilt list reuses the existing
                                        // per-chat streams.
                                        d_2<Group> groupSnapshot = getPost(chatId);

                                        chatsList.add(groupSnapshot);
                                    }

                                    // Only onNext is sent here, so subscribers stay attached and
                                    // get a fresh list on each change.
                                    subscriber.onNext(chatsList);
                                }

                                @Override
                                public void a(com.google.firebase.database.c_2 firebaseError) {
                                    subscriber.onError(firebaseError.b());
                                }
                            });
                        }
                    });
                }
            }).b(new rx.b.e<List<d_2<Group>>, d_2<Group[]>>() {
                @Override
                public d_2<Group[]> call(List<d_2<Group>> chats) {
                    // An empty membership list is answered with an empty array directly and never
                    // reaches the combine function.
                    return chats.size() > 0
                            ? d_2.a(chats, new n<Group[]>() {
                        @Override
                        public Group[] b(Object... chats) {
                            int size = chats.length;
                            Group[] sortedArray = new Group[size];

                            for (int i = 0; i < size; i++) {
                                // Each element is a Group emitted by one of the getPost streams,
                                // in list order.
                                sortedArray[i] = (Group) chats[i];
                            }

                            // The result is in Group's natural order, not membership order, so
                            // Group must be Comparable or this throws ClassCastException.
                            Arrays.sort(sortedArray);
                            return sortedArray;
                        }
                    }) : d_2.<Group[]>a(new Group[0]);
                }
            })
                    .b(1)
                    .k();
        }

        return chatsCache;
    }

    @Override
    public d_2<Group> getPost(final String chatId) {
        d_2<Group> cachedObservable = chatCache.a(chatId);


        if (cachedObservable == null) {
            // A Group needs both the chat info snapshot and the member feed for the same id.
            cachedObservable = d_2.a(fetchSnapshot(chatId), memberRepository.getFeed(chatId),
                    new rx.b.f<com.google.firebase.database.b_2, List<Conversation>, Group>() {
                        @Override
                        public Group a(com.google.firebase.database.b_2 snapshot,
                                                    List<Conversation> members) {
                            return new Group(chatId, snapshot, members);
                        }
                    })
                    .b(1)
                    .k();

            chatCache.a(chatId, cachedObservable);
        }

        return cachedObservable;
    }

    @Override
    public d_2<Comment[]> getPostComments(final String chatId) {
        return d_2.a(new d_2.a_2<Comment[]>() {
            @Override
            public void call(final i_2<? super Comment[]> subscriber) {
                FirebaseRefs.chatActivityRef(chatId).a(new com.google.firebase.database.n() {
                    @Override
                    public void a(com.google.firebase.database.b_2 snapshot) {
                        // The array is sized from the count the snapshot reports. The loop below
                        // fills one slot per child, so that count must equal the number of
                        // children iterated.
                        int commentCount = Long.valueOf(snapshot.c()).intValue();

                        Comment[] allComments = new Comment[commentCount];
                        int index = 0;

                        for (com.google.firebase.database.b_2 activitySnapshot: snapshot.f()) {
                            Comment newComment = new Comment(activitySnapshot);
                            allComments[index] = newComment;
                            index++;
                        }

                        subscriber.onNext(allComments);

                    }

                    @Override
                    public void a(com.google.firebase.database.c_2 firebaseError) {
                        subscriber.onError(firebaseError.b());
                    }
                });
            }
        });
    }

    @Override
    public Single<String> createChat(final String groupName, final Uri imageUri, Collection<Reaction> defaultReactions,
                                     Collection<String> admins, Collection<String> members) {
        // A null reaction collection is treated as empty.
        int defaultReactionsCount = defaultReactions != null ? defaultReactions.size() : 0;

        final Map<String, Object> reactionMap = new android.support.v4.f.a_2<>(defaultReactionsCount);
        if (defaultReactionsCount > 0) {
            for (Reaction r: defaultReactions) {
                // Keyed by reaction id, so reactions sharing an id keep only the last one.
                reactionMap.put(r.getId(), r.toMap());
            }
        }

        // The group is created first because the upload needs its id as the target.
        if (imageUri != null) {
            return ChatRepository.createGroup(groupName, reactionMap, admins, members)
                    .flatMap(new rx.b.e<String, Single<? extends String>>() {
                        @Override
                        public Single<? extends String> call(final String groupId) {
                            return uploadRepository.uploadMediaFile(imageUri, groupId)
                                    .g()
                                    .a()
                                    .map(new rx.b.e<UploadTask, String>() {
                                        @Override
                                        public String call(UploadTask uploadTask) {
                                            // The upload result is discarded, and the caller
                                            // receives the group id.
                                            return groupId;
                                        }
                                    });
                        }
                    });
        } else {
            return ChatRepository.createGroup(groupName, reactionMap, admins, members);
        }

    }

    @Override
    public Single<Void> reportPost(final String groupId, final String adminId) {
        return Single.create(new Single.a_2<Void>() {
            @Override
            public void call(final h_2<? super Void> subscriber) {
                // Writes adminId as the value at the chat name node for this group.
                FirebaseRefs.chatNameRef(groupId).a(adminId, new com.google.firebase.database.d.a_2() {
                    @Override
                    public void a(com.google.firebase.database.c_2 firebaseError,
                                               com.google.firebase.database.d reference) {
                        // The completion callback reports a null error on success.
                        if (firebaseError == null) {
                            subscriber.a((Void)null);
                        } else {
                            subscriber.a(firebaseError.b());
                        }

                    }
                });
            }
        });
    }

    @Override
    public Single<Void> deletePost(final String groupId) {
        return Single.create(new Single.a_2<Void>() {
            @Override
            public void call(h_2<? super Void> subscriber) {
                final Map<String, Object> params = new android.support.v4.f.a_2<>(1);
                params.put("groupID", groupId);

                try {
                    // ParseCloud.callFunction blocks, so this runs on whatever thread subscribes.
                    ParseCloud.callFunction("deleteGroup", params);
                    subscriber.a((Void)null);
                } catch (ParseException ex) {
                    subscriber.a(ex);
                }
            }
        });
    }

    @Override
    public d_2<PreviewMode> getPostOwner(final String chatId) {
        return userRepository.getCurrentProfile()
                .b(new rx.b.e<Person, d_2<PreviewMode>>() {
                    @Override
                    public d_2<PreviewMode> call(final Person person) {
                        // Reads the notification setting of the current profile for this chat.
                        return loadPreference(chatId, person.getObjectId());
                    }
                });
    }

    private d_2<PreviewMode> loadPreference(final String chatId, final String userId) {
        return d_2.a(new d_2.a_2<PreviewMode>() {
            @Override
            public void call(final i_2<? super PreviewMode> subscriber) {
                FirebaseRefs.chatMemberNotificationsRef(chatId, userId)
                        .a(new com.google.firebase.database.n() {
                            @Override
                            public void a(com.google.firebase.database.b_2 snapshot) {
                                // A missing value reads as null and is mapped to UNKNOWN.
                                String pref = snapshot.a(String.class);
                                subscriber.onNext(parsePreference(pref));
                            }

                            @Override
                            public void a(com.google.firebase.database.c_2 firebaseError) {
                                subscriber.onError(firebaseError.b());
                            }
                        });
            }
        });
    }

    @Override
    public Single<Void> sharePost(final String groupId, final Collection<Person> shareWith,
                                  final Collection<Entity> shareTo) {
        return ChatRepository.addGroupMembers(groupId, userIds(shareWith), recipientIds(shareTo));
    }

    @Override
    public Single<Void> updatePost(final String groupId, final PreviewMode previewMode) {
        // Null and UNKNOWN write nothing and succeed at once with a null value.
        if (previewMode == null || previewMode == PreviewMode.UNKNOWN) {
            return Single.just(null);
        }

        return Single.create(new Single.a_2<Void>() {
            @Override
            public void call(final h_2<? super Void> subscriber) {
                User currentUser = User.currentUser();

                FirebaseRefs.chatMemberNotificationsRef(groupId, currentUser.getObjectId())
                        .a(previewMode.toString(), new com.google.firebase.database.d.a_2() {
                            @Override
                            public void a(com.google.firebase.database.c_2 firebaseError,
                                                       com.google.firebase.database.d reference) {
                                if (firebaseError == null) {
                                    subscriber.a((Void) null);
                                } else {
                                    subscriber.a(firebaseError.b());
                                }

                            }
                        });
            }
        });
    }

    private d_2<com.google.firebase.database.b_2> fetchSnapshot(final String chatId) {
        return d_2.a(new d_2.a_2<com.google.firebase.database.b_2>() {
            @Override
            public void call(final i_2<? super com.google.firebase.database.b_2> subscriber) {
                FirebaseRefs.chatInfoRef(chatId).a(new com.google.firebase.database.n() {
                    @Override
                    public void a(com.google.firebase.database.b_2 snapshot) {
                        subscriber.onNext(snapshot);
                    }

                    @Override
                    public void a(com.google.firebase.database.c_2 firebaseError) {
                        subscriber.onError(firebaseError.b());
                    }
                });

            }
        });
    }

    private Collection<String> userIds(final Collection<Person> people) {
        // A null collection throws here. The output keeps the input order.
        List<String> userIds = new ArrayList<>(people.size());

        for (Person p: people) {
            userIds.add(p.getObjectId());
        }

        return userIds;
    }

    private Collection<String> recipientIds(final Collection<Entity> recipients) {
        List<String> recipientIds = new ArrayList<>(recipients.size());

        for (Entity e: recipients) {
            // The recipient id sent for an Entity is its URL.
            recipientIds.add(e.getUrl());
        }

        return recipientIds;
    }

    private PreviewMode parsePreference(final String preference) {
        // A null preference means none is stored for this member.
        if (preference == null) {
            return PreviewMode.UNKNOWN;
        }

        switch (preference) {
            case "showPreview":
                return PreviewMode.PREVIEW;
            case "noPreview":
                return PreviewMode.NO_PREVIEW;
            case "muted":
                return PreviewMode.MUTE;
            default:
                return PreviewMode.UNKNOWN;
        }
    }

}
