/*
 * Declares group creation, renaming, member addition, preview-mode and deletion writes, plus reads
 * of all groups, one group, chat activity and preview mode.
 */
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
 * Group operations: Single for one-shot writes, Observable for reads that may emit more than once.
 */
public interface PostRepository {

    /**
     * Of the writes here, only createGroup yields a value, a String. It takes a name, an image
     * Uri, default reactions, and two string collections for members and numbers.
     */
    Single<String> createGroup(String groupName, Uri imageUri,
                                           Collection<Reaction> defaultReactions,
                                           Collection<String> members,
                                           Collection<String> numbers);

    /**
     * The preview mode written here has a matching Observable read, getPreviewMode, keyed by an id
     * parameter in the same way.
     */
    Single<Void> setPreviewMode(String id, PreviewMode previewMode);

    Single<Void> renameGroup(String groupId, String name);

    /**
     * Adding takes both people and recipients in one call.
     */
    Single<Void> addMembers(String groupId, Collection<Person> people, Collection<Entity> recipients);

    Observable<Group[]> getGroups();

    Observable<Group> getGroup(String id);

    Observable<Comment[]> getChatActivity(String id);

    Single<Void> deleteGroup(String id);

    Observable<PreviewMode> getPreviewMode(String id);
}
