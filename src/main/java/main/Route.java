/*
 * Route group that registers a Controller instance and prints itself when constructed.
 */
package main;

import github.alexozekoski.http.route.RouteGroup;

public class Route extends RouteGroup {

	public Route() {
		this.addGroup(new Controller());
		System.out.println(this);
	}
	
}
