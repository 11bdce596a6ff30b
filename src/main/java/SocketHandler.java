/*
 * Wraps one socket connection opened from a URL and exchanges text with it. open sets up the
 * connection and its two streams, and it must run before send or readLine. send writes the bytes
 * of a string and flushes them. readLine never waits: it moves the bytes that are already
 * available into a buffer and returns one complete line, or null. lastSent and lastReceived record
 * the times of the last write and the last read that got data.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
  * Line-oriented socket connection
  * ================================
  */

public final class SocketHandler 
{
  public  int refCount;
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
    String host;

    System.out.println("Connecting to "+url);

    int idx = url.indexOf("://");
    int next;

    host = ((next = url.indexOf("/", idx+3)) == -1)?
             url.substring(idx+3) : url.substring(idx+3, next);
    
    // The true flag asks for timeout exceptions on the connection.
    conn = (SocketConnection)Connector.open(url, 
           Connector.READ_WRITE, true);

    if(conn == null)
      throw new IOException("Can't open socket");

    System.out.println("Socket open");

    // Both timestamps start at the open time, so idle time is measured from the connection.
    lastSent = lastReceived = System.currentTimeMillis();
    out  = conn.openDataOutputStream();
    in   = conn.openDataInputStream();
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

      // The streams are closed before the connection, and each reference is nulled so that a
      // repeated close skips it.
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

      conn.close();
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
      // Adds no line terminator, so the caller has to include one. The bytes use the platform's
      // default encoding.
      out.write(s.getBytes());
      out.flush();
      lastSent = System.currentTimeMillis();
  }

  // read a line from the connection
  public final String readLine() throws IOException
  {
    // Reads only what available reports, so the call never blocks on the socket.
    int avail = in.available();
    if(avail > 0)
    {
      byte[] data = new byte[avail];
      in.readFully(data);
      if(buf == null)
      {
        buf = new StringBuffer(60);
      }
      buf.append(new String(data));
      
      lastReceived = System.currentTimeMillis();
    }

    // Null means no complete line has arrived yet.
    if(buf == null || buf.length() == 0) return null;

    String text = buf.toString();
    // For example, "abc\nde" returns "abc" and keeps "de", while "abc\n" returns "abc" and drops
    // the buffer.
    int idx = text.indexOf('\n');
    if(idx == -1) return null;

    String result = text.substring(0, idx);
    if(idx + 1 == text.length())
    {
      buf = null;
    }
    else
    {
      buf = new StringBuffer(text.substring(idx+1));
    }
    return result;
  }
}
