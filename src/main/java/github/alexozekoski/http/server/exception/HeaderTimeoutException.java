package github.alexozekoski.http.server.exception;

public class HeaderTimeoutException extends Exception {

    public HeaderTimeoutException(String message) {
        super(message);
    }

}
