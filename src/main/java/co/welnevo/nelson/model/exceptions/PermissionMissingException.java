package co.welnevo.nelson.model.exceptions;

/**
 * An exception when a permission is missing.
 */
public class PermissionMissingException extends RuntimeException {
    private final String permission;

    /**
     * Stores the permission name; the exception message itself stays unset.
     */
    public PermissionMissingException(String permission) {
        this.permission = permission;
    }
}
