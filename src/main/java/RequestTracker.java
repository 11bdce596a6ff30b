/*
 * Tracks request progress under the tracker's lock: begin raises inFlight, complete or fail settle
 * a request directly, and add parks its chunk in pending until remove settles it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Form;

public final class RequestTracker
{
  public int inFlight = 0;
  public Form form;

  public int completed = 0,
             failed    = 0;
  
  public boolean closed = false;

  public Vector pending = new Vector();

  public RequestTracker(Form form)
  {
    this.form = form;
  }

  public final synchronized void begin()
  {
    ++inFlight;
  }

  public final synchronized void complete()
  {
    --inFlight;
    ++completed;
  }

  public final synchronized void fail()
  {
    --inFlight;
    ++failed;
  }

  public final synchronized boolean hasPending()
  {
    if(inFlight == 0 && pending.isEmpty()) return false;
    return true;
  }

  /**
   * Moves one request from in-flight to pending, so hasPending stays true until remove matches it.
   */
  public final synchronized void add(ProtocolChunk packet)
  {
    pending.addElement(packet);
    --inFlight;
  }

  public final synchronized void close()
  {
    closed = true;
  }

  /**
   * Only the first chunk matching by equalsChunk is removed and counted; no match changes nothing
   * and returns false.
   */
  public final synchronized boolean remove(ProtocolChunk ref, boolean fail)
  {
    int i;
    ProtocolChunk packet;

    for(i = 0; i < pending.size(); i++)
    {
      packet = (ProtocolChunk)pending.elementAt(i);
      if(packet.equalsChunk(ref))
      {
        pending.removeElementAt(i);
        if(fail)
        {
          ++failed;
        }
        else
        {
          ++completed;
        }
        return true;
      }
    }
    return false;
  }
}
