package co.welnevo.nelson.exceptions;

/**
 * Unchecked, so it needs no throws clause; it carries no message or cause.
 */
public class NoShareableLocationsException extends RuntimeException {
}
