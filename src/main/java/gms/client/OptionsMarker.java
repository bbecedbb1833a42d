package gms.client;

/**
 * Marker type of the last NoSignInOptions constructor parameter; only null is ever passed.
 */
final class OptionsMarker {
}
