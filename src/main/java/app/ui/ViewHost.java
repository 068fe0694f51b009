package app.ui;

/**
 * Host of the paged views.
 */
public interface ViewHost {

    /**
     * Set the dimensions of the views.
     * @param width of the views.
     * @param height of the views.
     */
    void setDimensions(final int width, final int height);

    /**
     * Show a message on the user interface.
     * @param message to show on the screen.
     */
    void showMessage(final String message);

    /**
     * Reset the main user interface.
     */
    void reset();

    /**
     * Check to see if the user interface is ready.
     * @return true when it is ready.
     */
    boolean isReady();

}
