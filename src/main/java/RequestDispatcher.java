/*
 * Runs one background loop that keeps per-account push (CIR) socket channels alive, queues
 * periodic state polls, and runs queued ContactEntry requests one at a time by type code. Other
 * threads hand in work through enqueue, which shares requestQueue with the loop under the queue's
 * own lock. Each request becomes a ProtocolChunk posted over HTTP, and the reply is applied to the
 * Account and reported to Main.instance. The tracker of the running request is kept in
 * currentTracker, so completeRequest, failRequest and handleResponse can settle it and release its
 * dialog once nothing is pending. Push channels are shared by socket URL and counted up and down
 * by HELO and BYE lines.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

//// This class is responsible for dispatching queued requests.
public final class RequestDispatcher implements Runnable
{
	/**
	 * Set by start; each call makes a new thread running this same loop.
	 */
	private Thread thread;
	/**
	 * Pending ContactEntry requests in FIFO order; every access locks the vector itself because
	 * enqueue runs on other threads.
	 */
	private Vector requestQueue;
	/**
	 * One SocketHandler per socket URL, so accounts with the same socketUrl share one connection;
	 * touched only from methods reached from run.
	 */
	private Hashtable channels;
	/**
	 * Request the loop is executing; sendAndApply reads its tracker.
	 */
	private ContactEntry currentRequest;
	/**
	 * The loop and queryAllStates keep going only while this is false.
	 */
	private boolean stopped;
	/**
	 * Tracker that outcomes are reported to; it carries over past requests that have no tracker of
	 * their own, and is cleared once it has nothing pending.
	 */
	private RequestTracker currentTracker;

	public RequestDispatcher()
	{
		requestQueue = new Vector();
		channels = new Hashtable();
	}

	/**
	 * A second call starts another loop thread over the same queue; an IllegalThreadStateException
	 * from start is swallowed.
	 */
	public final void start(){
		thread = new Thread(this);
		try {
			thread.start();
		} catch(IllegalThreadStateException ise) {
		}
	}

	/**
	 * Appends under the queue lock, then calls begin on the request's tracker outside the lock, so
	 * the loop can already hold the request when begin runs.
	 */
	public final void enqueue( ContactEntry request )
	{
		synchronized( requestQueue )
		{
			requestQueue.addElement( request );
		}
		if( request.tracker != null ) request.tracker.begin();
	}

	/**
	 * Asks each configured Account to start polling; the queue is not touched.
	 */
	public static void startPolling()
	{
		for( int i = 0; i < Main.instance.services.size(); i++ )
		{
			Account si = (Account)Main.instance.services.elementAt(i);
			si.startPolling();
		}
	}

	/**
	 * Each pass updates push state for every account, queues polls, ticks Main, then either runs
	 * the first queued request and loops again at once, or sleeps a second when nothing ran.
	 */
	public final void run()
	{
		while( !stopped )
		{
			// err names the last step reached, so the catch below can report where an exception
			// came from.
			String err = "";
			// Any exception in one pass is reported and the loop goes on with the next pass, so a
			// bad account or request does not end the thread.
			try{
			err = "CIRstart";
			for( int i = 0; i < Main.instance.services.size(); i++ ) {
				Account si = (Account)Main.instance.services.elementAt(i);
				// A null service aborts the whole pass through the outer catch, naming its index.
				if (!(si != null)) throw new RuntimeException("NULL si at "+i);
				err = "CIRsvc "+si.index;

				// cirState 0 is disconnected, 1 HELO sent, 2 confirmed by an OK line, 4 connect
				// failed; none of these branches handles 4, so such an account stays out of push
				// handling.
				if( Main.instance.pushEnabled && si.socketUrl != null ) {
					// Connect only when the account's state is nonzero; a failing HELO sets state
					// 4 and resets the poll backoff.
					if( si.cirState == 0 && si.state != 0 ) {
						try {
							err = "CIRcnctng "+si.index;
							sendHelo( si );
							err = "CIRcnctd "+si.index;
							si.cirState = 1;
						} catch( Exception e ) {
							// fall back to polling in case of failure
							Main.instance.showError( new RuntimeException("CIR channel unreachable. Reverting "+
								"to polling.") );
							si.cirState = 4;
							si.resetBackoff();
						}
					} else if( si.cirState == 2 && si.state == 0 ) {
						// CIR connection open -- disconnect
						err = "CIRdscnctng "+si.index;
						// A confirmed channel for an account whose state dropped to 0 gives up its
						// reference and returns to cirState 0.
						sendBye( si );
						err = "CIRcnctctd "+si.index;
						si.cirState = 0;
					} else if( si.cirState == 2 || si.cirState == 1 ) {
						// For a connecting or connected account, read pending push lines and keep
						// the channel busy; an IOException, including the dead-channel check in
						// readCirMessages, sends BYE and sets state 0 so a later pass reconnects.
						try {
							err = "CIRchking "+si.index;
							readCirMessages( si );
							err = "CIRpng "+si.index;
							sendPingIfIdle( si );
						} catch( IOException ioex ) {
							err = "CIRchkpngex "+si.index;
							sendBye( si );
							si.cirState = 0; //reconnect
						}
					}
					err = "CIRend "+si.index;
				} else if( !Main.instance.pushEnabled && ( si.cirState == 2 || si.cirState == 1 ) ) {
					// With push switched off, an account still holding a channel reference
					// releases it.
					sendBye( si );
					si.cirState = 0;
				}
				err = "CIRend";

				// Polls are type 2 requests with the account index, so they later run queryState
				// and collapse with other queued polls for that account.
				if ( !Main.holdRequests && si.shouldPoll() ) {
					err = "pollreq";
					ContactEntry req = new ContactEntry( 2,
							si.index );
					synchronized( requestQueue ) {
						requestQueue.addElement( req );
					}
				}
			}

			// While Main.holdRequests is set, empty stays true, so nothing is taken from the queue
			// and the pass only ticks and sleeps.
			boolean empty = true;
			if (!Main.holdRequests) {
				synchronized( requestQueue )
				{
					empty = requestQueue.isEmpty();
				}
			}

			// Called on every pass, whether or not a request runs.
			Main.instance.onTick();

			// exec top request
			if( !empty )
			{
				synchronized( requestQueue )
				{
					// The queue was checked under an earlier lock, so it is checked again here;
					// continue starts a new pass.
					if( requestQueue.isEmpty() ) continue;
					currentRequest = (ContactEntry)requestQueue.firstElement();
					if( currentRequest != null ) {
						err = "currqst "+currentRequest.type+","+currentRequest.serviceIndex;
					} else {
						err = "currqst NULL";
					}
					// Removed under the same lock it was read under, so the request is taken only
					// once.
					requestQueue.removeElementAt(0);
				}

				// Update current callback if the request carries one
				if( currentRequest.tracker != null ) {
					// A request without a tracker keeps the previous currentTracker.
					currentTracker = currentRequest.tracker;
				}

				// ContactEntry fields are reused per type: for type 4 name is the message text and
				// displayName the message id; for type 16 value is the service id, name the login,
				// displayName the password and note the label.
				switch( currentRequest.type )
				{
					case 1:
					{
						login();
						break;
					}

					case 2:
					{
						// Service index -1 means query every account.
						if ( currentRequest.serviceIndex == -1 ) {
							queryAllStates();
						} else {
							// Avoid multiple status requests from same group
							synchronized ( requestQueue ) {
								// Removes every other queued type 2 request for the same account:
								// the inner scan removes the first match and the outer loop
								// rescans, ending when a scan finds none. E.g. [poll 1, send 1,
								// poll 1] for account 1 becomes [send 1].
								for (int j = 0; ; j++) {
									int i;
									for (i = 0; i < requestQueue.size(); i++) {
										ContactEntry req = (ContactEntry) requestQueue.elementAt(i);
										if (req.type == currentRequest.type && req.serviceIndex == currentRequest.serviceIndex) {
											requestQueue.removeElementAt(i);
											break;
										}
									}
									if (i >= requestQueue.size()) {
										break;
									}
								}
							}
							queryState( Main.instance.getService(currentRequest.serviceIndex) );
						}
						break;
					}

					case 3:
					{
						Account si = Main.instance.getService(currentRequest.serviceIndex);
						// value is narrowed to a byte presence code.
						setPresence( si, (byte)currentRequest.value );
						break;
					}

					case 4:
					{
						Account si = Main.instance.getService(currentRequest.serviceIndex);
						sendMessage( si, currentRequest.recipient, currentRequest.name, currentRequest.displayName );
						break;
					}

					case 5:
					{
						Account si = Main.instance.getService(currentRequest.serviceIndex);
						renameContact( si, currentRequest.contact, currentRequest.name );
						break;
					}

					case 6:
					{
						Account si = Main.instance.getService(currentRequest.serviceIndex);
						renameGroup( si, currentRequest.group, currentRequest.name );
						break;
					}

					case 7:
					{
						Account si = Main.instance.getService(currentRequest.serviceIndex);
						moveContact( si, currentRequest.contact, currentRequest.group, currentRequest.toGroup );
						break;
					}

					case 8:
					{
						Account si = Main.instance.getService(currentRequest.serviceIndex);
						removeGroup( si, currentRequest.group );
						break;
					}

					case 9:
					{
						Account si = Main.instance.getService(currentRequest.serviceIndex);
						removeContact( si, currentRequest.contact, currentRequest.group );
						break;
					}

					case 10:
					{
						Account si = Main.instance.getService(currentRequest.serviceIndex);
						addGroup( si, currentRequest.name );
						break;
					}

					case 11:
					{
						Account si = Main.instance.getService(currentRequest.serviceIndex);
						addContact( si, currentRequest.name, currentRequest.group );
						break;
					}

					case 12:
					{
						Account si = Main.instance.getService(currentRequest.serviceIndex);
						// Type 12 adds the contact to the allow side; type 13, with the arguments
						// swapped, to the deny side.
						setPrivacy( si, currentRequest.contact, null );
						break;
					}

					case 13:
					{
						Account si = Main.instance.getService(currentRequest.serviceIndex);
						setPrivacy( si, null, currentRequest.contact );
						break;
					}

					case 14:
					{
						// Group data is read and saved through the account Main returns for index
						// -1.
						Account si = Main.instance.getService(-1);
						getGroupInfo( si );
						break;
					}

					case 15:
					{
						Account si = Main.instance.getService(-1);
						saveGroupInfo( si );
						break;
					}

					case 16:
					{
						register( (byte)currentRequest.value, currentRequest.name, currentRequest.displayName, currentRequest.note );
						break;
					}

					case 17:
					{
						Account si = Main.instance.getService(currentRequest.serviceIndex);
						removeAccount( si );
						break;
					}

					case 18:
					{
						Account si = Main.instance.getService(currentRequest.serviceIndex);
						openConversation( si, currentRequest.contact );
						break;
					}

					case 20:
					{
						Account si = Main.instance.getService(currentRequest.serviceIndex);
						addContactToDefaultGroup( si, currentRequest.contact );
						break;
					}

					default:
					{
						// Unknown codes are logged and dropped.
						System.err.println("Uknown request");
						break;
					}
				}
				// Skips the sleep so the next queued request runs at once.
				continue;
			}

			err = "reqempty";
			// Idle pass: prints a dot and waits one second.
			System.out.print('.');
			System.out.flush();
			try{
				Thread.sleep( 1000 );
			}catch( InterruptedException e1 ){
			}
			}catch(Exception ex){
			// Reports the step held in err together with the exception.
			System.out.println("Exception in msg loop:"+err+":"+ex);
			ex.printStackTrace();
			Main.instance.showError(new RuntimeException("MsgLoopEx:"+err+ex.toString()));
			}
		}
		System.out.println("Dying...");
	}

	private void setPresence( Account si, byte presence )
	{
		// On success the backoff is reset and onStateChanged called; the tracker is not told
		// either way.
		System.out.println( "Setting Presence for "+si.name+" to "+presence );
		ProtocolChunk req = new ProtocolChunk();
		req.setPresenceUpdate( si, presence );
		sendAndNotify( req, si, true, true );
	}

	private void openConversation( Account si, ListEntry contact )
	{
		// Same pattern as setPresence; the tracker is not told of the outcome.
		System.out.println( "Opening new conversation to "+contact.describe()+" through "+si.name );

		ProtocolChunk req = new ProtocolChunk();
		req.setOpenConversationRequest( si, contact );
		sendAndNotify( req, si, true, true );
	}

	private void sendMessage( Account si, ProtocolChunk recipient, String text, String messageId )
	{
		// text and messageId come from the request's name and displayName.
		System.out.println( "Sending message "+text+" through "+si.name );

		if( recipient == null ) // nothing to send: mark the message as failed
		{
			Main.instance.setMessageStatus( messageId, (byte)2 );
			return;
		}

		ProtocolChunk req = new ProtocolChunk();
		req.setMessageSend( si, recipient, text, messageId );
		// Success clears activeServiceNames; a failure marks the message with status 2, the same
		// code used for a missing recipient.
		if( sendAndNotify( req, si, true, true ) )
		{
			Main.instance.activeServiceNames = "";
		}
		else
		{
			Main.instance.setMessageStatus( messageId, (byte)2 );
		}
	}

	private void renameContact( Account si, ListEntry contact, String name )
	{
		// Roster edits go through sendAndApply, which fails the current tracker on error and
		// otherwise leaves it pending.
		System.out.println( "Renaming contact "+contact.describe()+" through "+si.name+" to "+name );

		ProtocolChunk req = new ProtocolChunk();
		req.setRenameContactRequest( si, contact, name );
		sendAndApply( req, si );
	}

	private void renameGroup( Account si, RosterNode group, String name )
	{
		System.out.println( "Renaming group "+group.describe()+" through "+si.name+" to "+name );

		ProtocolChunk req = new ProtocolChunk();
		req.setRenameGroupRequest( si, group, name );
		sendAndApply( req, si );
	}

	private void removeGroup( Account si, RosterNode group )
	{
		System.out.println( "Removing group "+group.describe()+" through "+si.name );

		ProtocolChunk req = new ProtocolChunk();
		req.setRemoveGroupRequest( si, group );
		sendAndApply( req, si );
	}

	private void addGroup( Account si, String name )
	{
		System.out.println( "Adding group "+name+" through "+si.name );

		ProtocolChunk req = new ProtocolChunk();
		req.setAddGroupRequest( si, name );
		sendAndApply( req, si );
	}

	private void moveContact( Account si, ListEntry contact, RosterNode from, RosterNode to )
	{
		System.out.println( "Moving contact "+contact.describe()+" from group "+from.describe()+" to group "+to.describe()+" through "+si.name );

		ProtocolChunk req = new ProtocolChunk();
		req.setMoveContactRequest( si, contact, from, to );
		sendAndApply( req, si );
	}

	private void removeContact( Account si, ListEntry contact, RosterNode group )
	{
		System.out.println( "Removing contact "+contact.describe()+" from group "+group.describe()+" through "+si.name );

		ProtocolChunk req = new ProtocolChunk();
		req.setRemoveContactRequest( si, contact, group );
		sendAndApply( req, si );
	}

	private void addContact( Account si, String name, RosterNode group )
	{
		// A null group stands for the default group.
		System.out.println( "Adding contact "+name+" to "+(group==null?"default group":"group "+group.describe())+" through "+si.name );

		ProtocolChunk req = new ProtocolChunk();
		req.setAddContactRequest( si, name, group );
		sendAndApply( req, si );
	}

	private void addContactToDefaultGroup( Account si, ListEntry contact )
	{
		System.out.println( "Adding contact "+contact.describe()+" to the default group through "+si.name );

		ProtocolChunk req = new ProtocolChunk();
		// Reuses the add-contact request with the contact's subscription id and a null group, the
		// same shape addContact builds for the default group.
		req.setAddContactRequest( si, contact.subscription.contactId, null );
		sendAndApply( req, si );
	}

	private void setPrivacy( Account si, ListEntry allow, ListEntry deny )
	{
		// From the dispatcher exactly one of allow and deny is non-null; the state-update request
		// carries both.
		if( allow != null ) System.out.println( "Allow-add "+allow.describe()+" through "+si.name );
		if( deny != null )  System.out.println( "Deny-add "+deny.describe()+" through "+si.name );

		ProtocolChunk req = new ProtocolChunk();
		req.setStateUpdate( si, allow, deny );
		ProtocolChunk resp = doRequest( req, si );
		if( resp != null )
		{
			try
			{
				// Unlike sendAndApply, a good reply completes the tracker here and resets the
				// backoff; a bad reply or a transport failure fails it.
				if( resp.handleNotifyState( si ) )
				{
					si.resetBackoff();
					completeRequest();
				}
				else
				{
					failRequest();
					Main.instance.showError( new ProtocolException( "processRequestPending failed" ) );
				}
			}
			catch( ProtocolException ex )
			{
				failRequest();
				Main.instance.showError( ex );
			}
		}
		else
		{
			failRequest();
		}
	}

	private void queryState( Account si )
	{
		// Accounts without a host are skipped. Passing false, false means neither a backoff reset
		// nor a notice from sendAndNotify; onStateChanged is called afterwards whether the query
		// worked or not.
		if( si.host != null )
		{
			ProtocolChunk req = new ProtocolChunk();
			System.out.println( "Querying state of "+si.name );
			req.setStateUpdate( si, null, null );
			sendAndNotify( req, si, false, false );
			Main.instance.onStateChanged();
		}
	}

	private void getGroupInfo( Account si )
	{
		ProtocolChunk req = new ProtocolChunk();
		// Fetches the "fgroups" data with the user's login and password.
		req.setGetDataRequest(Main.instance.login, Main.instance.password, "fgroups");

		System.out.println("Getting group info data");
		ProtocolChunk resp = doRequest( req, si );
		if( resp != null )
		{
			try
			{
				if( !resp.handleGetData( "fgroups" ) )
					Main.instance.showError( new ProtocolException( "processGetData failed" ) );
			}
			catch( ProtocolException ex )
			{
				Main.instance.showError( ex );
			}
		}
		else
		{
			// A transport failure returns without onStateChanged; a reply that fails to apply is
			// shown but still followed by it.
			return;
		}
		Main.instance.onStateChanged();
	}

	private void saveGroupInfo( Account si )
	{
		System.out.println("Saving group info data");
		ProtocolChunk req = new ProtocolChunk();
		// The lists are read under Main.instance's lock; collapsed group ids become display-name
		// chunks first, then each forced group a group-info chunk.
		synchronized(Main.instance) {
			for( int i = 0; i < Main.instance.collapsedGroups.size(); i++ )
			{
				String uin = (String)Main.instance.collapsedGroups.elementAt(i);
				ProtocolChunk chunk = new ProtocolChunk();
				chunk.setDisplayName( uin );
				req.addChild( chunk );
			}

			for( int i = 0; i < Main.instance.forcedGroups.size(); i++ )
			{
				Target fg = (Target)Main.instance.forcedGroups.elementAt(i);
				ProtocolChunk chunk = new ProtocolChunk();
				chunk.setGroupInfo( fg );
				req.addChild( chunk );
			}
		}

		ProtocolChunk authReq = new ProtocolChunk();
		// The built list is wrapped as the payload of a set-data request for "fgroups".
		authReq.setSetDataRequest(Main.instance.login, Main.instance.password, "fgroups", req);

		ProtocolChunk resp = doRequest( authReq, si );
		if( resp != null )
		{
			try
			{
				if( !resp.handleSetData( "fgroups" ) )
					Main.instance.showError( new ProtocolException( "processSetData failed" ) );
			}
			catch( ProtocolException ex )
			{
				Main.instance.showError( ex );
			}
		}
		else
		{
			return;
		}
		// Reached whenever a reply arrived, even if applying it failed; a transport failure
		// returns before this.
		Main.instance.onSaveComplete();
	}

	private void queryAllStates()
	{
		Enumeration e = Main.instance.services.elements();
		while( e.hasMoreElements() )
		{
			// Checked before each account, so stopping mid-way returns without onStateChanged.
			if( stopped ) return;

			Account si = (Account)e.nextElement();
			if( si.host != null )
			{
				ProtocolChunk req = new ProtocolChunk();
				System.out.println( "Querying state of "+si.name );
				req.setStateUpdate( si, null, null );
				// Accounts are queried in turn on this thread, so one slow host delays the rest.
				sendAndNotify( req, si, false, false );
			}
		}
		Main.instance.onStateChanged();
	}

	private void register( byte serviceID, String login, String password, String label )
	{
		// Posts an account-creation request to a fixed URL instead of an account host, using the
		// same request and reply framing as doRequest.
		boolean res = false;
		Exception error = null;
		HttpConnection hc = null;
		DataInputStream dis = null;
		DataOutputStream dos = null;

		try
		{
			hc = (HttpConnection)Connector.open( "http://rs.example" );
			hc.setRequestMethod( HttpConnection.POST );

			ProtocolChunk req = new ProtocolChunk();
			req.setCreateAccountRequest( serviceID, login, password, label );

			// Declares the body length as getLength() plus 4 bytes.
			hc.setRequestProperty( "Content-Length", Integer.toString(4+req.getLength()) );
			dos = hc.openDataOutputStream();
			req.write( dos );
			DataOutputStream out = dos;
			// dos is cleared before closing so finally does not close it again; the same is done
			// below for dis and hc.
			dos = null;
			out.close();

			int rc = hc.getResponseCode();
			if( rc != HttpConnection.HTTP_OK )
			{
				throw new IOException( "HTTP failed: "+rc+" "+hc.getResponseMessage() );
			}

			dis = hc.openDataInputStream();
			int dataSize;
			// A reply without Content-Length is an IOException; otherwise the body is read fully
			// into a buffer of that size and parsed from memory.
			if( ( dataSize = hc.getHeaderFieldInt( "Content-Length", -1 ) ) == -1 )
			{
				throw new IOException( "No CL" );
			}
			byte data[] = new byte[dataSize];
			dis.readFully( data );

			ByteArrayInputStream bais = new ByteArrayInputStream( data );
			DataInputStream dis2 = new DataInputStream( bais );
			ProtocolChunk resp = new ProtocolChunk();
			resp.read( dis2 );
			dis2.close();
			bais.close();

			DataInputStream in = dis;
			dis = null;
			in.close();

			HttpConnection conn = hc;
			hc = null;
			conn.close();

			// Status 0 is success, 4 means already registered, any other code is a generic
			// failure.
			short sc = resp.handleCreateAccount();
			
			if( sc == 0 ) {
				res = true;
			} else if( sc == 4 ) {
				error = new RuntimeException("You have already registered this account");
			} else {
				error = new RuntimeException("Unable to connect, please try again later");
			}
		}
		catch( IOException ex )
		{
			System.out.println( ex );
			// Connection failures offer a retry; other exceptions show the error as it is.
			Main.instance.showErrorWithRetry( new RuntimeException("Unable to connect, please try again later"), true );
			error = ex;
		}
		catch( ProtocolException ex )
		{
			System.out.println( "Protocol error: "+ex );
			Main.instance.showError(ex);
			error = ex;
		}
		catch( Exception ex )
		{
			System.out.println( "Exception" );
			Main.instance.showError(ex);
			error = ex;
		}
		finally
		{
			try
			{
				if( dos != null ) dos.close();
				if( dis != null ) dis.close();
				if( hc  != null ) hc.close();
			}
			catch( IOException ex )
			{
				System.out.println( ex );
				ex.printStackTrace();
				Main.instance.onAccountCreated( false, ex );
			}

			// The tracker outcome and onAccountCreated are reported after the streams are closed,
			// whichever path was taken.
			if( res ) completeRequest();
			else failRequest();

			Main.instance.onAccountCreated( res, error );
		}
	}
	
	private void removeAccount( Account si ) {

		// Same exchange as register; status 0 disables the service in Main, 4 reports an
		// unregistered account.
		boolean res = false;
		HttpConnection hc = null;
		DataInputStream dis = null;
		DataOutputStream dos = null;
		
		try
		{
			hc = (HttpConnection)Connector.open( "http://rs.example" );
			hc.setRequestMethod( HttpConnection.POST );
			
			ProtocolChunk req = new ProtocolChunk();
			req.setRemoveAccountRequest(si);
			
			hc.setRequestProperty( "Content-Length", Integer.toString(4+req.getLength()) );
			dos = hc.openDataOutputStream();
			req.write( dos );
			DataOutputStream out = dos;
			dos = null;
			out.close();
			
			int rc = hc.getResponseCode();
			if( rc != HttpConnection.HTTP_OK )
			{
				throw new IOException( "HTTP failed: "+rc+" "+hc.getResponseMessage() );
			}
			
			dis = hc.openDataInputStream();
			int dataSize;
			if( ( dataSize = hc.getHeaderFieldInt( "Content-Length", -1 ) ) == -1 )
			{
				throw new IOException( "No CL" );
			}
			byte data[] = new byte[dataSize];
			dis.readFully( data );
			
			ByteArrayInputStream bais = new ByteArrayInputStream( data );
			DataInputStream dis2 = new DataInputStream( bais );
			ProtocolChunk resp = new ProtocolChunk();
			resp.read( dis2 );
			dis2.close();
			bais.close();
			
			DataInputStream in = dis;
			dis = null;
			in.close();
			
			HttpConnection conn = hc;
			hc = null;
			conn.close();
			
			short sc = resp.handleRemoveAccount();
			
			if( sc == 0 ) {
				res = true;
				Main.instance.disableService(si);
			} else if( sc == 4 ) {
				Main.instance.showError(new RuntimeException("This account is not registered"));
			} else {
				Main.instance.showError(new RuntimeException("Unable to connect, please try again later"));
			}
		}
		catch( IOException ex )
		{
			System.out.println( ex );
			Main.instance.showErrorWithRetry( new RuntimeException("Unable to connect, please try again later"), true );
		}
		catch( ProtocolException ex )
		{
			System.out.println( "Protocol error: "+ex );
			Main.instance.showError(ex);
		}
		catch( Exception ex )
		{
			System.out.println( "Exception" );
			Main.instance.showError(ex);
		}
		finally
		{
			try
			{
				if( dos != null ) dos.close();
				if( dis != null ) dis.close();
				if( hc  != null ) hc.close();
			}
			catch( IOException ex )
			{
				System.out.println( ex );
				ex.printStackTrace();
			}
			
			// Unlike register, the error is not kept; only the tracker outcome is reported.
			if( res ) completeRequest();
			else failRequest();
		}
		
	}

	private static void login()
	{
		// Static: uses no dispatcher state and reports only through Main's registrar callbacks,
		// never the tracker.
		HttpConnection hc = null;
		DataInputStream dis = null;
		DataOutputStream dos = null;

		try
		{
			hc = (HttpConnection)Connector.open( "http://rs.example" );
			hc.setRequestMethod( HttpConnection.POST );

			ProtocolChunk req = new ProtocolChunk();
			// The client identity sent is Main's version and the platform property joined with
			// '|'.
			req.setLoginRequest( Main.instance.login, Main.instance.password, Main.instance.version+"|"+System.getProperty("microedition.platform"));

			hc.setRequestProperty( "Content-Length", Integer.toString(4+req.getLength()) );
			dos = hc.openDataOutputStream();
			req.write( dos );
			DataOutputStream out = dos;
			dos = null;
			out.close();

			int rc = hc.getResponseCode();
			if( rc != HttpConnection.HTTP_OK )
			{
				throw new IOException( "HTTP failed: "+rc+" "+hc.getResponseMessage() );
			}

			dis = hc.openDataInputStream();
			int dataSize;
			if( ( dataSize = hc.getHeaderFieldInt( "Content-Length", -1 ) ) == -1 )
			{
				throw new IOException( "No CL" );
			}
			byte data[] = new byte[dataSize];
			dis.readFully( data );

			ByteArrayInputStream bais = new ByteArrayInputStream( data );
			DataInputStream dis2 = new DataInputStream( bais );
			ProtocolChunk resp = new ProtocolChunk();
			resp.read( dis2 );
			dis2.close();
			bais.close();

			DataInputStream in = dis;
			dis = null;
			in.close();

			HttpConnection conn = hc;
			hc = null;
			conn.close();

			Vector messages = new Vector(1);
			// collectResult fills messages, and the first one, if any, is passed on as a notice;
			// codes 0 and 3 both count as completed, 1 is a connection failure and 2 an unknown
			// user.
			int sc = resp.collectResult( messages );
			String notice=null;
			if(!messages.isEmpty())notice=(String)messages.elementAt(0);
			if( sc == 0 ) {
				Main.instance.onRegistrarCompleted(notice);
			} else if( sc == 1 ) {
				Main.instance.onRegistrarFailed( "Unable to connect, please try again later" );
			} else if( sc == 2 ) {
				Main.instance.onUnknownUser();
			} else if( sc == 3 ) {
				Main.instance.onRegistrarCompleted(notice);
			} else {
				Main.instance.onRegistrarFailed( "Unknown error code" );
			}
		}
		catch( IOException ex )
		{
			System.out.println( ex );
			ex.printStackTrace();
			Main.instance.onRegistrarFailed( "Failed to connect, please check your GPRS settings" );
		}
		catch( ProtocolException ex )
		{
			System.out.println( "Protocol error: "+ex );
			Main.instance.onRegistrarFailed( ex.toString() );
		}
		finally
		{
			try
			{
				if( dos != null ) dos.close();
				if( dis != null ) dis.close();
				if( hc  != null ) hc.close();
			}
			catch( IOException ex )
			{
				System.out.println( ex );
				ex.printStackTrace();
				Main.instance.onRegistrarFailed( ex.toString() );
			}
		}
	}


	private boolean sendAndNotify( ProtocolChunk request, Account si, boolean resetInterval, boolean notify )
	{
		// Returns true only when handleNotifyState accepts the reply; resetInterval and notify
		// choose whether to reset the backoff and call onStateChanged. The tracker is not touched.
		ProtocolChunk resp = doRequest( request, si );
		if( resp != null )
		{
			try
			{
				if( resp.handleNotifyState( si ) )
				{
					if( resetInterval ) si.resetBackoff();
					if( notify ) Main.instance.onStateChanged();
					return true;
				}
				else
				{
					Main.instance.showError( new ProtocolException( "processNotifyState failed" ) );
				}
			}
			catch( ProtocolException ex )
			{
				Main.instance.showError( ex );
			}
		}
		return false;
	}

	private boolean sendAndApply( ProtocolChunk request, Account si )
	{
		// Applies the reply with handlePendingStart and the current request's tracker; on success
		// resets backoff and returns true, otherwise fails the tracker and returns false.
		ProtocolChunk resp = doRequest( request, si );
		if( resp != null )
		{
			try
			{
				if( resp.handlePendingStart( si, currentRequest.tracker ) )
				{
					si.resetBackoff();
					return true;
				}
				else
				{
					failRequest();
					Main.instance.showError( new ProtocolException( "processRequestPending failed" ) );
				}
			}
			catch( ProtocolException ex )
			{
				failRequest();
				Main.instance.showError( ex );
			}
		}
		else
		{
			failRequest();
		}
		return false;
	}

	private static ProtocolChunk doRequest( ProtocolChunk request, Account si )
	{
		// Posts to the account's host and returns the parsed reply, or null after any IO or
		// protocol failure; Main hears resumeConnection on success and handleConnectFailure on IO
		// errors.
		HttpConnection hc = null;
		DataInputStream dis = null;
		DataOutputStream dos = null;

		try
		{
			hc = (HttpConnection)Connector.open( "http://" + si.host );
			hc.setRequestMethod( HttpConnection.POST );

			hc.setRequestProperty( "Content-Length", Integer.toString(4+request.getLength()) );
			dos = hc.openDataOutputStream();
			request.write( dos );
			DataOutputStream out = dos;
			dos = null;
			out.close();

			int rc = hc.getResponseCode();
			if( rc != HttpConnection.HTTP_OK )
			{
				throw new IOException( "HTTP failed: "+rc+" "+hc.getResponseMessage() );
			}

			dis = hc.openDataInputStream();
			int dataSize;
			if( ( dataSize = hc.getHeaderFieldInt( "Content-Length", -1 ) ) == -1 )
			{
				throw new IOException( "No CL" );
			}
			byte data[] = new byte[dataSize];
			dis.readFully( data );

			ByteArrayInputStream bais = new ByteArrayInputStream( data );
			DataInputStream dis2 = new DataInputStream( bais );
			ProtocolChunk resp = new ProtocolChunk();
			resp.read( dis2 );
			dis2.close();
			bais.close();

			DataInputStream in = dis;
			dis = null;
			in.close();

			HttpConnection conn = hc;
			hc = null;
			conn.close();

			Main.instance.resumeConnection();

			return resp;
		}
		catch( IOException ex )
		{
System.out.println("doRequest IOException");
ex.printStackTrace();
			Main.instance.handleConnectFailure();
		}
		catch( ProtocolException ex )
		{
			System.out.println( "Protocol error: "+ex );
			Main.instance.showError( ex );
		}
		finally
		{
			// Each close is guarded alone so one failing close does not skip the others.
			try{ if( dos != null ) dos.close(); } catch (IOException e) {}
			try{ if( dis != null ) dis.close(); } catch (IOException e) {}
			try{ if( hc  != null ) hc.close();  } catch (IOException e) {}
		}
		return null;
	}

	///////////////////////////////////// CIR DATA SECTION ///////////////////////////////////

	private SocketHandler getChannel( String url )
	{
		// Null when no channel is registered for the URL.
		return (SocketHandler)channels.get(url);
	}

	private SocketHandler openChannel( String url )
	{
		// An already registered channel is closed and the same object returned; otherwise a new
		// one is created and registered. sendHelo calls this only after getChannel found none.
		SocketHandler channel = getChannel( url );
		if( channel != null )
		{
			channel.close();
			return channel;
		}
		channel = new SocketHandler( url );
		channels.put( url, channel );
		return channel;
	}

	private void closeChannel( String url )
	{
		// Closes and unregisters; a URL without a channel is ignored.
		SocketHandler channel = getChannel( url );
		if( channel != null )
		{
			channel.close();
			channels.remove( url );
		}
	}

	///////////////////////////////////////////////////////////////////////////

	public final void handleResponse( Account si, ProtocolChunk request, short response )
	{
		// Code 2 leaves the request pending. Code 3 shows an error but then goes on like any other
		// code: the request leaves the account and the tracker, and any nonzero code counts as a
		// failure.
		if( response == 2 )
		{
			return;
		}

		if( response == 3 )
		{
			Main.instance.showError( new ProtocolException("No such request") );
		}

		si.removePendingRequest( request );
		if( currentTracker != null )
		{
			currentTracker.remove( request, ( response != 0 ) );
			if( !currentTracker.hasPending() )
			{
				// The dialog is released once the tracker has nothing pending, and the field
				// cleared so later outcomes are not sent to it.
				Main.instance.releaseDialog( currentTracker );
				currentTracker = null;
			}
		}
	}

	private void failRequest()
	{
		// With no current tracker nothing happens; otherwise it is failed, and released and
		// cleared once nothing is pending.
		if( currentTracker != null )
		{
			currentTracker.fail();
			if( !currentTracker.hasPending() )
			{
				Main.instance.releaseDialog( currentTracker );
				currentTracker = null;
			}
		}
	}

	private void completeRequest()
	{
		// Mirror of failRequest for success.
		if( currentTracker != null )
		{
			currentTracker.complete();
			if( !currentTracker.hasPending() )
			{
				Main.instance.releaseDialog( currentTracker );
				currentTracker = null;
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	private void sendHelo( Account si ) throws IOException
	{
		// Without a socket URL nothing is sent and no error raised.
		if( si.socketUrl == null ) return;
		SocketHandler channel = getChannel( si.socketUrl );
		if( channel == null )
		{
			channel = openChannel( si.socketUrl );
			// A channel that fails to open is removed again and the exception passed up, so run
			// sets state 4.
			try
			{
				channel.open();
			}
			catch( IOException ioex )
			{
				closeChannel( si.socketUrl );
				throw ioex;
			}
		}
		// Each HELO adds one reference and sendBye removes one, so accounts sharing a URL keep the
		// channel until the last one leaves.
		channel.send( "HELO "+si.getHexKey()+"\n" );
		channel.refCount++;
		System.out.println( "CIR sent: HELO "+si.getHexKey()+", count "+channel.refCount );
	}

	private void sendPingIfIdle( Account si ) throws IOException
	{
		SocketHandler
		 channel = getChannel( si.socketUrl );
		// With no channel, a confirmed account drops back to state 0 so the loop reconnects it.
		if ( channel != null )
		{
			// 5*60*1000 is 300000 ms: a PING goes out only when nothing was sent for five minutes.
			if( channel.lastSent < System.currentTimeMillis() - 5*60*1000 )
			{
				channel.send( "PING\n" );
			}
		}
		else if ( si.cirState == 2 )
			si.cirState = 0;
	}

	private void sendBye( Account si )
	{
		SocketHandler channel = getChannel( si.socketUrl );
		if( channel != null )
		{
			// The reference is dropped before sending and a failed BYE is ignored. E.g. two
			// accounts on one URL give refCount 2; the first BYE leaves 1 and keeps the channel,
			// the second reaches 0 and closes it.
			channel.refCount--;
			try
			{
				channel.send( "BYE "+si.getHexKey()+"\n" );
				System.out.println( "CIR sent: BYE "+si.getHexKey()+", count "+channel.refCount );
			}
			catch( IOException ioex )
			{
			}
			if( channel.refCount <= 0 )
			{
				closeChannel( si.socketUrl );
			}
		}
	}

	private void readCirMessages( Account si ) throws IOException
	{
		SocketHandler channel = getChannel( si.socketUrl );
		// No channel means nothing to read.
		if( channel == null )
		{
			return;
		}

		// Dead when the last send is newer than the last receive and more than 20 s old; the
		// IOException makes run send BYE and reset to state 0.
		if( channel.lastSent > channel.lastReceived && channel.lastSent < System.currentTimeMillis() - 20*1000 )
		{
			System.out.println("Dead CIR");
			throw new IOException("Dead CIR");
		}

		// Reads until readLine returns null.
		for( String line = channel.readLine(); line != null; line = channel.readLine() )
		{
			System.out.println( "CIR:" + line );
			if( line.startsWith("CHECK") )
			{
				// For "CHECK <key>" the text after the 6-char prefix selects an account, which
				// gets a state query; unknown keys are ignored.
				String hexKey = line.substring(6); // skip "CHECK "
				int index = Main.instance.indexOfHexKey( hexKey );
				if( index != -1 )
				{
					enqueue( new ContactEntry( 2, index ) );
				}
			}
			else if( line.startsWith("OK") && line.length() > 20 )
			{
				// "OK <key>" lines longer than 20 chars confirm a HELO: the matching account,
				// possibly another one sharing this channel, moves from 1 to 2 and is queried.
				String hexKey = line.substring(3); // skip "OK "
				int index = Main.instance.indexOfHexKey( hexKey );
				if( index != -1 )
				{
					Account
					 other = Main.instance.getService(index);
					if ( other.cirState == 1 ) other.cirState = 2;
					enqueue( new ContactEntry( 2, index ) );
				}
			}
			else if( line.startsWith("ERR") )
			{
				// ERR lines over 43 chars carry a 40-char key at positions 4 to 43 and the message
				// from 44; a known key shows the error and sends BYE for that account, and shorter
				// ERR lines are shown whole.
				if( line.length() > 43 )
				{
					String hexKey = line.substring(4,44);
					String error = line.substring(44);
					int index = Main.instance.indexOfHexKey( hexKey );
					if( index != -1 )
					{
						Main.instance.showError( new RuntimeException("CIR exception: "+error) );
						sendBye( Main.instance.getService(index) );
					}
					else
					{
						Main.instance.showError( new RuntimeException("CIR exception: "+hexKey+error) );
					}
				}
				else
				{
					Main.instance.showError( new RuntimeException("CIR exception: "+line) );
				}
			}
		}
	}
}
