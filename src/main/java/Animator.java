import javax.microedition.lcdui.Graphics;

/**
 * Plays one animation of an AnimationPool for one sprite. The parts of the pool are layers: every
 * part that has the current animation is drawn, each at its own frame offsets from the anchor
 * (x, y). The animation lasts as many frames as its longest part; a shorter part holds its last
 * frame.
 */
public final class Animator
{
	public int			current;
	public boolean		finished;
	public int			x;
	public int			y;
	private AnimationPool	pool;
	private int			frame;
	private int			frameCount;


	public Animator(AnimationPool pool)
	{
		this.pool = pool;
	}


	/**
	 * Starts the animation at its first frame; its length is the largest frame count among the
	 * parts that have it.
	 */
	public final void play(int animation)
	{
		int[] data = this.pool.data;
		this.current = animation;
		this.frame = 0;
		this.finished = false;
		// If no part has the animation, frameCount stays 0 and draw paints nothing.
		this.frameCount = 0;
		for (int r = 0; r < this.pool.images.length; r++)
			if (animation < data[5 * r])
			{
				// The table entry gives the record, and the count sits one int before it.
				int count = data[data[data[5 * r + 2] + animation] - 1];
				if (count > this.frameCount) this.frameCount = count;
			}
	}


	/**
	 * Steps one frame; at the last frame it stays there and finished is set.
	 */
	public final void advance()
	{
		// With frameCount 0 or 1, frame stays 0.
		if (this.frame < this.frameCount - 1) this.frame += 1;
		// With frameCount 0 or 1, the first call already sets finished.
		if (this.frame >= this.frameCount - 1) this.finished = true;
	}


	/**
	 * Steps one frame and wraps to the first frame after the last one.
	 */
	public final void loop()
	{
		this.frame += 1;
		// With frameCount 0 this keeps frame at 0.
		if (this.frame >= this.frameCount) this.frame = 0;
	}


	/**
	 * Draws the current frame of every part that has the current animation, its sheet rect cut
	 * out by the clip; the clip is restored afterwards.
	 */
	public final void draw(Graphics g)
	{
		int[] data = this.pool.data;
		// The clip is saved once and restored after every part, because clipRect only narrows it.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		for (int r = 0; r < this.pool.images.length; r++)
			if (this.current < data[5 * r])
			{
				int anim = data[data[5 * r + 2] + this.current];
				// a part shorter than the animation holds its last frame
				int f = this.frame < data[anim - 1] ? this.frame : data[anim - 1] - 1;
				int record = data[anim + f];
				int rect = data[5 * r + 3] + 4 * data[record + 0];
				int left = this.x + data[record + 1];
				int top = this.y + data[record + 2];
				g.clipRect(left, top, data[rect + 2], data[rect + 3]);
				// The sheet is shifted so the rect's top-left lands on (left, top), and the clip
				// hides the rest of the sheet.
				g.drawImage(this.pool.images[data[5 * r + 4]], left - data[rect + 0], top - data[rect + 1],
						Graphics.TOP | Graphics.LEFT);
				g.setClip(clipX, clipY, clipWidth, clipHeight);
			}
	}
}
