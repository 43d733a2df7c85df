/*
 * Checks that the app's Route group answers GET /status with a plain-text date close to the
 * present.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import github.alexozekoski.http.HttpTestClient;

import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * J1: the app's route group serves GET /status with the current date.
 */
class MainAppJobTest {

	@Test
	void j1StatusAnswersTheDate() throws Exception {
		try (HttpTestClient http = new HttpTestClient(new Route())) {
			HttpTestClient.Reply reply = http.get("/status");
			assertEquals(200, reply.status);
			assertEquals("text/plain", reply.headers.get("Content-Type"));
			// The deprecated Date(String) parser reads the text; the 60 s window leaves room for
			// the test's own run time.
			Date date = new Date(reply.text());
			assertTrue(Math.abs(date.getTime() - System.currentTimeMillis()) < 60000);
		}
	}
}
