/*
 * Runs a worker station's side of a line-based text protocol with a coordinating server over one
 * socket. Connect puts the station's own listening port and characteristics into the Connector,
 * performs the registration handshake and leaves the socket's reader and writer in fields. run()
 * reads from those fields, so Connect must succeed before the thread is started. run() then loops
 * on server commands until "Disconnect", a failed read or an exception. Received jobs go into
 * JobSendLib, their input files are downloaded into a per-job directory under CurrentDir, and
 * finished results are uploaded back in reply to later "Pozdrav" messages, while peer lists from
 * the server are mirrored into the Connector.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

import rs.ac.bg.etf.kdp.math.Connector;
import rs.ac.bg.etf.kdp.math.Equations;

public class KnockKnockStation extends Thread
    {

    public Socket ClientSocket;
    public PrintWriter out;
    public BufferedReader in;
    /**
     * working keeps run()'s loop going and is cleared when the thread fails; Connected is set only
     * after a full handshake and makes a repeated Connect return at once.
     */
    public boolean working=true,Connected;
    public JLabel LabelPosao;
    public JTextField KarakteristikeTextField;
    public JTextField KarakteristikeKaOstalimStanicama;
    public JTextArea StatusTextArea;
    public int Port, Identification;
    public JTextField FreePortTextField;
    public File CurrentDir;
    /**
     * Each row holds a peer station's address, port and characteristics as strings; rows whose
     * characteristics are "0" are never registered with the Connector.
     */
    public String[][] Paths;
    /**
     * Holds the last line sent or received during Connect; run() uses its own local variable of
     * the same name instead.
     */
    public String result;

    /**
     * Jobs received from the server, in arrival order; a job stays here until a "Done" report for
     * it has been sent.
     */
    public List JobSendLib;
    public JTable Tabela;
    public DefaultTableModel TabelaKonekcijaModel;
    /**
     * Created by run(), and stopped through its running flag only on the failure paths.
     */
    public UpdateTable updateTable;
    Equations equations;
    Connector connector;

    public KnockKnockStation(JTextArea statusArea, JTextField karakteristike, JTextField karakteristikeKaOstalim, JLabel labelKonekcija,
                             JTable tabela, JTextField freePortField,
                             JLabel labelPosao)
        {
            StatusTextArea=statusArea;
            KarakteristikeTextField=karakteristike;
            KarakteristikeKaOstalimStanicama=karakteristikeKaOstalim;
            String[] m={"Adresa"};
            FreePortTextField=freePortField;
            // One-column model with no rows; UpdateTable refills it with the connection status and
            // peer addresses.
            TabelaKonekcijaModel = new DefaultTableModel(m, 0);
            LabelPosao=labelPosao;
            Tabela=tabela;
            Tabela.setModel(TabelaKonekcijaModel);

            Connected=false;           // Nije konektovan za server

            JobSendLib=new LinkedList();    // Poslovi   
        }


    /**
     * Binding to port 0 makes the operating system pick an unused port; the socket is closed
     * before returning, so only the number is handed on.
     */
    public static int findFreePort() throws IOException {

        ServerSocket server = new ServerSocket(0);
        int port=server.getLocalPort();
        server.close();
        return port;

    }


    /**
     * The host and port here are the server's, while the station's own listening port comes from
     * FreePortTextField. Returns "CONNECTED" on success or if already connected, otherwise
     * "Error"; failures after the socket opens go through Disconnect so no stream is left open.
     */
    public String Connect(String host, int port, File CurDir, Equations equations, Connector connector) throws IOException
        {
            if (Connected) { return "CONNECTED"; }
            // Prikljucenje na server CONNECTING
            CurrentDir = CurDir;
            ClientSocket=null;
            out=null;
            in=null;
            this.connector=connector;
            this.equations=equations;
            
            try                         // Port
            {
              // "0" means pick any free port; the chosen number is written back into the field, so
              // a later Connect reuses it instead of picking again.
              if (FreePortTextField.getText().equals("0")) 
              {
                Port=findFreePort();
                FreePortTextField.setText(Integer.toString(Port));
              }
              else 
              {
                Port=Integer.parseInt(FreePortTextField.getText());
              }
              // A parse failure in either field aborts here, before any socket to the server is
              // opened.
              connector.setPort(Port);
              connector.setCharacteristics(Integer.parseInt(KarakteristikeKaOstalimStanicama.getText()));
            }
            catch(Exception exception) { StatusTextArea.append("\r\nStanica: Greska u portu ili karakteristikama "+exception.getMessage()); return "Error"; }
            
            try {

                ClientSocket = new Socket(host, port);                               
                out = new PrintWriter(ClientSocket.getOutputStream(), true);
                in = new BufferedReader(new InputStreamReader(ClientSocket.getInputStream()));

                StatusTextArea.append("\r\n\r\n");
                // readLine gives null if the server closes at once; the equals call below then
                // throws and the generic handler reports it.
                result=in.readLine();
                StatusTextArea.append("\r\nServer: " + result);       

                // Handshake order: server asks for the connection type, station answers, server
                // sends the station id, then the station sends its characteristics, its
                // characteristics toward other stations and its free port, one line each.
                if (result.equals("Posalji tip konekcije"))           //   S: Posalji tip konekcije
                {
                  result="Tip konekcije stanica";
                  out.println(result);                                //   C: Tip konekcije stanica
                  StatusTextArea.append("\r\nClient: " + result);
                  result=in.readLine();                               //   S: Identifikacioni broj je Id
                  StatusTextArea.append("\r\nServer: Identifikacioni broj je " + result);
                  Identification = Integer.parseInt(result);
                  result=KarakteristikeTextField.getText();
                  out.println(result);
                  StatusTextArea.append("\r\nStanica: karakteristike su " + result);
                  result=KarakteristikeKaOstalimStanicama.getText();
                  out.println(result);
                  StatusTextArea.append("\r\nStanica: karakteristike ka ostalim stanicama su " + result);
                  result = Integer.toString(Port);
                  out.println(result);
                  StatusTextArea.append("\r\nStanica: Slobodni port je " + result);
                }
                else 
                {            
                  // Any other greeting ends the attempt without setting Connected.
                  out.close();
                  in.close();
                  ClientSocket.close();
                  Connected=false;
                  return "Error";
                }
            } catch (IOException e1) { StatusTextArea.append("\r\nIOException: "+e1.getMessage()); Disconnect(); return "Error"; }
            catch (Exception e1)    { StatusTextArea.append("\r\nGreska pri konekciji "+"Exception: "+e1.getMessage()); Disconnect(); return "Error"; }
            
            //  CONNECTED
            Connected=true;
            return "CONNECTED";
        }


    /**
     * Clears Connected first and unregisters every peer from the Connector; if closing fails, the
     * exception message is returned instead of "DISCONNECTED".
     */
    public String Disconnect()  
        {
          Connected=false;
          KonekcijeSaOstalimStanicama(null);
          try
          {
            if (out!=null)         {out.close();}
            if (in!=null)          {in.close();}
            if (ClientSocket!=null){ClientSocket.close();}
            return "DISCONNECTED";
          }
          catch(IOException e) { return e.getMessage(); }
        }

    /**
     * Rows match only when all three columns are equal; every row of paths and path itself need at
     * least three non-null entries, otherwise the comparison throws.
     */
    public boolean InString(String[][] paths, String[] path)
      {
       if (paths==null) return false;
       if (path==null) return false;
       for (int i=0; i<paths.length; i++)      // proveravam da li se vec nalaze u listi
       {
         if(paths[i][0].equals(path[0]) && paths[i][1].equals(path[1]) && paths[i][2].equals(path[2]))
           return true;
       }
       return false;
     }   
      
    /**
     * First unregisters every host of the old Paths, then registers each new row, skipping rows
     * whose characteristics are "0"; passing null just clears all peers. Paths is replaced only
     * when every call succeeded, so after an exception such as a non-numeric port the old array
     * stays and the error is only logged.
     */
    public void KonekcijeSaOstalimStanicama(String[][]x) {
      try
      {
        int i;
        if(Paths!=null)
        {
          for (i=0; i<Paths.length; i++)
          {
            if(!Paths[i][2].equals("0"))
              connector.removeHost(Paths[i][0], Integer.parseInt(Paths[i][1]));
          }
        }
        if(x!=null)
        {
          for (i=0; i<x.length; i++)     // Povezivanje sa novim stanicama
          {
            if(!x[i][2].equals("0"))
              connector.addHost(x[i][0], Integer.parseInt(x[i][1]));
          }
        }
        Paths=x;
      }
      catch(Exception exception) {  StatusTextArea.append("\r\nStanica: Greska pri menjanju liste "+exception.getMessage());  }
    }

    @Override
    public void run() 
    {
        // Holds the most recently created or inspected job, so a failure can mark it "Fail".
        Job tempjob=null;
        String InputLine;
        String result;
        
        try {
            // The UpdateTable constructor starts its own thread, so table refreshing begins here.
            updateTable=new UpdateTable(Tabela,TabelaKonekcijaModel,StatusTextArea,connector);
            // Each server message begins with one command line; lines other than the three handled
            // commands are ignored. A closed stream gives null, which throws and ends the loop
            // through the handlers below.
            while (working) 
            {
                            //   // // // Dobavljanje instrukcija od servera // // //
                InputLine = in.readLine();  

                if (InputLine.equalsIgnoreCase("Disconnect")) 
                {
                  StatusTextArea.append("\r\nServer: Disconnect");
                  break; 
                }

                else if (InputLine.equalsIgnoreCase("Pozdrav")) 
                {        //   // // // Pozdrav // // //
                  StatusTextArea.append("\r\n\r\nServer: Pozdrav");
                  // With jobs A "Ready", B with any other status and C "Done", the reply is B's
                  // status and id, then C's "Done", id and result file name plus the upload; C is
                  // removed and no "Pozdrav" follows. With only A listed, just "Pozdrav" is sent.
                  result="notDone";
                  if(JobSendLib==null)
                  {
                     out.println("Pozdrav");
                     StatusTextArea.append("\r\nStation: Pozdrav");
                  }
                  else if(JobSendLib.size()==0)
                  {
                     out.println("Pozdrav");
                     StatusTextArea.append("\r\nStation: Pozdrav");
                  }
                  else
                  {
                    for(int jobIndex=0; jobIndex<JobSendLib.size();jobIndex++)
                    {
                      tempjob=(Job)JobSendLib.get(jobIndex);
                      // Ready jobs are skipped; every other status is reported as two lines,
                      // status then id.
                      if ((tempjob!=null)&&(!tempjob.Status.equalsIgnoreCase("Ready"))) 
                      {
                        out.println(tempjob.Status);
                        out.println(Integer.toString(tempjob.Identification));
                        StatusTextArea.append("\r\nStation:  job "+tempjob.Identification+" "+tempjob.Status);

                        // The result is taken to be the last name in the job's file list, read
                        // from CurrentDir/<job id>.
                        if(tempjob.Status.equals("Done"))
                        {
                          // upload rezultata na server
                          String FileName=(String)tempjob.Fajlovi.get(tempjob.Fajlovi.size()-1);

                          StatusTextArea.append("\r\nStanica: Uploading file "+FileName);
                          out.println(FileName);
                          result=NetworkUploadFile(out,in,new File(CurrentDir,Integer.toString(tempjob.Identification)),FileName,StatusTextArea);
                          StatusTextArea.append("\r\nNetwork: Uploading file result "+result);
                          // A failed upload changes the status, but the job is removed either way
                          // and is not reported again.
                          if (!result.equals("Uploaded")) tempjob.Status="Pogresan upload";
                          // Removing by index is done only because the loop is left straight away;
                          // at most one result is uploaded per "Pozdrav".
                          JobSendLib.remove(jobIndex);                  // Uklanjam tempjob iz liste jer sam upravo poslao rezultat
                          result="Done";
                          break;
                        }
                      }
                    }
                    // "Done" here means a result was just uploaded, which already answers this
                    // greeting.
                    if(!result.equals("Done"))
                    {
                      out.println("Pozdrav");
                      StatusTextArea.append("\r\nStation: Pozdrav");
                    }
                  } 
                }
                
                else if (InputLine.equalsIgnoreCase("Poslacu posao")) 
                {
                  // Transfer order: job id, operation, file-name count and names, download count
                  // and files, peer count and peer triples, then a closing line.
                  out.println("Posalji posao");                  // C: Posalji posao
                  StatusTextArea.append("\r\n\r\nServer: Poslacu posao");
                  StatusTextArea.append("\r\nStation: Posalji posao");

                  InputLine = in.readLine();                    // S: IdentifikacioniBroj
                  StatusTextArea.append("\r\nServer: "+"Identifikacioni broj posla je "+InputLine); // ID
                  // The job directory must exist before the downloads below, which write into
                  // CurrentDir/<id>.
                  new File(CurrentDir,InputLine).mkdir();             //  Pravim novi direktorijuma za posao
                  tempjob=new Job(StatusTextArea,equations,LabelPosao);
                  tempjob.CurrentDir=CurrentDir;
                  // Listed at once, so a job whose downloads fail keeps status "Fail", is never
                  // started, and is reported on every later "Pozdrav".
                  JobSendLib.add(tempjob);
                  tempjob.Identification=Integer.parseInt(InputLine);           // Identifikacioni broj posla

                  InputLine = in.readLine();                    // S: operacija
                  StatusTextArea.append("\r\nServer: "+"Operacija je "+InputLine);
                  tempjob.Komande=InputLine;                             // Operacija

                  InputLine = in.readLine();                    // S: Broj fajlova
                  StatusTextArea.append("\r\nServer: "+"Broj fajlova je "+InputLine);
                  int z=0,r=Integer.parseInt(InputLine);     // r je broj fajlova
                  while (z<(r))
                  {                                           // Primam imena fajlova 
                    InputLine = in.readLine();                // S: fajl
                    StatusTextArea.append("\r\n"+InputLine);
                    tempjob.Fajlovi.add(InputLine);
                    z++;
                  }

                  InputLine = in.readLine();                    // S: Fajlovi za download
                  StatusTextArea.append("\r\nServer: "+"Broj fajlova za download je "+InputLine);
                  r=Integer.parseInt(InputLine);                 // r je broj fajlova za download
                  // The count of files the server sends is kept as FajloviZaUpload.
                  tempjob.FajloviZaUpload=Integer.parseInt(InputLine);
                  z=0;
                  while (z<(r))
                  {
                    InputLine =in.readLine();
                    StatusTextArea.append("\r\nServer: "+"Uploadovanje fajla "+InputLine);   
  ///////-------------------   Network DOWNLOAD FILE // Server Upload fajla  
                    result=NetworkDownloadFile(out,in,new File(CurrentDir,Integer.toString(tempjob.Identification)),InputLine,StatusTextArea);
                    StatusTextArea.append("\r\nNetwork download file: "+result);
                    // A failed download marks the job "Fail", but the loop still handles the
                    // remaining files so the stream stays in step with the server.
                    if (result.equals("Downloaded"));
                    else                        
                    {
                                                                      // LABEL NIJE USPEO      
                      tempjob.Status="Fail";                        // posao se ne pokrece bez svojih fajlova
                    }
                    z++;
                  }
                  // primam adrese ostalih stanica
                  r=Integer.parseInt(in.readLine());                // Broj izvrsnih jedinica u sistemu
                  InputLine=Integer.toString(r);
                  StatusTextArea.append("\r\nServer: "+"Broj adresa radnih stanica je " + InputLine);
                  String[][] PutanjeJobTemp=null;
                  // With a count of zero the array stays null, so the call below unregisters every
                  // current peer.
                  if(r>0) PutanjeJobTemp=new String[r][3];
                  int i=0;
                  // Each peer arrives as three lines: address, port and characteristics.
                  while (i<r)
                  {
                    InputLine=in.readLine();
                    PutanjeJobTemp[i][0]=InputLine; // IP Adresa
                    StatusTextArea.append("\r\n "+InputLine);
                    InputLine=in.readLine();        // Port
                    PutanjeJobTemp[i][1]=InputLine;
                    StatusTextArea.append(" "+InputLine);
                    InputLine=in.readLine();        // Karakteristike
                    PutanjeJobTemp[i][2]=InputLine;
                    StatusTextArea.append(" "+InputLine);
                    i++;
                  }
                  KonekcijeSaOstalimStanicama(PutanjeJobTemp);  // Prekacinjem se na nove stanice

                  InputLine = in.readLine();                  // S: Posao je . . .
                  StatusTextArea.append("\r\nServer: "+InputLine);

                  // The job thread starts only after the server's "Poslat posao" is acknowledged;
                  // any other line leaves the job listed but not started.
                  if (InputLine.equals("Poslat posao"))       // Poslat je posao iz mreze
                  {
                    StatusTextArea.append("\r\nStanica: "+InputLine);
                    out.println("Primljen posao");
                    if (!tempjob.Status.equals("Fail")) tempjob.start();
                  }
                }
            } 
        } // Kraj glavne petlje
        catch (IOException e) { working=false;  if(tempjob!=null) tempjob.Status="Fail"; StatusTextArea.append("\r\nNit Stanice IOException: "+e.getMessage());
                                // Stops the table refresher and unregisters the peers directly,
                                // leaving Paths unchanged.
                                updateTable.running=false; 
                                if(Paths!=null)
                                  for (int i=0; i<Paths.length; i++)
                                  {
                                    if(!Paths[i][2].equals("0"))
                                      connector.removeHost(Paths[i][0], Integer.parseInt(Paths[i][1]));
                                  }   }

        catch (Exception e) { working=false;  if(tempjob!=null) tempjob.Status="Fail";  
                              StatusTextArea.append("\r\nNit Stanice IOException: "+e.getMessage());
                              updateTable.running=false; 
                              if(Paths!=null)
                                for (int i=0; i<Paths.length; i++) 
                                {
                                  if(!Paths[i][2].equals("0"))
                                    connector.removeHost(Paths[i][0], Integer.parseInt(Paths[i][1]));
                                }   }
        
        // Reached after "Disconnect" or after either failure handler; the streams are closed
        // before the socket.
        try {                                                                    // // // Zatvaranje stanice // // //
            if (out!=null) out.close();
            if (in!=null) in.close();
            if (ClientSocket!=null) ClientSocket.close();
            ClientSocket=null;
        } catch (IOException e) { StatusTextArea.append("\r\nIOException: "+e.getMessage()); }
    }

    /**
     * Reads a size line, then that many characters from the same reader used for commands, so
     * nothing already buffered is lost, then expects "Uploaded" and answers "Downloaded". For
     * example, size 5 followed by "helloUploaded" and a line end yields a five-character file,
     * because the readLine after the five characters returns "Uploaded".
     */
    public String NetworkDownloadFile(PrintWriter out,BufferedReader in, File dir, String path, JTextArea StatusTextArea)
      {
       int i=0,s;
       try
        {
          s=Integer.parseInt(in.readLine());
          StatusTextArea.append("\r\nNetwork Download File: "+path+"  size "+Integer.toString(s));
          File file=new File(dir,path);
          // The name comes from the server, so the target is checked to stay inside the job
          // directory before anything is created.
          if (!isInsideDir(dir,file)) throw new IOException("Invalid file name ");
          StatusTextArea.append("\r\n"+file.getAbsolutePath());
          // An existing file is not an error here; the FileWriter below truncates it.
          file.createNewFile();
          FileWriter fileWriter=new FileWriter(file);
          BufferedWriter bufferedWriter=new BufferedWriter(fileWriter);
          char[] b=new char[1];
          while(i<s)
          {
            in.read(b);
            bufferedWriter.write(b);
            i++;
          }
          bufferedWriter.close();
          fileWriter.close();
          if (in.readLine().equals("Uploaded"))
          {
            out.println("Downloaded");
            return "Downloaded";
          }
          else return "Error downloading";
        } catch (IOException e)
               {StatusTextArea.append("\r\nIOException: "+e.getMessage()+path+" downloading");  
                return "Error downloading"+"IOException: "+e.getMessage()+path+"downloading"; }
      }

    /**
     * Counterpart of NetworkDownloadFile: sends the length as a line, the file's characters one at
     * a time, then "Uploaded" directly after them, and returns "Uploaded" only if the peer replies
     * "Downloaded".
     */
    public String NetworkUploadFile(PrintWriter out,BufferedReader in, File dir, String path, JTextArea StatusTextArea)
      {
       int i=0,s; 
       try
        {
         File file=new File(dir,path);
         if (!isInsideDir(dir,file)) throw new IOException("Invalid file name ");
         s=(int)file.length();
         out.println(Integer.toString(s));
         StatusTextArea.append("\r\nNetwork Upload File: "+path+"  size "+Integer.toString(s));
         FileReader fileReader=new FileReader(file);
         char[] b = new char[1];
         while(i<s)
         {
           fileReader.read(b);
           out.write(b);
           i++;
         }
         fileReader.close();
         // With the auto-flushing writer from Connect, println also pushes out the characters
         // written before it.
         out.println("Uploaded");
         if (in.readLine().equals("Downloaded")) return "Uploaded";
         else return "Error uploading";
        } catch (IOException e)
               {StatusTextArea.append("\r\nIOException: "+e.getMessage()+path+" uploading");  
                return "Error UploadingIOException: "+e.getMessage()+path+" uploading"; }

      }

    /**
     * The separator is appended so a sibling with the same prefix fails: with base /jobs/7,
     * /jobs/7/a passes, /jobs/71/a fails, and ../8/a resolves to /jobs/8/a and fails.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException
      {
       String base=dir.getCanonicalPath();
       String target=file.getCanonicalPath();
       if (!base.endsWith(File.separator)) base=base+File.separator;
       return target.startsWith(base);
      }

    }
// Kraj niti Stanice
