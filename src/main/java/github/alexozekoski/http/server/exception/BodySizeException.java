package github.alexozekoski.http.server.exception;

public class BodySizeException extends Exception {

    public BodySizeException(String message) {
        super(message);
    }

}
