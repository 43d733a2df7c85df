/*
 * Runs a bare TCP server on port 8000. For each connection it writes five to nine random bytes,
 * prints them, and reads and prints one chunk of input as signed byte values before closing.
 */
package github.alexozekoski.http.test;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

public class Teste2 {
	public static void main(String[] args) throws MalformedURLException, UnknownHostException, UnsupportedEncodingException, IOException {

		ServerSocket s = new ServerSocket(8000);
		while (true) {
			System.out.println("con");
			Socket so = s.accept();
			so.getOutputStream().write(ramdon());
			InputStream in = so.getInputStream();
			byte[] buffer = new byte[1024];
			int r;
			// One read of at most 1024 bytes; the socket is then closed and the loop accepts the
			// next connection.
			r = in.read(buffer);
			if (r > 0) {
				System.out.println("recive");
				print(buffer, r);
			}
			so.close();
		}

	}

	public static void print(byte[] a, int s) {
		for (int i = 0; i < s; i++) {
			System.out.print("[" + a[i] + "] ");
		}
		System.out.println("");
	}

	public static byte[] ramdon() {
		// Math.random() is in [0,1), so the length is 5 plus 0 to 4.99 truncated, giving 5 to 9
		// bytes.
		byte[] a = new byte[(int) (5 + Math.random() * 5)];
		for (int i = 0; i < a.length; i++) {
			// Each byte is 0 to 14; for example, 0.99 * 15 = 14.85 truncates to 14.
			a[i] = (byte) (Math.random() * 15);
		}
		System.out.println("send");
		print(a, a.length);
		return a;
	}

}
