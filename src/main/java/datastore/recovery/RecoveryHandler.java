/*
 * Contract for turning wrapped recovery data into a recovered object.
 */
package datastore.recovery;

public interface RecoveryHandler {

    interface RecoveryData {
        Object getData();
    }

    Object recover(RecoveryData recoveryData);
}
