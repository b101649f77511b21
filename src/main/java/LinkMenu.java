/*
 * Shows one page per link parsed from string resource 5, lets the player cycle through the pages
 * with 4 and 6, and opens the chosen link through GameMidlet.openLink. All state is static.
 * showLinks builds the link pages plus an info page and an exit page; update picks which page is
 * current from selectedIndex and reports NONE, OK or FAIL; handleKeyEvent and paintLinks work on
 * whatever page update last made current. selectedIndex holds a link index, -1 for the info page
 * or -2 for the exit page. Any result other than NONE frees the pages, so showLinks must run again
 * before the next use.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LinkMenu implements Runnable
{
	private static final int IMAGE_ARROW_LEFT = 65538;
	private static final int IMAGE_ARROW_RIGHT = 65539;

	/**
	 * The page update last made current; paintLinks and handleKeyEvent act on it.
	 */
	private static ListView   menu;
	private static ListView[] linkMenus;

	private static String  	  currentUrl;
	/**
	 * activeIndex is the index of the page now shown; selectedIndex is the requested one, which
	 * update applies on its next call.
	 */
	private static int        activeIndex;
	private static int        selectedIndex;

	/**
	 * The link page to return to when the exit page is dismissed.
	 */
	private static int 	  	  noLinkIndex;

	/**
	 * Sum of frame times; it drives the arrow sway in paintLinks.
	 */
	public static int	      animTick;

	/**
	 * One entry per non-null parsed link, in the same order as linkMenus.
	 */
	private static String[] urls;

	private static ListView  infoMenu;
	private static ListView  exitMenu; 

	private static Image leftArrow;
	private static Image rightArrow;

	/**
	 * Soft key id whose action opens the current link (34, from showLinks).
	 */
	private static int linkEventCode;
	private static int linkCount;

	public static int update( int time )
	{
		int ret = DCVacas08.STATE_OPERATION_NONE;

		animTick += time;

		// With no parsed links, the flow fails at once, before any page is touched.
		if( urls.length == 0 )
			return DCVacas08.STATE_OPERATION_FAIL;

		ListView current = null;
		if( selectedIndex >= 0 )
			current = linkMenus[ selectedIndex ];
		else
		if( selectedIndex == -1 )
			current = infoMenu;
		else
		if( selectedIndex == -2 )
			current = exitMenu;

		// A newly chosen page is only shown during this call and starts taking actions on the next
		// call, so one call can't both switch pages and act on the new page.
		if( menu == null || menu != current )
		{
			activeIndex = selectedIndex;
			menu = current;
			menu.resetScroll();
		}
		else
		{			
			int[] action = menu.update( time );

			if ( action != null )
			{	
				// selected a link from the menu?
				if( activeIndex < 0 )
				{
					// On the exit page any action returns to the link page that led there; on the
					// info page any action ends the flow with FAIL.
					if( activeIndex == -2 )
						selectedIndex = noLinkIndex;
					else
						ret = DCVacas08.STATE_OPERATION_FAIL;
				}
				else
				if( action[1] == linkEventCode ) 
				{
					currentUrl = urls[ activeIndex ];
					
					// "nolink" is the marker parseLinks gives to empty pieces; it shows the exit
					// page instead of opening anything.
					if( currentUrl.equals( "nolink" ) )
					{
						noLinkIndex = activeIndex;
						selectedIndex = -2;
					} 					
					else
					{
						
						// A failed open switches to the info page and the flow continues, while a
						// successful one ends it with OK.
						boolean linkOK = GameMidlet.openLink( currentUrl );

						if ( linkOK )
							ret = DCVacas08.STATE_OPERATION_OK;
						else
							selectedIndex = -1;													
					}					
				}
				else
					ret = DCVacas08.STATE_OPERATION_FAIL;
			}
		}

		// operation ends conditions
		if( ret != DCVacas08.STATE_OPERATION_NONE )
		{
			// free the menus
			activeIndex = 0;
			// Frees the pages and the arrow images and points the indices back at the first link.
			selectedIndex = 0;
			GameView.reset();
			menu          = null;
			linkMenus     = null;
			infoMenu      = null;
			exitMenu      = null;

			leftArrow  = null;
			rightArrow = null;
		}

		// send back to the main thread
		return ret;
	}

	public static void paintLinks( Graphics g )
	{		
		// The info and exit pages are drawn unshifted. A link page is shifted right by one arrow
		// width when there are several links, and the arrows sway by 0 to 4 px: at animTick 840,
		// (840 / 120) % 5 = 2, so the left arrow sits at x 3 and the right one at width - 3.
		if( activeIndex < 0 )
		{	
			if( activeIndex == -1 )
				infoMenu.paint( g, 0, 0 );
			if( activeIndex == -2 )
				exitMenu.paint( g, 0, 0 );

			return ;
		}
		
		if( menu != null )
		{
			int xOffset = 0;
			if ( linkCount > 1 )
				xOffset = rightArrow.getWidth() + 5;

			menu.paint( g, xOffset, 0 );

			if( activeIndex > -1 &&
				linkCount > 1 )
			{
				int offset = ( ( animTick / 120 ) % 5 );

				GameView.drawAligned( g, leftArrow, 5 - offset, GameView.getScreenHeight()/2, 
						Graphics.VCENTER | Graphics.LEFT );

				GameView.drawAligned( g, rightArrow, GameView.getScreenWidth() - 5 + offset,
						GameView.getScreenHeight()/2, 
						Graphics.VCENTER | Graphics.RIGHT );
			}
		}
	}

	public static void handleKeyEvent( int key, int event )
	{
		// numKey is set only for event 0, so only presses turn pages. With 3 links, pressing 4 on
		// link 0 selects link 2.
		int numKey = 0;

		if( menu != null )
		{
			if( linkMenus != null )
			{
				if( event == 0 )
					numKey = GameView.toNumericKey( key );

				// 4 and 6 cycle through the link pages and wrap at both ends. The change takes
				// effect on the next update.
				if( activeIndex >= 0 )
				{
					// 4 moves to the previous link, 6 to the next one
					if (  numKey == 52 )
					{
						selectedIndex--;
						if( selectedIndex < 0 )
							selectedIndex = linkMenus.length - 1;

					}
					else
					if (  numKey == 54 )
					{
						selectedIndex++;
						if( selectedIndex > linkMenus.length-1 )
							selectedIndex = 0;
					}
				}
			}

			// The key also goes to the current page, after any page change has been requested.
			menu.handleKey( key, event );
		}
	}

	/**
	 * Opens currentUrl like update does, but only a failure has an effect here: it switches to the
	 * info page.
	 */
	public final void run()
	{
		// call user's browser
		boolean linkOK = GameMidlet.openLink( currentUrl );

		if ( !linkOK )
			selectedIndex = -1;									
	}

	// ------------------------------------------------------------------------
	private static String[] parseLinks()
	{
		String    links = GameView.getStringResource(5);
		String[]  rets;

		if( links == null )
		{
			// Without resource 5 there is one empty slot, which the caller turns into no links.
			return new String[]{ null };
		}

		int start = 0;
		int end = 0;
		int delimPos = 0;

		String delim = "!.!";

		// count how much links we have!
		int pieceCount = 0;
		while (true)
		{
			if( start == links.length() )
				break;

			pieceCount++;

			end = links.indexOf(delim,start);
			if(end == -1)
				break;

			start = end + delim.length();
		}

		rets = new String[ pieceCount ];

		start = 0;
		String lang = GameView.readString(118);

		for (int i=0; i < rets.length; i++)
		{
			delimPos = links.indexOf(delim,start);
			if(delimPos == -1)
				end = links.length();
			else
				end = delimPos;

			if( start < end )
			{
				rets[ i ] = links.substring(start,end);
				
				if("none".equals(rets[i]))
				{
					rets[i] = null;
				}
				else
					rets[ i ] +="&aid=YOUR_APP_ID&clk=0&car=" + GameView.getStringResource(2) + "&lng=" + lang;
			}
			else
				rets[ i ] = "nolink";

			start = end + delim.length();
		}

		return rets;
	}

	/**
	 * Registers soft key 34 with caption string 117. Key 34 then becomes linkEventCode and the
	 * left soft key of every link page, and 5 the right one.
	 */
	public static void showLinks( String[] titles, 
			Image[]  title_icons,
			String[] subLabels, Image[] icons )
	{
		// soft keys
		GameView.registerSoftKey(34,117,null,0);

		String[] links = parseLinks();

		buildLinkMenus( titles, title_icons, subLabels, icons, links, 34, 5 );
	}

	/**
	 * Null links are skipped, so urls and linkMenus are packed together and a page's position can
	 * differ from its index in links, while titles, icons and labels are still read by the index
	 * in links. Arrows are loaded only for two or more links, and each page is narrowed by their
	 * widths plus 10 px.
	 */
	private static void buildLinkMenus(String[] titles, Image[] titlesIcons, String[] labels, Image[] icons, String[] links, int keyLeft, int keyRight )
	{
		urls = links;

		linkCount = 0;
		for(int i=0;i<links.length;i++)
		{
			if( links[i] != null )
				linkCount++;
		}

		linkEventCode = keyLeft;		

		int addX = 0;
		
		if( linkCount > 1 )
		{
			leftArrow  = GameView.loadImage( IMAGE_ARROW_LEFT );
			rightArrow = GameView.loadImage( IMAGE_ARROW_RIGHT );
			addX = leftArrow.getWidth() + rightArrow.getWidth() + 10;
		}

		urls = new String[ linkCount ];

		linkMenus = new ListView[ linkCount ];

		int menuIndex = 0;

		for (int i=0; i < links.length; i++)
		{
			if( links[i] == null )
				continue;

			urls[ menuIndex ] = links[i];

			int type = 0;
			Image img = null;
			if( titlesIcons != null && titlesIcons[i] != null )
				img = titlesIcons[ i ];

			String title = null;
			if( titles != null && titles[i] != null )
				title = titles[ i ];

			Image icon = null;
			if( icons != null && icons[i] != null )
			{
				icon = icons[ i ];
				// With an icon, the page uses type 1 and two items: the icon first, then the text.
				type = 1;
			}
			String text = null;
			if( labels != null && labels[i] != null )
				text = labels[ i ];

			// link menu
			ListView linkMenu = GameMidlet.getInstance().createStats();
			linkMenu.initialize( 1, 2, type );

			linkMenu.setTitle(title,img,3);

			if( icon != null )
			{
				Image[] aIcon = new Image[]{ icon };
				linkMenu.setItem(0,1,null,aIcon,0);
				linkMenu.setItem(1,1,text,null,0);
			}
			else
				linkMenu.setItem(0,1,text,null,0);

			linkMenu.setSoftKey(keyLeft,0);
			linkMenu.setSoftKey(keyRight,1);

			linkMenu.setBounds( GameView.getScreenWidth() - addX, GameView.getScreenHeight() );

			linkMenus[ menuIndex ] = linkMenu;

			menuIndex++;
		}

		// The exit and info pages share the title from string 4, show strings 119 and 120, and use
		// only soft key 1.
		String strLookForMore = GameView.readString( 4 );

		exitMenu = GameMidlet.getInstance().createStats();
		exitMenu.initialize( 1,1,0 );

		exitMenu.setTitle(strLookForMore,null,3);
		exitMenu.setItem( 0, 1, GameView.readString( 119 ), null, 0 );
		exitMenu.setSoftKey( 1, 0 );
		exitMenu.setBounds(GameView.getScreenWidth(),GameView.getScreenHeight());

		infoMenu = GameMidlet.getInstance().createStats();
		infoMenu.initialize( 1,1,0 );

		infoMenu.setTitle( strLookForMore, null, 3 );
		infoMenu.setItem( 0, 1, GameView.readString( 120 ), null, 0 );
		infoMenu.setSoftKey( 1, 0 );
		infoMenu.setBounds(GameView.getScreenWidth(),GameView.getScreenHeight());
	}
}
