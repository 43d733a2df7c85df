/*
 * Hooks the server calls to accept a socket, accept a client start, and report a client's end.
 */
package github.alexozekoski.http.server;

import java.net.Socket;

public interface ServerAction {
    public boolean connect(Server sever, Socket socket);
    public boolean start(Server serve, ClientThread clientThread);
    public void close(Server server, ClientThread clientThread, int status);
}
