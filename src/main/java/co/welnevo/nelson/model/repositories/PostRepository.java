package co.welnevo.nelson.model.repositories;

import android.net.Uri;

import co.welnevo.nelson.model.Person;
import co.welnevo.nelson.model.PreviewMode;
import co.welnevo.nelson.model.data.Comment;
import co.welnevo.nelson.model.data.Entity;
import co.welnevo.nelson.model.data.Group;
import co.welnevo.nelson.model.data.Reaction;

import java.util.Collection;

import rx.Observable;
import rx.Single;

/**
 * Post operations: Single for one-shot writes, Observable for reads that may emit more than once.
 */
public interface PostRepository {

    Single<String> createGroup(String topic, Uri imageUri,
                                           Collection<Reaction> reactions,
                                           Collection<String> tags,
                                           Collection<String> mentions);

    Single<Void> updatePost(String id, PreviewMode profile);

    Single<Void> reportPost(String postId, String userId);

    /**
     * Sharing takes both people and feeds in one call.
     */
    Single<Void> sharePost(String postId, Collection<Person> profiles, Collection<Entity> feeds);

    Observable<Group[]> getAllPosts();

    Observable<Group> getPost(String id);

    Observable<Comment[]> getPostComments(String id);

    Single<Void> deletePost(String id);

    Observable<PreviewMode> getPostOwner(String id);
}
