/*
 * Wraps a MIDP Image for drawing. The image comes from the GameCanvas resource lookup (by name or
 * by numeric code), from decoding 8-bit palette BMP bytes into ARGB pixels, or from a new blank
 * mutable image that then serves as an offscreen target. Each loader caches the image's width and
 * height. Draw calls paint into the offscreen Graphics when createImage has set one up, otherwise
 * into the GameScreen's graphics, and they reset the clip to the full screen size afterwards.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SpriteImage {
  private GameCanvas resources;
  private GameScreen screen;

  Image image = null;
  int width;
  int height;
  int anchor = 0;
  boolean dirty = false;
  boolean locked = false;
  boolean mutable = false;
  
  /**
   * Origin offsets of this image, where -1 marks them unset; when this object is a draw source,
   * any negative value is treated as zero.
   */
  int originX;
  int originY;
  
  boolean ready;
  
  Graphics offscreenGraphics;
  boolean offscreen;

  /**
   * Starts with no image and unset origins, and draws to the screen until createImage supplies an
   * offscreen Graphics.
   */
  SpriteImage(GameCanvas canvas, GameScreen gameScreen)
  {
    resources = canvas;
    screen = gameScreen;
	originX = -1;
	originY = -1;
	ready = false;
	offscreenGraphics = null;
	offscreen = false;
  }

  public boolean hasImage()
  {
	if ( image == null )
	{	
	  return false; 
	}
	return true;
  }

  public void setImage(GameCanvas canvas, String name, int id)
  {
	setImageByCode(canvas, name, (short)id, null, null, null);
  }

  /**
   * If the lookup returns null, width and height keep their old values, but the origin and ready
   * flag are still reset.
   */
  public void loadImage(String imageName)
  {
	originX = -1;
	originY = -1;
    image = resources.getImage(imageName);
	if (image != null)
	{
	  width = (short)image.getWidth();
      height = (short)image.getHeight();
	}
	ready = false;
  }

  public void setImageByCode( GameCanvas canvas, String name, short code, int[] colors, int[] contourTop, byte[] contourDown )
  {
	resources = canvas;
	originX = -1;
	originY = -1;

	// Each code maps to one resource name, several codes share a name, and any code not listed
	// falls back to the default image.
	switch(code)
	{
	  // Codes 5000 and 5097 go through loadCachedImage; the other cases go through getImage.
	  case 5000:    image = resources.loadCachedImage("V_BIN_00");    break;
	  case 5015:    image = resources.getImage("V_BMP_L09");          break;
	  case 5097:    image = resources.loadCachedImage("V_BIN_97");    break;
	    
	  case 5400:    image = resources.getImage("V_BMP_B");            break;
	  case 5401:    image = resources.getImage("V_BMP_L09");          break;
	  case 5402:    image = resources.getImage("V_BMP_D");            break;
	  case 5405:    image = resources.getImage("TTGAMEOVER");         break;
	  
	  case 5406:
	  case 5409:
	  case 5427:
	  case 5428:
	  case 5429:    image = resources.getImage("TTWIN");              break;
	  
	  case 5411:
	  case 5412:
	  case 5413:
	  case 5414:    image = resources.getImage("CO4");                break;
      
	  case 5431:    image = resources.getImage("V_BMP_L01");          break;
	  case 5432:    image = resources.getImage("V_BMP_L02");          break;
	  case 5439:    image = resources.getImage("V_BMP_L09");          break;
	  
	  case 5502:    image = resources.getImage("V_IMG_02");           break;
	  case 5595:    image = resources.getImage("V_IMG_95");           break;
	  case 5598:    image = resources.getImage("V_IMG_98");           break;
	  case 5599:    image = resources.getImage("V_IMG_99");           break;
		  
	  default:
		  image = resources.getImage("V_BMP_L02");  //Default - for missing images
		  break;
	}
		  
	colors = null;
	contourTop = null;
	contourDown = null;
	if (image != null)
	{
	  width = (short)image.getWidth();
      height = (short)image.getHeight();
	}
	ready = false;
  }

  // Loads BMP image data and creates an image from the loaded bytes.
  public void loadBmpImage(byte[] data, int imageWidth, int imageHeight)
  {
	if ( data == null )
	{
	  return;
	}

	// One byte per pixel is read, in stored order, starting at fileOffset.
	int numPixels = imageWidth * imageHeight;
	int[] buffer = new int[imageWidth * imageHeight];

	// Pixel data offset: 14 bytes header + 40 bytes info header + 4 bytes per colour table entry;
	// the colour count is stored little-endian at byte 46, 0 meaning all 256 colours
	int colourCount = (data[46] & 255) + ((data[47] & 255) << 8);
	// A colour count of 16 gives 14 + 40 + 64 = 118, and a count of 0 gives 14 + 40 + 1024 = 1078.
	int fileOffset = 14 + 40 + 4*(colourCount == 0 ? 256 : colourCount);
	
	for( int i = 0; i < numPixels; ++i )
	{
	  int colorIndex = data[fileOffset + i] & 255;		// Index to color table
	  // Each colour table entry is 4 bytes in blue, green, red order right after the two headers,
	  // so index 3 reads blue at 66, green at 67 and red at 68.
	  int red = data[ 14 + 40 + (colorIndex<<2) + 2];
	  int green = data[ 14 + 40 + (colorIndex<<2) + 1];
	  int blue = data[ 14 + 40 + (colorIndex<<2) + 0];
	  
		  // Java bytes are signed, so channel values above 127 read as negative and need 256 added
		  // back.
		  if (red < 0) red += 256;
		  if (green < 0) green += 256;
		  if (blue < 0) blue += 256;
		  
	  // Meaning that color is TRANSPARENT colour
	  if ( red == 255 && green == 0 && blue == 255)
	  {
		// A zero alpha makes the pixel fully transparent, because createRGBImage is called with
		// alpha processing on.
		buffer[i] = 0x00000000;
	  }
	  else
	  {
	    int alpha = 255;
	    // For example, red 255, green 128 and blue 0 pack to 0xFFFF8000.
	    buffer[i] = (alpha << 24) + (red << 16) + (green << 8) + blue;
	  }
	}

	image = Image.createRGBImage(buffer, imageWidth, imageHeight, true);
	if ( image != null )
	{
	  width = (short)image.getWidth();
      height = (short)image.getHeight();
	}
  }

  /**
   * The new mutable image becomes this object's offscreen target, so later fillRect and draw calls
   * on this object paint into it instead of the screen.
   */
  public void createImage(int mode, int aWidth, int aHeight)
  {
	image = Image.createImage(aWidth, aHeight);
	if (image != null)
	{
	  width = (short)image.getWidth();
      height = (short)image.getHeight();
	  offscreenGraphics = image.getGraphics();
	  offscreen = true;
	}
  }
  
  public void fillRect( int x, int y, int aWidth, int aHeight )
  {
	if ( offscreen && offscreenGraphics != null )
	{
	  offscreenGraphics.fillRect(x, y, aWidth, aHeight);
	}
	else
	{
	  screen.graphics.fillRect(x, y, aWidth, aHeight);
	}
  }
  
  public void drawImage(SpriteImage sourceImage, int destX, int destY, int sourceX, int sourceY, int aWidth, int aHeight )
  {
    drawImage(sourceImage, destX, destY, sourceX, sourceY, aWidth, aHeight, true);
  }
  
  public void drawImage(SpriteImage sourceImage, int destX, int destY, int sourceX, int sourceY, int aWidth, int aHeight, boolean userClip)
  {
    drawImageTransformed( sourceImage, destX, destY, sourceX, sourceY, aWidth, aHeight, true, false, 0 );
  }

  public void drawImageTransformed( SpriteImage si, int destX, int destY, int sourceX, int sourceY, int aWidth, int aHeight, boolean regular, boolean userClip, int transforms )
  {
	if (si == null)
	{
	  return;
	}
	if (si.hasImage() == false )
	{
	  return;
	}
	
	// This is where the source image's top-left corner must land so that (sourceX, sourceY)
	// appears at (destX, destY); for example, dest 10 and source 4 give 6.
	int diffX = destX - sourceX;
	int diffY = destY - sourceY;

	int srcImageOriginX = si.originX;
	int srcImageOriginY = si.originY;
	
	// Unset origins count as zero
	if (srcImageOriginX < 0)
	{
	  srcImageOriginX = 0;
	}
	if (srcImageOriginY < 0)
	{
	  srcImageOriginY = 0;
	}

	// Codes 1 to 7 pick a Sprite rotation or mirror; any other nonzero code leaves flag at 0,
	// which is Sprite.TRANS_NONE.
	if ( transforms != 0 )
	{
	  int flag = 0;
	  if (transforms == 1)
	    flag = Sprite.TRANS_ROT90;
	  else if (transforms == 2)
	    flag = Sprite.TRANS_ROT180;
	  else if (transforms == 3)
	    flag = Sprite.TRANS_ROT270;
	  else if (transforms == 4)
	    flag = Sprite.TRANS_MIRROR;
	  else if (transforms == 5)
	    flag = Sprite.TRANS_MIRROR_ROT90;
	  else if (transforms == 6)
	    flag = Sprite.TRANS_MIRROR_ROT180;
	  else if (transforms == 7)
	    flag = Sprite.TRANS_MIRROR_ROT270;
	  
	  // The region is cut out only when it fits within the source's right and bottom edges;
	  // otherwise nothing is drawn.
	  if (sourceX + aWidth <= si.image.getWidth() && sourceY + aHeight <= si.image.getHeight())
	  {
		if ( offscreen && offscreenGraphics != null )
		{
		  // With userClip false the clip is narrowed to the destination rectangle; either way it
		  // is reset to the full screen after drawing.
		  if (userClip == false)
		   	offscreenGraphics.setClip(destX, destY, aWidth, aHeight);
		  // The region is copied into a new image that is already rotated or mirrored, so it is
		  // drawn at the destination's top-left.
		  Image sprite = Image.createImage(si.image, sourceX, sourceY, aWidth, aHeight, flag);
		  offscreenGraphics.drawImage(sprite, destX, destY, Graphics.LEFT | Graphics.TOP);
		  offscreenGraphics.setClip(0, 0, screen.width, screen.height);
		}
		else
		{
		  if (userClip == false)
		   	screen.graphics.setClip(destX, destY, aWidth, aHeight);
		  Image sprite = Image.createImage(si.image, sourceX, sourceY, aWidth, aHeight, flag);
		  screen.graphics.drawImage(sprite, destX, destY, Graphics.LEFT | Graphics.TOP);
		  screen.graphics.setClip(0, 0, screen.width, screen.height);
		}
	  }
	}
	else
	{
	  if ( offscreen && offscreenGraphics != null ) // Direct draw to buffer
	  {
  		// Only this offscreen path also shifts the whole source image back by its origin.
  		int diffX2 = diffX - srcImageOriginX;
  		int diffY2 = diffY - srcImageOriginY;
		
		if (userClip == false)
		  offscreenGraphics.setClip(destX, destY, aWidth, aHeight);
		  
		offscreenGraphics.drawImage(si.image, diffX2, diffY2, Graphics.LEFT | Graphics.TOP);
		
		offscreenGraphics.setClip(0, 0, screen.width, screen.height);
	  }
	  else // Draw to the screen
	  {
		// The full source image is drawn shifted, and the clip limits what shows; with userClip
		// true, whatever clip the caller left in place applies instead.
		if (userClip == false)
		  screen.graphics.setClip(destX, destY, aWidth, aHeight);
		
		screen.graphics.drawImage(si.image, diffX, diffY, Graphics.LEFT | Graphics.TOP);
		
		screen.graphics.setClip(0, 0, screen.width, screen.height);
	  }
	}
  }
  
  void setAnchor(int anchorPntr)
  {
	anchor = anchorPntr;
  }

  /**
   * This is the width cached by the last loader that produced an image.
   */
  int getWidth()
  {
    return (width);
  }

  int getHeight()
  {
    return (height);
  }
}
