package driver.sdklibrary.googlepay;

/**
 * Exception thrown when something went wrong with in-app billing.
 */

public class IabException extends Exception {

    /**
     * Never null after construction, because every constructor funnels through the (IabResult,
     * Exception) one.
     */
    IabResult result;

    public IabException(IabResult result) {
        this(result, null);
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    public IabException(IabResult result, Exception cause) {
        // The exception message is taken from the result, so it already carries the response
        // description built by IabResult.
        super(result.getMessage(), cause);
        this.result = result;
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /** Returns the IabResult (and status code) that was the cause of this exception. */
    public IabResult getResult() { return result; }
}
