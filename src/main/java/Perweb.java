/*
 * Runs a small web server behind an AWT window. The user picks a default page and a port, and
 * iniciarWeb checks both before starting a thread. That thread, in run, opens a ServerSocket on
 * the port and passes each accepted socket to a new Cweb. With it go the shared AreaLog, the page
 * file, the three checkboxes, the current log writer and one Fecha. Stopping clears hiloActivo; a
 * restart also closes the socket held in ss, so the old accept loop ends. fguardar opens an
 * optional log file and cerrarLog closes it.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;

class Perweb extends Frame implements Runnable
{
  static final long serialVersionUID=0;

  /**
   * Wraps tresul and lestado; this one instance is passed to every Cweb.
   */
  AreaLog al=null;

  Label lpuerto=null;
  TextField tpuerto=null;
  /**
   * run reads this when it opens the socket, so it must be set before the thread starts; it starts
   * at 80.
   */
  int puerto;
  Label lpini=null;
  TextField tpini=null;
  TextArea tresul=null;
  Button bscan=null,bini=null,bdet=null,bayuda=null,bcerrar=null,
  bguardar=null,bimprimir=null,blimpiar=null;

  /**
   * Both iniciarWeb and detenerWeb set this to null; the loop itself is ended through hiloActivo
   * and ss, not through this reference.
   */
  Thread t=null;

  /**
   * The current loop's socket. It is volatile because the GUI thread closes and clears it while
   * run compares against it.
   */
  volatile ServerSocket ss=null;

  String carpeta="",archivo="",carchivo="";
  FileDialog fd=null;
  String sdirectorio="";

  /**
   * Path of the open log file, or empty when none is open.
   */
  String archivolog="";

  FileOutputStream fe=null;
  /**
   * Log writer with autoflush, or null when no log is open. Each Cweb receives whatever this holds
   * at the moment its connection is accepted.
   */
  PrintWriter pe=null;
  File f=null;

  Label lestado=null;
  /**
   * volatile so that a change made on the GUI thread is seen by the accept loop on the next pass.
   */
  volatile boolean hiloActivo;
  boolean error;

  /**
   * These fields are never used.
   */
  InetAddress[] dirip;
  InetAddress olocal;
  String solocal="";
  int i;
  InetAddress icliente=null;

  /**
   * These checkbox objects themselves, not their current states, are passed to each Cweb.
   */
  Checkbox cdetalle=new Checkbox("Ver peticiones",null,true);
  Font fuente=null;
  Font fuentem=new Font("SansSerif",Font.BOLD,12),
  fuentep=new Font("Dialog",Font.BOLD,11);

  Checkbox cupload=new Checkbox("Recibir archivos",null,false);
  Checkbox cservidor=new Checkbox("Server",null,true);
  /**
   * One Fecha instance is passed to every Cweb, so its synchronized getFecha is shared by all
   * connections.
   */
  Fecha fec=null;

  public Perweb()
  {
    fec=new Fecha();
    hiloActivo=true;

    fuente=new Font("SansSerif",Font.BOLD,14);
    setFont(fuente);
    setTitle("Perweb 4.1         A. Autor");
    setBackground(new Color(235,239,237));

    lpuerto=new Label("                  Puerto    ");
    tpuerto=new TextField("80",7);
    puerto=80;

    tresul=new TextArea("",4,30,TextArea.SCROLLBARS_VERTICAL_ONLY);
    tresul.setBackground(new Color(235,243,245));
    tresul.setFont(fuentem);
    tresul.setEditable(false);

    bscan=new Button("...");
    bscan.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        buscarFichero();
      }
    });
    bini=new Button("Iniciar");
    bini.setBackground(Color.green);
    bini.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        iniciarWeb();
      }
    });
    bdet=new Button("Stop");
    bdet.setBackground(Color.red);
    bdet.setForeground(Color.white);
    bdet.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        detenerWeb();
      }
    });

    bayuda=new Button(" ? ");
    bayuda.setBackground(new Color(200,200,255));
    bayuda.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        verAyuda();
      }
    });    

    bguardar=new Button("Guardar Log en...");
    bguardar.setBackground(Color.blue);
    bguardar.setForeground(Color.white);
    bguardar.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        fguardar();
      }
    });
    bcerrar=new Button("Cerrar Log");
    bcerrar.setBackground(Color.red);
    bcerrar.setForeground(Color.white);
    bcerrar.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        cerrarLog();
      }
    });
    bimprimir=new Button("Imprimir");
    bimprimir.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        new ImprimirTexto(tresul);
      }
    });
    blimpiar=new Button("Limpiar");
    blimpiar.setBackground(Color.orange);
    blimpiar.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        tresul.setText(verDirIp());
      }
    });

    Container c=new Panel();
    c.setLayout(new GridLayout(2,1,0,0));
    Container cc1=new Panel();
    cc1.setLayout(new FlowLayout(FlowLayout.LEFT));
    cc1.add(lpuerto);
    cc1.add(tpuerto);
    cc1.add(new Label(""));
    cc1.add(bini);
    cc1.add(bdet);
    cc1.add(new Label(""));
    cc1.add(cupload);
    cc1.add(cservidor);

    Container cc2=new Panel();
    cc2.setLayout(new FlowLayout(FlowLayout.LEFT));
    lpini=new Label("Página por defecto");
    tpini=new TextField("",45);
    tpini.setFont(fuentep);
    cc2.add(lpini);
    cc2.add(tpini);
    cc2.add(bscan);

    lestado=new Label("                                                    ");
    lestado.setBackground(Color.blue);
    lestado.setForeground(Color.yellow);
    lestado.setFont(fuentep);

    c.add(cc2);
    c.add(cc1);
    // The local addresses fill the area at startup; Limpiar later resets it to the same list.
    tresul.setText(verDirIp());
    al=new AreaLog(tresul,lestado);

    Container c1=new Panel();
    c1.setLayout(new FlowLayout(FlowLayout.CENTER));
    c1.add(cdetalle);
    c1.add(blimpiar);
    c1.add(bguardar);
    c1.add(bcerrar);
    c1.add(bimprimir);
    c1.add(new Label("     "));
    c1.add(bayuda);

    Container cp1=new Panel();
    cp1.setLayout(new GridLayout(2,1,0,0));
    cp1.add(c1);
    cp1.add(lestado);

    setLayout(new BorderLayout());
    add("East",new Label(" "));
    add("West",new Label(" "));
    add("North",c);
    add("Center",tresul);
    add("South",cp1);

    addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        // detenerWeb and cerrarLog run after dispose. cerrarLog's empty catches cover the case
        // where no log was opened, and System.exit ends any threads still running.
        dispose();
        detenerWeb();
        cerrarLog();   
        System.exit(0);
      }
    });    

    pack();
    setLocation(100,200);
    setVisible(true);

    // Starts the server at once. Because the default-page field starts empty, this first call only
    // shows a prompt in the status label.
    iniciarWeb();
  }

  public void detenerWeb()
  {
    // Only the flag is cleared here. run closes its socket once the pending accept returns, which
    // is at most 1500 ms later because of the socket timeout.
    hiloActivo=false;
    lestado.setText("Perweb detenido");

    try
    {
      Thread.sleep(1000);
    }
    catch(InterruptedException e)
    {}
    t=null;
  }

  public void fguardar()
  {
    FileDialog fd=new FileDialog(this,"Guardar en...",FileDialog.SAVE);
    fd.setFile("log.txt");
    fd.setLocation(150,150);
    fd.setVisible(true);

    // As in GuardarTexto, a cancelled dialog joins two nulls into text holding "null".
    sdirectorio=fd.getDirectory()+ fd.getFile();               

    if(sdirectorio.indexOf("null")>=0)
    {
      sdirectorio="";
      return;
    }
    archivolog=sdirectorio;
    try
    {
      fe=new FileOutputStream(archivolog);
    }
    catch(Exception e)
    {
      System.out.print("\7");
      lestado.setText("No puedo crear "+archivolog);    
      return;
    }
    // The old writer is closed only after the new file has opened, so a failed open keeps the
    // current log running.
    if(pe!=null) pe.close();
    // autoflush true writes each println to the file at once. Connections accepted earlier keep
    // the writer they were given.
    pe=new PrintWriter(fe,true);
    tresul.append("Log "+archivolog+"\r\n");
  }

  /**
   * When no log is open, pe or fe is null and the call throws; the empty catches absorb this.
   * Flushing before fe.close writes out the buffer, and setting pe to null means later connections
   * are given null.
   */
  public void cerrarLog()
  {
    try
    {
      pe.flush();
      pe=null;
    }
    catch(Exception e)
    {}
    try
    {
      fe.close();
    }
    catch(Exception e)
    {}
    tresul.append("Log cerrado "+archivolog+"\r\n");
    archivolog="";
  }

  public void guardarPeticiones()
  {
    // Saves a copy of tresul through GuardarTexto, which runs on its own thread.
    new GuardarTexto(this,tresul);
  }

  public String verDirIp()
  {
    String res="",dir="" ;
    InetAddress[] iaddr=null;

    try
    {
      String info=InetAddress.getLocalHost().toString();
      int i=info.indexOf("/");
      if(i>=1)
      {
        dir=info.substring(0,i);
        iaddr=InetAddress.getAllByName(dir);
        for(int j=0;j<iaddr.length;j++)
        {
          res+=iaddr[j].toString()+"\r\n";
        }
        return res;
      }
      res=info+"\r\n";
    }
    catch(UnknownHostException ex)
    {}
    catch(Exception e)
    {}

    return res;
  }

  public void buscarFichero()
  {
    fd=new FileDialog(this,"Abrir",FileDialog.LOAD);
    fd.setLocation(150,150);
    fd.setVisible(true);
    carpeta=fd.getDirectory();
    archivo=fd.getFile();
    // A cancelled dialog returns a null directory; the page field is then left as it was.
    if(carpeta==null)
    {
      return;
    }
    // iniciarWeb reads the page from tpini; choosing a file here does not restart the server.
    tpini.setText(carpeta+archivo);
    lestado.setText(" ");
    tresul.setText(verDirIp());
    // Shows the folder with forward slashes, so C:\web\ appears as C:/web/.
    tresul.append("Carpeta raíz del sitio: "+Varios.cambiarBarra(fd.getDirectory())+"\r\n");
  }

  public void verAyuda()
  {
    new AyudaPerweb(this,"Ayuda de Perweb").setVisible(true);
  }

  /**
   * Returns true on every path, whether or not the server was started.
   */
  public boolean iniciarWeb()
  {
    hiloActivo=false;
    // This stop runs before the checks below, so an invalid page or port leaves the server
    // stopped. Closing ss makes the old loop's accept throw, and ss==s no longer holds, so that
    // loop ends.
    cerrarSsocket();
    tresul.setText(verDirIp());

    carchivo=tpini.getText();

    f=new File(carchivo);
    if(!f.isFile())
    {
      lestado.setText("Elija página por defecto");
      return true;
    }

    try
    {
      // A sign is accepted, so "-1" parses and is then rejected by the range check; surrounding
      // spaces throw and show the error message.
      puerto=Integer.valueOf(tpuerto.getText()).intValue();
    }
    catch(NumberFormatException e)
    {
      lestado.setText("Número de puerto incorrecto");
      return true;
    }    
    if(puerto<1 || puerto>65535)
    {
      lestado.setText("El número de puerto debe estar entre 1 y 65535");
      return true;
    }
    // The 500 ms pause gives the old accept loop time to notice hiloActivo=false before it is set
    // back to true. A loop that misses it still ends, because ss no longer holds its socket.
    hiloActivo=false;
    try
    {
      Thread.sleep(500);
    }
    catch(InterruptedException e)
    {}
    t=null;
    // t was set to null on the line before, so this block always runs.
    if(t==null)
    {
      hiloActivo=true;
      lestado.setText("Perweb iniciado en puerto "+puerto);    
      tresul.append("Carpeta raíz del sitio: "+Varios.cambiarBarra(f.getParent())+"\r\n");    
      if(archivolog!=null && !archivolog.equals(""))
      {
        tresul.append("Log "+archivolog+"\r\n");    
      }  
      t=new Thread(this);
      t.setPriority(Thread.NORM_PRIORITY+2);
      t.start();
    }
    return true;
  }

  public void run()
  {
    ServerSocket s=null;
    try
    {
      // If the port is busy the constructor throws before ss is assigned, so a status message is
      // shown and ss keeps its old value.
      s=ss=new ServerSocket(puerto);
    }
    catch(Exception e)
    {
      lestado.setText("No se puede iniciar Perweb en el puerto "+puerto+", puede estar en uso por otro programa");
      return;
    }
    try
    {
      // The 1500 ms timeout makes accept return regularly, so the loop can notice that detenerWeb
      // cleared hiloActivo.
      s.setSoTimeout(1500);
    }
    catch(Exception e)
    {}
    // The loop keeps to its own socket and ends once a later start has put another one in ss.
    while(hiloActivo && ss==s)
    {
      try
      {
        // Timeouts and other accept errors are caught and the loop tries again. pe is read at each
        // accept, so a log opened later reaches only the connections accepted after it.
        new Cweb(s.accept(),al,f,cdetalle,cupload,pe,fec,cservidor);
      }
      catch(Exception e)
      {}
    }    
    try
    {
      s.close();
    }
    catch(IOException e)
    {}
  }

  public void cerrarSsocket()
  {
    // Closing makes a blocked accept throw, so the old loop ends without waiting for its timeout.
    if(ss!=null)
    {
      try
      {
        ss.close();
      }
      catch(IOException e)
      {}
      ss=null;
    }    
  }

  public static void main(String[] args)
  {
    new Perweb();
  }
}
