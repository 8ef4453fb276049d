/*
 * Shows a modeless red dialog with the given message in a read-only text area. Constructing it is
 * enough, because the constructor sizes and shows it; closing the window disposes it.
 */
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ErrorGuardar extends Dialog
{
  static final long serialVersionUID = 0;

  TextArea ta=null;

  public ErrorGuardar(Frame ventana,String titulo,String texto)
  {
    super(ventana,titulo,false);
    setBackground(Color.red);
    setForeground(Color.white);
    setLocation(80,150);

    ta=new TextArea(11,60);
    ta.setEditable(false);
    add("Center",ta);

    addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        dispose();
      }
    });

    ta.setText(texto);
    // No size is set, so pack sizes the dialog to fit the 11-row, 60-column area.
    pack();
    setVisible(true);
  }
}
