package github.alexozekoski.http.test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

public class HttpPostJsonTest {

    public static void main(String[] args) {
        String serverHost = "localhost"; // Endereço IP ou nome de host do servidor
        int serverPort = 9000; // Porta do servidor
        
        try {
            Socket socket = new Socket(serverHost, serverPort);
            
            OutputStream outputStream = socket.getOutputStream();
            // Body sent as a raw JSON string; keys and values must stay ASCII for the length
            // header to hold.
            String jsonBody = "{ \"key\": \"value\", \"another_key\": \"another_value\" }"; // JSON a ser enviado
            
            // Construa a mensagem HTTP POST manualmente
            String httpRequest = "POST /test HTTP/1.1\r\n" +
					"Host: " + serverHost + "\r\n" +
					"Content-Length: " + jsonBody.length() + "\r\n" +
					"Content-Type: application/json\r\n" +
                   "\r\n";
                   
            byte[] byteArray = httpRequest.getBytes();
            byte[] byteArray2 = jsonBody.getBytes();
            
            // Envie a mensagem HTTP POST para o servidor
            outputStream.write(byteArray, 0, byteArray.length);
            outputStream.flush();
            // Headers and body go out in separate writes with a pause, so the server sees the body
            // arrive after the header block.
            Thread.sleep(100);
            outputStream.write(byteArray2, 0, byteArray2.length);
            outputStream.flush();
            // Leia a resposta do servidor
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                System.out.println(inputLine);
            }
            
            outputStream.close();
            in.close();
            socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
