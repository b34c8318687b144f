package com.oblevel.gifwidget.giphy.api;

/**
 * Receives the outcome of a Call: either a result or the failure.
 */
public interface CallListener<T> {
    /**
     * Called when a call succeeded.
     *
     * @param result the result of the call.
     */
    void onSuccess(T result);

    /**
     * Called when a call failed.
     *
     * @param exception the exception that caused the call to fail.
     */
    void onFailure(Throwable exception);
}
