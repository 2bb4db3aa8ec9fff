/*
 * Holds sprite tables read from a binary stream and draws frames from them. Modules are rectangles
 * in the image, frames list placed modules, and animations list (frame id, duration) byte pairs.
 * load fills the tables, and the caller then sets image and its size. getFrameId and getBounds
 * answer queries. drawFrame renders each part by clipping to its box and drawing the whole image
 * shifted so only that module shows.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteData
{

    /**
     * Four unsigned values per module, used as the image x, y, width and height.
     */
    public short modules[];
    public byte frameCounts[];
    public byte animFrames[][];
    public byte animFlags[];
    
    public int headerCount;
    public int imageWidth;
    public int imageHeight;
    public Image image;
    public Image mirrorImage;
    /**
     * Four bytes per part: the module index, the flip flags, then signed x and y offsets.
     */
    public byte frames[][];
    public short animOffsets[];

    public final void load(DataInputStream in) throws Exception
    {
        in.readUnsignedShort();

        headerCount = in.readUnsignedShort();
        int moduleCount = in.readUnsignedShort();
        modules = new short[moduleCount * 4];
        for(int i = 0; i < moduleCount; i++)
        {
            // The & 0xff mask keeps each value unsigned, in the range 0 to 255.
            modules[i * 4] = (short) (in.readByte() & 0xff);
            modules[i * 4 + 1] = (short) (in.readByte() & 0xff);
            modules[i * 4 + 2] = (short) (in.readByte() & 0xff);
            modules[i * 4 + 3] = (short) (in.readByte() & 0xff);
        }

        int frameCount = in.readUnsignedShort();
        frames = new byte[frameCount][];

        for(int j = 0; j < frameCount; j++)
        {
            // Each frame holds one ignored byte, the part count and the parts, followed by two
            // 4-byte blocks that are read and dropped.
            in.readUnsignedByte();
            int partCount = in.readUnsignedByte();

            frames[j] = GameCanvas.readBytes(in, partCount * 4);
            GameCanvas.readBytes(in, 4);
            GameCanvas.readBytes(in, 4);
        }

        int animCount = in.readUnsignedShort();
        frameCounts = new byte[animCount];
        animFrames = new byte[animCount][];
        animFlags = new byte[animCount];
            
        // Leaves room for up to four trailing shorts per animation.
        animOffsets = new short[animCount * 4];
        for(int l = 0; l < animCount; l++)
        {
            // The record length in bytes, then the number of frames, stored as (frame id,
            // duration) byte pairs.
            int recordLength = in.readUnsignedByte();
            int stepCount = in.readUnsignedByte();
            frameCounts[l] = (byte)stepCount;
            animFrames[l] = GameCanvas.readBytes(in, stepCount * 2);
            animFlags[l] = (byte) in.readUnsignedByte();
            // The trailing shorts are what remains after the length byte, the id pairs and the
            // flag byte. Example: recordLength=12, stepCount=3 gives (12-1-6-1)/2 = 2.
            int offsetCount = (((recordLength - 1) - (stepCount * 2)) - 1) / 2;
            for(int l2 = 0; l2 < offsetCount; l2++)
                animOffsets[l * 4 + l2] = in.readShort();
            
        }
                
    }
    
    public final int getFrameId(int i, int j)
    {
        // An out-of-range animation or step gives -1. Otherwise the frame id is the even byte of
        // pair j, read unsigned; for example, j = 2 reads animFrames[i][4].
        if(i < 0 || i >= frameCounts.length)
            return -1;        
        if(j < 0 || j >= frameCounts[i])
            return -1;
        else
            return animFrames[i][j << 1] & 0xff;
    }
    
    /**
     * Returns the horizontal extent of a frame as {min x, max x} over its parts, taking each
     * part's x offset as an absolute value. Example: a part at x 3 that is 10 wide and one at -5
     * that is 4 wide give xPos values of 3 and 5, so the result is {3, 13}. A frame with no parts
     * gives {0, 0}.
     */
    public final int[] getBounds(int frameId)
    {
        int bounds[] = new int[2];
        
        byte curFrameData[] = frames[frameId];
        
        int xMin = 0;
        int xMax = 0;
        for(int k = 0; k < curFrameData.length; k += 4)
        {
            int l = (curFrameData[k] & 255) << 2;
            short xSize = modules[l + 2];
            int xPos = Math.abs(curFrameData[k + 2]);
            if(k == 0)
            {
                xMin = xPos;
                xMax = xPos + xSize;
            }
            else
            {
                if(xMin > xPos)
                    xMin = xPos;
                if(xMax < xPos + xSize)
                    xMax = xPos + xSize;
            }
        }

        bounds[0] = xMin;
        bounds[1] = xMax;       
        
        return bounds;        
    }

    public final void drawFrame(Graphics graphics, int posX, int posY, boolean bFlipX, boolean bFlipY, int frameId)
    {
        byte curFrameData[] = frames[frameId];
        for(int i = 0; i < curFrameData.length; i += 4)
        {
            int partId = (curFrameData[i] & 255) << 2;
            int flip = curFrameData[i + 1] & 255;
            int xLeftPos = modules[partId];
            int yLeftPos = modules[partId + 1];
            int xSize = modules[partId + 2];
            int ySize = modules[partId + 3];
            // A part's own flip bits (bit 0 horizontal, bit 1 vertical) are XORed with the
            // frame-level flip.
            boolean bPartFlipX = bFlipX ^ (flip & 0x01) != 0;
            boolean bPartFlipY = bFlipY ^ (flip & 0x02) != 0;
            int xOffset = posX;
            int yOffset = posY;
            if(bFlipX)
                xOffset -= curFrameData[i + 2];
            else
                xOffset += curFrameData[i + 2];
            if(bFlipY)
                yOffset -= curFrameData[i + 3];
            else
                yOffset += curFrameData[i +3];
            // A flipped part is moved back by its size. Under a frame flip, a part at offset dx
            // with width w then covers pos - dx - w to pos - dx, the mirror of pos + dx to pos +
            // dx + w.
            xOffset -= !bPartFlipX ? 0 : xSize;
            yOffset -= !bPartFlipY ? 0 : ySize;
            int nTransform = getFlipMode(bPartFlipX, bPartFlipY);
        
            // skip parts that lie completely outside the visible area
            if(yOffset > 110 || yOffset + ySize < 0 || xOffset > 128 || xOffset + xSize < 0)
                continue;
            
            drawPart(graphics, xLeftPos, yLeftPos, xSize, ySize, nTransform, xOffset, yOffset);
        }
    }
    
    /**
     * Clips to the destination box and draws the whole source image, offset so the module's
     * top-left corner lands at xOffset, yOffset. The caller's clip is restored afterwards.
     * Horizontal flips need mirrorImage, in which the module x is taken as image width - x -
     * width.
     */
    private void drawPart(Graphics g, int xLeftPos, int yLeftPos, int wSrc, int hSrc, 
            int nTransform, int xOffset, int yOffset)
    {
        // source position inside the mirrored image
        if (mirrorImage != null && nTransform != 0)
            xLeftPos = mirrorImage.getWidth() - xLeftPos - wSrc;
        // A null Graphics draws nothing, which lets callers advance an animation without rendering
        // it.
        if(g != null)
        {
            int clipX = g.getClipX(),
                clipY = g.getClipY(),
                clipW = g.getClipWidth(),
                clipH = g.getClipHeight();
            g.setClip(xOffset, yOffset, wSrc, hSrc);
            
            switch (nTransform)
            {
                case 0:
                    g.drawImage(image, xOffset - xLeftPos, yOffset - yLeftPos, 0);
                    break;

                case 2:                 // horizontal flip
                    if (mirrorImage != null)
                        g.drawImage(mirrorImage, xOffset - xLeftPos, yOffset - yLeftPos, 0);
                    break;
            }
        
            g.setClip(clipX, clipY, clipW, clipH);
        }
    }
    
    /**
     * Returns 2 for a horizontal flip plus 1 for a vertical flip.
     */
    private static int getFlipMode(boolean bPartFlipX, boolean bPartFlipY)
    {
        int nTransform = 0;
        if(!bPartFlipX && !bPartFlipY)
            nTransform = 0;             // no flip
        else
        if(bPartFlipX && !bPartFlipY)
            nTransform = 2;             // horizontal flip
        else
        if(!bPartFlipX && bPartFlipY)
            nTransform = 1;             // vertical flip
        else
            nTransform = 3;             // both
        return nTransform;
    }
}
