/*
 * Routes the drawing of SpriteImage frames, lines and rectangles to a GameScreen's graphics. drawX
 * and drawY are scratch fields: each frame method sets them from its position, applyAnchor shifts
 * them, and the image is drawn there. Images whose originX and originY are both -1 are drawn
 * straight through Graphics; any other image is handed to its own SpriteImage drawing methods.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Painter
{
	GameScreen canvas;
	int originX;
	int originY;
	int clipWidth;
	int colorMode;
	boolean clipEnabled;
	int drawX;
	int drawY;

	/**
	 * Both branches end in graphics.setClip with the same rectangle, so the clip becomes that
	 * rectangle whatever clipEnabled holds.
	 */
	void setClipRect(int x, int y, int width, int height) {
		if (!clipEnabled) {
			setClip(x, y, width, height);
		}

		resetClip(x, y, width, height);
	}

	/**
	 * Turns an anchored point into a top-left corner. With HCENTER, width 30 and drawX 100, drawX
	 * becomes 85; RIGHT and BOTTOM subtract the full size.
	 */
	void applyAnchor(int width, int height, int anchor) {
		if ((anchor & Graphics.HCENTER) > 0) {
			drawX -= width / 2;
		}

		if ((anchor & Graphics.VCENTER) > 0) {
			drawY -= height / 2;
		}

		if ((anchor & Graphics.RIGHT) > 0) {
			drawX -= width;
		}

		if ((anchor & Graphics.BOTTOM) > 0) {
			drawY -= height;
		}
	}

	void drawFrame(SpriteImage sprite, int x, int y, int anchor) {
		drawFrame(sprite, x, y, anchor, true);
	}

	void drawFrame(SpriteImage sprite, int x, int y, int anchor, boolean flag) {
		drawFrameAt(sprite, x, y, anchor, flag, false);
	}

	void drawFrameAt(SpriteImage sprite, int x, int y, int anchor, boolean flag, boolean altFlag) {
		if (sprite != null && sprite.hasImage()) {
			// drawX and drawY must be set before applyAnchor, because it adjusts them in place.
			drawX = x;
			drawY = y;
			applyAnchor(sprite.width, sprite.height, anchor);
			if (sprite.originX == -1 && sprite.originY == -1) {
				canvas.graphics.drawImage(sprite.image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
			} else {
				sprite.drawImageTransformed(sprite, drawX, drawY, sprite.originX, sprite.originY, sprite.width, sprite.height, flag, altFlag, 0);
			}
		}
	}

	public void drawFrame(SpriteImage sprite, int x, int y) {
		drawFrame(sprite, x, y, true);
	}
	
	
	/**
	 * No anchor is applied, so x and y are the top-left corner.
	 */
	public void drawFrame(SpriteImage sprite, int x, int y, boolean flag) {
		if (sprite != null && sprite.hasImage()) {
			drawX = x;
			drawY = y;
			if (sprite.originX == -1 && sprite.originY == -1) {
				canvas.graphics.drawImage(sprite.image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
			} else {
				sprite.drawImage(sprite, drawX, drawY, sprite.originX, sprite.originY, sprite.width, sprite.height, flag);
			}
		}
	}

	public void drawFrameTransformed(SpriteImage sprite, int offsetX, int offsetY, int clipW, int clipH, int transform, int x, int y, int anchor) {
		// Mode 1 reaches the SpriteImage as true.
		drawFrameTransformed(sprite, offsetX, offsetY, clipW, clipH, transform, x, y, anchor, (byte)1);
	}

	public void drawFrameTransformed(SpriteImage sprite, int offsetX, int offsetY, int clipW, int clipH, int transform, int x, int y, int anchor, byte mode) {
		if (sprite != null && sprite.hasImage()) {
			drawX = x;
			drawY = y;
			applyAnchor(sprite.width, sprite.height, anchor);
			if (sprite.originX == -1 && sprite.originY == -1) {
				// This clip stays set after returning.
				canvas.graphics.setClip(drawX, drawY, clipW, clipH);
	
				int spriteTransform;
				
				// map the game's transform codes to Sprite transform constants
				if (transform == 1)
					spriteTransform = Sprite.TRANS_ROT90;
				else if (transform == 2)
					spriteTransform = Sprite.TRANS_ROT180;
				else if (transform == 3)
					spriteTransform = Sprite.TRANS_ROT270;
				else if (transform == 4)
					spriteTransform = Sprite.TRANS_MIRROR;
				else if (transform == 5)
					spriteTransform = Sprite.TRANS_MIRROR_ROT90;
				else if (transform == 6)
					spriteTransform = Sprite.TRANS_MIRROR_ROT180;
				else if (transform == 7)
					spriteTransform = Sprite.TRANS_MIRROR_ROT270;
				else
					spriteTransform = Sprite.TRANS_NONE;
	
				// Builds a new transformed copy of the whole image on every call; the 90 and 270
				// degree codes swap its width and height. It is drawn shifted by -offsetX and
				// -offsetY.
				Image transformed = Image.createImage(sprite.image, 0, 0, sprite.image.getWidth(), sprite.image.getHeight(), spriteTransform);
				canvas.graphics.drawImage(transformed, drawX - offsetX, drawY - offsetY, Graphics.TOP | Graphics.LEFT);
				transformed = null;
			} else {
				sprite.drawImageTransformed(sprite, drawX, drawY, sprite.originX, sprite.originY, sprite.width, sprite.height, mode > 0, false, transform);
			}
		}
	}

	/**
	 * Leaves clipEnabled, drawX and drawY unchanged.
	 */
	public void reset() {
		originX   = 0;
		colorMode = 0;
		clipWidth = 0;
		originY   = 0;
	}

	public Painter(GameScreen canvas) {
		this.canvas = canvas;
		reset();
	}

	public void setClip(int x, int y, int width, int height) {
		canvas.graphics.setClip(x, y, width, height);
	}

	public void resetClip(int x, int y, int width, int height) {
		canvas.graphics.setClip(x, y, width, height);
	}

	public void setColor(int color) {
		canvas.graphics.setColor(color);
	}

	public void setColor2(int color) {
		canvas.graphics.setColor(color);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		canvas.graphics.drawLine(x1, y1, x2, y2);
	}

	public void fillRect(int x, int y, int width, int height) {
		// Widens the clip to the whole canvas first, so an earlier clip cannot cut the fill; the
		// clip stays at full size afterwards.
		canvas.graphics.setClip(0, 0, canvas.width, canvas.height);
		canvas.graphics.fillRect(x, y, width, height);
	}

	public void drawRect(int x, int y, int width, int height) {
		canvas.graphics.drawRect(x, y, width, height);
	}

}
