/*
 * Serves one accepted HTTP connection on its own thread. The constructor stores the socket, the
 * log targets and the GUI checkboxes, derives the served folder and default page from the given
 * file, and starts run(). run() reads the header lines and logs the request line, then dispatches
 * GET to comandoGET, HEAD to comandoHEAD and POST or PUT to comandoPOST, answering other methods
 * with 501 and empty requests with 400. The handlers read the path from the shared request
 * tokenizer, keep the resolved file inside the served folder, choose the content type through
 * enviarCabeceras and copy bytes to the socket. All request state lives in instance fields that
 * run() fills before any handler uses it, so each instance serves exactly one socket.
 */
import java.awt.Checkbox;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Handler for a single connection; the fields below carry request state between run() and the
 * handler methods, so no method here is meant to be called before run() has parsed the headers.
 */
class Cweb implements Runnable{
 /**
  * Buffer size of 32 KiB, used both for the buffered socket output and as the chunk size of each
  * file read.
  */
 final int tambuf=32*1024;
 Socket so=null;
 InputStream is=null;
 OutputStream os=null;
 RandomAccessFile fi=null;
 BufferedOutputStream fo=null;
 BufferedOutputStream bos=null;
 DataInputStream dis=null;
 PrintWriter ps=null;
 /**
  * Request line, taken from the first stored header line.
  */
 String peticion="";
 AreaLog tr=null;
 Thread t=null;
 /**
  * Default page name, served when the request has no path or the path is empty or "/".
  */
 String pagini="";
 /**
  * Served folder, always ending in a separator, so concatenation and the prefix checks both work
  * on a directory boundary.
  */
 String carpeta="";
 /**
  * Tokenizer over the request line; run() takes the method token, and the handlers continue from
  * the path token.
  */
 StringTokenizer pet=null;
 String comando="";
 String fichero="";
 String ficherob="";
 byte datos[];
 /**
  * Byte count returned by the last file read in the copy loops; -1 ends them.
  */
 int nc;
 File f=null;
 /**
  * Token count of the request line; 1 means only a method was sent, so the default page is used.
  */
 int nelem;
 int tamano;
 /**
  * File length, later reduced to the number of bytes actually sent; it becomes the Content-Length.
  */
 long tam;
 /**
  * Set on I/O failures; in comandoPOST it decides whether the partial upload is deleted and a 400
  * is returned.
  */
 boolean error;
 URL purl=null;
 Checkbox cdet=null;
 Checkbox cupl=null;
 /**
  * Header lines, with the request line at index 0; hacerCabeceras stores at most 100 of the 300
  * slots.
  */
 String cabec[];
 int numCabeceras;
 int ncb;
 String cupload="";
 PrintWriter pe=null;
 /**
  * Indexed by Calendar.DAY_OF_WEEK minus one, so Sunday (1) maps to "Sun".
  */
 String dia[]={"Sun","Mon","Tue","Wed","Thu","Fri","Sat"};
 Fecha fec=null;
 Checkbox cser=null;
/**
 * Starts the worker thread as its last step, so every field run() reads is assigned before
 * t.start().
 */
public Cweb(Socket so, AreaLog tr, 
                       File f,
                       Checkbox cdet,
                       Checkbox cupl,
                       PrintWriter pe,
                       Fecha fec,
                       Checkbox cser){
 this.so=so;
 this.tr=tr;
 this.f=f;
 this.cdet=cdet;
 this.cupl=cupl;
 this.pe=pe;
 this.fec=fec;
 this.cser=cser;
 cabec=new String[300];
 // With a file at "/srv/www/index.htm", carpeta becomes "/srv/www/" and pagini "index.htm".
 carpeta=this.f.getParent();
 if(!carpeta.endsWith("\\") && !carpeta.endsWith("/"))
   carpeta+=File.separator;
 pagini=this.f.getName();
 nc=0;
 t=new Thread(this);
 // Priority 3 is below Thread.NORM_PRIORITY (5), so connection threads yield to normal-priority
 // ones.
 t.setPriority(3);
 t.start();
}
public void run(){
 try{
  // A 3-second read timeout makes a silent client's readLine throw instead of blocking forever;
  // hacerCabeceras treats that as the end of the headers.
  so.setSoTimeout(3000);
 }catch(SocketException le){}
 try{
  is=so.getInputStream();
  os=so.getOutputStream();
 }catch(IOException e){return;}
 dis=new DataInputStream(new BufferedInputStream(is));
 ps=new PrintWriter(os);
 // Zero lines means the first line was empty, or the stream ended or timed out before any line
 // arrived.
 numCabeceras=hacerCabeceras(dis,cabec); 
 if(numCabeceras==0){
   ps.print("HTTP/1.0 400 Bad Request\r\n");
   enviarFecha();
   mensajeError400();
   return;
 }
 // Each call removes only the first line whose name matches and returns the reduced count.
 numCabeceras=borrarCab(cabec,numCabeceras,"Connection:");
 numCabeceras=borrarCab(cabec,numCabeceras,"Proxy-Connection:");
 peticion=cabec[0];
 if(peticion==null){
   ps.print("HTTP/1.0 400 Bad Request\r\n");
   enviarFecha();
   mensajeError400();
   return;
 }
 // The detail checkbox adds each request to the log area, pe mirrors it to a log writer when one
 // was given, and setTexto always shows the latest request.
 if(cdet.getState())
  tr.anadirDatos(so.getInetAddress().toString()+" "+peticion);  
 if(pe!=null){
  pe.print(so.getInetAddress().toString()+" "+peticion+"\r\n");
  pe.flush();
 }
 tr.setTexto(so.getInetAddress().toString()+" "+peticion);
 pet=new StringTokenizer(peticion);
 // "GET /a.htm HTTP/1.1" gives three tokens; only the method is required here.
 nelem=pet.countTokens();
 if(nelem<1){ 
   ps.print("HTTP/1.0 400 Bad Request\r\n");
   enviarFecha();
   mensajeError400();
   return;
 }
 comando=pet.nextToken();
 // Methods are matched case-insensitively; POST and PUT share the upload handler.
 if(comando.equalsIgnoreCase("GET"))
   comandoGET();
 else
  if(comando.equalsIgnoreCase("POST") ||
     comando.equalsIgnoreCase("PUT")){
   // Uploads are accepted only while the upload checkbox is ticked; otherwise a 503 is sent and
   // the body is left unread.
   if(cupl.getState())
  	comandoPOST(so.getInetAddress().getHostAddress(),fec);
   else{
	ps.print("HTTP/1.0 503 Service Unavailable\r\n");
	enviarFecha();
	mensajeError503();
   }
  }else{
   if(comando.equalsIgnoreCase("HEAD"))
    comandoHEAD();
   else{
    ps.print("HTTP/1.0 501 Not Implemented\r\n");
    enviarFecha();
    mensajeError501();
   }
 }
 // Error paths also close the socket inside mensajeError400, 404 and 503, so this close can run a
 // second time; cerrarSoc ignores any exception from that.
 cerrarSoc();
}
/**
 * Reads lines until a blank line, the end of the stream, a read error (including the socket
 * timeout) or 100 stored lines, and returns how many were stored; past the limit, the remaining
 * header lines stay unread in the stream.
 */
public int hacerCabeceras(DataInputStream dis,
                           String cabec[]){
 String linea="";
 int cnt=0;
 boolean fin=false;
 while(cnt<100 && (!fin)){
  try{
   // DataInputStream.readLine turns each byte into one char and strips the CR LF terminator.
   linea=dis.readLine();
  }catch(IOException e){fin=true;}
  if(linea==null)
   fin=true;
  else
   if(linea.length()==0)
    fin=true;
   else
    cabec[cnt++]=linea;
 }
 return cnt;
}
/**
 * Rebuilds the header block from the first numCabeceras lines, each ended by CR LF, plus a closing
 * blank line; cabec[0] is always included, so the count must be at least 1.
 */
public String construyeCab(String cabec[],int numCabeceras){
 StringBuffer sb=new StringBuffer(cabec[0]+"\r\n");
 for(int i=1;i<numCabeceras;i++)
 	sb.append(cabec[i]+"\r\n");
 return sb.toString()+"\r\n";
}
/**
 * Finds the first of ncb lines whose first whitespace token equals prefijo, ignoring case (the
 * prefix includes the colon, as in "Range:"), and returns only the next token, or "" when no line
 * matches. For "Range: bytes=100-" the result is "bytes=100-".
 */
public String devolverCab(String cabec[],int ncb,String prefijo){
 StringTokenizer st;
 String prefij="";
 String dato="";
 boolean fin=false;
 int i=0;
 while(i<ncb && (!fin)){
  st=new StringTokenizer(cabec[i]);
  if(st==null)
   fin=true;
  else{
   prefij=st.nextToken();
   if(prefij.equalsIgnoreCase(prefijo)){
    dato=st.nextToken();  
    fin=true;
   }else
    i=i+1;
  }
 }
 return dato;
}
/**
 * Removes the first line whose name token matches prefijo by shifting the later lines down one
 * slot, and returns ncb-1 if one was removed, else ncb. For ["GET / HTTP/1.0","Host:
 * a","Connection: close","Accept: x"] with ncb 4, the array becomes [...,"Host: a","Accept:
 * x","Accept: x"] and 3 is returned; the stale last slot lies beyond the count.
 */
public int borrarCab(String cabec[],int ncb,String prefijo){
 StringTokenizer st;
 String prefij="";
 String dato="";
 boolean fin=false;
 int i=0;
 while(i<ncb && (!fin)){
  st=new StringTokenizer(cabec[i]);
  if(st==null)
   fin=true;
  else{
   prefij=st.nextToken();
   if(prefij.equalsIgnoreCase(prefijo)){
    for(int j=i+1;j<ncb;j++)
     cabec[j-1]=cabec[j];
    fin=true;
   }else
    i=i+1;
  }
 }
 if(i==ncb) return ncb;
 else return ncb-1;
}
/**
 * Resolves the requested file, applies a single byte range if one is requested, and streams the
 * file or, for .php files, the interpreter's output.
 */
public void  comandoGET(){
 String seguir="";
 String f="";
 String cab="";
 int sw=0;
 long dp=0;
 int dpi=-1;
 String dpas="";
 String ofi="";
 String rango="";
 int ci=0;
 String carch="";
 String phpf="";
 // dp is the first byte to send: with "bytes=100-" it becomes 100, with "bytes=100-200" it is
 // still 100 because the end value is not used, and with "bytes=-500" or a value without a hyphen
 // it becomes -1, which the suffix step or the 416 branch handles later.
 rango=devolverCab(cabec,numCabeceras,"Range:");
 ci=rango.indexOf("bytes=");
 if(ci>=0){
  rango=rango.substring(ci+6,rango.length());
  int guion=rango.indexOf("-");
  if(guion>=0){
   dpas=rango.substring(0,guion);
   if(dpas==null || dpas.equals("")) dp=-1;
   else{
    try{
     dp=Long.parseLong(dpas);
    }catch(NumberFormatException nfe){dp=-1;}
   }
  }else{
   dp=-1;
  }
 }  
 // With only the method on the request line, the default page is served.
 if(nelem==1){
  ficherob=carpeta+pagini;
 }else{ 
  // Path tokens are joined with single spaces until a token containing "HTTP/" or the end of the
  // line, so "GET /my file.htm HTTP/1.1" yields "/my file.htm".
  fichero=pet.nextToken();
  sw=0;
  while(sw==0){
   seguir=pet.hasMoreTokens()?pet.nextToken():null;
   if(seguir==null || seguir.indexOf("HTTP/")>=0) sw=1;
   else fichero=fichero+" "+seguir;
  }  
  if(fichero.indexOf("://")>0){
   try{purl=new URL(fichero);
    fichero=purl.getFile();
   }catch(MalformedURLException mue){}
   catch(Exception e){}
  }
  // The first character, normally the leading slash, is dropped before appending: "/docs/a.htm"
  // becomes carpeta+"docs/a.htm".
  if(fichero.equals("/") || fichero.equals("") || fichero==null)
   ficherob=carpeta+pagini;
  else ficherob=carpeta+fichero.substring(1,fichero.length());
 }
 // Normalized with Varios.cambiarBarra, the same normalization both sides of each prefix
 // comparison get.
 ficherob=Varios.cambiarBarra(ficherob);
 try{
  // The canonical path resolves ".." segments, so a path like "/../x" lands outside carpeta and
  // fails the prefix test with a 404.
  File of=new File(ficherob);
  ofi=of.getCanonicalPath();
 }catch(Exception e){
  ps.print("HTTP/1.0 404 Not Found\r\n");
  enviarFecha();
  mensajeError404();
  return;
 }
 if(!Varios.cambiarBarra(ofi).startsWith(Varios.cambiarBarra(carpeta))){
  ps.print("HTTP/1.0 404 Not Found\r\n");
  enviarFecha();
  mensajeError404();
  return;
 } 
 // Three attempts to open the file, each starting from the same undecoded path: as sent, decoded
 // by cambiarCaracteres, then decoded by cambiarCaracteresff; a 404 is sent only after all three
 // fail.
 String ficheroOriginal=ficherob;
 try{
  fi=new RandomAccessFile(ficherob,"r");
 }catch(Exception e){
  ficherob=cambiarCaracteres(ficheroOriginal);
  try{
   fi=new RandomAccessFile(ficherob,"r");
  }catch(Exception ee){
   ficherob=cambiarCaracteresff(ficheroOriginal);
   try{
    fi=new RandomAccessFile(ficherob,"r");
   }catch(Exception eee){
    ps.print("HTTP/1.0 404 Not Found\r\n");
    enviarFecha();
    mensajeError404();
    return;
   }
  }
 }
 // Decoding can produce ".." segments that were still encoded during the first prefix test, so
 // containment is checked again on the path actually opened.
 if(!dentroDeCarpeta(ficherob)){
  try{
   fi.close();
  }catch(IOException e){}
  ps.print("HTTP/1.0 404 Not Found\r\n");
  enviarFecha();
  mensajeError404();
  return;
 }
 tam=(new File(ficherob)).length();
 String extension=Varios.fExtension(ficherob);
 // For .php files the interpreter's output is sent as HTML with status 200, any Range header is
 // not applied, and empty output (including a failed launch) becomes a 404.
 if(extension.equalsIgnoreCase("php")){
  String pagHTMLsinPHP=paginaPHP(ficherob);
  // The string length equals the byte count because ISO-8859-1 writes each char as one byte.
  tam=pagHTMLsinPHP.length();
  if(tam==0){
   ps.print("HTTP/1.0 404 Not Found\r\n");
   enviarFecha();
   mensajeError404();
   return;
  }
  extension="htm";
  ps.print("HTTP/1.0 200 OK\r\n");
  enviarCabeceras(tam,extension);
  ps.flush();
  bos=new BufferedOutputStream(os,tambuf);
  error=false;
  // paginaPHP built the string one char per input byte, so encoding as ISO-8859-1 gives back the
  // interpreter's original bytes.
  datos=pagHTMLsinPHP.getBytes(StandardCharsets.ISO_8859_1);
  try{
   bos.write(datos);
  }catch(IOException ioe){error=true;}
  try{
   bos.flush();
  }catch(IOException ioe){}
  try{
   fi.close();
  }catch(IOException e){}
  return;
 }
 // Suffix range: with a 1000-byte file, "bytes=-300" sets dp to 700 so bytes 700 to 999 are sent;
 // a request for more than the file length is clamped to start at 0, and a non-numeric value
 // leaves dp at -1, which leads to a 416.
 if(ci>=0 && rango.startsWith("-")){ //bytes=-N: los N ultimos bytes
  try{
   dp=Math.max(0,tam-Long.parseLong(rango.substring(1)));
  }catch(NumberFormatException nfe){}
 }
 // No Range header gives 200 with the whole file; a start inside the file gives 206, and otherwise
 // 416 is sent with no body. With a 1000-byte file and dp 100, the header reads "bytes
 // 100-999/1000" and 900 bytes are announced. An empty file with any range gets 416.
 if(ci<0){
  ps.print("HTTP/1.0 200 OK\r\n");
 }else if(dp>=0 && dp<tam){
  ps.print("HTTP/1.1 206 Partial content\r\n"); //Parcial
  ps.print("Content-Range: bytes "+dp+"-"+(tam-1)+"/"+tam+"\r\n");
  tam=tam-dp;
 }else{
  ps.print("HTTP/1.1 416 Requested Range Not Satisfiable\r\n");
  ps.print("Content-Range: bytes */"+tam+"\r\n");
  // Moving dp to the end makes the first read return -1, so the copy loop sends nothing, matching
  // the zero Content-Length.
  dp=tam;
  tam=0;
 }	 
 enviarCabeceras(tam,extension);
 // The headers go through the PrintWriter and the body through a separate buffered stream on the
 // same socket, so the writer must be flushed first or the headers could follow the body.
 ps.flush();
 tamano=tambuf;
 try{
  // If seek fails, reading starts at offset 0.
  fi.seek(dp);
 }catch(Exception e){} 
 bos=new BufferedOutputStream(os,tambuf);
 datos=new byte[tamano];
 error=false;
 try{
  // Copies chunks of up to 32 KiB until read returns -1; a write failure sets error but reading
  // continues to the end of the file.
  nc=fi.read(datos,0,tamano);
 }catch(IOException ioe){error=true;}
 while(nc>0){
  try{
   bos.write(datos,0,nc);
  }catch(IOException ioe){error=true;}
  try{
   nc=fi.read(datos,0,tamano);
  }catch(IOException ioe){error=true;}
 }
 try{
  bos.flush();
 }catch(IOException ioe){}
 try{
  fi.close();
 }catch(IOException e){}
}
/**
 * Runs "php <path>", reads its standard output line by line and returns it with every line ended
 * by "\n"; if the launch or a read throws, the text gathered so far is returned, which is "" when
 * the launch itself failed.
 */
public String paginaPHP(String direccion){
 Runtime rt=Runtime.getRuntime();
 Process p=null;
 int res=0;
 String tex="";
 String sinal="";
 String ruta="";
 InputStream in=null;
 DataInputStream dis=null;
 StringBuffer html=new StringBuffer(4*1024);
 try{
  p=rt.exec(new String[]{"php",direccion});
  in=p.getInputStream();
  dis=new DataInputStream(in);
  // Each byte becomes one char with a zero high byte, which the ISO-8859-1 encoding in comandoGET
  // relies on.
  tex=dis.readLine();
  while(tex!=null){
   sinal=tex.toLowerCase();
   html.append(tex+"\n");
   tex=dis.readLine();
  }
  in.close();
 }catch(Exception e){res=1;}
 return html.toString();
}
/**
 * Resolves the path and range exactly as comandoGET does and sends only the status line and
 * headers; .php files are not run here, so they report the script's file length and PHP content
 * type.
 */
public void comandoHEAD(){
 String seguir="";
 String f="";
 String cab="";
 int sw=0;
 long dp=0;
 int dpi=-1;
 String dpas="";
 String ofi="";
 String rango="";
 int ci=0;
 String carch="";
 // Same range parsing as comandoGET: dp takes the start value, and -1 marks an empty or missing
 // start.
 rango=devolverCab(cabec,numCabeceras,"Range:");
 ci=rango.indexOf("bytes=");
 if(ci>=0){
  rango=rango.substring(ci+6,rango.length());
  int guion=rango.indexOf("-");
  if(guion>=0){
   dpas=rango.substring(0,guion);
   if(dpas==null || dpas.equals("")) dp=-1;
    else{
     try{
      dp=Long.parseLong(dpas);
     }catch(NumberFormatException nfe){dp=-1;}
    }
   }else{
    dp=-1;
  }
 } 
 if(nelem==1){
  ficherob=carpeta+pagini;
 }else{   
  fichero=pet.nextToken();
  sw=0;
  while(sw==0){
   seguir=pet.hasMoreTokens()?pet.nextToken():null;
   if(seguir==null || seguir.indexOf("HTTP/")>=0) sw=1;
   else fichero=fichero+" "+seguir;
  } 
  if(fichero.indexOf("://")>0){
   try{purl=new URL(fichero);
    fichero=purl.getFile();
   }catch(MalformedURLException mue){}
   catch(Exception e){}
  }
  if(fichero.equals("/") || fichero.equals("") || fichero==null) 
   ficherob=carpeta+pagini;
  else ficherob=carpeta+fichero.substring(1,fichero.length());
 }
 // The same normalization, canonical prefix test and three opening attempts as comandoGET protect
 // HEAD from reaching files outside carpeta.
 ficherob=Varios.cambiarBarra(ficherob);
 try{
  File of=new File(ficherob);
  ofi=of.getCanonicalPath();
 }catch(Exception e){
  ps.print("HTTP/1.0 404 Not Found\r\n");
  enviarFecha();
  mensajeError404();
  return;
 }
 if(!Varios.cambiarBarra(ofi).startsWith(Varios.cambiarBarra(carpeta))){
  ps.print("HTTP/1.0 404 Not Found\r\n");
  enviarFecha();
  mensajeError404();
  return;
 } 
 String ficheroOriginal=ficherob;
 try{
  fi=new RandomAccessFile(ficherob,"r");
 }catch(Exception e){
  ficherob=cambiarCaracteres(ficherob);
  try{
   fi=new RandomAccessFile(ficherob,"r");
  }catch(Exception ee){
   ficherob=cambiarCaracteresff(ficheroOriginal);
   try{
    fi=new RandomAccessFile(ficherob,"r");
   }catch(Exception eee){ 
    ps.print("HTTP/1.0 404 Not Found\r\n");
    enviarFecha();
    mensajeError404();
    return;
   }
  }
 }
 if(!dentroDeCarpeta(ficherob)){
  try{
   fi.close();
  }catch(IOException e){}
  ps.print("HTTP/1.0 404 Not Found\r\n");
  enviarFecha();
  mensajeError404();
  return;
 }
 tam=(new File(ficherob)).length();
 String extension=Varios.fExtension(ficherob);
 // With a 1000-byte file, "bytes=-300" sets dp to 700, and the 206 branch announces 300 bytes.
 if(ci>=0 && rango.startsWith("-")){ //bytes=-N: los N ultimos bytes
  try{
   dp=Math.max(0,tam-Long.parseLong(rango.substring(1)));
  }catch(NumberFormatException nfe){}
 }
 if(ci<0){
  ps.print("HTTP/1.0 200 OK\r\n");
 }else if(dp>=0 && dp<tam){
  ps.print("HTTP/1.1 206 Partial content\r\n"); //Parcial
  ps.print("Content-Range: bytes "+dp+"-"+(tam-1)+"/"+tam+"\r\n");
  tam=tam-dp;
 }else{
  // The 416 branch resets dp only for consistency; no body is read after it.
  dp=0;
  ps.print("HTTP/1.1 416 Requested Range Not Satisfiable\r\n");
  ps.print("Content-Range: bytes */"+tam+"\r\n");
  tam=0;
 }	 
 // Content-Length still reports what a GET would send, but no body follows.
 enviarCabeceras(tam,extension);
 ps.flush();
 try{
  fi.close();
 }catch(IOException e){}
}
/**
 * Stores an uploaded multipart body in the upload folder under the name uploadDir + client IP +
 * fechaf + sent file name, then answers 201 with the page named in the request path.
 */
public void comandoPOST(String ip,Fecha fec){
 int carta=0;
 String tipof="";
 String seguir="";
 String f="";
 String cab="";
 int sw=0;
 String dpas="";
 String ofi="";
 String nombreEnviado=""; 
 int i=0;
 int pi=0;
 int ci=0;
 int fi2=0;
 int longFrontera=0;
 byte octeto=0;
 int finalPost=0;
 String frontera=null;
 byte lineaLeida[]=null;
 String nombref="";
 String tipon="";
 int falloSalida=0;
 String fechaf=Varios.quitarBlancosdosPuntos(fec.getFecha());
 // The upload folder sits inside the served folder and is created on demand; mkdirs does nothing
 // if it already exists.
 String uploadDir=carpeta+"upload"+File.separator;
 (new File(uploadDir)).mkdirs();
 String ruta;
 // ficherob is only the name prefix; the sent file name is appended once the part headers are
 // read, and ruta is the page returned after the upload.
 if(nelem==1){
  ficherob=uploadDir+ip+fechaf;
  ruta=carpeta+pagini;
 }else{   
  fichero=pet.nextToken();
  sw=0;
  while(sw==0){
   seguir=pet.hasMoreTokens()?pet.nextToken():null;
   if(seguir==null || seguir.indexOf("HTTP/")>=0) sw=1;
   else fichero=fichero+" "+seguir;
  } 
  if(fichero.indexOf("://")>0){
   try{purl=new URL(fichero);
    fichero=purl.getFile();
   }catch(MalformedURLException mue){}
   catch(Exception e){}
  }
  ficherob=uploadDir+ip+fechaf;
  if(fichero.equals("/") || fichero.equals("") || fichero==null)
   ruta=carpeta+pagini;
  else ruta=carpeta+fichero.substring(1,fichero.length());
 } 
 ficherob=Varios.cambiarBarra(ficherob);
 ruta=Varios.cambiarBarra(ruta);
 try{
  // The body starts with the boundary line, for example "------abc"; its length fixes how many
  // bytes are compared at each later line start.
  frontera=dis.readLine(); 
   longFrontera=frontera.length();  
   lineaLeida=new byte[longFrontera];
   String linea=dis.readLine(); 
   // Part headers are read up to the blank line; from a line such as `filename="a.txt"`, skipping
   // the 10 characters of `filename="` and cutting at the next quote gives "a.txt". The match must
   // not be at the very start of the line.
   while(linea.length()!=0){
    pi=linea.toLowerCase().indexOf("filename=");
    if(pi>0){
     nombreEnviado=linea.substring(pi+10,linea.length());
     StringTokenizer st=new StringTokenizer(nombreEnviado,"\""); 
     nombreEnviado=st.nextToken(); 
     nombref=Varios.obtenerFichero(Varios.cambiarBarra(nombreEnviado));
    }
    linea=dis.readLine();  
   }
 }catch(Exception e){
  lineaLeida=new byte[3000];
  nombref="masde2gigas.xxx";
 } 
 falloSalida=0;
 // The output file must stay inside the upload folder; if the check or the open fails, the name is
 // retried once after percent-decoding, and a second failure marks the request as an error.
 try{
  if(!dentroDeDirectorio(ficherob+nombref,uploadDir)) throw new IOException();
  fo=new BufferedOutputStream(new FileOutputStream(ficherob+nombref),8192);
 }catch(Exception e){
  nombref=cambiarCaracteres(nombref);
  try{
   if(!dentroDeDirectorio(ficherob+nombref,uploadDir)) throw new IOException();
   fo=new BufferedOutputStream(new FileOutputStream(ficherob+nombref),8192);
  }catch(Exception ee){falloSalida=1;error=true;}
 }
 if(falloSalida==0){ //fichero de salida abierto
  try{
   octeto=dis.readByte();
   finalPost=0;
   // Copies body bytes to the file until a CR LF followed by the boundary. With boundary "--X",
   // the bytes "ab\r\n--X--" store only "ab": the CR LF before the boundary is held back and
   // dropped once the boundary matches, and the bytes after it stay unread.
   while(finalPost==0){
     while(true){
      if(octeto==13){ //flag cr
       octeto=dis.readByte();
       if(octeto==10){ //flag lf
        i=0;
        finalPost=0;
        // After CR LF, up to the boundary's length of bytes are collected, stopping early at a CR.
        while(i<longFrontera && finalPost==0){
         octeto=dis.readByte();
         if(octeto==13) finalPost=1;
         else
          lineaLeida[i++]=octeto;
        }
        // A CR inside the candidate line means no boundary: CR LF and the collected bytes are
        // written, and octeto is set to CR so that CR is treated as a possible new line start.
        if(finalPost==1){
         fo.write(13);
         fo.write(10);
         fo.write(lineaLeida,0,i);
         octeto=0x0d;
        }else
         if(new String(lineaLeida).startsWith(frontera)){
          finalPost=1;
          break;
         }else{
          fo.write(13);
          fo.write(10);
          fo.write(lineaLeida,0,i);
          octeto=dis.readByte();
          break;
         }
       }else{
        // A CR not followed by LF is written alone; a second CR is handled again as a possible
        // line start, any other byte is written.
        fo.write(13);
        if(octeto==13)
         octeto=0x0d;
        else{
         fo.write(octeto);
         octeto=dis.readByte();
        }
       }
      }else{
       fo.write(octeto);
       octeto=dis.readByte();
      }
     }
    }
  }catch(Exception e){error=true;}
  try{
   fo.flush();
  }catch(IOException ioe){}
  try{
   fo.close();
  }catch(IOException e){}
  // A file cut short by an error is deleted so no partial upload remains.
  if(error) new File(ficherob+nombref).delete(); //cuerpo cortado: no se guarda
 } 
 if(error){ //archivo no creado o cuerpo cortado
  ps.print("HTTP/1.0 400 Bad Request\r\n");
  enviarFecha();
  mensajeError400();
  return;
 }
 // After a successful upload, the page from the request path is sent with status 201; only one
 // decoding variant is tried here, and the folder check follows.
 try{
  fi=new RandomAccessFile(ruta,"r");
 }catch(Exception e){
  ruta=cambiarCaracteres(ruta);
  try{
   fi=new RandomAccessFile(ruta,"r");
  }catch(Exception ee){ 
   ps.print("HTTP/1.0 404 Not Found\r\n");
   enviarFecha();
   mensajeError404();
   return;
  }
 }
 if(!dentroDeCarpeta(ruta)){
  try{
   fi.close();
  }catch(IOException e){}
  ps.print("HTTP/1.0 404 Not Found\r\n");
  enviarFecha();
  mensajeError404();
  return;
 }
 tam=(new File(ruta)).length();
 String extension=Varios.fExtension(ruta);
 ps.print("HTTP/1.0 201 Created\r\n");
 enviarCabeceras(tam,extension);
 ps.flush();
 tamano=tambuf;
 bos=new BufferedOutputStream(os,tambuf);
 datos=new byte[tamano];
 // Reset so that only failures while sending the page are recorded from here on.
 error=false;
 try{
  nc=fi.read(datos,0,tamano);
 }catch(IOException ioe){error=true;}
 while(nc>0){
  try{
   bos.write(datos,0,nc);
  }catch(IOException ioe){error=true;}
  try{
   nc=fi.read(datos,0,tamano);
  }catch(IOException ioe){error=true;}
 }
 try{
  bos.flush();
 }catch(IOException ioe){}
 try{
  fi.close();
 }catch(IOException e){}
}
/**
 * Closes the socket and ignores any exception, so the several close paths may call it repeatedly.
 */
public void cerrarSoc(){
 try{
  so.close();
 }catch(Exception e){}
}
//Comprueba que la ruta ya decodificada sigue dentro de la carpeta servida
private boolean dentroDeCarpeta(String ruta){
 try{
  // Any failure to resolve the path counts as outside, so callers answer 404.
  return Varios.cambiarBarra(new File(ruta).getCanonicalPath()).startsWith(Varios.cambiarBarra(carpeta));
 }catch(Exception e){return false;}
}
//Comprueba que la ruta queda dentro del directorio indicado
private boolean dentroDeDirectorio(String ruta,String base){
 try{
  // The base is canonicalized and given a trailing separator so that a sibling like
  // "/srv/uploadX/f" does not pass as inside "/srv/upload".
  String dir=new File(base).getCanonicalPath();
  if(!dir.endsWith(File.separator)) dir+=File.separator;
  return Varios.cambiarBarra(new File(ruta).getCanonicalPath()).startsWith(Varios.cambiarBarra(dir));
 }catch(Exception e){return false;}
}
/**
 * Maps the lowercased extension to a MIME type through a chain of independent if tests, then
 * writes the optional Server header, Content-Length, Content-Type, Date and the blank line that
 * ends the header block. Callers print the status line (and Content-Range) first, and nothing may
 * be printed as a header afterwards.
 */
public void enviarCabeceras(long lf,String extension){
 String tipo="application/octet-stream";
 String ext="";
 // An empty extension stays empty, matches no test and keeps application/octet-stream.
 if(!extension.equals("")) ext=extension.toLowerCase();
 // Every test runs, so when an extension appears in two tests the later assignment wins; "xbm"
 // ends as image/x-xbitmap, not image/xbm.
 if(ext.equals("txt") || ext.equals("c") || ext.equals("h") ||
    ext.equals("cpp") || ext.equals("java") || 
    ext.equals("bas") || ext.equals("asc") || ext.equals("asm")) tipo="text/plain";
 if(ext.equals("htm") || ext.equals("html") || ext.equals("stm") || ext.equals("xhtml")) tipo="text/html";
  if(ext.equals("vbs")) //Visual B. Script 
   tipo="text/vbscript";
 if(ext.equals("mht") || ext.equals("mhtml")) //MHTml
   tipo="message/rfc822";
 if(ext.equals("xml") || ext.equals("xslt") || ext.equals("xsl"))
   tipo="application/xml";
 if(ext.equals("vxml"))
   tipo="application/voicexml+xml"; //VoiceXML
 if(ext.equals("class"))
   tipo="application/x-java-applet"; //Applet Java 
 if(ext.equals("xspf")) //Listas Reproduccion XML
   tipo="application/xspf+xml";
 if(ext.equals("atom")) //Datos de atom
   tipo="application/atom+xml";
 if(ext.equals("smil")) //Lenguaje SMIL
   tipo="application/smil+xml";
 if(ext.equals("dtd")) tipo="application/xml-dtd";
 if(ext.equals("323")) 
  tipo="text/h323"; //Fichero H323
 if(ext.equals("cgi"))
  tipo="application/cgi"; //Script CGI
 if(ext.equals("cnf") || ext.equals("conf"))
  tipo="text/x-config"; //Fichero configuracion
 if(ext.equals("htc") )
  tipo="text/x-component"; //Fichero componente HTML
 if( ext.equals("log"))
  tipo="text/x-log"; //Fichero Log
 if( ext.equals("rt")) 
  tipo="text/vnd.rn-realtext"; //Real Text
 if( ext.equals("reg")) 
  tipo="text/x-registry"; //Regedit Microsoft
 if( ext.equals("htt")) 
  tipo="text/webviewhtml"; //Fichero html vista
 if( ext.equals("sct") || ext.equals("wsc")) 
  tipo="text/scriptlet"; //Scriptlet Lenguage
 if( ext.equals("tsv")) 
  tipo="text/tab-separated-values"; //Datos separados por tabuladores
 if( ext.equals("css")) 
  tipo="text/css"; //Hojas estilo cascada
 if( ext.equals("sql")) 
  tipo="text/x-sql"; //Fichero sql
 if( ext.equals("vcf")) 
  tipo="text/x-vcard"; //Vcard 
 if( ext.equals("js"))
  tipo="application/x-javascript";  //Fichero JavaScript 
 if( ext.equals("json"))
  tipo="application/json";	//Fichero JSON
 if( ext.equals("jar")) 
  tipo="application/java-archive"; //Fichero Jar
 if( ext.equals("hta")) 
  tipo="application/hta"; //Aplicacion HTA de Microsoft
 if( ext.equals("rtf")) 
  tipo="application/rtf"; //Texto enriquecido
 if( ext.equals("rb")) 
  tipo="application/ruby"; //Script Ruby
 if( ext.equals("wbxml")) 
  tipo="application/vnd.wap.wbxml"; //WAP Binary XML
 if( ext.equals("sgml") || ext.equals("sgm")) 
  tipo="text/sgml"; //Fichero SGML
 if( ext.equals("docx")) //MS-Word Office Open XML
  tipo="application/vnd.openxmlformats-officedocument.wordprocessingml.document"; 
 if( ext.equals("dotx")) //MS-Word Office Open XML Template
  tipo="application/vnd.openxmlformats-officedocument.wordprocessingml.template";
 if( ext.equals("xlsx")) //MS-Excel Office Open XML
  tipo="application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
 if( ext.equals("xltx")) //MS-Excel Office Open XML Template
  tipo="application/vnd.openxmlformats-officedocument.spreadsheetml.template";
 if( ext.equals("potx")) //MS-PowerPoint Office Open XML Template
  tipo="application/vnd.openxmlformats-officedocument.presentationml.template";
 if( ext.equals("ppsx")) //MS-PowerPoint Office Open XML
  tipo="application/vnd.openxmlformats-officedocument.presentationml.slideshow";
 if( ext.equals("sldx")) //MS-PowerPoint Office Open XML
  tipo="application/vnd.openxmlformats-officedocument.presentationml.slide";
 if( ext.equals("odt")) //OpenDocument : text document
  tipo="application/vnd.oasis.opendocument.text"; 
 if( ext.equals("ott")) //OpenDocument : text template
  tipo="application/vnd.oasis.opendocument.text-template";
 if( ext.equals("oth")) //OpenDocument : web page
  tipo="application/vnd.oasis.opendocument.text-web";
 if( ext.equals("odm")) //OpenDocument : global document
  tipo="application/vnd.oasis.opendocument.text-master";
 if( ext.equals("odg")) //OpenDocument : graphics
  tipo="application/vnd.oasis.opendocument.graphics";
 if( ext.equals("otg")) //OpenDocument : graphics template
  tipo="application/vnd.oasis.opendocument.graphics-template";
 if( ext.equals("odp")) //OpenDocument : presentation
  tipo="application/vnd.oasis.opendocument.presentation";
 if( ext.equals("otp")) //OpenDocument : presentation template
  tipo="application/vnd.oasis.opendocument.presentation-template";
 if( ext.equals("ods")) //OpenDocument : spreadsheet
  tipo="application/vnd.oasis.opendocument.spreadsheet";
 if( ext.equals("ots")) //OpenDocument : spreadsheet template
  tipo="application/vnd.oasis.opendocument.spreadsheet-template";
 if( ext.equals("odc")) //OpenDocument : chart
  tipo="application/vnd.oasis.opendocument.chart";
 if( ext.equals("odf")) //OpenDocument : formula
  tipo="application/vnd.oasis.opendocument.formula";
 if( ext.equals("odb")) //OpenDocument : database
  tipo="application/vnd.oasis.opendocument.database";
 if( ext.equals("odi")) //OpenDocument : image
  tipo="application/vnd.oasis.opendocument.image";
 if( ext.equals("sds")) //StarOffice StarChart
  tipo="application/vnd.stardivision.chart";
 if( ext.equals("sdc")) //StarOffice StarCalc
  tipo="application/vnd.stardivision.calc";
 if( ext.equals("sdw")) //StarOffice StarWriter
  tipo="application/vnd.stardivision.writer";
 if( ext.equals("sda")) //StarOffice StarDraw
  tipo="application/vnd.stardivision.draw";
 if( ext.equals("sdd")) //StarOffice StarImpress
  tipo="application/vnd.stardivision.impress";
 if( ext.equals("sdf")) //StarOffice StarMath
  tipo="application/vnd.stardivision.math";
 if( ext.equals("sxw")) //StarOffice StarWriter
  tipo="application/vnd.sun.xml.writer"; 
 if( ext.equals("sxc")) //StarOffice StarCalc
  tipo="application/vnd.sun.xml.calc";
 if( ext.equals("sxi")) //StarOffice StarImpress
  tipo="application/vnd.sun.xml.impress";
 if( ext.equals("sxd")) //StarOffice StarDraw
  tipo="application/vnd.sun.xml.draw";
 if( ext.equals("sxm")) //StarOffice StarMath
  tipo="application/vnd.sun.xml.math";
 if( ext.equals("eps") || ext.equals("ps") || 
     ext.equals("ai")) tipo="application/postscript";
 if( ext.equals("pdf")) tipo="application/pdf"; 
 if( ext.equals("doc") || ext.equals("dot"))  //Word (MS-Office)
  tipo="application/msword";
 if( ext.equals("xls") ||ext.equals("xlm") ||
     ext.equals("xla") ||ext.equals("xlc") ||
     ext.equals("xlt") ||ext.equals("xlw")) //Excel de Microsoft
  tipo="application/vnd.ms-excel";
 if( ext.equals("mdb")) //Access
  tipo="application/msaccess";
 if( ext.equals("ppt") ||ext.equals("pps") ||ext.equals("pot"))
  tipo="application/vnd.ms-powerpoint"; //Power Point
 if( ext.equals("wps") || ext.equals("wks") ||
      ext.equals("wcm") || ext.equals("wdb"))
  tipo="application/vnd.ms-works"; //Aplicacion works
 if( ext.equals("vsi"))
  tipo="application/x-vsi"; //Fichero VSI
 if( ext.equals("mpf"))
  tipo="application/vnd.ms-mediapackage"; //Fichero MediaPackage microsoft
 if( ext.equals("fdf"))
  tipo="application/vnd.fdf"; //Fichero Datos de formulario FDF
 if( ext.equals("lit"))
  tipo="application/x-ms-reader"; //Microsoft Reader
 if( ext.equals("vsd") ||ext.equals("vst") ||ext.equals("vss") ||
     ext.equals("vdx") ||ext.equals("vtx") ||ext.equals("vsw"))
  tipo="application/vnd.visio"; //Fichero Visio
 if( ext.equals("man"))
  tipo="application/x-troff-man"; //Fichero manual sistema Unix
 if( ext.equals("rdf"))
  tipo="application/rdf+xml";  //Fichero RDF
 if( ext.equals("hlp"))
  tipo="application/winhlp"; //Fichero de Help de Windows
 if( ext.equals("sh"))
  tipo="application/x-sh"; //Script de Shell Unix
 if( ext.equals("jnlp"))
  tipo="application/x-java-jnlp-file"; //Java Web Start
 if(ext.equals("ods"))
  tipo="application/oleobject"; //Ole Object de Microsoft
 if(ext.equals("cil"))
  tipo="application/vnd.ms-artgalry";//Fichero cil de Microsoft
 if(ext.equals("axs"))
  tipo="application/olescript"; //Activexscript de Microsoft
 if(ext.equals("ssm"))
  tipo="application/streamingmedia"; //Fichero SSM de Microsoft
 if(ext.equals("mpp"))
  tipo="application/vnd.ms-project"; //Project microsoft
 if(ext.equals("pl") ||ext.equals("plx") ||
    ext.equals("ppl")||ext.equals("perl")||
    ext.equals("pm"))
  tipo="application/perl"; //Script perl
 if(ext.equals("dir") ||ext.equals("dxr")||
    ext.equals("dcr"))
  tipo="application/x-director"; //Shockwave
 if(ext.equals("isp") ||ext.equals("ins"))
  tipo="application/x-internet-signup"; //Registro
 if(ext.equals("sit"))
  tipo="application/x-stuffit"; //Fichero comprimido para mac
 if(ext.equals("x"))
  tipo="application/directx"; //Aplicacion Directx
 if(ext.equals("pub"))
  tipo="application/x-mspublisher"; //Aplicacion Publisher
 if(ext.equals("scd"))
  tipo="application/x-msshedule"; //Fichero Shedule
 if(ext.equals("wri"))
  tipo="application/x-mswrite"; //Fichero Write
 if(ext.equals("spl"))
  tipo="application/futuresplash"; //FutureSplash
 if(ext.equals("trm"))
  tipo="application/x-msterminal"; //Fichero de conexion terminal
 if(ext.equals("hqx"))
  tipo="application/mac-binhex40"; //Fichero Mac
 if(ext.equals("latex") ||ext.equals("ltx"))
  tipo="application/x-latex"; //Fichero Latex
 if(ext.equals("tex"))
  tipo="application/x-tex"; // Fichero TeX
 if(ext.equals("ustar"))
  tipo="application/x-ustar"; //Fichero UStar
 if(ext.equals("wml"))
  tipo="application/vnd.wap.wml"; //Lenguaje wml 
 if(ext.equals("wmlsc"))
  tipo="application/vnd.wap.wmlscriptc"; //Fichero WMLscript compilado
 if(ext.equals("cat"))
  tipo="application/x-vndms-pkiseccat"; //Catalogo seguridad de MS 
 if(ext.equals("acx"))
  tipo="application/internet-property-stream"; //Fichero acx
 if(ext.equals("sv4cpio"))
  tipo="application/x-sv4cpio"; //Fichero SVR4CPIO Unix
 if(ext.equals("bcpio"))
  tipo="application/x-bcpio"; //Fichero Binario CPIO
 if(ext.equals("cdf"))
  tipo="application/x-cdf"; //Fichero CDF
 if(ext.equals("crt") ||ext.equals("cer")||ext.equals("der"))
  tipo="application/x-x509-ca-cert"; //Fichero certificado seguridad
 if(ext.equals("wmf"))
  tipo="application/x-msmetafile"; //Fichero wmf
 if(ext.equals("swf"))
  tipo="application/x-shockwave-flash"; //Flash
 if(ext.equals("dll"))
  tipo="application/x-msdownload"; //Aplicacion DLL
 if(ext.equals("cpio"))
  tipo="application/x-cpio"; //Fichero CPIO
 if(ext.equals("php") ||ext.equals("php3") ||
    ext.equals("php4")||ext.equals("php5")||
    ext.equals("php6"))
  tipo="application/x-httpd-php"; //Script PHP
 if(ext.equals("sdp"))
  tipo="application/sdp"; //Session Description Protocol
 if(ext.equals("aam"))
  tipo="application/x-authorware-map"; //Director Authorware
 if(ext.equals("nwc"))
  tipo="application/x-nwc"; //Partituras NWC
 if(ext.equals("prf"))
  tipo="application/pics-rules"; //Fichero politica PICS
 if(ext.equals("rtsp") ||ext.equals("rts"))
  tipo="application/x-rtsp"; //Fichero Real Time Streamming Protocol
 if(ext.equals("clp"))
  tipo="application/x-msclip"; //Clipboard Microsoft
 if(ext.equals("mny"))
  tipo="application/x-msmoney"; //Money Microsoft
 if(ext.equals("crd"))
  tipo="application/x-mscardfile"; //Tarjeta de presentacion Microsoft
 if(ext.equals("shar"))
  tipo="application/x-shar"; //Shell archive unix
 if(ext.equals("tcl"))
  tipo="application/x-tcl"; //Fichero Script Tcl
 if(ext.equals("rsml"))
  tipo="application/vnd.rn-rsml"; //Fichero RSML
 if(ext.equals("ms"))
  tipo="application/x-troff-ms";  //Fichero  MS
 if(ext.equals("me"))
  tipo="application/x-troff-me";  //Fichero ME
 if(ext.equals("gtar"))
  tipo="application/x-gtar"; //GNU Tar
 if(ext.equals("csh"))
  tipo="application/x-csh"; //Script shell C
 if(ext.equals("nip"))
  tipo="application/x-drm";
 if(ext.equals("fif"))
  tipo="application/fractals"; //Fichero Fractal
 if(ext.equals("dvi")) 
  tipo="application/x-dvi"; //Fichero dvi
 if(ext.equals("evy")) 
  tipo="application/envoy"; //Envoy
 if(ext.equals("iii"))
  tipo="application/x-iphone";
 if(ext.equals("nc"))
  tipo="application/x-netcdf"; //Netcdf
 if(ext.equals("texi") || ext.equals("texinfo"))
  tipo="application/x-texinfo"; //Texi Info
 if(ext.equals("stl"))
  tipo="application/vndms-pkistl"; //Stl
 if(ext.equals("rpj"))
  tipo="application/vnd.rn-realplayer-javascript";//Aplicacion rpj
 if(ext.equals("scr"))
  tipo="application/x-silverlight"; //SilverLight
 if(ext.equals("oda")) //Oda
  tipo="application/oda";
 if(ext.equals("shar")) //Shar
  tipo="application/x-shar";
 if(ext.equals("hdf")) //Hdf
  tipo="application/x-hdf";
 if(ext.equals("src")) //Source Wais
  tipo="application/x-wais-source";
 if(ext.equals("vlc")) //Vlc 
  tipo="application/x-vlc-plugin";
 if(ext.equals("m14") || ext.equals("m13") || ext.equals("mvb"))
  tipo="application/x-msmediaview"; //Media View de MS
 if(ext.equals("scd")) 
  tipo="application/x-msschedule"; //Shedule de Microsoft
 if(ext.equals("t") || ext.equals("roff") || ext.equals("tr"))
  tipo="application/x-troff"; //Fichero Roff
 if(ext.equals("pma") || ext.equals("pmr") || ext.equals("pmw") || 
    ext.equals("pmc")|| ext.equals("pml"))
  tipo="application/x-perfmon"; //Monitor de rendimiento
 if(ext.equals("tar")) //Tar
  tipo="application/x-tar";
 if(ext.equals("gz")) //Gz
  tipo="application/x-gzip";
 if(ext.equals("z")) //Z
  tipo="application/x-compress";
 if(ext.equals("zip")) //Zip
  tipo="application/x-zip-compressed";
 if(ext.equals("cab")) //Cab
  tipo="application/vnd.ms-cab-compressed";
 if(ext.equals("tgz")) //Tgz
  tipo="application/x-compressed";
 if(ext.equals("gif")) tipo="image/gif";
 if(ext.equals("jpg") || ext.equals("jpeg") || 
    ext.equals("jpe"))
   tipo="image/jpeg";
 if(ext.equals("tiff") || ext.equals("tif")) tipo="image/tiff";
 if(ext.equals("ief")) tipo="image/ief";
 if(ext.equals("targa")) tipo="image/x-targa";
 if(ext.equals("ico")) tipo="image/x-icon";
 if(ext.equals("ppm")) tipo="image/x-portable-pixmap";
 if(ext.equals("xpm")) tipo="image/x-xpixmap";
 if(ext.equals("cmx")) tipo="image/x-cmx";
 if(ext.equals("xbm")) tipo="image/xbm";
 if(ext.equals("png") || ext.equals("pnz"))  tipo="image/png";
 if(ext.equals("djv") || ext.equals("djvu")) tipo="image/vnd.djvu";
 if(ext.equals("bmp") || ext.equals("dib") || ext.equals("rle")) tipo="image/bmp";
 if(ext.equals("rgb")) tipo="image/x-rgb";
 if(ext.equals("svg") || ext.equals("svgz")) tipo="image/svg+xml";
 if(ext.equals("jfif")) //Jpeg progresivo
  tipo="image/pjpeg";
 if(ext.equals("xbm")) //Imagen X bitmap
  tipo="image/x-xbitmap";
 if(ext.equals("cgm")) //Componente de metafile
  tipo="image/cgm";
 if(ext.equals("pbm")) //Mapa de portable bits 
  tipo="image/x-portable-bitmap";
 if(ext.equals("pnm")) //Mapa de portables anymap 
  tipo="image/x-portable-anymap";
 if(ext.equals("ras")) //Mapa de portables rasteres
  tipo="image/x-cmu-raster";
 if(ext.equals("cod")) //Imagen combinada
  tipo="image/cis-cod";
 if(ext.equals("mid") ||ext.equals("rmi")) tipo="audio/mid";
 if(ext.equals("au") || ext.equals("snd"))  tipo="audio/basic";
 if(ext.equals("amr")) //Sonido amr
  tipo="audio/AMR"; 
 if(ext.equals("rpm")) //Extension de sonido de real audio
  tipo="audio/x-pn-realaudio-plugin";
 if(ext.equals("gsm")) //Sonido para el telefono GSM
  tipo="audio/gsm";
 if(ext.equals("wav")) tipo="audio/wav";  
 if(ext.equals("mp3") || ext.equals("mp2") || ext.equals("mpa"))
   tipo="audio/mpeg";
 if(ext.equals("m3u")) //Lista reproduccion mp3
  tipo="audio/x-mpegurl";
 if(ext.equals("pls")) //Archivo pls
  tipo="audio/x-scpls";
 if(ext.equals("midi")) tipo="audio/mid";
 if(ext.equals("wma")) //Sonido Microsoft
  tipo="audio/x-ms-wma";
 if(ext.equals("wax")) //Ficheros de lista de reproduccion
  tipo="audio/x-ms-wax";
 if(ext.equals("aac") || ext.equals("adts")) tipo="audio/aac";  
 if(ext.equals("flac")) tipo="audio/flac"; //FLAC
 if(ext.equals("ac3")) tipo="audio/ac3"; //AC3
 if(ext.equals("m4a") || ext.equals("m4p") || ext.equals("m4b")) 
  tipo="audio/x-m4a"; //M4A
 if(ext.equals("3gp") || ext.equals("3gpp")) tipo="video/3gpp"; //Video 3GPP
 if(ext.equals("m4u") || ext.equals("mxu")) tipo="video/vnd.mpegurl"; //Lista de reproduccion de video MP4
 if(ext.equals("3g2") || ext.equals("3gp2")) tipo="video/3gpp2";//Video 3GPP2
 if(ext.equals("ogg") ||ext.equals("ogm") ||ext.equals("ogx")) 
  tipo="application/ogg";
 if(ext.equals("ram") || ext.equals("ra"))
  tipo="audio/x-pn-realaudio";
 if(ext.equals("aiff") || ext.equals("aifc"))
  tipo="audio/aiff";
 if(ext.equals("aif")) tipo="audio/x-aiff";
 if(ext.equals("mpg") || ext.equals("mpeg") || 
    ext.equals("m1v") || ext.equals("mpe"))
  tipo="video/mpeg";
 if(ext.equals("mpv2")||ext.equals("mp2v") ||
    ext.equals("m2v") || ext.equals("mod")) //Mpg
  tipo="video/mpeg";
 if(ext.equals("qtl")) //QuickTime
  tipo="application/x-quicktimeplayer";
 if(ext.equals("mov") ||ext.equals("qt"))
   tipo="video/quicktime";
 if(ext.equals("div")||ext.equals("divx"))    //Video DivX
   tipo="video/divx";
 if(ext.equals("flv")) //Video flash
  tipo="video/x-flv";
 if(ext.equals("avi")) tipo="video/avi";
 if(ext.equals("sdv")) //Video analogico
  tipo="video/sd-video";
 if(ext.equals("rv")) //Video real vision
  tipo="video/vnd.rn-realvideo";
 if(ext.equals("wmv")) //Video Microsoft
  tipo="video/x-ms-wmv";
 if(ext.equals("wvx")) //Video Microsoft
  tipo="video/x-ms-wvx";
 if(ext.equals("wmx")) //Video Microsoft 
  tipo="video/x-ms-wmx";
 if(ext.equals("m4v") || ext.equals("mp4v")) //Video MP4 iPod
  tipo="video/x-m4v";
 if(ext.equals("mp4") || ext.equals("mpg4")) //Video MP4
  tipo="video/mp4";
 if(ext.equals("rm"))
  tipo="application/vnd.rn-realmedia"; //Fichero RM
 if(ext.equals("wm")) //Video Microsoft
  tipo="video/x-ms-wm";
 if(ext.equals("wpl")) //Playlist Microsoft
  tipo="application/vnd.ms-wpl";
 if(ext.equals("rmf")) //Fichero RMF
  tipo="application/vnd.rmf";
 if(ext.equals("wmd")) //Video Microsoft
  tipo="application/x-ms-wmd";
 if(ext.equals("wmp")) //Video Microsoft
  tipo="video/x-ms-wmp";
 if(ext.equals("wmz")) //Video Microsoft	  
  tipo="video/x-ms-wmz";
 if(ext.equals("dvr-ms")) //Video Microsoft
  tipo="video/x-ms-dvr";
 if(ext.equals("nsc") || ext.equals("asf") || ext.equals("asx") || 
    ext.equals("asr"))  tipo="video/x-ms-asf"; 
 if(ext.equals("movie")) 
  tipo="video/x-sgi-movie";
 if(ext.equals("flc") || ext.equals("fli")|| ext.equals("cel"))
  tipo="video/flc";
 if(ext.equals("vrml") || ext.equals("flr") || ext.equals("wrl") || 
    ext.equals("wrz")  || ext.equals("xaf") || ext.equals("xof"))
  tipo="x-world/x-vrml";
 // The server checkbox controls whether a Server header line is sent.
 if(cser.getState()){
 	ps.print("Server: Perweb P.Q. Morales\r\n");
 }	 
 // lf must equal the bytes that will follow; the handlers pass the adjusted length for ranges and
 // 0 for 416.
 ps.print("Content-Length: "+lf+"\r\n");
 ps.print("Content-Type: "+tipo+"\r\n");
 enviarFecha();
 ps.print("\r\n");
}
/**
 * Writes the rest of a 400 reply after the caller's status and Date lines, then closes the socket.
 */
public void mensajeError400(){
 if(cser.getState()){
	ps.print("Server: Perweb P.Q. Morales\r\n"); 	
 }	
 // The Content-Length values in these error replies are fixed numbers, so editing the HTML below
 // requires recounting them.
 ps.print("Content-Length: 341\r\n");
 ps.print("Content-Type: text/html\r\n");
 ps.print("\r\n");
 ps.print("<html><head><title>HTTP 400 Solicitud incorrecta</title></head><body>\n");
 ps.print("<font face=\"Verdana, Arial\" size=\"4\">\n");
 ps.print("<p>&nbsp;<br><b>No se encontr&oacute; el recurso solicitado</b></font><p><hr>&nbsp;<br>");
 ps.print("<font face=\"Verdana, Arial\" size=\"1\">\n");
 ps.print("Compruebe que ha escrito correctamente la direcci&oacute;n en la barra de direcciones</font>");
 ps.print("</body></html>\r\n");
 ps.flush();
 cerrarSoc(); 
}
/**
 * Writes the rest of a 404 reply after the caller's status and Date lines, then closes the socket
 * so the handler can simply return.
 */
public void mensajeError404(){
 if(cser.getState()){
	ps.print("Server: Perweb P.Q. Morales\r\n"); 
 }	 
 ps.print("Content-Length: 496\r\n");
 ps.print("Content-Type: text/html\r\n");
 ps.print("\r\n");
 ps.print("<html><head><title>HTTP 404 No encontrado</title></head><body>\n");
 ps.print("<font face=\"Verdana, Arial\" size=\"4\">\n");
 ps.print("<p>&nbsp;<br><b>No se encontr&oacute; el recurso solicitado</b></font><p><hr>&nbsp;<br>");
 ps.print("<font face=\"Verdana, Arial\" size=\"1\">\n");
 ps.print("<li>Compruebe que ha escrito correctamente la direcci&oacute;n en la barra de direcciones<br>");
 ps.print("<li>Compruebe que el nombre del archivo no sea demasiado largo<br>");
 ps.print("<li>Compruebe que el nombre del archivo no contenga demasiados caracteres especiales</font><br>");
 ps.print("</body></html>\r\n");
 ps.flush();
 cerrarSoc(); 
}
/**
 * Writes the rest of a 501 reply; unlike the other error replies it leaves closing the socket to
 * run().
 */
public void mensajeError501(){
 if(cser.getState()){
	ps.print("Server: Perweb P.Q. Morales\r\n"); 
 }	 
 ps.print("Content-Length: 232\r\n");
 ps.print("Content-Type: text/html\r\n");
 ps.print("\r\n");
 ps.print("<html><head><title>HTTP 501 No implementado</title></head><body>\n");
 ps.print("<font face=\"Verdana, Arial\" size=\"4\">\n");
 ps.print("<p>&nbsp;<br><b>El m&eacute;todo empleado en la solicitud no est&aacute; implementado</b></font><p><hr>&nbsp;<br>");
 ps.print("</body></html>\r\n");
 ps.flush();
}
/**
 * Writes the rest of a 503 reply after the caller's status and Date lines and closes the socket.
 */
public void mensajeError503(){
 if(cser.getState()){
    ps.print("Server: Perweb P.Q. Morales\r\n");
 }    
 ps.print("Content-Length: 322\r\n");
 ps.print("Content-Type: text/html\r\n");
 ps.print("\r\n");
 ps.print("<html><head><title>HTTP 503 Servicio no disponible</title></head><body>\n");
 ps.print("<font face=\"Verdana, Arial\" size=\"4\">\n");
 ps.print("<p>&nbsp;<br><b>El servicio solicitado no est&aacute; disponible en el servidor</b></font><p><hr>&nbsp;<br>");
 ps.print("<font face=\"Verdana, Arial\" size=\"1\">\n");
 ps.print("Se debe habilitar el servicio en el servidor</font>");
 ps.print("</body></html>\r\n");
 ps.flush();
 cerrarSoc();
}
/**
 * Writes a Date header in GMT: the weekday comes from a GMT calendar because Date.toGMTString
 * gives only "d Mon yyyy hh:mm:ss GMT", with a one- or two-digit day.
 */
public void enviarFecha(){
 Date dhoy=new Date();
 Calendar cgmt=Calendar.getInstance(TimeZone.getTimeZone("GMT"));
 cgmt.setTime(dhoy);
 ps.print("Date: "+dia[cgmt.get(Calendar.DAY_OF_WEEK)-1]+", "+dhoy.toGMTString()+"\r\n");
}

/**
 * Decodes every %XY whose two digits are uppercase hex into one char of value 16*X+Y, so "a%20b"
 * becomes "a b"; lowercase or non-hex digits are copied as the three original characters. Each
 * byte becomes its own char, so a multibyte UTF-8 sequence gives several chars.
 */
public String cambiarCaracteresff(String texto){
 String cc="";
 char tt;
 char ab,bb;
 String resultado="";
 int pos=0;
 while(pos<texto.length()){
  tt=texto.charAt(pos);
  if(tt=='%'){
   // A '%' with fewer than two characters after it is copied unchanged.
   if(texto.length()>pos+2){
    ab=texto.charAt(pos+1);
    bb=texto.charAt(pos+2);
    if( (ab>='0' && ab<='9') || (ab>='A' && ab<='F')){
     if((bb>='0' && bb<='9') || (bb>='A' && bb<='F')){
      cc="";
      // cc holds the two digit values (0 to 15) as chars; subtracting 55 maps 'A'..'F' to 10..15.
      if(ab>='0' && ab<='9')cc=cc+(char)(ab-48);
      else
       if(ab>='A' && ab<='F')cc=cc+(char)(ab-55);
      if(bb>='0' && bb<='9')cc=cc+(char)(bb-48);
      else
       if(bb>='A' && bb<='F')cc=cc+(char)(bb-55);
      resultado=resultado+(char)(cc.charAt(0)*16+cc.charAt(1));
      pos=pos+3;
     }else{
      resultado=resultado+texto.charAt(pos);
      resultado=resultado+texto.charAt(pos+1);
      resultado=resultado+texto.charAt(pos+2);
      pos=pos+3;
     }
    }else{
     resultado=resultado+texto.charAt(pos);
     resultado=resultado+texto.charAt(pos+1);
     resultado=resultado+texto.charAt(pos+2);
     pos=pos+3;
    }
   }else{
    resultado=resultado+tt;
    pos=pos+1;
   }
  }else{
   resultado=resultado+tt;
   pos=pos+1;
  }
 }
 return resultado;
}

 /**
  * Decodes %20 to a space, %XY with X from '2' to '7' and Y an uppercase hex digit to that single
  * char, and the listed two-byte sequences beginning %C2 or %C3 to one Latin-1 char, so "a%C3%B1"
  * becomes "a" followed by char 241. Any other '%' is copied and the following characters are
  * handled normally.
  */
 public String cambiarCaracteres(String texto){
  char tt;
  char ab,bb;
  String resultado="";
  int pos=0;
  int flen=texto.length();
  int fin=0;
  while(pos<flen){
   tt=texto.charAt(pos);
   // Decoding needs at least two characters after the '%'.
   if(tt=='%' && pos+2<flen){
    if(flen<pos+3) fin=flen;
    else fin=pos+3;	
    if(texto.substring(pos+1,fin).equals("20")){
     tt=' ';
     // pos moves to the last consumed character; the step at the end of the loop moves past it.
     pos=pos+2;
    }else{
     ab=texto.charAt(pos+1);
     bb=texto.charAt(pos+2);
     if( ab>='2' && ab<='7' &&
        ((bb>='0' && bb<='9') || (bb>='A' && bb<='F'))){
       tt=(char)( (ab>='0' && ab<='9'?ab-48:ab-55)*16
                 +(bb>='0' && bb<='9'?bb-48:bb-55));
       pos=pos+2;
     }else  
       if(pos+5<flen){
        if(flen<pos+6)fin=flen;
        else fin=pos+6;	  
        if(texto.substring(pos+1,fin).equals("C2%AC")) {tt=(char)172;pos=pos+5;}
        if(texto.substring(pos+1,fin).equals("C2%B7")) {tt=(char)183;pos=pos+5;} //punto medio
        if(texto.substring(pos+1,fin).equals("C2%AA")) {tt=(char)170;pos=pos+5;}
        if(texto.substring(pos+1,fin).equals("C2%BA")) {tt=(char)186;pos=pos+5;}
        if(texto.substring(pos+1,fin).equals("C2%A8")) {tt=(char)168;pos=pos+5;}
        if(texto.substring(pos+1,fin).equals("C2%B4")) {tt=(char)180;pos=pos+5;}
        if(texto.substring(pos+1,fin).equals("C3%9A")) {tt=(char)218;pos=pos+5;}
        if(texto.substring(pos+1,fin).equals("C3%93")) {tt=(char)211;pos=pos+5;}
        if(texto.substring(pos+1,fin).equals("C3%8D")) {tt=(char)205;pos=pos+5;}
        if(texto.substring(pos+1,fin).equals("C3%89")) {tt=(char)201;pos=pos+5;}
        if(texto.substring(pos+1,fin).equals("C3%81")) {tt=(char)193;pos=pos+5;}
        if(texto.substring(pos+1,fin).equals("C3%A1")) {tt=(char)225;pos=pos+5;}
        if(texto.substring(pos+1,fin).equals("C3%A9")) {tt=(char)233;pos=pos+5;}
        if(texto.substring(pos+1,fin).equals("C3%AD")) {tt=(char)237;pos=pos+5;}
        if(texto.substring(pos+1,fin).equals("C3%B1")) {tt=(char)241;pos=pos+5;}
        if(texto.substring(pos+1,fin).equals("C3%B3")) {tt=(char)243;pos=pos+5;}
        if(texto.substring(pos+1,fin).equals("C3%BA")) {tt=(char)250;pos=pos+5;}
        if(texto.substring(pos+1,fin).equals("C3%91")) {tt=(char)209;pos=pos+5;}
        if(texto.substring(pos+1,fin).equals("C3%87")) {tt=(char)199;pos=pos+5;}
        if(texto.substring(pos+1,fin).equals("C3%A7")) {tt=(char)231;pos=pos+5;}
        if(texto.substring(pos+1,fin).equals("C3%A4")) {tt=(char)228;pos=pos+5;}
        if(texto.substring(pos+1,fin).equals("C3%AB")) {tt=(char)235;pos=pos+5;}
        if(texto.substring(pos+1,fin).equals("C3%AF")) {tt=(char)239;pos=pos+5;}
        if(texto.substring(pos+1,fin).equals("C3%B6")) {tt=(char)246;pos=pos+5;}
        if(texto.substring(pos+1,fin).equals("C3%BC")) {tt=(char)252;pos=pos+5;}
        if(texto.substring(pos+1,fin).equals("C3%84")) {tt=(char)196;pos=pos+5;}
        if(texto.substring(pos+1,fin).equals("C3%8B")) {tt=(char)203;pos=pos+5;}
        if(texto.substring(pos+1,fin).equals("C3%8F")) {tt=(char)207;pos=pos+5;}
        if(texto.substring(pos+1,fin).equals("C3%96")) {tt=(char)214;pos=pos+5;}
        if(texto.substring(pos+1,fin).equals("C3%9C")) {tt=(char)220;pos=pos+5;}
        if(texto.substring(pos+1,fin).equals("C3%A2")) {tt=(char)226;pos=pos+5;}
        if(texto.substring(pos+1,fin).equals("C3%AA")) {tt=(char)234;pos=pos+5;}
        if(texto.substring(pos+1,fin).equals("C3%AE")) {tt=(char)238;pos=pos+5;}
        if(texto.substring(pos+1,fin).equals("C3%B4")) {tt=(char)244;pos=pos+5;}
        if(texto.substring(pos+1,fin).equals("C3%BB")) {tt=(char)251;pos=pos+5;}
        if(texto.substring(pos+1,fin).equals("C3%82")) {tt=(char)194;pos=pos+5;}
        if(texto.substring(pos+1,fin).equals("C3%8A")) {tt=(char)202;pos=pos+5;}
        if(texto.substring(pos+1,fin).equals("C3%8E")) {tt=(char)206;pos=pos+5;}
        if(texto.substring(pos+1,fin).equals("C3%94")) {tt=(char)212;pos=pos+5;}
        if(texto.substring(pos+1,fin).equals("C3%9B")) {tt=(char)219;pos=pos+5;}
        if(texto.substring(pos+1,fin).equals("C3%A0")) {tt=(char)224;pos=pos+5;}
        if(texto.substring(pos+1,fin).equals("C3%A8")) {tt=(char)232;pos=pos+5;}
        if(texto.substring(pos+1,fin).equals("C3%AC")) {tt=(char)236;pos=pos+5;}
        if(texto.substring(pos+1,fin).equals("C3%B2")) {tt=(char)242;pos=pos+5;}
        if(texto.substring(pos+1,fin).equals("C3%B9")) {tt=(char)249;pos=pos+5;}
        if(texto.substring(pos+1,fin).equals("C3%80")) {tt=(char)192;pos=pos+5;}
        if(texto.substring(pos+1,fin).equals("C3%88")) {tt=(char)200;pos=pos+5;}
        if(texto.substring(pos+1,fin).equals("C3%8C")) {tt=(char)204;pos=pos+5;}
        if(texto.substring(pos+1,fin).equals("C3%92")) {tt=(char)210;pos=pos+5;}
        if(texto.substring(pos+1,fin).equals("C3%99")) {tt=(char)217;pos=pos+5;}
        if(texto.substring(pos+1,fin).equals("C3%BF")) {tt=(char)255;pos=pos+5;} //&yuml;
        if(texto.substring(pos+1,fin).equals("C2%A3")) {tt=(char)163;pos=pos+5;} //&pound;
        if(texto.substring(pos+1,fin).equals("C3%98")) {tt=(char)216;pos=pos+5;} //&Oslash;
        if(texto.substring(pos+1,fin).equals("C3%97")) {tt=(char)215;pos=pos+5;} //&times;
        if(texto.substring(pos+1,fin).equals("C2%BF")) {tt=(char)191;pos=pos+5;} //&iquest;
        if(texto.substring(pos+1,fin).equals("C2%AE")) {tt=(char)174;pos=pos+5;} //&reg;
        if(texto.substring(pos+1,fin).equals("C2%A1")) {tt=(char)161;pos=pos+5;} //&iexcl;
        if(texto.substring(pos+1,fin).equals("C2%A9")) {tt=(char)169;pos=pos+5;} //&copy;
        if(texto.substring(pos+1,fin).equals("C3%A3")) {tt=(char)227;pos=pos+5;} //&atilde;
        if(texto.substring(pos+1,fin).equals("C3%83")) {tt=(char)195;pos=pos+5;} //&Atilde;
       }
     } 
    }
    // tt is either the decoded char or, when nothing matched, the original character at pos.
    resultado=resultado+tt;      
    // The guard keeps pos from passing the end of the text.
    if(pos<flen) pos=pos+1;
  }
  return resultado;
 }
}
