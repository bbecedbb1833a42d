package app.parcel;

/**
 * What ServiceCallback.onBinderReady is handed; callers use it only as a type.
 */
public interface ServiceBinder {
}
