// Stand-in for the messaging server, on loopback: it takes any application key and token, and hands
// each message on a channel to every connection subscribed to it.
package server;

import java.io.*;
import java.net.*;
import java.util.*;

public class MessageServer implements Runnable {
	private final ServerSocket server;
	private final Map<PrintWriter, Set<String>> connections = new HashMap<PrintWriter, Set<String>>();

	public static void main(String[] args) throws IOException {
		new MessageServer(Integer.parseInt(args[0]));
	}

	public MessageServer(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread(this).start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public synchronized void close() throws IOException {
		server.close();
		for (PrintWriter out : connections.keySet()) {
			out.close();
		}
	}

	/** Takes a connection, leaves the next one to a new thread, and serves this one until it ends. */
	public void run() {
		PrintWriter out = null;
		try {
			Socket socket = server.accept();
			new Thread(this).start();
			out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"), true);
			synchronized (this) {
				connections.put(out, new HashSet<String>());
			}
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			for (String line; (line = in.readLine()) != null && !line.equals("disconnect");) {
				receive(out, line.split(" ", 3));
			}
		} catch (IOException e) {
			// closed
		}
		synchronized (this) {
			if (connections.remove(out) != null) {
				out.close();
			}
		}
	}

	private synchronized void receive(PrintWriter out, String[] line) {
		if (line[0].equals("connect")) {
			out.println("connected " + UUID.randomUUID());
		} else if (line[0].equals("subscribe")) {
			connections.get(out).add(line[1]);
			out.println("subscribed " + line[1]);
		} else if (line[0].equals("unsubscribe")) {
			connections.get(out).remove(line[1]);
			out.println("unsubscribed " + line[1]);
		} else if (line[0].equals("send")) {
			for (PrintWriter connection : connections.keySet()) {
				if (connections.get(connection).contains(line[1])) {
					connection.println("message " + line[1] + " " + line[2]);
				}
			}
		}
	}
}
