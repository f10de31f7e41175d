package com.mivorio.dev137436.app231334;

/**
 * Receives the outcome of a background lookup on the main thread. Only the result is required;
 * the other calls default to doing nothing.
 */
public interface BackgroundTaskListener<T> {

    /**
     * The lookup finished. A Shoutcast page that gave unusable HTML still ends here, with
     * ShoutcastInfo.empty(), right after onError.
     */
    void onResult(T result);

    /**
     * The lookup could not be made: the page could not be fetched, or the file could not be read.
     * No onResult follows.
     */
    default void onFailure() {
    }

    /**
     * Called before onResult when the file was read but carries none of the looked-up tags.
     */
    default void onNoMetadata(boolean noMetadata) {
    }

    /**
     * The URL given to the task answered with HTML that is no status page: -1 when the page has no
     * body, -3 when its body is not the seven status values. The URL is the one the task was
     * started with, so a screen can skip it next time.
     */
    default void onError(String url, int code) {
    }
}
