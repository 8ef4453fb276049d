/*
 * Wraps one text area and one status label behind synchronized methods, so calls on the same
 * instance from different threads run one at a time.
 */
import java.awt.Label;
import java.awt.TextArea;

class AreaLog
{
TextArea t=null;
Label lestado=null;
  public AreaLog(TextArea tt,Label l)
  {
    t=tt;
    lestado=l;
  }

  public synchronized void anadirDatos(String slinea)
  {   t.append(slinea+"\r\n");
  }
  public synchronized void verDatos(String slinea)
  {   t.setText(slinea+"\r\n");
  }
  public synchronized void setTexto(String slinea)
  {   lestado.setText(slinea);
  }
}
