/*
 * Common view of users and friend requests for display and name-based sorting.
 */
package co.welnevo.nelson.model;

public interface Person extends Comparable<Person> {
  String getObjectId();
  String getFullName();
  String getFirstName();
  String getLastName();
  String getProfileLargeUrl();
  String getProfileThumbnailUrl();
  PreviewMode getPreviewMode();
}
