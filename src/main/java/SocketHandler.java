import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;

/**
  * Line-oriented socket connection
  * ================================
  */

public final class SocketHandler 
{
  public  int state;
  public  long lastReceived, lastSent;

  private SocketConnection conn;

  private DataOutputStream out;
  private DataInputStream in;
  private StringBuffer buf;

  private String url;

  public SocketHandler(String url)
  {
    this.url = url;
  }

  // Connect to server
  public final void open() throws IOException
  {
    String tmp;

    System.out.println("Connecting to "+url);

    int idx = url.indexOf("://");
    int next;

    tmp = ((next = url.indexOf("/", idx+3)) == -1)?
             url.substring(idx+3) : url.substring(idx+3, next);
    
    conn = (SocketConnection)Connector.open(url, 
           Connector.READ_WRITE, true);

    if(conn == null)
      throw new IOException("Can't open socket");

    System.out.println("Socket open");

    lastSent = lastReceived = System.currentTimeMillis();
    out  = ((OutputConnection)conn).openDataOutputStream();
    in   = ((InputConnection)conn).openDataInputStream();
  }

  // Release any network resources we're using
  public final void close()
  {
    // clean up first
    buf = null;

    // report
    if(in != null || out != null || conn != null)
      System.out.println("Closing connection to " +url);

    // clean up all associated objects that use network resources
    try
    {

      if(in != null)
      {
        in.close();
        in = null;
      }

      if(out != null) 
      {
        out.close();
        out = null;
      }

      if(conn == null) 
        return;

      ((Connection)conn).close();
      conn = null;
    }
    catch(IOException ex)
    {
      System.out.println("IOException when closing: "+ex);
    }
  }

  // send a basic string
  public final void send(String s) throws IOException
  {
      out.write(s.getBytes());
      out.flush();
      lastSent = System.currentTimeMillis();
  }

  // read a line from the connection
  public final String readLine() throws IOException
  {
    int avail = in.available();
    if(avail > 0)
    {
      byte[] buf2 = new byte[avail];
      in.readFully(buf2);
      if(buf == null)
      {
        buf = new StringBuffer(60);
      }
      String s = new String(buf2);
      buf.append(s);
      
      lastReceived = System.currentTimeMillis();
    }

    if(buf == null || buf.length() == 0) return null;

    String buf3 = buf.toString();
    int idx = buf3.indexOf('\n');
    if(idx == -1) return null;

    String result = buf3.substring(0, idx);
    if(idx + 1 == buf3.length())
    {
      buf = null;
    }
    else
    {
      buf = new StringBuffer(buf3.substring(idx+1));
    }
    return result;
  }
}
