/*
 * Keeps one process-wide instance, created lazily under a lock, that forwards the sent, success
 * and failed search events to a single listener. getInstance ignores its context. setListener
 * replaces any earlier listener, and each notify method does nothing while the listener is null.
 */
package core;

import android.content.Context;

import com.ralmera.manual_search.RalmeRaSearchProcessListener;

/**
 * Tells the listener of a foreground search how the search goes.
 */
public class SearchController {

    private static SearchController instance = null;

    private RalmeRaSearchProcessListener listener;

    public static synchronized SearchController getInstance(Context context) {
        if (instance == null) {
            instance = new SearchController();
        }
        return instance;
    }

    public void setListener(RalmeRaSearchProcessListener listener) {
        this.listener = listener;
    }

    public void notifySearchSent() {
        if (listener != null) {
            listener.onSearchSent();
        }
    }

    public void notifySearchSuccess() {
        if (listener != null) {
            listener.onSearchSuccess();
        }
    }

    public void notifySearchFailed(String error) {
        if (listener != null) {
            listener.onSearchFailed(error);
        }
    }
}
