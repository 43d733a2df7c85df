package github.alexozekoski.http.server.exception;

public class BodyTimeoutException extends Exception {

    public BodyTimeoutException(String message) {
        super(message);
    }

}
