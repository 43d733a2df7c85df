/*
 * Streams images over one long-lived response on route "teste". index sends the multipart headers
 * and a first PNG, then starts a thread that keeps sending the two PNG files in turn on the same
 * Multipart, five seconds apart. Because the route has closeOnExit = false, that thread keeps
 * writing after index returns.
 */
package github.alexozekoski.http.test;

import github.alexozekoski.http.route.RouteGroup;
import github.alexozekoski.http.route.RouteMethod;
import github.alexozekoski.http.route.response.Multipart;
import github.alexozekoski.http.server.Client;
import github.alexozekoski.http.server.Server;

import java.io.File;
import java.io.IOException;

public class MultpartTest {

	/**
	 * The class is registered with addGroup(Class), so each request has its own instance and its
	 * thread sends to its own client.
	 */
	Multipart multipart;
	
	@RouteMethod(value = "teste", closeOnExit = false)
	public void index(Client client) throws IOException, InterruptedException, Exception {
		multipart = new Multipart(client);
		multipart.sendHeaders();
		multipart.send2(new File("t1.png"), "image/png");
		// The loop has no exit condition; it ends only when sleep or send2 throws, and the
		// exception is printed.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					while (true) {
						Thread.sleep(5000);
						System.out.println("send-sq");
						multipart.send2(new File("t2.png"), "image/png");
						Thread.sleep(5000);
						System.out.println("send-cir");
						multipart.send2(new File("t1.png"), "image/png");
					}
					
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Starts a server on port 8090 with this class as its only route group.
	 */
	public static void main(String[] args) throws IOException {
		
		Server s = new Server(8090);
		RouteGroup r = new RouteGroup();
		r.addGroup(MultpartTest.class);
		System.out.println(r);
		s.setRouteGroup(r);
		s.start();
	}
}
