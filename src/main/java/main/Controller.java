/*
 * Exposes a "status" route that returns the current date as text.
 */
package main;

import github.alexozekoski.http.route.RouteMethod;

import java.util.Date;

public class Controller {

	@RouteMethod("status")
	public String status() {
		return new Date().toString();
	}
}
