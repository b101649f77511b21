import javax.microedition.lcdui.Image;

/**
 * Animation data and sheet images of one character, built from a list of resource ids. Each id
 * is one part (layer) of the character; an Animator draws every part that has the animation it
 * plays.
 *
 * Part resource bytes (big-endian, java.io.DataInput conventions):
 * <pre>
 *     u16 animCount
 *     animCount x { u16 frameCount (>= 1); frameCount x { s16 sheetFrame, s16 dx, s16 dy } }
 *     u16 rectCount
 *     rectCount x { s16 srcX, s16 srcY, s16 width, s16 height }    (the part's sheet frames)
 *     rest of the resource: a PNG, the part's sheet image
 * </pre>
 *
 * data holds all parts in one signed int array; every index stored in it is absolute, so a value
 * read from data is used as an index into data without adding a base:
 * <pre>
 *     header: for part r (r = 0..ids.length-1):
 *         data[5r+0] = animCount
 *         data[5r+1] = rectCount
 *         data[5r+2] = T_r, index of the part's animation table
 *         data[5r+3] = R_r, index of the part's rect table
 *         data[5r+4] = r, index of the part's sheet in images
 *     animation table at T_r: animCount ints, entry k = index A of animation k's record
 *     animation record at A: data[A-1] = frameCount, data[A+f] = index F of frame f's record
 *     frame record at F: data[F+0] = sheetFrame, data[F+1] = dx, data[F+2] = dy
 *     rect table at R_r: rectCount x 4 ints (srcX, srcY, width, height)
 * </pre>
 * Frame f of animation k in part r is the rect data[R_r + 4*sheetFrame ..] of images[r], drawn
 * with its top-left at (x + dx, y + dy) from the Animator's anchor.
 *
 * Board.loadLevelAssets shifts frame values of a newly built pool in place, so every
 * construction builds a fresh array.
 */
public final class AnimationPool
{
	public int[]		data;
	public Image[]		images;


	/**
	 * Reads each part through GameView.readResource; the first pass sizes data, the second fills
	 * it and creates the sheet images.
	 */
	public AnimationPool(int[] resourceIds)
	{
		int parts = resourceIds.length;
		// Each part's bytes are kept from the sizing pass so every resource is read only once.
		byte[][] resources = new byte[parts][];
		// The header takes 5 ints per part, ahead of all part blocks.
		int size = 5 * parts;
		int r, k, f, pos, animCount, frameCount, rectCount;
		byte[] bytes;

		for (r = 0; r < parts; r++)
		{
			bytes = resources[r] = GameView.readResource(resourceIds[r]);
			// Counts are unsigned u16, so both bytes are masked.
			animCount = (bytes[0] & 0xff) << 8 | bytes[1] & 0xff;
			pos = 2;
			// one table entry, plus a count and a frame list per animation
			size += animCount;
			for (k = 0; k < animCount; k++)
			{
				frameCount = (bytes[pos] & 0xff) << 8 | bytes[pos + 1] & 0xff;
				pos += 2 + 6 * frameCount;
				// Per animation this adds the count, one list entry per frame and 3 ints per frame
				// record: 2 frames need 1 + 2 + 6 = 9 ints.
				size += 1 + 4 * frameCount;
			}
			rectCount = (bytes[pos] & 0xff) << 8 | bytes[pos + 1] & 0xff;
			// Each rect takes 4 ints.
			size += 4 * rectCount;
		}

		this.data = new int[size];
		this.images = new Image[parts];
		// the part blocks follow the header, one after another
		int next = 5 * parts;
		int anim;

		for (r = 0; r < parts; r++)
		{
			bytes = resources[r];
			animCount = (bytes[0] & 0xff) << 8 | bytes[1] & 0xff;
			pos = 2;
			this.data[5 * r + 0] = animCount;
			this.data[5 * r + 2] = next;
			this.data[5 * r + 4] = r;
			int table = next;
			next += animCount;
			for (k = 0; k < animCount; k++)
			{
				frameCount = (bytes[pos] & 0xff) << 8 | bytes[pos + 1] & 0xff;
				pos += 2;
				// the count sits just before the record, the frame list starts at the record
				this.data[next] = frameCount;
				// The record starts one past the count, so data[anim - 1] always reads frameCount.
				anim = next + 1;
				this.data[table + k] = anim;
				// The frame records follow the frameCount list entries.
				next = anim + frameCount;
				for (f = 0; f < frameCount; f++)
				{
					this.data[anim + f] = next;
					// s16 values keep their sign: the high byte is not masked
					this.data[next + 0] = bytes[pos + 0] << 8 | bytes[pos + 1] & 0xff;
					this.data[next + 1] = bytes[pos + 2] << 8 | bytes[pos + 3] & 0xff;
					this.data[next + 2] = bytes[pos + 4] << 8 | bytes[pos + 5] & 0xff;
					next += 3;
					pos += 6;
				}
			}
			rectCount = (bytes[pos] & 0xff) << 8 | bytes[pos + 1] & 0xff;
			pos += 2;
			this.data[5 * r + 1] = rectCount;
			this.data[5 * r + 3] = next;
			// This copies 4 signed values per rect, in the order srcX, srcY, width, height.
			for (k = 0; k < 4 * rectCount; k++)
			{
				this.data[next] = bytes[pos] << 8 | bytes[pos + 1] & 0xff;
				next++;
				pos += 2;
			}
			// the rest of the resource is the sheet image
			this.images[r] = Image.createImage(bytes, pos, bytes.length - pos);
			// The array stops referring to the part's bytes once its image exists.
			resources[r] = null;
		}
	}
}
