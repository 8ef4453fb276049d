/*
 * Helpers shared by both test classes: write a site file, find a free port, start and stop a
 * window, press a button on the event thread, answer a file dialog by typing, and poll a
 * condition. It also sends raw bytes to the server and splits the reply into status, headers and
 * body.
 */
import java.awt.Button;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.KeyboardFocusManager;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

/**
 * What the tests share: a window started on a site, a button press, a file dialog answered from
 * the keyboard, and a plain HTTP client.
 */
class Prueba
{
  static File escribir(File carpeta,String nombre,byte[] datos) throws IOException
  {
    File f=new File(carpeta,nombre);
    try(FileOutputStream fo=new FileOutputStream(f))
    {
      fo.write(datos);
    }
    return f;
  }

  static int puertoLibre() throws IOException
  {
    // Port 0 lets the system pick a port; the socket is closed again before returning so the
    // window can bind that port.
    try(ServerSocket s=new ServerSocket(0))
    {
      return s.getLocalPort();
    }
  }

  /** The window, with the page in its field and a free port, after Iniciar. */
  static Perweb arrancar(File pagina) throws Exception
  {
    return arrancar(pagina,puertoLibre());
  }

  static Perweb arrancar(File pagina,int puerto) throws Exception
  {
    Perweb p=new Perweb();
    p.tpini.setText(pagina.getPath());
    p.tpuerto.setText(""+puerto);
    p.iniciarWeb();
    // Iniciar's result shows up in p.ss later, so the start is polled.
    esperar(() -> p.ss!=null);
    return p;
  }

  static void parar(Perweb p)
  {
    p.hiloActivo=false;
    p.cerrarSsocket();
    p.dispose();
  }

  static boolean cerrado(int puerto) throws IOException
  {
    // Only a refused connection counts as closed; any other IOException goes to the caller.
    try
    {
      new Socket("127.0.0.1",puerto).close();
      return false;
    }
    catch(ConnectException e)
    {
      return true;
    }
  }

  static void pulsar(Button b) throws Exception
  {
    // Runs every action listener on the event thread and waits for them, with the button label as
    // the action command.
    EventQueue.invokeAndWait(() ->
    {
      for(ActionListener al: b.getActionListeners())
      {
        al.actionPerformed(new ActionEvent(b,ActionEvent.ACTION_PERFORMED,b.getLabel()));
      }
    });
  }

  /** Presses the button, then types the text into the file dialog it opens and presses Enter. */
  static void elegirArchivo(Button b,String texto) throws Exception
  {
    // The press runs on its own thread, so this thread can go on typing while the press is still
    // running.
    Thread t=new Thread(() ->
    {
      try
      {
        pulsar(b);
      }
      catch(Exception e)
      {}
    });
    t.start();
    esperar(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow() instanceof FileDialog);
    Robot r=new Robot();
    r.setAutoDelay(10);
    for(char c: (texto+"\n").toCharArray())
    {
      // Only '/', '.', digits, lowercase letters and the final Enter can be typed; any other
      // character throws when its turn comes, so the keys before it have already been sent.
      int k=c=='/'?KeyEvent.VK_SLASH:c=='.'?KeyEvent.VK_PERIOD:c=='\n'?KeyEvent.VK_ENTER:
        c>='0' && c<='9'?KeyEvent.VK_0+c-'0':c>='a' && c<='z'?KeyEvent.VK_A+c-'a':-1;
      if(k<0)
      {
        throw new IllegalArgumentException("No se puede teclear "+c+" en "+texto);
      }
      r.keyPress(k);
      r.keyRelease(k);
    }
    // Waits at most 10 s for the press to finish.
    t.join(10000);
  }

  static void esperar(Callable<Boolean> condicion) throws Exception
  {
    // Up to 100 tries, 100 ms apart, which is about 10 s; on timeout it returns quietly and the
    // caller's assertion reports the failure.
    for(int i=0;i<100 && !condicion.call();i++)
    {
      Thread.sleep(100);
    }
  }

  static Respuesta pedir(int puerto,String peticion) throws IOException
  {
    return pedir(puerto,peticion.getBytes(StandardCharsets.ISO_8859_1));
  }

  static Respuesta pedir(int puerto,byte[] peticion) throws IOException
  {
    // Reads until the server closes the connection, and fails if a single read waits 10 s.
    try(Socket s=new Socket("127.0.0.1",puerto))
    {
      s.setSoTimeout(10000);
      s.getOutputStream().write(peticion);
      s.getOutputStream().flush();
      InputStream in=s.getInputStream();
      return new Respuesta(in.readAllBytes());
    }
  }

  static class Respuesta
  {
    String estado,cabeceras;
    byte[] cuerpo;

    Respuesta(byte[] todo)
    {
      // ISO-8859-1 maps each byte to one char and back, so the body keeps its exact bytes.
      String s=new String(todo,StandardCharsets.ISO_8859_1);
      int fin=s.indexOf("\r\n\r\n");
      // The headers keep their last CR LF; with no blank line, the whole reply is headers and the
      // body is empty. For example, "HTTP/1.0 200 OK\r\nA: b\r\n\r\nxy" gives estado "HTTP/1.0 200
      // OK", cabecera("A") "b" and cuerpo "xy".
      cabeceras=fin<0?s:s.substring(0,fin+2);
      // With no CR LF at all, indexOf gives -1, so Math.max makes estado empty.
      estado=cabeceras.substring(0,Math.max(0,cabeceras.indexOf("\r\n")));
      cuerpo=fin<0?new byte[0]:s.substring(fin+4).getBytes(StandardCharsets.ISO_8859_1);
    }

    String cabecera(String nombre)
    {
      for(String l: cabeceras.split("\r\n"))
      {
        // A case-sensitive match on "Name: "; the first match wins, and null is returned if none
        // matches.
        if(l.startsWith(nombre+": "))
        {
          return l.substring(nombre.length()+2);
        }
      }
      return null;
    }

    String texto()
    {
      return new String(cuerpo,StandardCharsets.UTF_8);
    }
  }
}
