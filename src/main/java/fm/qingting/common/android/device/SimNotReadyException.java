/*
 * A checked exception that reports a SIM that is not ready, with an optional message.
 */
package fm.qingting.common.android.device;

public class SimNotReadyException extends Exception {

    public SimNotReadyException() {
        super();
    }

    public SimNotReadyException(String message) {
        super(message);
    }

}
