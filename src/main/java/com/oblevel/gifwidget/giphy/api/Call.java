package com.oblevel.gifwidget.giphy.api;

/**
 * Handle for an asynchronous request whose outcome is delivered to one listener.
 */
public interface Call<T> {

    /**
     * Sets a {@link CallListener} that will be notified about the results of the call.
     *
     * @param listener the listener to notify, not {@code null}
     */
    void listen(CallListener<T> listener);

    /**
     * Attempts to cancel this call.
     */
    void cancel();
}
