package github.alexozekoski.http.server.exception;

public class HeaderInvalidException extends Exception {

    public HeaderInvalidException(String message) {
        super(message);
    }

}
