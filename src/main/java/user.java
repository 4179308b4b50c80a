/*
 * Pairs a client socket with a display name made unique against the shared user set, and matches
 * users by socket or by name.
 */
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Iterator;
import java.util.Set;

class user {
	Socket s;
	String n;
	public user(Socket socket, String name, Set users){
		this.s=socket;
		boolean nameFound=true;
		String name2=name;
		int count=0;
		// Rescans until a full pass finds no clash, adding a rising counter to the original name:
		// bob gives bob_1, then bob_2.
		while(nameFound){
			nameFound=false;
			Iterator i = users.iterator();
			while (i.hasNext()) {
				user next = (user) i.next();
				if(next.equals(name2)){
					name2=name+"_"+(++count);
					nameFound=true;
				}
			}
			if(nameFound)System.out.println("Name found: Changed to "+name2);
		}
		this.n=name2;
	}
	public boolean equals(Socket socket){if(s.equals(socket))return true; else return false;}
	public boolean equals(String name){if(n.equals(name))return true; else return false;}
	@Override
	public String toString(){return n;}
	public DataOutputStream getStream() throws IOException{return new DataOutputStream(s.getOutputStream());}		
}
