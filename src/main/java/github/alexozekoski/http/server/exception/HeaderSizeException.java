package github.alexozekoski.http.server.exception;

public class HeaderSizeException extends Exception {

    public HeaderSizeException(String message) {
        super(message);
    }

}
