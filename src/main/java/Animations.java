/*
 * Loads animation layer data and sprite images from resources and draws or measures single frames
 * of them. load must run first: it reads the prefix+"0.dat" layer table and the matching ".pak"
 * sprite sheet into the static tables that every other method indexes. Each animation id packs a
 * package in its upper bits and an animation index in its low 10 bits. Each frame is a list of
 * packed ints, one per image layer, which drawFrame decodes to paint and computeBounds decodes to
 * size the frame.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Provides a collection of static utilities for loading animations into memory.
 * This is used more or less as a singleton, to load and cache animations from
 * the resources.
 *
 */
public final class Animations {
	
	
	/**
	 * Indexed [package][animation][frame][layer]; each int packs an image index, an x and y offset
	 * and a transform.
	 */
	private static int[][][][] frames;
	private static byte[][][] flags;
	private static Image[][] images;
	
	private static int packageCount;
	
	
	/** 
	 * Loads animation info and images from the resource files named by the given prefix.
	 */
	public static void load(String prefix, int i) {
		
		// Only package 0 is ever loaded, so file names end in "0" and data goes into slot 0.
		int j = 0;
		
		String s = new StringBuffer().append(prefix).append(j).append(".dat").toString();
		
		try {
			
			SpriteSheet sheet;
			DataInputStream in = null;
			InputStream source = null;
			
			source = WrappedText.openResource(s);
			in = new DataInputStream(source);
			
			// The tables are reallocated on each call, so a second load replaces everything loaded
			// before.
			packageCount = 1;
			frames = new int[packageCount][][][];
			flags = new byte[packageCount][][];
			images = new Image[packageCount][];
		
			// The .dat layout is a short animation count, then per animation an unsigned
			// frame-count byte, then per frame a flag byte, an unsigned layer-count byte and that
			// many ints.
			int[][][] animFrames = new int[in.readShort()][][];
			byte[][] animFlags = new byte[animFrames.length][];
			
			for(int k1 = 0; k1 < animFrames.length; k1++) {
				
				// Masking with 0xff reads the byte as unsigned, so counts run 0..255 rather than
				// going negative.
				animFrames[k1] = new int[in.readByte() & 0xff][];
				animFlags[k1] = new byte[animFrames[k1].length];
				
				for(int l1 = 0; l1 < animFrames[k1].length; l1++) {
					
					animFlags[k1][l1] = in.readByte();
					animFrames[k1][l1] = new int[in.readByte() & 0xff];
					
					for(int l2 = 0; l2 < animFrames[k1][l1].length; l2++) {
						
						try {
							// A failed read is logged and the layer keeps 0, and the loop goes on
							// with the next layer.
							animFrames[k1][l1][l2] = in.readInt();
						}
						catch(Exception due) {
							
							System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!! ERROR !!!!!!!!!!!!!!!!!!!!!");
							System.out.println("packageId: " + j + "; anim: " + k1 + "/" + animFrames.length + "; frame: " + l1 + "/" + animFrames[k1].length + "; layer: " + l2 + "/" + animFrames[k1][l1].length);
							
							due.printStackTrace();
						}
					}
				}
			}
			
			in.close();
			// The .pak file holds the sprite sheet whose images the layer ints index.
			source = GameThread.midlet.getClass().getResourceAsStream(new StringBuffer().append(prefix).append(j).append(".pak").toString());
			in = new DataInputStream(source);
			
			sheet = new SpriteSheet(in);
			frames[j] = animFrames;
			flags[j] = animFlags;
			images[j] = sheet.images;
			
			sheet.images = null;
			
			in.close();
		}
		catch(IOException ioe) {
			ioe.printStackTrace();
		}
	}
	
	
	/** 
	 * Returns the total number of frames for a given animation resource id.
	 */
	public static int getFrameCount(int animId) {
		
		int packageId = 0;
		int idx = 0;
		
		// For example animId 1029 gives package 1 and index 5; no range check is made here or in
		// drawFrame.
		packageId = animId >> 10;
		idx = animId & 0x3ff;
		
		return frames[packageId][idx].length;
	}
	
	
	public static void drawFrame(Graphics g, int x, int y, int animId, int frame) {
		
		int packageId = 0;
		int idx = 0;
		int frameImageIdx = 0;
		int flipIdx = 0;
		int flags = 0;
		int curX = 0;
		int curY = 0;
		
		Image images[];
		int frameData[];
		
		packageId = animId >> 10;
		idx = animId & 0x3ff;
		
		images = Animations.images[packageId];
		frameData = frames[packageId][idx][frame];
		
		for(int i = 0, n = frameData.length; i < n; i++) {
			
			// parses out the sprite information required to paint
			// a frame in an animation and renders it realtively to
			// an x, y point on a given Graphics object
			
			frameImageIdx = frameData[i] >> 23 & 0x1ff;
			// Bits 23-31 hold the image index, 13-22 the x offset, 3-12 the y offset and 0-2 the
			// transform.
			curX = frameData[i] >> 13 & 0x3ff;

			// Offsets above 512 wrap to negatives: 1020 becomes -(1023-1020) = -3, while 512 stays
			// 512.
			if(curX > 512)
				curX = -(1023 - curX);

			curY = frameData[i] >> 3 & 0x3ff;

			if(curY > 512)
				curY = -(1023 - curY);

			flipIdx = frameData[i] & 7;
			flags = 0;

			// Values 1..7 pass through unchanged as the MIDP Sprite transform constants; 0 means
			// no transform and takes the plain drawImage path. Anchor 20 is TOP|LEFT.
			switch(flipIdx) {

				case 1:
					flags = 1;
					break;

				case 2:
					flags = 2;
					break;

				case 3:
					flags = 3;
					break;

				case 4:
					flags = 4;
					break;

				case 5:
					flags = 5;
					break;

				case 6:
					flags = 6;
					break;

				case 7:
					flags = 7;
					break;
			}

			if(flipIdx != 0) {

				g.drawRegion(images[frameImageIdx], 0, 0, images[frameImageIdx].getWidth(), images[frameImageIdx].getHeight(), flags, x + curX, y + curY, 20);
				continue;
			} else {
				
				g.drawImage(images[frameImageIdx], x + curX, y + curY, 20);
				continue;
			}
		}
	}
	
	
	/**
	 * Shared result buffer of x, y, width, height; each computeBounds call overwrites it, so
	 * callers must read it before the next call.
	 */
	private static int[] scratchBounds = new int[4];
	
	
	public static int getBoundsWidth(int animId, int frame) {
		
		return computeBounds(animId, frame)[2];
	}
	
	
	public static int getBoundsHeight(int animId, int frame) {
		
		return computeBounds(animId, frame)[3];
	}
	
	
	private static int[] computeBounds(int animId, int frame) {
		
		// Sentinels that any layer replaces; a frame with no layers keeps them and reports a width
		// and height of -19998.
		int minX = 9999;
		int minY = 9999;
		
	    int maxX = -9999;
	    int maxY = -9999;
		
		int width = 0;
		int height = 0;
		
		int pkgId = 0;
		int idx = 0;
		int imgIdx = 0;
		int flipIdx = 0;
		int curX = 0;
		int curY = 0;
		
		Image images[];
		int frameData[];
		
		pkgId = animId >> 10;
		idx = animId & 0x3ff;
		
		scratchBounds[0] = scratchBounds[1] = scratchBounds[2] = scratchBounds[3] = 0;
		
		// Out-of-range package, animation or frame returns all zeros instead of throwing.
		if(pkgId < 0 || pkgId >= frames.length) {
			return scratchBounds;
		}
		
		images = Animations.images[pkgId];
		
		if(idx < 0 || idx >= frames[pkgId].length) {
			return scratchBounds;
		}
		
		if(frame < 0 || frame >= frames[pkgId][idx].length) {
			return scratchBounds;
		}
		
		frameData = frames[pkgId][idx][frame];
		
		for(int i = 0, n = frameData.length; i < n; i++) {
			
			// parses out the sprite information of each layer
			// and grows the bounding box of the frame to contain it
			
			imgIdx = frameData[i] >> 23 & 0x1ff;
			curX = frameData[i] >> 13 & 0x3ff;
			
			// Offsets above 512 are negative, decoded as in drawFrame.
			if(curX > 512)
				curX = -(1023 - curX);
			curY = frameData[i] >> 3 & 0x3ff;
			
			if(curY > 512)
				curY = -(1023 - curY);
			flipIdx = frameData[i] & 7;
			
			width = images[imgIdx].getWidth();
			height = images[imgIdx].getHeight();
			
			// Transforms 4-7 rotate by 90 or 270 degrees, so the drawn image's width and height
			// trade places.
			if(flipIdx == 5 || flipIdx == 7 || flipIdx == 6 || flipIdx == 4) {
				
				int temp = width;
				width = height;
				height = temp;
			}
			
			if(curX < minX) {
				minX = curX;
			}
			
			if(curY < minY) {
				minY = curY;
			}
			
			if((curX + width) > maxX) {
				maxX = curX + width;
			}
			
			if((curY + height) > maxY) {
				maxY = curY + height;
			}
		}
		
		scratchBounds[0] = minX;
		scratchBounds[1] = minY;
		scratchBounds[2] = maxX - minX;
		scratchBounds[3] = maxY - minY;
		
		return scratchBounds;
	}
}
