/*
 * Checked exception carrying only a message; restoreFromFile throws it when the undo backup fails.
 */
package es.britevan.tulista.backup;

@SuppressWarnings("serial")
public class BackupException extends Exception {

    public BackupException(String message) {
        super(message);
    }
}
