/*
 * Checked exception with the four standard constructors. The API classes wrap an HttpException in
 * it as the cause, so callers catch one type.
 */
package cn.com.belterix.clover.album;

/**
 * Failure of an album-layer API call or of parsing its reply. It is also the progress type of
 * BaseTask, through which tasks report their failures.
 */
public class AlbumConnectException extends Exception {

    private static final long serialVersionUID = 1L;

    public AlbumConnectException() {
        super();
    }

    public AlbumConnectException(String message) {
        super(message);
    }

    /**
     * Used by BaseApiImpl and FeedApiImpl to wrap an HttpException, which stays reachable through
     * getCause.
     */
    public AlbumConnectException(Throwable cause) {
        super(cause);
    }

    public AlbumConnectException(String message, Throwable cause) {
        super(message, cause);
    }
}
