/*
 * Runs an SMS send as a step machine that process polls each frame: a first page with two soft
 * keys, a native phone number form, then a sent, failed or empty-number page. step picks the page
 * in m_menus, and process first makes that page current and only handles its actions on later
 * calls. Step 1 swaps the canvas for the form, commandAction moves to step 2 or -1, and step 2
 * reads the number and sends the message through the Wireless Messaging API. Every final result
 * calls reset, which drops the pages, the form and the message, so setMessage must be called
 * before each run.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsFlow implements CommandListener,Runnable
{
	private static ListView[]  m_menus;
	private static ListView    m_currentMenu;
	private static String      m_phone;
	private static String      m_msg;
	private static String      m_connectingMsg;
	/**
	 * Step values: 0 first page, 1 form, 2 read number and send, 3 sent, 4 send failed, 5 empty
	 * number, -1 cancelled from the form.
	 */
	private static int         step = 0;

	private static Form form;

	private static TextField textField;
	
	private static Command m_ok;
	private static Command m_cancel;

	/**
	 * Listener instance for the form's commands, created only when the form is first built.
	 */
	private static SmsFlow m_instance;
	private static MessageConnection m_conn;
	
	public static void setMessage( String msg )
	{
		m_msg = msg;
	}
	
	public static int process( int time )
	{
		int ret = DCVacas08.STATE_OPERATION_NONE;
		
		// -1 comes from commandAction when the form's second command is chosen; it ends the flow
		// with FAIL.
		if( step == -1 )
		{
			reset(); 
			
			// send back to the main thread
			return DCVacas08.STATE_OPERATION_FAIL;
		}
		
		if ( m_menus == null )
			buildMenus();

		// A page takes actions only once it is already current; otherwise the else branch makes it
		// current first.
		if ( m_currentMenu != null && m_currentMenu == m_menus[ step ] ) 
		{
			// The step 2 page becomes current one call earlier, so its text is already set up
			// before sendSms runs in this frame.
			if ( step == 2 )
			{
				try
				{
					m_phone = textField.getString();

					// An empty number shows the step 5 page, and any action on that page returns
					// to the form.
					if ( m_phone == null || m_phone.equals("") )
						step = 5;
					else
					{
						GameView.refresh();

						sendSms();
					}
				}
				catch(Exception e)
				{
					// ignore
				}
			}
			else
			{
				int[] action = m_currentMenu.update( time );

				if ( action != null )
				{
					if ( step == 0 )
					{
						// On the first page, the soft key 5 action fails the flow and any other
						// action opens the form.
						if( action[1] != 5 )
							step = 1;
						else
							ret = DCVacas08.STATE_OPERATION_FAIL;
					}

					if ( step == 3 )
						ret = DCVacas08.STATE_OPERATION_OK;
					if ( step == 4 )
						ret = DCVacas08.STATE_OPERATION_FAIL;

					// m_currentMenu is still the step 5 page here, which lets the step 1 branch
					// build the form again.
					if ( step == 5 )
						step = 1;
				}
			}
			
			// operation ends conditions
			if( ret != DCVacas08.STATE_OPERATION_NONE )
			{
				// free the menus
				reset();
				
				// send back to the main thread
				return ret;
			}
		}
		else
		{
			if ( step == 1 )
			{
				// The form is built only while a page is still current, and m_currentMenu is
				// cleared right away, so later calls in step 1 wait without rebuilding it until
				// commandAction changes step.
				if ( m_currentMenu != null )
				{
					m_currentMenu = null;

					GameView.reset();

					GameView.activate( false );

					// Phone number field limited to 15 characters.
					textField = new TextField( GameView.readString(126), "", 15, TextField.PHONENUMBER );

					form = new Form( GameView.readString(6) );
					form.append( textField );
					form.append( m_msg );

					m_ok = new Command( GameView.readString(127), Command.SCREEN, 0 );		
					m_cancel = new Command( GameView.readString(26), Command.BACK, 0 );		

					form.addCommand( m_ok );
					form.addCommand( m_cancel );

					if( m_instance == null )
						m_instance = new SmsFlow();
					
					form.setCommandListener( m_instance );

					GameMidlet.showScreen( form );
				}
			}
			else
			{
				m_currentMenu = m_menus[ step ];
				m_currentMenu.resetScroll();
			}
		}

		return ret;
	}

	/**
	 * Builds six pages indexed by step. Page 1 is never made current because step 1 shows the
	 * form, and page 2 has no soft keys because step 2 is handled without waiting for an action.
	 */
	private static void buildMenus()
	{
		if( m_connectingMsg == null )
			m_connectingMsg = GameView.readString(121);

		m_menus = new ListView[ 6 ];

		final String title = GameView.readString(6);

		for ( int i = 0; i < m_menus.length; i++ )
		{
			String textOne = null;

			int leftSoftKey = -1;
			int rightSoftKey = -1;

			if ( i == 0 )
			{
				textOne = m_connectingMsg;
				leftSoftKey = 1;
				rightSoftKey = 5;
			}
			
			if ( i == 2 )
				textOne = GameView.readString(122);

			if ( i == 3 )
			{
				textOne = GameView.readString(123);
				leftSoftKey = 1;
			}

			if ( i == 4 )
			{
				textOne = GameView.readString(124);
				leftSoftKey = 1;
			}

			if ( i == 5 )
			{
				textOne = GameView.readString(125);
				leftSoftKey = 1;
			}
			
			m_menus[ i ] = GameMidlet.getInstance().createStats();
			m_menus[ i ].initialize( 1,1,0 );

			m_menus[ i ].setTitle(title,null,3);
			m_menus[ i ].setItem(0,1,textOne,null,0);
			m_menus[ i ].setBounds(GameView.getScreenWidth(),GameView.getScreenHeight());

			if ( leftSoftKey != -1 )
				m_menus[ i ].setSoftKey( leftSoftKey, 0 );
			if ( rightSoftKey != -1 )
				m_menus[ i ].setSoftKey( rightSoftKey, 1 );
		}
	}

	// ------------------------------------------------------------------------
	public static void paintMenu( Graphics g )
	{
		if ( m_currentMenu != null )
			m_currentMenu.paint( g, 0, 0 );
	}

	// ------------------------------------------------------------------------
	public static void keyEvent( int key, int event )
	{
		if ( m_currentMenu != null )
			m_currentMenu.handleKey( key, event );
	}

	// ---------------------------------------------------------------------
	private static void reset()
	{
		GameView.reset();

		step = 0;

		m_menus = null;
		m_currentMenu = null;
		
		m_msg = null;
		m_connectingMsg = null;

		m_ok = null;
		m_cancel = null;		
		
		form = null;
		textField = null;
		
		m_instance = null;
	}	
	
	/**
	 * Acts only in step 1; m_ok moves on to sending, any other command cancels, and the canvas is
	 * reactivated in both cases.
	 */
	public final void commandAction( Command c, Displayable d ) 
	{
		if ( step == 1 )
		{
			if(c == m_ok)
				step = 2;
			else 
				step = -1;
			
			GameView.activate( true );
		}		
	}
	
	public void run()
	{		
	}
	
	// ------------------------------------------------------------------------
	private static void sendSms()
	{
		try
		{
			// open connection
			m_conn = (MessageConnection) Connector.open( "sms://" + m_phone );

			// send the message
			TextMessage  txtmsg = (TextMessage) m_conn.newMessage( MessageConnection.TEXT_MESSAGE );
	
			txtmsg.setAddress( "sms://" + m_phone );
			txtmsg.setPayloadText( m_msg );

			m_conn.send( txtmsg );

			step = 3;
		}
		catch ( Exception e )
		{
			step = 4;
		}
		finally
		{
			try
			{
				m_conn.close();
				m_conn = null;
			}
			catch( Exception e )
			{}
		}
	}
}
