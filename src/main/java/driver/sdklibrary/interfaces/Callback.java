package driver.sdklibrary.interfaces;

/**
 * Single-method callback with no arguments and no result value.
 */
public interface Callback {

    /**
     * Called when an action finishes
     */
    void onDone();
}
