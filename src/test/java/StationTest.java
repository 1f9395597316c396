/*
 * Tests KnockKnockStation against a server played by the test on a loopback ServerSocket. connect
 * runs the station's Connect on another thread, accepts its socket and sends the server's first
 * line. The test then reads and writes protocol lines through in and out. The cases are the
 * handshake, a solve job from file download through computation to result upload, a job whose
 * download fails, and several refusals. After each test, the station is disconnected and the
 * server socket closed.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CompletableFuture;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import rs.ac.bg.etf.kdp.math.Connector;
import rs.ac.bg.etf.kdp.math.Equations;

// The test plays the job server on a loopback port.
class StationTest
{
	@TempDir File dir;
	ServerSocket server;
	/**
	 * Characteristics "3", characteristics toward other stations "2", and free port "0", which the
	 * handshake replaces with a real port.
	 */
	KnockKnockStation station = new KnockKnockStation(new JTextArea(), new JTextField("3"), new JTextField("2"), new JLabel(),
			new JTable(), new JTextField("0"), new JLabel());
	Connector connector = new Connector();
	CompletableFuture<String> answer;
	BufferedReader in;
	PrintWriter out;

	// the station's Connect, as the window calls it; returns once the server has taken the connection
	void connect(String first) throws Exception
	{
		server = new ServerSocket(0);
		// Connect blocks until the handshake ends, so it runs apart from the test thread. answer
		// holds its result, or the exception text if it throws.
		answer = CompletableFuture.supplyAsync(() -> {
			try { return station.Connect("localhost", server.getLocalPort(), dir, new Equations(), connector); }
			catch (Exception e) { return e.toString(); }
		});
		Socket s = server.accept();
		// A read timeout makes a protocol mismatch fail the test instead of hanging it.
		s.setSoTimeout(10000);
		in = new BufferedReader(new InputStreamReader(s.getInputStream()));
		out = new PrintWriter(s.getOutputStream(), true);
		out.println(first);
	}

	void send(String... lines) { for (String l : lines) out.println(l); }

	// a file as the server uploads it: name, size, the content as it is, "Uploaded"
	void upload(String name, String content) { out.print(name + "\n" + content.length() + "\n" + content); send("Uploaded"); }

	@AfterEach
	void close() throws Exception
	{
		station.Disconnect();
		server.close();
	}

	@Test
	void connectSendsTypeCharacteristicsAndAFreePort() throws Exception
	{
		connect("Posalji tip konekcije");
		assertEquals("Tip konekcije stanica", in.readLine());
		// 7 is the identification the server assigns, checked on the station at the end.
		send("7");
		assertEquals("3", in.readLine());
		assertEquals("2", in.readLine());
		String port = in.readLine();
		// The station sent a real port rather than 0 and wrote it back into its free-port field.
		assertTrue(Integer.parseInt(port) > 0);
		assertEquals(port, station.FreePortTextField.getText());
		assertEquals("CONNECTED", answer.get());
		assertEquals(7, station.Identification);
	}

	@Test
	void solveJobIsDownloadedComputedAndUploaded() throws Exception
	{
		List<Boolean> onEventThread = new CopyOnWriteArrayList<>();
		// Records, for each table change, whether it ran on the event dispatch thread. The end of
		// the test requires at least one change and all of them on that thread.
		station.TabelaKonekcijaModel.addTableModelListener(e -> onEventThread.add(SwingUtilities.isEventDispatchThread()));
		connectSendsTypeCharacteristicsAndAFreePort();
		station.start();
		send("Poslacu posao");
		assertEquals("Posalji posao", in.readLine());
		// Job 5, operation solve, three names with the last (x.txt) being the result, then two
		// uploaded files.
		send("5", "solve", "3", "A.txt", "b.txt", "x.txt", "2");
		upload("A.txt", "4 1\n2 3\n");
		assertEquals("Downloaded", in.readLine());
		upload("b.txt", "6 8\n");
		assertEquals("Downloaded", in.readLine());
		// No other stations, then the end of the job.
		send("0", "Poslat posao");
		assertEquals("Primljen posao", in.readLine());
		assertTrue(new File(dir, "5/A.txt").isFile());

		String line = "";
		// Each "Pozdrav" is answered either by status and id pairs ended by "Pozdrav", where any
		// id must be 5, or by "Done" followed by the upload. The loop polls up to 100 times, 50 ms
		// apart, until it sees "Done".
		for (int i = 0; i < 100 && !line.equals("Done"); i++)
		{
			send("Pozdrav");
			while (!(line = in.readLine()).equals("Pozdrav") && !line.equals("Done"))
				assertEquals("5", in.readLine());
			Thread.sleep(50);
		}
		assertEquals("Done", line);
		assertEquals("5", in.readLine());
		assertEquals("x.txt", in.readLine());
		// The upload is a length in characters followed by exactly that many characters.
		char[] content = new char[Integer.parseInt(in.readLine())];
		in.read(content);
		assertEquals("Uploaded", in.readLine());
		send("Downloaded");
		String[] x = new String(content).trim().split("\\s+");
		// x = [1,2], since 4*1+1*2=6 and 2*1+3*2=8.
		assertEquals(1.0, Double.parseDouble(x[0]), 1e-9);
		assertEquals(2.0, Double.parseDouble(x[1]), 1e-9);

		send("Pozdrav");
		assertEquals("Pozdrav", in.readLine());
		// The server's "Disconnect" must end the station thread within 5 s.
		send("Disconnect");
		station.join(5000);
		assertFalse(station.isAlive());
		assertFalse(onEventThread.isEmpty());
		assertFalse(onEventThread.contains(false));
	}

	@Test
	void jobWhoseFileFailedToDownloadIsNotStartedAndIsReportedAsFail() throws Exception
	{
		connectSendsTypeCharacteristicsAndAFreePort();
		station.start();
		send("Poslacu posao");
		assertEquals("Posalji posao", in.readLine());
		send("6", "solve", "3", "A.txt", "b.txt", "x.txt", "1");
		// Sends all 8 announced characters. The next line is "Greska" instead of "Uploaded", so
		// the download of A.txt fails.
		out.print("A.txt\n8\n4 1\n2 3\n");
		send("Greska", "0", "Poslat posao");
		assertEquals("Primljen posao", in.readLine());
		// Gives the station time to receive the job before the poll.
		Thread.sleep(200);
		send("Pozdrav");
		// The failed job is reported once as "Fail" with its id, and never computed, so no x.txt
		// appears.
		assertEquals("Fail", in.readLine());
		assertEquals("6", in.readLine());
		assertEquals("Pozdrav", in.readLine());
		assertFalse(new File(dir, "6/x.txt").exists());
	}

	@Test
	void refusesWrongServerNonNumericPortEscapingFileNamesAndStationsWithoutCharacteristics() throws Exception
	{
		// A first line other than the expected request ends Connect with "Error".
		connect("Zdravo");
		assertEquals("Error", answer.get());
		station.FreePortTextField.setText("abc");
		// A non-numeric free port also gives "Error".
		assertEquals("Error", station.Connect("localhost", server.getLocalPort(), dir, new Equations(), connector));

		// A name that climbs out of the folder is refused, and nothing is written outside dir.
		String result = station.NetworkDownloadFile(new PrintWriter(new StringWriter()), new BufferedReader(new StringReader("3\nabc\nUploaded\n")),
				dir, "../x.txt", new JTextArea());
		assertTrue(result.startsWith("Error downloading"));
		assertFalse(new File(dir.getParentFile(), "x.txt").exists());

		try (ServerSocket zero = new ServerSocket(0); ServerSocket two = new ServerSocket(0))
		{
			// Rows of host, port and characteristics. The peer with 0 is skipped, so only the one
			// with 2 ends up in the connector that Connect was given.
			station.KonekcijeSaOstalimStanicama(new String[][] {
				{ "localhost", Integer.toString(zero.getLocalPort()), "0" },
				{ "localhost", Integer.toString(two.getLocalPort()), "2" } });
			assertEquals(List.of("localhost:" + two.getLocalPort()), connector.getConnecttedHostList());
		}
	}
}
