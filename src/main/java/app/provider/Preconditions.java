package app.provider;

/**
 * Holds only static checks; each returns normally or throws an unchecked exception carrying the
 * given message.
 */
public abstract class Preconditions {

    /**
     * Ensures the truth of an expression involving one or more parameters to
     * the calling method.
     *
     * @param expression a boolean expression
     * @param errorMessage message if expression is false
     * @throws IllegalArgumentException if {@code expression} is false
     */
    public static void checkArgument(boolean expression, String errorMessage) {
        // errorMessage is passed as is, so a null message gives an exception without one.
        if (!expression) {
            throw new IllegalArgumentException(errorMessage);
        }
    }

    /**
     * Ensures that an object reference passed as a parameter to the calling
     * method is not null.
     *
     * @param reference an object reference
     * @return the non-null reference that was validated
     * @throws NullPointerException if {@code reference} is null
     */
    public static Object requireNotNull(Object reference) {
        // Dereferencing throws NullPointerException when reference is null.
        reference.getClass();
        return reference;
    }

    /**
     * Ensures that an object reference passed as a parameter to the calling
     * method is not null.
     *
     * @param reference an object reference
     * @param errorMessage the exception message to use if the check fails
     * @return the non-null reference that was validated
     * @throws NullPointerException if {@code reference} is null
     */
    public static Object checkNotNull(Object reference, String errorMessage) {
        // Unlike requireNotNull, the thrown exception carries errorMessage.
        if (reference == null) {
            throw new NullPointerException(errorMessage);
        }
        return reference;
    }

    /**
     * Ensures the truth of an expression involving the state of the calling
     * instance, but not involving any parameters to the calling method.
     *
     * @param expression a boolean expression
     * @param errorMessage the exception message to use if the check fails
     * @throws IllegalStateException if {@code expression} is false
     */
    public static void checkState(boolean expression, String errorMessage) {
        // Callers can tell a bad argument from a bad state by the exception type,
        // IllegalArgumentException or IllegalStateException.
        if (!expression) {
            throw new IllegalStateException(errorMessage);
        }
    }
}
