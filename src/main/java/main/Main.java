package main;

import github.alexozekoski.http.server.Server;

import java.io.IOException;

public class Main {

	/**
	 * Starts the app on the port given as the first argument, 8080 without one.
	 */
	public static void main(String[] args) throws IOException {
		Server server = new Server(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		server.setRouteGroup(new Route());
		server.start();
	}
}
