/*
 * Drives a real window through its own jobs. Each test builds a fresh window on a new temporary
 * site holding index.htm. It acts through fields, button presses (Prueba.pulsar) or typed answers
 * to a file dialog (Prueba.elegirArchivo). It then checks the state label lestado, the log area
 * tresul, the files written and the port. @After stops any window the test made. The closing test
 * runs CerrarVentana in a child JVM, because closing the window ends its process.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.Label;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The window's own jobs: its controls, Iniciar and its errors, Stop, the log, Limpiar, help and
 * closing.
 */
public class PerwebTest
{
  /**
   * Rule rather than ClassRule, so each test gets its own folder.
   */
  @Rule
  public TemporaryFolder tmp=new TemporaryFolder();

  File sitio,pagina;
  Perweb p;

  @Before
  public void crearSitio() throws Exception
  {
    // Canonical, so the folder matches the path the window prints in its log area.
    sitio=tmp.newFolder("sitio").getCanonicalFile();
    pagina=Prueba.escribir(sitio,"index.htm","<html>inicio</html>".getBytes());
  }

  @After
  public void cerrar()
  {
    // The closing test runs its window in another process and leaves p null.
    if(p!=null)
    {
      Prueba.parar(p);
    }
  }

  /**
   * Walks the component tree depth first and collects the text of every Button, Checkbox and Label
   * into res, searching nested containers too. Button and label texts are trimmed; checkbox labels
   * are not.
   */
  static void textos(Container c,List<String> res)
  {
    for(Component k: c.getComponents())
    {
      if(k instanceof Button) res.add(((Button)k).getLabel().trim());
      if(k instanceof Checkbox) res.add(((Checkbox)k).getLabel());
      if(k instanceof Label) res.add(((Label)k).getText().trim());
      if(k instanceof Container) textos((Container)k,res);
    }
  }

  @Test
  public void laVentanaMuestraSusControles() throws Exception
  {
    p=new Perweb();
    assertTrue(p.isShowing());
    List<String> t=new ArrayList<String>();
    textos(p,t);
    for(String s: new String[]{"Página por defecto","...","Puerto","Iniciar","Stop","Recibir archivos","Server",
      "Ver peticiones","Limpiar","Guardar Log en...","Cerrar Log","Imprimir","?"})
    {
      assertTrue(s+" en "+t,t.contains(s));
    }
    // The default port text before any change; the log area starts out as exactly the verDirIp
    // text.
    assertEquals("80",p.tpuerto.getText());
    assertTrue(p.tresul.getText().contains("/"));
    assertEquals(p.verDirIp(),p.tresul.getText());
    assertEquals("Elija página por defecto",p.lestado.getText());
  }

  @Test
  public void elegirLaPaginaPorDefecto() throws Exception
  {
    p=new Perweb();
    Prueba.elegirArchivo(p.bscan,pagina.getPath());
    assertEquals(pagina.getPath(),p.tpini.getText());
    // Chosen through the dialog, the root folder is printed with a trailing "/", unlike the line
    // Iniciar writes.
    assertTrue(p.tresul.getText().endsWith("Carpeta raíz del sitio: "+sitio+"/\r\n"));
  }

  @Test
  public void iniciarYStop() throws Exception
  {
    p=Prueba.arrancar(pagina);
    int puerto=p.ss.getLocalPort();
    assertEquals("Perweb iniciado en puerto "+puerto,p.lestado.getText());
    // Iniciar prints the root without the trailing slash.
    assertTrue(p.tresul.getText().contains("Carpeta raíz del sitio: "+sitio+"\r\n"));
    assertEquals("HTTP/1.0 200 OK",Prueba.pedir(puerto,"GET / HTTP/1.0\r\n\r\n").estado);

    Prueba.pulsar(p.bdet);
    assertEquals("Perweb detenido",p.lestado.getText());
    // Stop's label changes at once; the test waits for p.ss to become null before checking that
    // the port refuses connections.
    Prueba.esperar(() -> p.ss==null);
    assertTrue("el puerto "+puerto+" sigue abierto",Prueba.cerrado(puerto));
  }

  @Test
  public void iniciarConDatosIncorrectos() throws Exception
  {
    p=new Perweb();
    // The checks run in this order: no page, a port that is not a number, a port past 65535, and a
    // port already bound. Each case is reached only after the one before it is fixed.
    p.iniciarWeb();
    assertEquals("Elija página por defecto",p.lestado.getText());

    p.tpini.setText(pagina.getPath());
    p.tpuerto.setText("8a");
    p.iniciarWeb();
    assertEquals("Número de puerto incorrecto",p.lestado.getText());

    p.tpuerto.setText("65536");
    p.iniciarWeb();
    assertEquals("El número de puerto debe estar entre 1 y 65535",p.lestado.getText());

    // Keeps a port bound for the whole block, so Iniciar finds it taken. This error shows up
    // later, so the label is polled.
    try(ServerSocket ocupado=new ServerSocket(0))
    {
      String msj="No se puede iniciar Perweb en el puerto "+ocupado.getLocalPort()
        +", puede estar en uso por otro programa";
      p.tpuerto.setText(""+ocupado.getLocalPort());
      p.iniciarWeb();
      Prueba.esperar(() -> p.lestado.getText().equals(msj));
      assertEquals(msj,p.lestado.getText());
    }
  }

  @Test
  public void verPeticionesYLimpiar() throws Exception
  {
    p=Prueba.arrancar(pagina);
    int puerto=p.ss.getLocalPort();
    Prueba.pedir(puerto,"GET /visto HTTP/1.0\r\n\r\n");
    assertTrue(p.tresul.getText().contains("/127.0.0.1 GET /visto HTTP/1.0\r\n"));
    assertEquals("/127.0.0.1 GET /visto HTTP/1.0",p.lestado.getText());

    // With Ver peticiones off, the area stops getting request lines, but lestado still shows the
    // latest one.
    p.cdetalle.setState(false);
    Prueba.pedir(puerto,"GET /oculto HTTP/1.0\r\n\r\n");
    assertFalse(p.tresul.getText().contains("/oculto"));
    assertEquals("/127.0.0.1 GET /oculto HTTP/1.0",p.lestado.getText());

    Prueba.pulsar(p.blimpiar);
    // Limpiar brings the area back to the verDirIp text alone.
    assertEquals(p.verDirIp(),p.tresul.getText());
  }

  @Test
  public void guardarYCerrarElLog() throws Exception
  {
    p=Prueba.arrancar(pagina);
    int puerto=p.ss.getLocalPort();
    File log=new File(tmp.getRoot().getCanonicalFile(),"log.txt");
    // The dialog offers "log.txt": typing the folder in front of it names the file.
    Prueba.elegirArchivo(p.bguardar,log.getParent()+"/");
    assertEquals(log.getPath(),p.archivolog);
    assertTrue(p.tresul.getText().endsWith("Log "+log+"\r\n"));
    Prueba.pedir(puerto,"GET /anotado HTTP/1.0\r\n\r\n");
    // The log file holds only what came after it was opened, with each line ending in CR LF, in
    // UTF-8.
    assertEquals("/127.0.0.1 GET /anotado HTTP/1.0\r\n",
      new String(Files.readAllBytes(log.toPath()),StandardCharsets.UTF_8));

    Prueba.pulsar(p.bcerrar);
    assertTrue(p.tresul.getText().endsWith("Log cerrado "+log+"\r\n"));
    Prueba.pedir(puerto,"GET /sin-anotar HTTP/1.0\r\n\r\n");
    // After Cerrar Log, the second request must not reach the file, so its content stays the same.
    assertEquals("/127.0.0.1 GET /anotado HTTP/1.0\r\n",
      new String(Files.readAllBytes(log.toPath()),StandardCharsets.UTF_8));
  }

  @Test
  public void imprimirEscribeElAreaEnLpt1() throws Exception
  {
    p=new Perweb();
    File lpt1=new File("lpt1:");
    // Removed before the press and again after it, so old output can't satisfy the wait.
    lpt1.delete();
    String texto=p.tresul.getText();
    Prueba.pulsar(p.bimprimir);
    // Printing finishes after the press returns, so the test waits for the closing "\f\n".
    Prueba.esperar(() -> lpt1.exists() && new String(Files.readAllBytes(lpt1.toPath()),StandardCharsets.UTF_8).endsWith("\f\n"));
    // Each "\n" of the area becomes "\r\n", and "\n\f\n" follows; an area "a\nb" gives
    // "a\r\nb\n\f\n".
    assertEquals(texto.replace("\n","\r\n")+"\n\f\n",
      new String(Files.readAllBytes(lpt1.toPath()),StandardCharsets.UTF_8));
    lpt1.delete();
  }

  @Test
  public void ayudaMuestraSuTexto() throws Exception
  {
    p=new Perweb();
    Prueba.pulsar(p.bayuda);
    AyudaPerweb a=null;
    // The help window is found among all windows by its type, and it is disposed at the end
    // because @After stops only the main window.
    for(Window w: Window.getWindows())
    {
      if(w instanceof AyudaPerweb && w.isShowing()) a=(AyudaPerweb)w;
    }
    assertTrue(a.ta.getText().contains("Servidor web http."));
    assertTrue(a.ta.getText().contains("Iniciar: inicia el servidor\n"));
    a.dispose();
  }

  @Test
  public void cerrarLaVentanaDetieneElServidorYTerminaElPrograma() throws Exception
  {
    int puerto=Prueba.puertoLibre();
    // A child JVM started with this JVM's java binary and class path; its error output goes to
    // this process's error output.
    Process pr=new ProcessBuilder(new File(System.getProperty("java.home"),"bin/java").getPath(),
      "-cp",System.getProperty("java.class.path"),"CerrarVentana",pagina.getPath(),""+puerto)
      .redirectError(ProcessBuilder.Redirect.INHERIT).start();
    BufferedReader salida=new BufferedReader(new InputStreamReader(pr.getInputStream()));
    // Reading "iniciado" shows that the child has returned from Prueba.arrancar before the request
    // is sent.
    assertEquals("iniciado",salida.readLine());
    assertEquals("HTTP/1.0 200 OK",Prueba.pedir(puerto,"GET / HTTP/1.0\r\n\r\n").estado);
    // Any line on the child's standard input makes CerrarVentana post WINDOW_CLOSING.
    pr.getOutputStream().write('\n');
    pr.getOutputStream().flush();
    // CerrarVentana sleeps for 60 s after posting, so an exit with code 0 inside 20 s must come
    // from the window closing.
    assertTrue(pr.waitFor(20,java.util.concurrent.TimeUnit.SECONDS));
    assertEquals(0,pr.exitValue());
    assertTrue("el puerto "+puerto+" sigue abierto",Prueba.cerrado(puerto));
  }
}
