import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteData
{

    public short frameData[];
    public byte partCounts[];
    public byte partIds[][];
    public byte partFlags[];
    
    public int headerCount;
    public int imageWidth;
    public int imageHeight;
    public Image image;
    public Image mirrorImage;
    public byte frameData2[][];
    public short partOffsets[];

    /**
     * The stream layout is a header, the modules, the frames, then the animations. The reads must
     * stay in this order.
     */
    public final void load(DataInputStream datainputstream) throws Exception
    {
        // The first unsigned short is read and discarded.
        datainputstream.readUnsignedShort();

        headerCount = datainputstream.readUnsignedShort();
        int k = datainputstream.readUnsignedShort();
        // Each module takes four slots: source x, y, width and height in the image. Each is an
        // unsigned byte, 0..255.
        frameData = new short[k * 4];
        for(int i = 0; i < k; i++)
        {
            frameData[i * 4] = (short) (datainputstream.readByte() & 0xff);
            frameData[i * 4 + 1] = (short) (datainputstream.readByte() & 0xff);
            frameData[i * 4 + 2] = (short) (datainputstream.readByte() & 0xff);
            frameData[i * 4 + 3] = (short) (datainputstream.readByte() & 0xff);
        }

        int i1 = datainputstream.readUnsignedShort();
        frameData2 = new byte[i1][];

        for(int j = 0; j < i1; j++)
        {
            // One byte is discarded. The next byte gives the number of 4-byte part entries in the
            // frame.
            datainputstream.readUnsignedByte();
            int k1 = datainputstream.readUnsignedByte();

            frameData2[j] = GameCanvas.readBytes(datainputstream, k1 * 4);
            // Two 4-byte blocks follow each frame and are skipped.
            GameCanvas.readBytes(datainputstream, 4);
            GameCanvas.readBytes(datainputstream, 4);
        }

        int l1 = datainputstream.readUnsignedShort();
        partCounts = new byte[l1];
        partIds = new byte[l1][];
        partFlags = new byte[l1];
            
        // Only four offset slots are reserved per animation, so a record must carry at most four
        // shorts.
        partOffsets = new short[l1 * 4];
        for(int l = 0; l < l1; l++)
        {
            // i2 is the record length in bytes. j2 is the number of frames, stored as (frame id,
            // duration) byte pairs.
            int i2 = datainputstream.readUnsignedByte();
            int j2 = datainputstream.readUnsignedByte();
            partCounts[l] = (byte)j2;
            partIds[l] = GameCanvas.readBytes(datainputstream, j2 * 2);
            partFlags[l] = (byte) datainputstream.readUnsignedByte();
            // The trailing shorts are what remains after the length byte, the id pairs and the
            // flag byte. Example: i2=12, j2=3 gives (12-1-6-1)/2 = 2.
            int k2 = (((i2 - 1) - (j2 * 2)) - 1) / 2;
            for(int l2 = 0; l2 < k2; l2++)
                partOffsets[l * 4 + l2] = datainputstream.readShort();
            
        }
                
    }
    
    /**
     * This returns the frame id of step j in animation i, or -1 if either index is out of range.
     */
    public final int getPartId(int i, int j)
    {
        if(i < 0 || i >= partCounts.length)
            return -1;        
        if(j < 0 || j >= partCounts[i])
            return -1;
        else
            return partIds[i][j << 1] & 0xff;
    }
    
    /**
     * This returns {minX, maxX} over the parts of one frame, using the absolute x offset. A frame
     * with no parts gives {0,0}.
     */
    public final int[] getBounds(int frameId)
    {
        int bounds[] = new int[2];
        
        byte curFrameData[] = frameData2[frameId];
        
        int xMin = 0;
        int xMax = 0;
        for(int k = 0; k < curFrameData.length; k += 4)
        {
            int l = (curFrameData[k] & 255) << 2;
            short xSize = frameData[l + 2];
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

    /**
     * Each frame entry is 4 bytes: module index, flip bits, then signed x and y offsets. Flipping
     * a whole frame mirrors both the offsets and each part's own flip bit.
     */
    public final void drawFrame(Graphics graphics, int posX, int posY, boolean bFlipX, boolean bFlipY, int frameId)
    {
        byte curFrameData[] = frameData2[frameId];
        for(int i = 0; i < curFrameData.length; i += 4)
        {
            int partId = (curFrameData[i] & 255) << 2;
            int flip = curFrameData[i + 1] & 255;
            int xLeftPos = frameData[partId];
            int yLeftPos = frameData[partId + 1];
            int xSize = frameData[partId + 2];
            int ySize = frameData[partId + 3];
            boolean bRotate90 = bFlipX ^ (flip & 0x01) != 0;
            boolean bRotate180 = bFlipY ^ (flip & 0x02) != 0;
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
            // A flipped part is shifted back by its size, so it stays on the same side of the
            // anchor.
            xOffset -= !bRotate90 ? 0 : xSize;
            yOffset -= !bRotate180 ? 0 : ySize;
            int nTransform = getFlipMode(bRotate90, bRotate180);
        
            // skip parts that lie completely outside the visible area
            if(yOffset > 110 || yOffset + ySize < 0 || xOffset > 128 || xOffset + xSize < 0)
                continue;
            
            drawPart(graphics, xLeftPos, yLeftPos, xSize, ySize, nTransform, xOffset, yOffset);
        }
    }
    
    /**
     * Only transforms 0 and 2 are drawn; 1 and 3 draw nothing. A null Graphics makes this a no-op.
     */
    private void drawPart(Graphics g, int xLeftPos, int yLeftPos, int wSrc, int hSrc, 
            int nTransform, int xOffset, int yOffset)
    {
        // source position inside the mirrored image
        if (mirrorImage != null && nTransform != 0)
            xLeftPos = mirrorImage.getWidth() - xLeftPos - wSrc;
        if(g != null)
        {
            int clipX = g.getClipX(),
                clipY = g.getClipY(),
                clipW = g.getClipWidth(),
                clipH = g.getClipHeight();
            // The clip limits the draw to the one module, and the caller's clip is restored
            // afterwards.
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
    
    private static int getFlipMode(boolean bRotate90, boolean bRotate180)
    {
        int nTransform = 0;
        if(!bRotate90 && !bRotate180)
            nTransform = 0;             // no flip
        else
        if(bRotate90 && !bRotate180)
            nTransform = 2;             // horizontal flip
        else
        if(!bRotate90 && bRotate180)
            nTransform = 1;             // vertical flip
        else
            nTransform = 3;             // both
        return nTransform;
    }
}
