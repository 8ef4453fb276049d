import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.io.File;

/**
 * Run by PerwebTest in a JVM of its own, since closing the window ends the program: starts the
 * window on the page and port given, says "iniciado", and closes the window when a line arrives on
 * standard input.
 */
class CerrarVentana
{
  public static void main(String[] args) throws Exception
  {
    Perweb p=Prueba.arrancar(new File(args[0]),Integer.parseInt(args[1]));
    System.out.println("iniciado");
    System.in.read();
    Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new WindowEvent(p,WindowEvent.WINDOW_CLOSING));
    // The sleep keeps main alive, so an exit within the caller's 20 seconds can only come from
    // closing the window.
    Thread.sleep(60000);
  }
}
