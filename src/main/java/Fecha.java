/*
 * Spins until just over 1001 ms have passed, then returns the current date text; synchronized, so
 * concurrent callers wait in turn.
 */
import java.util.Date;

class Fecha
{
  public synchronized String getFecha()
  {
    final long mili=1000;    
    final long l0=System.currentTimeMillis();
    while((System.currentTimeMillis()-l0)<=mili+1);
    return (new Date().toString());    
  }
}
