/*
 * Runs one matrix computation for a job as a separate thread. run opens the output file named by
 * the last entry of Fajlovi. Izracunaj then picks the operation from Komande, loads the inputs
 * from the folder CurrentDir/Identification with LoadMatrix and LoadArray, calls Equations and
 * writes the result through the same writer. Progress and errors go to the shared StatusTextArea,
 * and start and end times go to LabelPosao. Komande, Fajlovi, CurrentDir and Identification must
 * be set before start, and Status moves from Ready to Running to Done, or to Fail.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;

import javax.swing.JLabel;
import javax.swing.JTextArea;

import rs.ac.bg.etf.kdp.math.Equations;

class Job extends Thread
{
	public String Komande; // komanda koja se izvrsava npr. SOLVE
	/**
	 * Holds plain file names that are resolved inside the job folder; run may replace the last
	 * entry with greska.txt.
	 */
	public List Fajlovi; // prvi je matrica sistema, drugi je niz za solve/calculate
	// zadnji je za rezultat

	public String Status; // ready, running, done
	public int FajloviZaUpload;
	public int Identification; // naziv foldera posla
	public JTextArea StatusTextArea;
	public File CurrentDir;
	public Equations equations;
	public JLabel LabelPosao;
	/**
	 * Builds a new array of the same component type through reflection and copies min(old, new)
	 * elements, so growing 3 to 5 keeps 3 values and leaves 2 default slots, while shrinking
	 * truncates.
	 */
	public static Object ResizeArray (Object oldArray, int newSize) {
		int oldSize = java.lang.reflect.Array.getLength(oldArray);
		Class elementType = oldArray.getClass().getComponentType();
		Object newArray = java.lang.reflect.Array.newInstance(
				elementType,newSize);
		int preserveLength = Math.min(oldSize,newSize);
		if (preserveLength > 0)
			System.arraycopy (oldArray,0,newArray,0,preserveLength);
		return newArray; 
	}

	/**
	 * Returns a copy one element longer whose last slot holds the type's default value.
	 */
	public Object ArraySizeIncrement(Object oldArray)
	{
		return ResizeArray(oldArray,java.lang.reflect.Array.getLength(oldArray)+1);	
	}


	/**
	 * Reads the file twice, first to count whitespace-separated tokens and then to fill a square
	 * matrix row by row; returns null on an I/O error or a non-square count, while a non-numeric
	 * token throws out to Izracunaj.
	 */
	public Object LoadMatrix(File f)
	{
		Scanner s=null;	
		try
		{	
			// prvo prebroj clanove pa ucitaj
			int i=0;

			s=new Scanner(f);
			while(s.hasNext())
			{
				// Reports progress every million tokens, including once at zero.
				if(i%1000000==0){StatusTextArea.append("\r\nLoading inMatrix " + Integer.toString(i) + " clanova"); }
				i++; s.nextDouble();
			}

			StatusTextArea.append("\r\nBroj clanova matrice je: "+ Integer.toString(i) + " ");
			s.close();

			
			// Nine tokens give j = 3 and pass; ten give j ≈ 3.162 and fail the check; an empty
			// file gives a 0x0 matrix.
			double j=Math.sqrt(i);
			if(j*j!=i) {return null;  } // izracunaj sirinu odnosno visinu matrice

			// A Scanner cannot rewind, so the second pass reopens the file.
			s=new Scanner(f);
			double[][] Matrix1=new double[(int)j][(int)j];
			for(int m=0;m<(int)j;m++)
				for(int n=0;n<(int)j;n++)
					Matrix1[m][n]=s.nextDouble();
			s.close();

			return Matrix1;
		}
		catch(IOException e)
		{
			StatusTextArea.append("\r\nIOException: " + e.getMessage());
			return null;
		} 
		finally { if(s!=null) s.close(); }

	}

	/**
	 * Uses the same two-pass read, so the array length equals the token count exactly; an empty
	 * file gives a length-0 array and null comes only from an I/O error.
	 */
	public Object LoadArray(File f)
	{
		Scanner s=null;
		double[] Matrix=new double[1];
		try
		{	
			// prvo prebroj clanove pa ucitaj
			int i=0;
			s=new Scanner(f);

			while(s.hasNext()) {i++; s.nextDouble();} // ajde da bude size bas tacan
			s.close();

			StatusTextArea.append("\r\nBroj clanova u data je " + Integer.toString(i) + " ");

			s=new Scanner(f);
			Matrix=new double[i];
			for(int j=0;j<i;j++)
				Matrix[j]=s.nextDouble();

			s.close();

			return Matrix;
		}
		catch(IOException e)
		{
			StatusTextArea.append("\r\nIOException: " + e.getMessage());
			return null;
		}
		finally { if(s!=null) s.close(); }
	}

	/**
	 * Wall-clock time as HH:mm:ss, used to stamp the start and end of a library call in
	 * LabelPosao.
	 */
	public String getTime(){
		Calendar c= Calendar.getInstance();
		SimpleDateFormat simple= new SimpleDateFormat("HH:mm:ss");
		String s=simple.format(c.getTime());


		return s;	
	}

	/**
	 * Writes one value per CRLF-terminated line; a null array writes nothing.
	 */
	public void ArrayToString(double[] x, BufferedWriter f2) throws Exception
	{
		if(x==null){return;}
		int j=x.length;

		for(int i=0;i<j;i++)
		{
			f2.write(Double.toString(x[i])+ "\r\n"); 
		}

	}

	/**
	 * Writes each row on its own CRLF line with values separated by spaces, leaving a trailing
	 * space; rows may differ in length.
	 */
	public void MatrixToString(double[][] x, BufferedWriter f2) throws Exception
	{
		if(x==null){return;}
		int j=x.length;
		int k=0;
		for(int i=0;i<j;i++)
		{
			k=x[i].length;
			for(int m=0;m<k;m++)
			{
				f2.write(Double.toString(x[i][m]) + " ");
			}
			f2.write("\r\n");
		}

	}

	/**
	 * Writes a successful result straight into f2 and returns an empty string; on failure it
	 * returns a message instead. Komande is matched ignoring case, and an unknown command writes
	 * nothing and returns an empty string.
	 */
	public String Izracunaj(BufferedWriter f2) throws Exception
	{
		String Rezultat="";

		Status="Running";
		LabelPosao.setText("");
		try
		{
			if(Komande.equalsIgnoreCase("solve"))
			{
				// Inputs live in CurrentDir/<Identification>/<name>, so Identification 7 reads
				// from folder 7.
				double[][] Matrix1=(double[][]) LoadMatrix(new File(new File(CurrentDir,Integer.toString(Identification)),(String)Fajlovi.get(0)));
				if(Matrix1==null){Rezultat= "Greska pri ucitavanju prve matrice"; return Rezultat;}  

				double[] Matrix2=(double[] )LoadArray(new File(new File(CurrentDir,Integer.toString(Identification)),(String)Fajlovi.get(1)));  
				if(Matrix2==null){Rezultat= "Greska pri ucitavanju druge matrice"; return Rezultat;}

				// The label ends up as "Posao solve <start> - <end>", framing only the library
				// call.
				LabelPosao.setText("Posao solve " + getTime());
				double[] Matrix3=equations.solve(Matrix1,Matrix2); //biblioteka
				LabelPosao.setText(LabelPosao.getText() + " - " + getTime());

				if(Matrix3==null){Rezultat= "Greska pri izracunavanju rezultata";return Rezultat;}
				ArrayToString(Matrix3,f2);
			}

			if(Komande.equalsIgnoreCase("calculate"))
			{
				double[][] Matrix1=(double[][]) LoadMatrix(new File(new File(CurrentDir,Integer.toString(Identification)),(String)Fajlovi.get(0)));
				if(Matrix1==null){Rezultat= "Greska pri ucitavanju prve matrice"; return Rezultat;}  

				double[] Matrix2=(double[] )LoadArray(new File(new File(CurrentDir,Integer.toString(Identification)),(String)Fajlovi.get(1)));  
				if(Matrix2==null){ Rezultat="Greska pri ucitavanju druge matrice";  return Rezultat;}

				LabelPosao.setText("Posao calculate " + getTime());
				double[] Matrix3=equations.calculate(Matrix1,Matrix2); //biblioteka
				LabelPosao.setText(LabelPosao.getText() + " - " + getTime());

				if(Matrix3==null){Rezultat= "Greska pri izracunavanju rezultata"; return Rezultat;}
				ArrayToString(Matrix3,f2);
			}


			if(Komande.equalsIgnoreCase("getLUDecomposition"))
			{
				double[][] Matrix1=(double[][]) LoadMatrix(new File(new File(CurrentDir,Integer.toString(Identification)),(String)Fajlovi.get(0)));
				if(Matrix1==null){Rezultat="Greska pri ucitavanju prve matrice"; return Rezultat;}  


				LabelPosao.setText("Posao getLUDecomposition " + getTime());
				double[][] Matrix4=equations.getLUDecomposition(Matrix1); //biblioteka
				LabelPosao.setText(LabelPosao.getText() + " - " + getTime());

				if(Matrix4==null){Rezultat= "Greska pri izracunavanju rezultata"; return Rezultat;}          
				MatrixToString(Matrix4,f2);

			}

			if(Komande.equalsIgnoreCase("getEigenvalueDecomposition"))
			{
				double[][] Matrix1=(double[][]) LoadMatrix(new File(new File(CurrentDir,Integer.toString(Identification)),(String)Fajlovi.get(0)));
				if(Matrix1==null){Rezultat="Greska pri ucitavanju prve matrice"; return Rezultat;}  

				LabelPosao.setText("Posao getEigenvalueDecomposition " + getTime());
				double[] Matrix3=equations.getEigenvalueDecomposition(Matrix1); //biblioteka
				LabelPosao.setText(LabelPosao.getText() + " - " + getTime());

				if(Matrix3==null){Rezultat= "Greska pri izracunavanju rezultata"; return Rezultat;}
				ArrayToString(Matrix3,f2);
			}

			if(Komande.equalsIgnoreCase("getInverseMatrix"))
			{
				double[][] Matrix1=(double[][]) LoadMatrix(new File(new File(CurrentDir,Integer.toString(Identification)),(String)Fajlovi.get(0)));
				if(Matrix1==null){Rezultat="Greska pri ucitavanju prve matrice"; return Rezultat;}  

				LabelPosao.setText("Posao getInverseMatrix " + getTime());
				double[][] Matrix4=equations.getInverseMatrix(Matrix1); //biblioteka
				LabelPosao.setText(LabelPosao.getText() + " - " + getTime());

				if(Matrix4==null){Rezultat= "Greska pri izracunavanju rezultata"; return Rezultat;}

				MatrixToString(Matrix4,f2);

			}

			if(Komande.equalsIgnoreCase("getMatrixDeterminant"))
			{
				double[][] Matrix1=(double[][]) LoadMatrix(new File(new File(CurrentDir,Integer.toString(Identification)),(String)Fajlovi.get(0)));
				if(Matrix1==null){Rezultat="Greska pri ucitavanju prve matrice"; return Rezultat;}  
				else
				{
					LabelPosao.setText("Posao getMatrixDeterminant " + getTime());
					// The result is a primitive, so there is no null check, and it is written
					// without a line break.
					double Matrix3=equations.getMatrixDeterminant(Matrix1); //biblioteka
					LabelPosao.setText(LabelPosao.getText() + " - " + getTime());

					f2.write(Double.toString(Matrix3));
				}
			}
		}

		catch(Exception e)
		{
			// Parse errors, wrong-length file lists and library exceptions all end here, and the
			// message is both displayed and returned.
			StatusTextArea.append("\r\nStanica: biblioteka salje gresku " + e.getMessage());
			Rezultat="\r\nStanica: biblioteka salje gresku " + e.getMessage();
		}

		return Rezultat;
	}

	public void run()
	{

		try{
			// Create the output file before Izracunaj so that the result and any error message go
			// to one file.
			File f=new File(new File(CurrentDir,Integer.toString(Identification)),(String)Fajlovi.get(Fajlovi.size()-1)); //ovo je izlazna matrica za javu
			f.createNewFile();
			FileWriter f1=new FileWriter(f);   
			BufferedWriter f2=new BufferedWriter(f1);

			// Izracunaj runs first and writes its result, then its returned message is appended,
			// so a failed job leaves the error text after any partial output.
			f2.write(Izracunaj(f2));			// greska (ako je ima) ide u fajl rezultata
			f2.close();
			f1.close();			
			Status="Done";

		}

		catch (Exception e)
		{
			try{
				// Reached only when the output file itself cannot be opened or written, or Fajlovi
				// is empty. The error goes to greska.txt and the last Fajlovi entry is set to that
				// name. If even that fails, Status becomes Fail.
				File f=new File(new File(CurrentDir,Integer.toString(Identification)),"greska.txt"); // fajl sa opisom greske
				f.createNewFile();

				FileWriter f1=new FileWriter(f);   
				BufferedWriter f2=new BufferedWriter(f1);

				f2.write("Stanica: Greska " + e.getMessage());
				f2.close();
				f1.close();
				StatusTextArea.append("\r\nException: " + e.getMessage());
				Fajlovi.set(Fajlovi.size()-1, "greska.txt");
				Status="Done";
			}
			catch(Exception e1){ Status="Fail"; StatusTextArea.append("\r\nException: " + e1.getMessage()); }
		} 

	}

	/**
	 * Starts in Ready state with an empty file list; the command, folder and identifier are
	 * assigned afterwards.
	 */
	public Job(JTextArea x,Equations equations,JLabel LabelPosao)
	{
		StatusTextArea=x;
		Fajlovi=new LinkedList();
		Status="Ready";
		this.equations=equations;
		this.LabelPosao=LabelPosao;
	}


}
