/*
 * Refreshes a one-column Swing table about every three seconds with the Connector's connection
 * state, followed by its connected host addresses. The thread starts itself in the constructor and
 * loops until running is cleared.
 */
import java.util.List;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import rs.ac.bg.etf.kdp.math.Connector;

class UpdateTable extends Thread{
  JTable tabela;
  DefaultTableModel model;
  boolean running=true;
  JTextArea StatusTextArea;
  Connector connector;
  
  public void run() {
    while (running) 
    {
      try
      {
        if (connector!=null)
        {
          List adrese=connector.getConnecttedHostList();
          boolean connected=connector.isConnected();
          // invokeAndWait applies the rows on the Swing event thread and blocks until they are in,
          // so each refresh fully replaces the previous rows.
          SwingUtilities.invokeAndWait(() -> {          // model tabele se menja samo u niti Swing-a
          model.setNumRows(0);
          if(connected){
          Object[] red={"Connected"}; model.addRow(red);
          }
          else {Object[] red={"Not Connected"}; model.addRow(red); }
          if(adrese!=null)
          {
            for (int i=0; i<adrese.size(); i++)
            {
              String adresa=(String)adrese.get(i);
              Object[] red={adresa}; model.addRow(red);
            }
          }
          });
        }
       }
       catch(Exception exception){  StatusTextArea.append("\r\nUpdate table Exception: "+exception.getMessage()); }  
       try
       {
         // The timed wait sets the refresh period; running is checked only between cycles.
         synchronized(this) { wait(3000); }
       } catch(Exception exception1) {  StatusTextArea.append("\r\nSanica: greska u osvezavanju tabele "+exception1.getMessage()); }
    }
  }
   
  public UpdateTable(JTable table,DefaultTableModel tableModel, JTextArea statusArea, Connector c)
   { 
     tabela=table; 
     connector=c; 
     StatusTextArea=statusArea; 
     model=tableModel; 
     this.start();
   }
}
