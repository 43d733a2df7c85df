/*
 * Starts a logged server on port 9000 with explicit size and client limits, and registers this
 * class's annotated methods as its routes. The POST route prints a JSON body and returns a fixed
 * string. The other route, when given a WebSocketClient, attaches a listener that prints frames
 * and sends the current date on each timeout, then runs the client; otherwise it answers 404.
 */
package github.alexozekoski.http.test;

import com.google.gson.JsonObject;

import github.alexozekoski.http.LogHttpServer;
import github.alexozekoski.http.route.RouteGroup;
import github.alexozekoski.http.route.RouteMethod;
import github.alexozekoski.http.route.annotation.Body;
import github.alexozekoski.http.route.annotation.Parameter;
import github.alexozekoski.http.route.annotation.Path;
import github.alexozekoski.http.server.Client;
import github.alexozekoski.http.server.Server;
import github.alexozekoski.http.server.WebSocketClient;
import github.alexozekoski.http.server.websocket.WebSocketClientListener;
import github.alexozekoski.http.server.websocket.WebSocketResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Map;

public class Teste {
	
	
	public static void main(String[] args) throws UnsupportedEncodingException, IOException {
		
		LogHttpServer.enableAll();
		Server s5 = new Server(9000);
		s5.setHeaderTimeout(1000);
		s5.setBodyTimeout(5000);
		// Header limit is 1048576 = 1024 * 1024 bytes, and the body limit is 1073741824 = 1024 *
		// 1024 * 1024 bytes.
		s5.setMaxHeaderLength(1048576);
		s5.setMaxBodyLength(1073741824);
		s5.setTotalHttpClients(1024);
		s5.setMaxWebSocketClient(0);
		RouteGroup r5 = new RouteGroup();
		r5.addGroup(Teste.class);
		s5.setRouteGroup(r5);
		System.out.println(r5);
		s5.start();
		
	}
	
	
	@RouteMethod(value = "/test", method = "POST")
	public String test(@Body JsonObject body) {
		System.out.println(body);
		return "Minha resposta";
	}
	
	@RouteMethod(value = "/api/whatsapp/test/qrcode" )
	public void web(Client httpClient, WebSocketClient client, WebSocketResponse response) throws IOException, Exception {
		// A null WebSocketClient means this request is answered as plain HTTP with a 404 header.
		if(client != null) {
			client.setTimeout(10000);
			client.setListener(new WebSocketClientListener() {
				
				@Override
				public void pong(WebSocketClient cliente) throws Exception {
					System.out.println("pong");
				}
				@Override
				public void ping(WebSocketClient cliente) throws Exception {
					System.out.println("ping");
				}
				@Override
				public void close(WebSocketClient cliente) throws Exception {
				}
				@Override
				public void binary(WebSocketClient cliente, InputStream entrada, long tamanho) throws Exception {
					System.out.println("binary");
				}
				@Override
				public void text(WebSocketClient cliente, String mensagem) throws Exception {
					System.out.println("text " +  mensagem);
				}
				@Override
				public void open(WebSocketClient client) throws Exception {
				}
				@Override
				public void error(WebSocketClient client, Exception ex) throws Exception {
				}
				// Runs when the 10000 timeout set above elapses; it sends the current date as a
				// text frame and returns true.
				@Override
				public boolean timeout(WebSocketClient client) throws Exception {
					
					System.out.println("timeout");
					client.sendText(new Date().toString());
					return true;
				}
				
			});
			// The listener is attached before run() so it sees every event. The response header
			// goes out first, then after a one-second pause run() handles the connection.
			response.sendHeader();
			Thread.sleep(1000);
			client.run();
		} else {
			httpClient.getResponse().sendHeader(404);
		}
		
	}
	
	public Object teste(JsonObject json, @Parameter  Map<String, String> param, @Path("p2") String p2, @Path("p1") long a) {
		System.out.println("body " + json);
		System.out.println(param);
		System.out.println(a +"  " + p2);
		return json;
	}
	

}
