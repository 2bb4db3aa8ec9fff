/*
 * Plays one animation of a sprite at a time. The constructor loads a SpriteData from a resource,
 * attaches the given image and works out each animation's horizontal extent. setAnimation picks an
 * animation and rewinds it, and drawAndAdvance is then called once per tick to draw the current
 * frame and step through that animation's (frame id, duration) pairs, reporting when it wraps back
 * to the start.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation {
	public SpriteData data;
	public int animID;
	public int frameID;
	public byte frameDelay;
	public int curFrame;

	public boolean flags[];
	/**
	 * Three shorts per animation: the leftmost x, the width, and half the width, taken over all of
	 * its frames.
	 */
	public short frameBounds[];
	
	public int delay = -1;

	/**
	 * Any failure while loading is printed with the resource path and swallowed, so the object can
	 * be left partly filled.
	 */
	public Animation(String sprite, Image image) {
		flags = new boolean[4];
		try {
			data = new SpriteData();
			DataInputStream in = new DataInputStream(sprite.getClass()
					.getResourceAsStream(sprite));
            this.data.load(in);
			in.close();
            this.data.image = image;
            this.data.imageWidth = this.data.image.getWidth();
            this.data.imageHeight = this.data.image.getHeight();
			computeBounds();
		} catch (Exception exception) {
			System.out.println(sprite);
			exception.printStackTrace();
		}
	}

	private void computeBounds() {
		int tmpoffset = 0;
		int xMax = 0;
		frameBounds = new short[data.frameCounts.length * 3];
        int xMin = 0;
		for (int i = 0; i < data.frameCounts.length; i++) {
			for (int j = 0; j < data.frameCounts[i]; j++) {
				int frameId = data.getFrameId(i, j);
				int bounds[] = data.getBounds(frameId);
				if (j == 0) {	
					xMin = bounds[0];
					xMax = bounds[1];
				} else {
					if (xMin > bounds[0])
						xMin = bounds[0];
					if (xMax < bounds[1])
						xMax = bounds[1];
				}
			}

			frameBounds[tmpoffset + 0] = (short) xMin;
			frameBounds[tmpoffset + 1] = (short) (xMax - xMin);
			frameBounds[tmpoffset + 2] = (short) (frameBounds[tmpoffset + 1] >> 1);
			tmpoffset += 3;
		}

	}

    public final void releaseImage() {
		data.image = null;
	}
	
	public final void setAnimation(int animID) {
		// Selecting the animation that is already playing does nothing, so callers can call this
		// on every tick without restarting playback.
		if (animID == this.animID)
			return;
		delay = 1;
		this.animID = animID;
		frameID = 0;
        frameDelay = 0;
		curFrame = data.getFrameId(this.animID, frameID);
	}	
	
	// Draws the current frame and advances; returns true when the animation wraps around
	public final boolean drawAndAdvance(Graphics g, int x, int y) {        
		boolean changeAnim = false;
		if(frameID == 0 && delay != 0)
			delay--;		
        data.drawFrame(g, x, y, flags[0], false, curFrame);
        frameDelay++;

		// Index 1 + 2 * frameID is the duration byte of the current pair. With a duration of 3,
		// the same frame is drawn on three calls before moving on.
		if (frameDelay < data.animFrames[animID][1 + (frameID << 1)])
			return changeAnim;
		frameID++;
		if (frameID > data.frameCounts[animID] - 1) {
			frameID = 0;
			changeAnim = true;
		}
		curFrame = data.getFrameId(animID, frameID);
        frameDelay = 0;
		return changeAnim;
	}
}
