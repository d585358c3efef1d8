/*
 * A Parse user subclass that stores profile and phone fields under fixed keys. It implements
 * Person so users sort case-insensitively by full name, and equality and hashing go by objectId.
 * currentUser returns the logged-in Parse user cast to this class.
 */
package co.welnevo.nelson.model;

import com.parse.ParseClassName;
import com.parse.ParseQuery;
import com.parse.ParseUser;

@ParseClassName(value = "_User")
public class User extends ParseUser implements Person {
  @Override public int compareTo(Person person) {
    return compareByName(person);
  }

  /**
   * Reads only from the local datastore pin "localContacts", so no network request is made.
   * Results are ordered by lastName, while compareTo orders by full name.
   */
  public static ParseQuery<User> queryLocalContacts() {
    ParseQuery<User> query = ParseQuery.getQuery(User.class);
    query.fromLocalDatastore();
    query.fromPin("localContacts");
    query.orderByAscending("lastName");
    return query;
  }

  @Override public String getFullName() {
    // A missing fullName becomes "", so compareByName and FriendRequest never get null here.
    String fullName = getString("fullName");
    return fullName == null ? "" : fullName;
  }

  @Override public String getFirstName() {
    return getString("firstName");
  }

  public void setFirstName(String firstName) {
    put("firstName", firstName);
  }

  @Override public String getLastName() {
    return getString("lastName");
  }

  public void setLastName(String lastName) {
    put("lastName", lastName);
  }

  @Override public String getProfileLargeUrl() {
    return getString("profileLargeURL");
  }

  public void setProfileLargeUrl(String url) {
    put("profileLargeURL", url);
  }

  @Override public String getProfileThumbnailUrl() {
    return getString("profileThumbnailURL");
  }

  public String getPhoneNumber() {
    return getString("phoneNumber");
  }

  public void setPhone(String countryCode, String phoneNumber) {
    // A null argument removes the key instead of storing null; each of the two fields is handled
    // separately.
    if (countryCode == null) remove("countryCode");
    else put("countryCode", countryCode);

    if (phoneNumber == null) remove("phoneNumber");
    else put("phoneNumber", phoneNumber);
  }

  public boolean isSmsVerified() {
    return getBoolean("smsVerified");
  }

  public UserTokens getTokens() {
    return (UserTokens) getParseObject("tokens");
  }

  @Override public boolean equals(Object target) {
    if (this == target) {
      return true;
    } else if(!(target instanceof User)) {
      return false;
    }

    User user = (User) target;
    return this.getObjectId().equals(user.getObjectId());
  }

  /**
   * By objectId, as equals is; a user without an id yet keeps the identity hash.
   */
  @Override public int hashCode() {
    return getObjectId() != null ? getObjectId().hashCode() : super.hashCode();
  }

  public int compareByName(Person otherPerson) {
    return getFullName().toLowerCase().compareTo(otherPerson.getFullName().toLowerCase());
  }

  /**
   * Users always report UNKNOWN, the same default FriendRequest uses when there is no sender.
   */
  @Override public PreviewMode getPreviewMode() {
    return PreviewMode.UNKNOWN;
  }

  /**
   * Returns the first name as stored, which may be null.
   */
  @Override public String toString() {
    return getFirstName();
  }

  public static User currentUser() {
    return (User) ParseUser.getCurrentUser();
  }
}
