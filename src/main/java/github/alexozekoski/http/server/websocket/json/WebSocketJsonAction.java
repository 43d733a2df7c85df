/*
 * Callback that takes a WebSocket client and a JSON object; implementations may throw any
 * exception.
 */
package github.alexozekoski.http.server.websocket.json;

import com.google.gson.JsonObject;

import github.alexozekoski.http.server.WebSocketClient;

public interface WebSocketJsonAction {
	public void action(WebSocketClient webSocketClient, JsonObject json) throws Exception;
}
