// Stand-in for the math library's Connector, which is outside this project and no registry
// serves: the station's links to the other stations over real sockets, with only the members
// the station calls. Spreading the computation over the peers is not rebuilt.
package rs.ac.bg.etf.kdp.math;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Connector
{
	private ServerSocket listener;
	private final List<Socket> accepted = new ArrayList<Socket>();
	private final Map<String, Socket> hosts = new LinkedHashMap<String, Socket>();
	private int characteristics;

	// listens on port for the other stations; a later call replaces the old listener
	public synchronized void setPort(int port) throws IOException
	{
		close(listener);
		final ServerSocket server = new ServerSocket(port);
		listener = server;
		Thread t = new Thread()
		{
			public void run()
			{
				try
				{
					while (true)
					{
						Socket s = server.accept();
						synchronized (Connector.this) { accepted.add(s); }
					}
				}
				catch (IOException e) {}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	public synchronized void setCharacteristics(int characteristics)
	{
		this.characteristics = characteristics;
	}

	public synchronized void addHost(String host, int port) throws IOException
	{
		String key = host + ":" + port;
		if (!hosts.containsKey(key)) hosts.put(key, new Socket(host, port));
	}

	public synchronized void removeHost(String host, int port)
	{
		close(hosts.remove(host + ":" + port));
	}

	// "host:port" of each host connected now
	public synchronized List getConnecttedHostList()
	{
		return new ArrayList<String>(hosts.keySet());
	}

	public synchronized boolean isConnected()
	{
		return listener != null && !listener.isClosed();
	}

	private static void close(java.io.Closeable c)
	{
		try { if (c != null) c.close(); } catch (IOException e) {}
	}
}
