package cn.pelnerex.app.msxfapp;

/**
 * A failed request: {@link #http} for a bad request or address, {@link #network} for an I/O
 * failure. The original exception is the cause.
 */
public class AppException extends Exception {

    private AppException(String kind, Exception cause) {
        super(kind + " error: " + (cause == null ? "" : cause.getMessage()), cause);
    }

    public static AppException http(Exception e) {
        return new AppException("http", e);
    }

    public static AppException network(Exception e) {
        return new AppException("network", e);
    }
}
