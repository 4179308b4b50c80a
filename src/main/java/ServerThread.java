/*
 * Handles one connected chat socket on its own thread. It reads UTF messages in a loop and routes
 * whisper, rename and help commands to the server. Any other text is broadcast with the sender's
 * name, and once reading fails the server drops the connection.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

class ServerThread extends Thread {
	static final String HELP="Commands:\n/help - show this list\n/whisper NAME MESSAGE - send MESSAGE to NAME alone\n/name NEWNAME - change your name to NEWNAME";
	Server server;
	Socket socket;
	public ServerThread(Server server, Socket socket){
		this.server=server;
		this.socket=socket;
		// The fields are set before the thread starts, so run always sees them.
		start();
	}
	@Override
	public void run(){
		try{
			DataInputStream din=new DataInputStream(socket.getInputStream());
			while(true){
				String m=din.readUTF(), t=m.trim();
				// The limit of three keeps the message's inner spaces: "/whisper bob meet at noon"
				// gives "/whisper", "bob", "meet at noon".
				String[] w=t.split(" +",3);
				if(w[0].equals("/whisper")&&w.length==3){
					if(server.whisper(w[1],server.getName(socket)+" whispers: "+w[2]))server.sendMessage("To "+w[1]+": "+w[2],socket);
					else server.sendMessage(w[1]+" is not online.",socket);
				}
				else if(w[0].equals("/name")&&w.length>1)server.changeName(socket,t.substring(5).trim());
				else if(t.startsWith("/"))server.sendMessage(HELP,socket);
				else server.sendToAll("2353\f"+server.getName(socket)+": "+m);
			}
		}catch(IOException ie){}
		finally{server.removeConnection(socket);}
	}
}
