/*
 * Declares a local nine-byte array inside main; no other statements run.
 */
package github.alexozekoski.http.test;

public class Teste3 {
	public static void main(String[] args) {
		byte[] a = { 5, 6, 0, 0, 0, 0, 0, 0, 0 };
	}
}
