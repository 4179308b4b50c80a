/*
 * Runs a blocking chat server. The accept loop reads each client's name, registers a user, stores
 * the client's output stream, passes the socket to a ServerThread and announces the arrival. The
 * users set holds name and socket pairs, and outputStreams maps each socket to its stream; both
 * are updated together. Broadcasts and direct messages join their fields with form feeds and end
 * with the current user list.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class Server {

    private ServerSocket ss;
    /**
     * Keyed by socket so that a connection's stream can be dropped when it disconnects; sendToAll
     * locks this table while it writes.
     */
    private Hashtable outputStreams = new Hashtable();
    /**
     * Copy-on-write set, so each scan below iterates a snapshot and can remove entries mid-loop
     * without a ConcurrentModificationException.
     */
    private Set users = new CopyOnWriteArraySet();

    public Server(int port)
            throws IOException {
        // Never returns normally: listen loops forever and exits only if binding or accepting
        // throws.
        listen(port);
    }

    private void listen(int port) throws IOException {
        ss = new ServerSocket(port);
        System.out.println("Listening on " + ss);
        while (true) {
            Socket s = ss.accept();
            System.out.println("Connection from " + s);
            try {
                s.setSoTimeout(5000); // ms to wait for the name
                DataInputStream din = new DataInputStream(s.getInputStream());
                DataOutputStream dout = new DataOutputStream(s.getOutputStream());
                String name = din.readUTF();
                // Zero turns the timeout off again. Had the name not arrived in time, readUTF
                // would have thrown SocketTimeoutException and the catch below would drop the
                // socket.
                s.setSoTimeout(0);
                user temp = new user(s, name, users);
                // The name may carry a suffix (for example bob_1), and it is echoed back before
                // registration so the client learns the name it actually got.
                dout.writeUTF(temp.toString());
                users.add(temp);
                outputStreams.put(s, dout);
                new ServerThread(this, s);
                // The user is registered first, so the newcomer also receives this broadcast and
                // appears in its user list.
                sendToAll("2353\f" + temp.toString() + " has logged in.");
                sendMessage("\nWelcome to the Learn Telekinesis Training chat room!\nType /help for a list of commands.\n", s);
            } catch (IOException ie) {
                System.out.println(ie);
                removeConnection(s);
            }
        }
    }

    Enumeration getOutputStreams() {
        return outputStreams.elements();
    }

    void sendToAll(String message) {
        synchronized (outputStreams) {
            for (Enumeration e = getOutputStreams(); e.hasMoreElements();) {
                DataOutputStream dout = (DataOutputStream) e.nextElement();            
                try {
                    // A failed write is only logged, and the loop goes on to the next recipient.
                    dout.writeUTF(message + '\f' + userList());
                } catch (IOException ie) {
                    System.out.println(ie);
                }
            }
        }
    }
    
        void sendMessage(String message, Socket s) {
        	try{
                DataOutputStream dout = new DataOutputStream(s.getOutputStream());
                dout.writeUTF("2353\f" + message + '\f' + userList());
        	}catch(IOException ie){System.out.println(ie);}

    }
        
        /**
         * Finds the recipient by exact name. Returns false when no user matches or the write
         * throws, and true once the frame is written.
         */
        boolean whisper(String name, String message){
            try{
        	    Iterator i=users.iterator();
            	user next=null;
            	while(i.hasNext()){
            		next=(user)i.next();
            		if(next.equals(name))break;
            		else next=null;
            	}
            	if(next==null)return false;
                DataOutputStream dout = next.getStream();
                dout.writeUTF("2353\f" + message + '\f' + userList());
                return true;
            }catch(Exception e){return false;}
        }

    void removeConnection(Socket s) {
    	// The user is removed first, so the logged-off broadcast lists only the remaining users.
    	removeuser(s);
        synchronized (outputStreams) {
            System.out.println("Removing connection to " + s);
            outputStreams.remove(s);
            try {
                s.close();
            } catch (IOException ie) {
                System.out.println("Error closing " + s);
                ie.printStackTrace();
            }
        }
    }
    
    void changeName(Socket s, String n){
    	//remove old name
    	try{
        	Iterator i=users.iterator();
        	user next=null;
        	// Built before the old entry is removed, so the caller's own name still counts as
        	// taken: renaming bob to bob yields bob_1.
        	user temp = new user(s, n, users);
        	while(i.hasNext()){
        		next=(user)i.next();
        		if(next.equals(s))break;
        		else next=null;
        		}
        	if(next==null)return;
        	users.remove(next);
        	users.add(temp);
        	sendToAll("2353\f" + next.toString() + " is now known as " + temp.toString());
    	}catch(Exception e){sendMessage("Could not change name due to error, please try again.",s);}
    }

    public static void main(String args[])
            throws Exception {
        int port = 80;
        new Server(port);
    }
    
    void removeuser(Socket s){
		Iterator i = users.iterator();
		while (i.hasNext()) {
			user next = (user) i.next();
			if(next.equals(s)){
				String n=next.toString();
				users.remove(next);
				sendToAll("2353\f" + n + " has logged off.");
				break;
			}

		}	
    }
    
/**
 * With users a and b, the result is a, newline, b, newline, a blank line, then "2 users online".
 */
String userList() {
	Iterator i = this.users.iterator();
    int c=0;
	String users = "";
	while (i.hasNext()) {
		users += i.next() + "\n";
		c++;
	}
	users+="\n"+c+" users online";
	return users;
}

String getName(Socket s){
	Iterator i = users.iterator();
	String name="User not found";
	while(i.hasNext()){
		user u=(user)i.next();
		if(u.equals(s)){
			name=u.toString();
			break;
		}
	}
	return name;
}

}
