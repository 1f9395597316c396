/*
 * Runs Job directly on files in a temporary folder, with no network. inputs writes four input
 * files into job folder "1", and job builds a Job the way the station would. run executes it on
 * the test thread, requires Status "Done" and returns the text of the last named file, the result.
 * The tests check each operation's numbers and how load and library errors are reported.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.StringWriter;
import java.io.BufferedWriter;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JTextArea;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import rs.ac.bg.etf.kdp.math.Equations;

class JobTest
{
	@TempDir File dir;

	@BeforeEach
	void inputs() throws Exception
	{
		File jobDir = new File(dir, "1");
		jobDir.mkdir();
		// A = [[4,1],[2,3]] and b = [6,8]. solve gives [1,2] because 4+2=6 and 2+6=8, and
		// calculate gives A*b = [24+8, 12+24] = [32,36]. The determinant is 12-2=10, the inverse
		// is [[3,-1],[-2,4]]/10, the eigenvalues are 2 and 5 (trace 7, product 10), and LU keeps
		// row 4 1 with multiplier 0.5 and 3-0.5=2.5.
		Files.writeString(new File(jobDir, "A.txt").toPath(), "4 1\n2 3\n");
		Files.writeString(new File(jobDir, "b.txt").toPath(), "6 8\n");
		// Singular (2*2-4=0), so the library fails on it.
		Files.writeString(new File(jobDir, "S.txt").toPath(), "1 2\n2 4\n");
		// A single row of three numbers, which the job refuses to load as the first matrix.
		Files.writeString(new File(jobDir, "N.txt").toPath(), "1 2 3\n");
	}

	// a job as KnockKnockStation sets it up: files in CurrentDir/<Identification>/, the last one is the result
	Job job(String op, String... files)
	{
		Job job = new Job(new JTextArea(), new Equations(), new JLabel());
		job.CurrentDir = dir;
		job.Identification = 1;
		job.Komande = op;
		job.Fajlovi.addAll(Arrays.asList(files));
		return job;
	}

	String run(String op, String... files) throws Exception
	{
		Job job = job(op, files);
		job.run();
		assertEquals("Done", job.Status);
		return Files.readString(new File(new File(dir, "1"), files[files.length - 1]).toPath());
	}

	@ParameterizedTest
	@CsvSource(delimiter = ';', value = {
		"solve; 1 2",
		"calculate; 32 36",
		"getLUDecomposition; 4 1 0.5 2.5",
		"getEigenvalueDecomposition; 2 5",
		"getInverseMatrix; 0.3 -0.1 -0.2 0.4",
		"getMatrixDeterminant; 10" })
	void operationWritesItsResultFile(String op, String expected) throws Exception
	{
		double[] want = Arrays.stream(expected.split(" ")).mapToDouble(Double::parseDouble).toArray();
		double[] got = Arrays.stream(run(op, "A.txt", "b.txt", "r.txt").trim().split("\\s+")).mapToDouble(Double::parseDouble).toArray();
		// Sorted so the check does not depend on the order in which the eigenvalues come back.
		if (op.startsWith("getEigen")) Arrays.sort(got);
		assertArrayEquals(want, got, 1e-9);
	}

	@Test
	void errorsEndInTheResultOrTheAnswer() throws Exception
	{
		// In both error cases, the job still ends "Done". A library error is written into the
		// result file, while a load error makes the result exactly the message that Izracunaj also
		// returns.
		assertTrue(run("solve", "S.txt", "b.txt", "r.txt").contains("Stanica: biblioteka salje gresku"));
		assertEquals("Greska pri ucitavanju prve matrice", run("solve", "N.txt", "b.txt", "r.txt"));
		assertEquals("Greska pri ucitavanju prve matrice", job("solve", "N.txt", "b.txt", "r.txt").Izracunaj(new BufferedWriter(new StringWriter())));
	}
}
