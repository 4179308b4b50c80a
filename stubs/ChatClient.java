// Stand-in console client for the chat server: it is not part of the server, only a way to try it by hand.
// Run: java stubs/ChatClient.java HOST PORT NAME. Each line typed is one message; the end of input logs off.
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

public class ChatClient {
	public static void main(String[] args) throws IOException {
		Socket s=new Socket(args[0],Integer.parseInt(args[1]));
		DataInputStream din=new DataInputStream(s.getInputStream());
		DataOutputStream dout=new DataOutputStream(s.getOutputStream());
		dout.writeUTF(args[2]);
		System.out.println("Logged in as "+din.readUTF());
		new Thread(()->{
			try{
				while(true){
					String[] p=din.readUTF().split("\f",3);
					System.out.println(p[1]+"\n  [online: "+p[2].trim().replace("\n\n"," - ").replace("\n",", ")+"]");
				}
			}catch(IOException e){System.out.println("Connection closed.");}
		}).start();
		BufferedReader in=new BufferedReader(new InputStreamReader(System.in));
		for(String line;(line=in.readLine())!=null;)dout.writeUTF(line);
		s.close();
	}
}
