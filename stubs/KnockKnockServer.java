// Stand-in for the job server, which is outside this project: a plain server that speaks the
// station protocol exactly as KnockKnockStation reads and writes it, so that stations can be
// started and used here. Start it in a folder with the input files, then type on its standard
// input "OPERATION FILE... RESULT" (e.g. "solve A.txt b.txt x.txt") or "disconnect".
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class KnockKnockServer
{
	static class Stanica
	{
		int id;
		Socket socket;
		BufferedReader in;
		PrintWriter out;
		String address, port, karakteristikeKaOstalim;
	}

	static final List<Stanica> stanice = new ArrayList<Stanica>();
	static int sledecaStanica = 1, sledeciPosao = 1, naRedu = 0;

	public static void main(String[] args) throws Exception
	{
		final ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
		System.out.println("Server: slusam na portu " + server.getLocalPort());
		Thread prijem = new Thread(() -> { while (true) prihvati(server); });
		prijem.setDaemon(true);
		prijem.start();
		Thread pozdrav = new Thread(() -> {
			while (true)
			{
				try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
				for (Stanica s : stanice()) pozdrav(s);
			}
		});
		pozdrav.setDaemon(true);
		pozdrav.start();

		BufferedReader konzola = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = konzola.readLine()) != null)
		{
			String[] t = line.trim().split("\\s+");
			if (t[0].equalsIgnoreCase("disconnect"))
			{
				for (Stanica s : stanice())
				{
					synchronized (s) { s.out.println("Disconnect"); }
					odjavi(s, "Disconnect");
				}
			}
			else if (t.length >= 3) posalji(t);
			else if (!t[0].isEmpty()) System.out.println("Server: OPERACIJA FAJL... REZULTAT ili disconnect");
		}
	}

	static List<Stanica> stanice()
	{
		synchronized (stanice) { return new ArrayList<Stanica>(stanice); }
	}

	static void odjavi(Stanica s, String razlog)
	{
		synchronized (stanice) { stanice.remove(s); }
		try { s.socket.close(); } catch (IOException e) {}
		System.out.println("Server: stanica " + s.id + " odjavljena (" + razlog + ")");
	}

	static void prihvati(ServerSocket server)
	{
		try
		{
			Stanica s = new Stanica();
			s.socket = server.accept();
			s.in = new BufferedReader(new InputStreamReader(s.socket.getInputStream()));
			s.out = new PrintWriter(s.socket.getOutputStream(), true);
			s.out.println("Posalji tip konekcije");
			String tip = s.in.readLine();
			synchronized (stanice) { s.id = sledecaStanica++; }
			s.out.println(s.id);
			String karakteristike = s.in.readLine();
			s.karakteristikeKaOstalim = s.in.readLine();
			s.port = s.in.readLine();
			s.address = s.socket.getInetAddress().getHostAddress();
			System.out.println("Server: " + tip + " " + s.id + " sa " + s.address + ", karakteristike " + karakteristike
					+ ", ka ostalim " + s.karakteristikeKaOstalim + ", slobodni port " + s.port);
			synchronized (stanice) { stanice.add(s); }
		}
		catch (Exception e) { System.out.println("Server: greska pri prijemu stanice " + e.getMessage()); }
	}

	// "Pozdrav": parovi status i posao do "Pozdrav", ili upload rezultata posle "Done"
	static void pozdrav(Stanica s)
	{
		try
		{
			synchronized (s)
			{
				s.out.println("Pozdrav");
				String status;
				while (!(status = s.in.readLine()).equals("Pozdrav"))
				{
					String id = s.in.readLine();
					System.out.println("Stanica " + s.id + ": posao " + id + " " + status);
					if (status.equals("Done"))
					{
						String name = s.in.readLine();
						char[] c = new char[Integer.parseInt(s.in.readLine())];
						for (int n = 0; n < c.length; )
						{
							int r = s.in.read(c, n, c.length - n);
							if (r < 0) throw new IOException("kraj toka");
							n += r;
						}
						if (s.in.readLine().equals("Uploaded")) s.out.println("Downloaded");
						Path p = Path.of(id + "-" + name);
						Files.writeString(p, new String(c));
						System.out.println("Server: rezultat posla " + id + " u " + p + ":\n" + new String(c));
						break;
					}
				}
			}
		}
		catch (Exception e) { odjavi(s, "greska " + e); }
	}

	// OPERACIJA FAJL... REZULTAT
	static void posalji(String[] t)
	{
		String[] sadrzaj = new String[t.length - 2];
		try
		{
			for (int i = 0; i < sadrzaj.length; i++) sadrzaj[i] = Files.readString(Path.of(t[i + 1]));
		}
		catch (IOException e) { System.out.println("Server: ne mogu da procitam " + e.getMessage()); return; }
		Stanica s;
		List<Stanica> ostale;
		int id;
		synchronized (stanice)
		{
			if (stanice.isEmpty()) { System.out.println("Server: nema stanica"); return; }
			s = stanice.get(naRedu++ % stanice.size());
			ostale = new ArrayList<Stanica>(stanice);
			ostale.remove(s);
			id = sledeciPosao++;
		}
		try
		{
			synchronized (s)
			{
				s.out.println("Poslacu posao");
				ocekuj(s, "Posalji posao");
				s.out.println(id);
				s.out.println(t[0]);
				s.out.println(t.length - 1);
				for (int i = 1; i < t.length; i++) s.out.println(t[i]);
				s.out.println(sadrzaj.length);
				for (int i = 0; i < sadrzaj.length; i++)
				{
					s.out.println(t[i + 1]);
					s.out.println(sadrzaj[i].length());
					s.out.print(sadrzaj[i]);
					s.out.println("Uploaded");
					ocekuj(s, "Downloaded");
				}
				s.out.println(ostale.size());
				for (Stanica o : ostale)
				{
					s.out.println(o.address);
					s.out.println(o.port);
					s.out.println(o.karakteristikeKaOstalim);
				}
				s.out.println("Poslat posao");
				ocekuj(s, "Primljen posao");
			}
			System.out.println("Server: posao " + id + " (" + String.join(" ", t) + ") poslat stanici " + s.id);
		}
		catch (Exception e) { odjavi(s, "greska " + e); }
	}

	static void ocekuj(Stanica s, String expected) throws IOException
	{
		String line = s.in.readLine();
		if (!expected.equals(line)) throw new IOException("ocekivao " + expected + ", stiglo " + line);
	}
}
