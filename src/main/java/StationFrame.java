/*
 * Builds the station window: a grid of fields for the server host and port, the station's
 * characteristics, its characteristics toward other stations and a free port, with Connect and
 * Disconnect buttons, a status area and a table. Connect hands these components to a new
 * KnockKnockStation, so the station can read and update them. It then connects that station to the
 * server, passing the current working directory as the folder for its files along with the
 * window's Equations and Connector. The station thread is started only when the answer is
 * "CONNECTED", and Disconnect forwards to the current station and shows its reply.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import rs.ac.bg.etf.kdp.math.Connector;
import rs.ac.bg.etf.kdp.math.Equations;

// Glavni prozor stanice: pokrece KnockKnockStation u tekucem direktorijumu
public class StationFrame extends JFrame
    {
    public JTextField HostTextField=new JTextField("localhost");
    public JTextField PortTextField=new JTextField("4444");
    public JTextField KarakteristikeTextField=new JTextField("1");
    public JTextField KarakteristikeKaOstalimStanicama=new JTextField("1");
    public JTextField FreePortTextField=new JTextField("0");
    public JLabel LabelKonekcija=new JLabel(" ");
    public JLabel LabelPosao=new JLabel(" ");
    public JTable Tabela=new JTable();
    public JTextArea StatusTextArea=new JTextArea(20,50);
    /**
     * Created once per window and passed to every station that Connect builds, so a reconnect
     * reuses the same Equations and Connector.
     */
    Equations equations=new Equations();
    Connector connector=new Connector();
    /**
     * Null until the first Connect; each accepted Connect replaces it with a fresh station.
     */
    KnockKnockStation stanica;

    public StationFrame()
        {
          super("Stanica");
          // Zero rows lets the grid grow as needed with two columns, so each pair of adds below
          // forms one label and field row.
          JPanel polja=new JPanel(new GridLayout(0,2));
          polja.add(new JLabel("Server"));                                  polja.add(HostTextField);
          polja.add(new JLabel("Port servera"));                            polja.add(PortTextField);
          polja.add(new JLabel("Karakteristike"));                          polja.add(KarakteristikeTextField);
          polja.add(new JLabel("Karakteristike ka ostalim stanicama"));    polja.add(KarakteristikeKaOstalimStanicama);
          polja.add(new JLabel("Slobodni port (0 = bilo koji)"));           polja.add(FreePortTextField);
          JButton connect=new JButton("Connect"), disconnect=new JButton("Disconnect");
          connect.addActionListener(e -> Connect());
          disconnect.addActionListener(e -> Disconnect());
          polja.add(connect);                                                polja.add(disconnect);
          polja.add(LabelKonekcija);                                         polja.add(LabelPosao);
          JScrollPane tabela=new JScrollPane(Tabela);
          tabela.setPreferredSize(new Dimension(200,300));
          add(polja,BorderLayout.NORTH);
          add(new JScrollPane(StatusTextArea),BorderLayout.CENTER);
          add(tabela,BorderLayout.EAST);
          setDefaultCloseOperation(EXIT_ON_CLOSE);
          pack();
        }

    public void Connect()
        {
          // Ignores Connect while the current station thread is running. A station that has
          // finished, or was never started because its Connect did not answer "CONNECTED", is not
          // alive and gets replaced.
          if (stanica!=null && stanica.isAlive()) return;
          try
          {
            stanica=new KnockKnockStation(StatusTextArea,KarakteristikeTextField,KarakteristikeKaOstalimStanicama,LabelKonekcija,Tabela,FreePortTextField,LabelPosao);
            // A non-numeric port makes parseInt throw, and the catch below shows "Error" instead
            // of a connection result.
            String result=stanica.Connect(HostTextField.getText(),Integer.parseInt(PortTextField.getText()),new File(System.getProperty("user.dir")),equations,connector);
            LabelKonekcija.setText(result);
            // On any other result, such as "Error", the station stays unstarted, so the next
            // Connect builds a new one.
            if (result.equals("CONNECTED")) stanica.start();
          }
          catch(Exception e) { LabelKonekcija.setText("Error"); StatusTextArea.append("\r\nStanica: Greska pri konekciji "+e.getMessage()); }
        }

    public void Disconnect()
        {
          // Does nothing before the first Connect; after that, it shows whatever the station's
          // Disconnect returns.
          if (stanica!=null) LabelKonekcija.setText(stanica.Disconnect());
        }

    public static void main(String[] args)
        {
          // The window is built and shown on the event dispatch thread, as Swing requires.
          SwingUtilities.invokeLater(() -> new StationFrame().setVisible(true));
        }
    }
