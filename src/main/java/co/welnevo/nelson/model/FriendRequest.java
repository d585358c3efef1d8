/*
 * Models a friend request as a Parse object that links a sender and a recipient, with a status
 * string. createRequest builds an unsaved request from the current user with status "requested".
 * The two queries return requests sent to this user that are still "requested", and requests this
 * user marked "blocked", newest first. The request also acts as a Person whose fields come from
 * the sender, so requests sort by the sender's name.
 */
package co.welnevo.nelson.model;

import com.parse.ParseACL;
import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

@ParseClassName(value = "FriendRequest")
public class FriendRequest extends ParseObject implements Person {
  @Override public int compareTo(Person person) {
    return compareByName(person);
  }

  /**
   * Writes both the pointer and the user's objectId as separate fields; setting them together here
   * keeps them in step.
   */
  private void setFromUser(User fromUser) {
    put("fromUser", fromUser);
    put("fromUserID", fromUser.getObjectId());
  }

  private void setToUser(User toUser) {
    put("toUser", toUser);
    put("toUserID", toUser.getObjectId());
  }

  private void setStatus(String status) {
    put("status", status);
  }

  public static FriendRequest createRequest(User recipient) {
    User currentUser = User.currentUser();

    FriendRequest request = new FriendRequest();
    request.setFromUser(currentUser);
    request.setToUser(recipient);
    request.setStatus("requested");

    // The current user owns the ACL. The recipient also gets read and write access, so the
    // recipient can load the request and save a changed status.
    ParseACL acl = new ParseACL(currentUser);
    acl.setReadAccess(recipient, true);
    acl.setWriteAccess(recipient, true);
    request.setACL(acl);

    return request;
  }

  public static ParseQuery<FriendRequest> queryIncomingRequests() {
    ParseQuery<FriendRequest> query = ParseQuery.getQuery(FriendRequest.class);
    query.whereEqualTo("toUser", User.currentUser());
    // Including fromUser fetches the sender with each result, so the Person getters have data
    // without another fetch.
    query.include("fromUser");
    query.whereEqualTo("status", "requested");
    query.orderByDescending("createdAt");
    return query;
  }

  public static ParseQuery<FriendRequest> queryBlockedRequests() {
    ParseQuery<FriendRequest> query = ParseQuery.getQuery(FriendRequest.class);
    query.whereEqualTo("fromUser", User.currentUser());
    query.include("toUser");
    query.whereEqualTo("status", "blocked");
    query.orderByDescending("createdAt");
    return query;
  }

  public User getFromUser() {
    return (User) get("fromUser");
  }

  public User getToUser() {
    return (User) get("toUser");
  }

  /**
   * Only changes the local field; the change persists only once the caller saves the object.
   */
  public void accept() {
    put("status", "accepted");
  }

  /**
   * Person fields come from the sender. A missing sender gives "" for names, null for URLs and
   * UNKNOWN for the preview mode.
   */
  @Override public String getFullName() {
    User user = getFromUser();
    return user != null ? user.getFullName() : "";
  }

  @Override public String getFirstName() {
    User user = getFromUser();
    return user != null ? user.getFirstName() : "";
  }

  @Override public String getLastName() {
    User user = getFromUser();
    return user != null ? user.getLastName() : "";
  }

  @Override public String getProfileLargeUrl() {
    User user = getFromUser();
    return user != null ? user.getProfileLargeUrl() : null;
  }

  @Override public String getProfileThumbnailUrl() {
    User user = getFromUser();
    return user != null ? user.getProfileThumbnailUrl() : null;
  }

  @Override public PreviewMode getPreviewMode() {
    User user = getFromUser();
    return user != null ? user.getPreviewMode() : PreviewMode.UNKNOWN;
  }

  /**
   * Compares lowercased full names. A request with no sender has "" as its name, so it sorts
   * before any request with a non-empty name.
   */
  public int compareByName(Person otherPerson) {
    return getFullName().toLowerCase().compareTo(otherPerson.getFullName().toLowerCase());
  }
}
