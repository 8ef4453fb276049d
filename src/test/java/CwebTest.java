/*
 * Checks the HTTP replies of one window, started once for the whole class on a temporary site
 * folder. Each test sends raw request bytes over a socket through Prueba.pedir and reads the reply
 * back. The window, its port and the site are static and shared by every test, so a test that
 * depends on a checkbox (Server, Recibir archivos) sets that checkbox itself instead of relying on
 * test order. The files written before Iniciar cover the default page, content types,
 * percent-encoded names, byte ranges, PHP output, uploads and paths that leave the site.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The requests an HTTP client makes to the server that the window starts on a site folder.
 */
public class CwebTest
{
  /**
   * ClassRule gives one folder for the whole class, which is removed after the class finishes.
   */
  @ClassRule
  public static TemporaryFolder tmp=new TemporaryFolder();

  static File sitio;
  static Perweb p;
  static int puerto;
  static byte[] inicio="<html><body>inicio</body></html>\n".getBytes(StandardCharsets.UTF_8);
  static byte[] envio="<html><form enctype=\"multipart/form-data\" method=\"post\"></form></html>\n".getBytes(StandardCharsets.UTF_8);

  @BeforeClass
  public static void arrancar() throws Exception
  {
    sitio=tmp.newFolder("sitio").getCanonicalFile();
    // Written beside the site, not inside it: the 404 test asks for /../secreto.txt and expects it
    // not to be served.
    Prueba.escribir(sitio.getParentFile(),"secreto.txt","fuera del sitio".getBytes());
    Prueba.escribir(sitio,"estilo.css","body{color:red}".getBytes());
    Prueba.escribir(sitio,"a b.txt","con blanco".getBytes());
    // The name is encoded in UTF-8, so the request asks for it as %C3%B1.
    Prueba.escribir(sitio,"año.txt","con eñe".getBytes(StandardCharsets.UTF_8));
    // Ten bytes, so the byte offsets in the range test map straight to digits.
    Prueba.escribir(sitio,"numeros.txt","0123456789".getBytes());
    Prueba.escribir(sitio,"envio.htm",envio);
    Prueba.escribir(sitio,"suma.php","<?php echo \"Año ñandú: \", 2+3, \"\\n\"; ?>".getBytes(StandardCharsets.UTF_8));
    p=Prueba.arrancar(Prueba.escribir(sitio,"index.htm",inicio));
    // Read only after arrancar has waited for p.ss to be set.
    puerto=p.ss.getLocalPort();
  }

  @AfterClass
  public static void parar()
  {
    Prueba.parar(p);
  }

  @Test
  public void getDaLaPaginaPorDefectoYLosArchivosDelSitio() throws Exception
  {
    // A 1.1 request still gets a 1.0 status line here, and Content-Length must equal the page's
    // byte count.
    Prueba.Respuesta r=Prueba.pedir(puerto,"GET / HTTP/1.1\r\nHost: x\r\n\r\n");
    assertEquals("HTTP/1.0 200 OK",r.estado);
    assertEquals("text/html",r.cabecera("Content-Type"));
    assertEquals(""+inicio.length,r.cabecera("Content-Length"));
    assertArrayEquals(inicio,r.cuerpo);

    // The request line carries an absolute URI instead of a path, and the same file must come
    // back.
    r=Prueba.pedir(puerto,"GET http://127.0.0.1:"+puerto+"/estilo.css HTTP/1.1\r\n\r\n");
    assertEquals("HTTP/1.0 200 OK",r.estado);
    assertEquals("text/css",r.cabecera("Content-Type"));
    assertEquals("body{color:red}",r.texto());

    assertEquals("con blanco",Prueba.pedir(puerto,"GET /a%20b.txt HTTP/1.0\r\n\r\n").texto());
    assertEquals("con eñe",Prueba.pedir(puerto,"GET /a%C3%B1o.txt HTTP/1.0\r\n\r\n").texto());
  }

  @Test
  public void laCasillaServerDecideLaCabeceraServer() throws Exception
  {
    // Toggled on the live window, and each request is made after the change; the checkbox is left
    // on.
    p.cservidor.setState(false);
    assertNull(Prueba.pedir(puerto,"GET / HTTP/1.0\r\n\r\n").cabecera("Server"));
    p.cservidor.setState(true);
    assertNotNull(Prueba.pedir(puerto,"GET / HTTP/1.0\r\n\r\n").cabecera("Server"));
  }

  @Test
  public void getDeUnArchivoQueFaltaODeFueraDelSitioDa404() throws Exception
  {
    // A missing file and a path that climbs out of the site with ".." must both give the same 404
    // page; the path is part of the failure message.
    for(String ruta: new String[]{"/no-esta.htm","/../secreto.txt"})
    {
      Prueba.Respuesta r=Prueba.pedir(puerto,"GET "+ruta+" HTTP/1.0\r\n\r\n");
      assertEquals(ruta,"HTTP/1.0 404 Not Found",r.estado);
      assertTrue(r.texto().contains("HTTP 404 No encontrado"));
      assertEquals(""+r.cuerpo.length,r.cabecera("Content-Length"));
    }
  }

  @Test
  public void rangoDaLosBytesDesdeNYMasAllaDelFinal416() throws Exception
  {
    // An open-ended range from byte 4 of the 10-byte file: the last byte is 9, the length is
    // 10-4=6 and the body is "456789". Here the status line says HTTP/1.1.
    Prueba.Respuesta r=Prueba.pedir(puerto,"GET /numeros.txt HTTP/1.1\r\nRange: bytes=4-\r\n\r\n");
    assertEquals("HTTP/1.1 206 Partial content",r.estado);
    assertEquals("bytes 4-9/10",r.cabecera("Content-Range"));
    assertEquals("6",r.cabecera("Content-Length"));
    assertEquals("456789",r.texto());

    // The start, 10, equals the file length, so no byte is left and 416 is expected.
    r=Prueba.pedir(puerto,"GET /numeros.txt HTTP/1.1\r\nRange: bytes=10-\r\n\r\n");
    assertEquals("HTTP/1.1 416 Requested Range Not Satisfiable",r.estado);
  }

  @Test
  public void headDaLasCabecerasDeGetSinCuerpo() throws Exception
  {
    Prueba.Respuesta g=Prueba.pedir(puerto,"GET /estilo.css HTTP/1.0\r\n\r\n");
    Prueba.Respuesta h=Prueba.pedir(puerto,"HEAD /estilo.css HTTP/1.0\r\n\r\n");
    assertEquals(g.estado,h.estado);
    assertEquals(g.cabecera("Content-Length"),h.cabecera("Content-Length"));
    assertEquals(g.cabecera("Content-Type"),h.cabecera("Content-Type"));
    // The reply parser leaves cuerpo empty when nothing follows the blank line.
    assertEquals(0,h.cuerpo.length);
  }

  @Test
  public void paginaPhpDaLaSalidaDePhp() throws Exception
  {
    Prueba.Respuesta r=Prueba.pedir(puerto,"GET /suma.php HTTP/1.0\r\n\r\n");
    assertEquals("HTTP/1.0 200 OK",r.estado);
    assertEquals("text/html",r.cabecera("Content-Type"));
    // Runs the php command on the same file and compares the bytes, so php must be on the PATH for
    // this test.
    Process php=new ProcessBuilder("php",new File(sitio,"suma.php").getPath()).start();
    assertArrayEquals(php.getInputStream().readAllBytes(),r.cuerpo);
    assertEquals("Año ñandú: 5\n",r.texto());
    // The length counts UTF-8 bytes: "Año ñandú: 5\n" has 13 characters but 16 bytes.
    assertEquals(""+r.cuerpo.length,r.cabecera("Content-Length"));
  }

  /**
   * Builds a POST with one file part named archivo, with filename subido.bin. The body is
   * assembled first so that its size can go in Content-Length. Header text is encoded as
   * ISO-8859-1, one byte per character, while contenido is copied byte for byte.
   */
  static byte[] multipart(String linea,byte[] contenido) throws Exception
  {
    ByteArrayOutputStream b=new ByteArrayOutputStream();
    String limite="----limite7d1";
    String cuerpo="--"+limite+"\r\n"
      +"Content-Disposition: form-data; name=\"archivo\"; filename=\"subido.bin\"\r\n"
      +"Content-Type: application/octet-stream\r\n\r\n";
    b.write(cuerpo.getBytes(StandardCharsets.ISO_8859_1));
    b.write(contenido);
    // The closing boundary, followed by "--", ends the multipart body.
    b.write(("\r\n--"+limite+"--\r\n").getBytes(StandardCharsets.ISO_8859_1));
    String cab=linea+"\r\nContent-Type: multipart/form-data; boundary="+limite
      +"\r\nContent-Length: "+b.size()+"\r\n\r\n";
    ByteArrayOutputStream todo=new ByteArrayOutputStream();
    todo.write(cab.getBytes(StandardCharsets.ISO_8859_1));
    todo.write(b.toByteArray());
    return todo.toByteArray();
  }

  @Test
  public void recibirArchivosGuardaElArchivoEnUpload() throws Exception
  {
    p.cupload.setState(true);
    // Holds CR LF and bytes above 0x7f, so the saved file shows that the body was stored byte for
    // byte and not converted as text.
    byte[] contenido={'u','n','o','\r','\n','d','o','s',(byte)0xe9,(byte)0xff,(byte)0x80,'\n'};
    Prueba.Respuesta r=Prueba.pedir(puerto,multipart("POST /envio.htm HTTP/1.1",contenido));
    assertEquals("HTTP/1.0 201 Created",r.estado);
    assertArrayEquals(envio,r.cuerpo);
    File[] subidos=new File(sitio,"upload").listFiles();
    assertEquals(1,subidos.length);
    // The saved name is expected to be the client address, then word characters, then four digits,
    // then the sent file name.
    assertTrue(subidos[0].getName(),subidos[0].getName().matches("127\\.0\\.0\\.1\\w+\\d{4}subido\\.bin"));
    assertArrayEquals(contenido,Files.readAllBytes(subidos[0].toPath()));
    // Deleted so the upload folder keeps nothing from this request; the second POST is checked
    // only by its reply.
    subidos[0].delete();

    // The same upload, with an absolute URI in the request line.
    r=Prueba.pedir(puerto,multipart("POST http://127.0.0.1:"+puerto+"/envio.htm HTTP/1.1",contenido));
    assertEquals("HTTP/1.0 201 Created",r.estado);
    assertArrayEquals(envio,r.cuerpo);
  }

  @Test
  public void peticionesRechazadas() throws Exception
  {
    // With Recibir archivos off, a POST with no body at all is refused with 503.
    p.cupload.setState(false);
    Prueba.Respuesta r=Prueba.pedir(puerto,"POST /envio.htm HTTP/1.0\r\n\r\n");
    assertEquals("HTTP/1.0 503 Service Unavailable",r.estado);
    assertTrue(r.texto().contains("HTTP 503"));
    assertEquals(""+r.cuerpo.length,r.cabecera("Content-Length"));

    r=Prueba.pedir(puerto,"DELETE /index.htm HTTP/1.0\r\n\r\n");
    assertEquals("HTTP/1.0 501 Not Implemented",r.estado);
    assertTrue(r.texto().contains("HTTP 501"));
    assertEquals(""+r.cuerpo.length,r.cabecera("Content-Length"));

    // A request made of only an empty line gets 400.
    r=Prueba.pedir(puerto,"\r\n");
    assertEquals("HTTP/1.0 400 Bad Request",r.estado);
    assertTrue(r.texto().contains("HTTP 400"));
    assertEquals(""+r.cuerpo.length,r.cabecera("Content-Length"));
  }
}
