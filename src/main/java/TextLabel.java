/*
 * Measures and draws one line of text, either with the board's bitmap font, when built with a
 * non-null image, or with a MIDP Font and an optional one-pixel outline. In the image branch only
 * fontId and the line height are kept, and each call selects fontId on the shared Board.instance
 * before measuring or drawing; the image serves only to pick the branch. In the font branch the
 * outline adds 2 px to widths and heights, one on each side.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextLabel
{
	// image based label or text based label?
	private Image   image;
	private Font    font;
	
	private int     textColor;
	private int     outlineColor;
	private boolean hasOutline;
	private int     lineHeight;

	// constants
	public  static final int NO_OUTLINE = 0xffffffff;

	private int fontId;
	
	// ------------------------------------------------------------------------
	public TextLabel( Image image, Font font,
					  int textColor, int outlineColor, int fontId ) throws IOException
	{
		this.fontId = fontId;

		if ( image != null )
		{
			Board.instance.selectFont(this.fontId);

			// Cached at construction for drawText's BOTTOM adjustment, whereas getLineHeight asks
			// the board each time.
			this.lineHeight = Board.instance.lineHeight;

			this.image = image;
			
			return ;
		}
		
		this.font        = font;
		this.textColor   = textColor;
		this.outlineColor = outlineColor;
		this.hasOutline  = outlineColor != NO_OUTLINE;
	}
	
	// ------------------------------------------------------------------------
	public final int stringWidth( String text )
	{
		if ( image != null )
		{
			Board.instance.selectFont(fontId);

			return Board.instance.textWidth( text );
		}

		// A 30 px string with an outline measures 32.
		return font.stringWidth( text ) + ( hasOutline ? 2 : 0 );
	}

	// ------------------------------------------------------------------------
	public final int charWidth( char c )
	{
		if ( image != null )
		{
			Board.instance.selectFont(fontId);

			return Board.instance.textWidth( new String( new char[]{c} ) );
		}

		return font.charWidth( c );		
	}

	// ------------------------------------------------------------------------
	public final int outlineWidth()
	{
		if ( image != null )
			return 0;

		if ( hasOutline )
			return 2;

		return 0;
	}

	// ------------------------------------------------------------------------
	public final int getLineHeight()
	{
		if ( image != null )
		{
			Board.instance.selectFont(fontId);

			return Board.instance.lineHeight;
		}

		return font.getHeight() + ( hasOutline ? 2 : 0 );
	}

	// ------------------------------------------------------------------------
	public final void drawText( Graphics g, String text, int x, int y, int align )
	{
		if ( image != null )
		{
			// The board draws from the top-left, so centre and right anchors are turned into a
			// left x by hand.
			if ( ( align & Graphics.HCENTER ) != 0 )
				x -= stringWidth( text ) >> 1;
			else
			if ( ( align & Graphics.RIGHT ) != 0 )
				x -= stringWidth( text );

			if ( ( align & Graphics.BOTTOM ) != 0 )
				y -= lineHeight;

			// vertically centered text is not drawn with image fonts
			if ( ( align & Graphics.VCENTER ) != 0 )
				return ;

			// The clip is saved before drawing and restored afterwards, and the board gets
			// coordinates relative to the clip origin.
			int clipX      = g.getClipX();
			int clipY      = g.getClipY();
			int clipWidth  = g.getClipWidth();
			int clipHeight = g.getClipHeight();

			Board.instance.graphics = g;

			Board.instance.selectFont(fontId);

			Board.instance.setTextBounds( clipX, clipY, clipWidth, clipHeight );

			Board.instance.drawText( text, x - clipX, y - clipY, 0xffffff, 0x6000 );

			Board.instance.graphics         = null;

			g.setClip(clipX, clipY, clipWidth, clipHeight);
			
			return ;
		}

		g.setFont( font );

		int prevColor = g.getColor();
		
		if(hasOutline)
		{
			// The anchor moves one pixel inward and four copies are drawn one pixel off in each
			// direction. Left-top text at (10, 10) is drawn at (11, 11), so its outline starts at
			// x 10.
			if ( ( align & Graphics.LEFT ) != 0 )
				x++;
			else
			if ( ( align & Graphics.RIGHT ) != 0 )
				x--;

			if ( ( align & Graphics.TOP ) != 0 )
				y++;
			else
			if ( ( align & Graphics.BOTTOM ) != 0 )
				y--;

			g.setColor( outlineColor );
			g.drawString( text, x  , y-1, align );
			g.drawString( text, x-1, y  , align );
			g.drawString( text, x+1, y  , align );
			g.drawString( text, x  , y+1, align );
		}
		
		g.setColor( textColor );
		g.drawString( text, x, y, align );

		// The caller's colour is restored; the font set on g is left changed.
		g.setColor( prevColor );
	}
}
