/*
 * Exercises a Server end to end over real sockets. Before each test, a Server starts on a free
 * port in a daemon thread. Each Client connects, sends a name and reads back the name it was
 * given. Tests send lines and wait for broadcast frames holding the expected text, covering login,
 * chat, help, whispers, renaming and logoff.
 */
import static org.junit.Assert.*;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Before;
import org.junit.Test;

public class ServerTest {
	int port;
	class Client {
		Socket s; DataInputStream in; DataOutputStream out; String name;
		Client(String n) throws Exception {
			// The server starts asynchronously, so refused connections are retried every 50 ms,
			// and the ConnectException is rethrown after about a hundred tries.
			for(int i=0;s==null;i++)try{s=new Socket("localhost",port);}catch(java.net.ConnectException e){if(i>100)throw e;Thread.sleep(50);}
			// A missing message fails the test after ten seconds instead of hanging it.
			s.setSoTimeout(10000);
			in=new DataInputStream(s.getInputStream()); out=new DataOutputStream(s.getOutputStream());
			out.writeUTF(n); name=in.readUTF();
		}
		String await(String text) throws Exception {
			// Frames without the text are skipped, but each one must still carry the "2353\f"
			// prefix.
			while(true){String m=in.readUTF(); assertTrue(m.startsWith("2353\f")); if(m.contains(text))return m;}
		}
		void send(String m) throws Exception {out.writeUTF(m);}
	}
	@Before public void start() throws Exception {
		// Port 0 makes the system pick a free port, which is released before the Server binds it.
		ServerSocket free=new ServerSocket(0); port=free.getLocalPort(); free.close();
		Thread t=new Thread(()->{try{new Server(port);}catch(Exception e){throw new RuntimeException(e);}});
		t.setDaemon(true); t.start();
	}
	@Test public void logIn() throws Exception {
		Client a=new Client("ann");
		Socket quiet=new Socket("localhost",port); // sends no name, and must not keep others out
		Client b=new Client("ann");
		assertEquals("ann",a.name); assertEquals("ann_1",b.name);
		assertTrue(a.await("ann_1 has logged in.").endsWith("\n\n2 users online"));
		assertTrue(b.await("Welcome to the Learn Telekinesis Training chat room!").contains("ann_1\n"));
	}
	@Test public void chat() throws Exception {
		Client a=new Client("ann"), b=new Client("bob");
		a.send("hello all");
		assertTrue(b.await("hello all").startsWith("2353\fann: hello all\f"));
	}
	@Test public void help() throws Exception {
		Client a=new Client("ann");
		for(String c:new String[]{"/help","/nonsense","/whisper bob","/name"})
			{a.send(c); assertTrue(a.await("Commands:").contains("/whisper NAME MESSAGE"));}
	}
	@Test public void whisper() throws Exception {
		Client a=new Client("ann"), b=new Client("bob"), c=new Client("cat");
		a.send("/whisper bob meet at noon");
		assertTrue(b.await("whispers").startsWith("2353\fann whispers: meet at noon\f"));
		assertTrue(a.await("To bob").startsWith("2353\fTo bob: meet at noon\f"));
		a.send("/whisper zed hi");
		a.await("zed is not online.");
		a.send("done");
		// Cat must reach ann's later chat line without seeing any whisper frame, which shows
		// whispers reach only their target.
		for(String m;!(m=c.await("")).contains("ann: done");)assertFalse(m.contains("whispers"));
	}
	@Test public void changeName() throws Exception {
		Client a=new Client("ann"), b=new Client("bob");
		b.send("/name rob");
		String m=a.await("bob is now known as rob");
		// The online list must show rob, either first after the separator or on its own line, and
		// no bob entry.
		assertTrue(m.contains("\frob\n")||m.contains("\nrob\n")); assertFalse(m.contains("bob\n"));
	}
	@Test public void logOff() throws Exception {
		Client a=new Client("ann"), b=new Client("bob");
		a.await("bob has logged in.");
		b.s.close();
		// Once bob's socket closes, the list holds only ann.
		assertTrue(a.await("bob has logged off.").endsWith("\fann\n\n1 users online"));
	}
}
