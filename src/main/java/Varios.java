/*
 * Static string helpers: a digits-only check, CRLF conversion, slash handling and file-name parts.
 * Each one builds its result character by character or from an index search, and none changes its
 * input.
 */
import java.io.File;

class Varios
{
  /**
   * Stops at the first character outside 0-9: "80" gives true, "8a" false, and an empty string
   * gives true.
   */
  public static boolean ncorrecto(String t1)
  {
    boolean correcto=true;
    char c;
    int j=0;
    while(j<t1.length() && correcto)
    {
      c=t1.charAt(j);
      if(c>='0' && c<='9')
      {
        j++;
      }
      else
      {
        correcto=false;
      }
    }
    return(correcto);
  }

  /**
   * Adds \r before each \n, so "a\nb" becomes "a\r\nb".
   */
  public static String impreText(String cad)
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

  /**
   * Returns the text after the last '/': "a/b.htm" gives "b.htm", text with no slash comes back
   * whole, and a trailing slash gives an empty string.
   */
  public static String obtenerFichero(String dir)
  {
    int i=dir.lastIndexOf("/");
    if(i>=0)
    {
      return(dir.substring(i+1,dir.length()));
    }
    else
    {
      return dir;
    }
  }

  public static String ponerBarra(String cad)
  {
    int ult=cad.length();
    // An empty string makes charAt(-1) throw StringIndexOutOfBoundsException. Either slash counts,
    // so "C:/web/" stays as it is.
    if(cad.charAt(ult-1)!='\\' && cad.charAt(ult-1)!='/')
    {
      cad+=File.separator;
    }
    return(cad);
  }

  public static String cambiarBarra(String cad)
  {
    String d="";
    for(int i=0;i<cad.length();i++)
    {
      if(cad.charAt(i)=='\\')
      {
        d+='/';
      }
      else
      {
        d+=cad.charAt(i);
      }
    }
    return d;
  }

  /**
   * Drops spaces and colons: "12 : 30" gives "1230".
   */
  public static String quitarBlancosdosPuntos(String cad)
  {
    String d="";
    for(int i=0;i<cad.length();i++)
    {
      if(cad.charAt(i)!=' ' && cad.charAt(i)!=':')
      {
        d+=cad.charAt(i);
      }      
    }
    return d;
  }

  public static String fExtension(String s)
  {
    String res="";
    // Uses the last dot, so "a.tar.gz" gives "gz"; a name without a dot, or one ending in a dot,
    // gives an empty string.
    int p=s.lastIndexOf(".");
    if(p<0)
    {
      return res;
    }
    res=s.substring(p+1,s.length());
    return res;
  }
}
