package dream.view.network;

/**
 * Receives the result of an {@link Api} lookup on the UI thread: a URL, or the exception that
 * stopped the lookup.
 */
public interface Observe {
    void Get(String url, Exception ex);
}
