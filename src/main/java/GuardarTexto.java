/*
 * Saves a snapshot of a text area to a file the user picks, on a thread of its own so the caller
 * is not held up by the save dialog. The text is copied in the constructor, so later changes to
 * the area are not saved. If the file can't be created it beeps and shows an ErrorGuardar dialog.
 */
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.TextArea;
import java.io.FileOutputStream;
import java.io.PrintWriter;

class GuardarTexto implements Runnable
{
  Thread hilo=null;

  FileOutputStream fe=null;
  PrintWriter pe=null;
  FileDialog fd=null;
  String sdirectorio="";
  Frame fr=null;
  String texto="";

  public GuardarTexto(Frame f,TextArea ta)
  {
    fr=f;
    texto=ta.getText();
    hilo=new Thread(this);
    hilo.start();
  }

  public void run()
  {
    fguardar();
  }

  public void fguardar()
  {
    fd=new FileDialog(fr,"Guardar en...",FileDialog.SAVE);
    fd.setFile("log.txt");
    fd.setLocation(150,150);
    fd.setVisible(true);

    sdirectorio=fd.getDirectory()+ fd.getFile();               

    // A cancelled dialog gives null for both directory and file, which join into text holding
    // "null", so the save ends here.
    if(sdirectorio.indexOf("null")>=0)
    {
      return;
    }
    try
    {
      fe=new FileOutputStream(sdirectorio);
    }
    catch(Exception e)
    {
      System.out.print("\7");
      new ErrorGuardar(fr,"Error","No puedo crear "+sdirectorio);
      return;
    }
    pe=new PrintWriter(fe);
    pe.println(texto);
    // Closing fe does not empty the PrintWriter's buffer, so flush must come first or the text
    // never reaches the file.
    pe.flush();
    try
    {
      fe.close();
    }
    catch(Exception e)
    {
      System.out.print("\7");
    }
  }
}
