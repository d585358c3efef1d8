/*
 * Pairs a value with how it changed: added, modified or deleted.
 */
package co.welnevo.nelson.model;

public class Change<T> {
  public enum ChangeType { ADDED, MODIFIED, DELETED }

  public final T value;
  public final ChangeType type;

  public Change(T value, ChangeType type) {
    this.value = value;
    this.type = type;
  }
}
