package driver.sdklibrary.googlepay;

/**
 * Represents the result of an in-app billing operation.
 * Result is a success when the status code is 0.
 */

public class IabResult {

    /**
     * Zero means success; any other value is a failure, including negative codes.
     */
    int response;
    String message;

    /**
     * Creates a result from the response code.
     * @param r response code.
     * @param message customize error message.
     */
    public IabResult(int r, String message) {
        response = r;
        // A null, empty or whitespace-only message falls back to the description for the code
        // alone.
        if (message == null || message.trim().length() == 0) {
            // If no customize message, use the default error message.
            this.message = PayHelper.getResponseDesc(r);
        } else {
            // A custom message keeps the code's description appended, e.g. "Bad sku" with code 4
            // becomes "Bad sku (response: <description of 4>)".
            this.message = message + " (response: " + PayHelper.getResponseDesc(r) + ")";
        }
    }

    /**
     * Get the error information.
     * @return the error information
     */
    public String getMessage() {
        return message;
    }

    /**
     * Indicate whether the result is success or not.
     * @return true is success.
     */
    public boolean isSuccess() {
        return response == 0;
    }

    /**
     * Indicate whether the result is failure or not.
     * @return true is failure.
     */
    public boolean isFailure() {
        // Exactly the negation of isSuccess, so no code counts as both or neither.
        return !isSuccess();
    }

    /**
     * toString
     * @return the error information.
     */
    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }
}
