package github.alexozekoski.http.server.exception;

public class ClientCloseException extends Exception {

    public ClientCloseException(String message) {
        super(message);
    }

}
