package co.welnevo.nelson.model.exceptions;

/**
 * An exception when a permission is missing.
 */
public class PermissionMissingException extends RuntimeException {
    private final String permission;

    /**
     * Stores the permission name, which is also the exception message.
     */
    public PermissionMissingException(String permission) {
        super(permission);
        this.permission = permission;
    }
}
