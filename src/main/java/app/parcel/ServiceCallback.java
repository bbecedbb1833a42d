/*
 * Single-method callback that is handed a ServiceBinder through onBinderReady.
 */
package app.parcel;

public interface ServiceCallback {

    void onBinderReady(ServiceBinder binder);
}
