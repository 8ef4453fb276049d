/*
 * Sends a text area's contents to the lpt1: device on a separate thread. It converts line ends to
 * CRLF and follows the text with a form feed. Nothing is printed when the area is empty or holds a
 * single space. If the device can't be opened it only beeps.
 */
import java.awt.TextArea;
import java.io.FileOutputStream;
import java.io.PrintWriter;

class ImprimirTexto implements Runnable
{
  TextArea ta=null;
  Thread hilo=null;

  FileOutputStream fe=null;
  PrintWriter pe=null;
  String rimpre="";

  public ImprimirTexto(TextArea ta)
  {
    this.ta=ta;
    hilo=new Thread(this);
    hilo.start();
  }

  public void run()
  {
    fimprimir();
  }

  public void fimprimir()
  {
    // Every LF is turned into CRLF before the text goes to the device.
    rimpre=impText(ta.getText());
    try
    {
      fe=new FileOutputStream("lpt1:");
    }
    catch(Exception e)
    {
      System.out.print("\7");
      return;
    }
    pe=new PrintWriter(fe);

    // The test reads the area again rather than rimpre, so its text may differ from what was
    // converted if the area changed in between.
    if(!ta.getText().equals("") && !ta.getText().equals(" "))
    {
      pe.println(rimpre);
      // The form feed, followed by println's line end, ends the page after the text.
      pe.println("\f");
      pe.flush();
    }
    pe.close();
  }

  /**
   * Copies one character at a time, adding \r before each \n; "a\nb" becomes "a\r\nb", and text
   * that already holds "\r\n" ends up with "\r\r\n".
   */
  public String impText(String cad)
  {
    String res="";
    for(int i=0;i<cad.length();i++)
    {
      if(cad.charAt(i)=='\n')
      {
        res+="\r\n";
      }
      else
      {
        res+=cad.charAt(i);
      }
    }
    return res;
  }
}
