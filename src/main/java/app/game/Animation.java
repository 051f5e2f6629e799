/*
 * Parses a packed little-endian sprite resource into arrays of item sizes, part entries, part
 * groups with anchor boxes, frame entries, palettes and pixel data, then builds MIDP images from
 * it and draws them. A frame entry names a part group, a part entry names an item, and an item is
 * either a palette image or a solid fill or cell described by six extra bytes; drawing walks frame
 * to group to item, XOR-combining flip flags at each level. The same data doubles as a bitmap font
 * through charMap, measureText and drawText, with scrolling from setScroll. load must run before
 * createImages, and createImages before drawing image items, since drawFrame reads
 * images[paletteIndex]. paletteIndex and currentPart are shared state that callers set before the
 * methods that read them.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class Animation{
  int itemCount;
  byte[] widths;
  byte[] heights;
  /**
   * Part entries are 5 bytes when hasExtendedParts is set, else 4: item index low byte, signed x,
   * signed y, then a flags byte (extended entries have a palette bit index at byte 3 and flags at
   * byte 4).
   */
  byte[] partCounts,partData;
  short[] partOffsets;
  /**
   * Four bytes per part group: signed x, signed y, unsigned width, unsigned height of its box.
   */
  byte[] anchorPoints;
  /**
   * Frame entries are 5 bytes: part group index, duration, signed dx, signed dy, flip flags in the
   * low nibble.
   */
  byte[] frameSizes,frameData;
  short[] frameOffsets;
  int[][] palettes;
  int paletteCount;
  public int paletteIndex;
  short pixelFormat;
  byte[] pixels;
  short[] pixelOffsets;
  byte[] extraData;
  boolean hasExtendedParts;
  int currentPart;
  /**
   * Shared decode buffer of 4096 ints, so width times height of any item must fit, for example 64
   * by 64.
   */
  static int[] scratchPixels=new int[4096];
  Image[][] images;
  short[] partVisibility=null;
  /**
   * Outputs of measureText, read by drawText and by callers after measuring.
   */
  static int maxLineWidth,lineHeight;
  byte[] charMap;
  int lineSpacing=0;
  private int stepX,stepY,scrollPos;
  
  final void load(byte[] data,int offset,int paletteSlots,boolean hasExtraData){
    int i=offset;
    try{
      i++;
      i++;
      int flags=0;
      // Four little-endian bytes after a two-byte header that is skipped; bit 0x4000 selects the
      // 5-byte part entry layout.
      flags=(data[i++]&0xff)+((data[i++]&0xff)<<8)+((data[i++]&0xff)<<16)+((data[i++]&0xff)<<24);
      hasExtendedParts=(flags&0x4000)!=0;
      itemCount=(data[i++]&0xff)+((data[i++]&0xff)<<8);
      if(itemCount>0){
        widths=new byte[itemCount];
        heights=new byte[itemCount];
        if(hasExtraData)extraData=new byte[itemCount*6];
        for(int j=0;j<itemCount;j++){
          widths[j]=data[i++];
          // A negative width byte marks a non-image item: six extra bytes follow instead of a
          // height, and the item is stored as 0 by 0 so createImages skips it.
          if(widths[j]<0){
            if(hasExtraData){
              extraData[j*6+0]=data[i++];extraData[j*6+1]=data[i++];extraData[j*6+2]=data[i++];
              extraData[j*6+3]=data[i++];extraData[j*6+4]=data[i++];extraData[j*6+5]=data[i++];
            }else i+=6;
            widths[j]=0;
            heights[j]=0;
          }else heights[j]=data[i++];
        }
      }
      int partEntryCount=(data[i++]&0xff)+((data[i++]&0xff)<<8);
      if(partEntryCount>0){
        partData=new byte[hasExtendedParts?(partEntryCount*5):(partEntryCount<<2)];
        System.arraycopy(data,i,partData,0,partData.length);
        i+=partData.length;
      }
      int partGroupCount=(data[i++]&0xff)+((data[i++]&0xff)<<8);
      if(partGroupCount>0){
        partCounts=new byte[partGroupCount];
        partOffsets=new short[partGroupCount];
        for(int j=0;j<partGroupCount;j++){
          // Each group record is a count byte, one skipped byte and a 16-bit entry offset; all
          // anchor boxes follow after the last record.
          partCounts[j]=data[i++];
          i++;
          partOffsets[j]=(short)((data[i++]&0xff)+((data[i++]&0xff)<<8));
        }
        anchorPoints=new byte[partGroupCount<<2];
        for(int j=0;j<anchorPoints.length;j++)anchorPoints[j]=data[i++];
      }
      int frameEntryCount=(data[i++]&0xff)+((data[i++]&0xff)<<8);
      if(frameEntryCount>0){
        frameData=new byte[frameEntryCount*5];
        System.arraycopy(data,i,frameData,0,frameData.length);
        i+=frameData.length;
      }
      int frameCount=(data[i++]&0xff)+((data[i++]&0xff)<<8);
      if(frameCount>0){
        frameSizes=new byte[frameCount];
        frameOffsets=new short[frameCount];
        for(int j=0;j<frameCount;j++){
          frameSizes[j]=data[i++];
          i++;
          frameOffsets[j]=(short)((data[i++]&0xff)+((data[i++]&0xff)<<8));
        }
      }
      // Without items there are no palettes or pixels to read, so parsing stops here.
      if(itemCount<=0)return;
      int paletteFormat=(data[i++]&0xff)+((data[i++]&0xff)<<8);
      paletteCount=data[i++]&0xff;
      int colorCount=data[i++]&0xff;if(colorCount==0)colorCount=256;
      palettes=new int[paletteSlots==-1?paletteCount:paletteSlots][];
      for(int j=0;j<paletteCount;j++){
        palettes[j]=new int[colorCount];
        if(paletteFormat==17476){//colors stored directly as 16-bit values
          // Entry 0 is forced to 0, which has zero alpha and so draws transparent; its two stored
          // bytes are skipped.
          palettes[j][0]=0;i+=2;
          for(int k=1;k<colorCount;k++)palettes[j][k]=(short)((data[i++]&0xff)+((data[i++]&0xff)<<8));
        }else if(paletteFormat==21781){//RGB555 colors expanded to opaque ARGB
          palettes[j][0]=0;i+=2;
          for(int k=1;k<colorCount;k++){
            short color=(short)((data[i++]&0xff)+((data[i++]&0xff)<<8));
            // Each 5-bit channel moves to the top of its 8-bit lane; for example 0x7fff gives
            // 0xfff8f8f8.
            palettes[j][k]=((255<<24)|(((color&0x7c00)<<9))|(((color&0x03e0)<<6))|(((color&0x001f)<<3)));
          }
        }
      }
      pixelFormat=(short)((data[i++]&0xff)+((data[i++]&0xff)<<8));
      if(itemCount>0){
        pixelOffsets=new short[itemCount+1];int k=0;
        // First pass reads only the size prefixes, using its own cursor j, to build offsets and
        // the total; the second pass copies. Offsets are read back with &0xffff, so the total may
        // reach 65535.
        for(int j=i,m=0;m<itemCount;m++){
          int size=(data[j++]&0xff)+((data[j++]&0xff)<<8);
          pixelOffsets[m]=(short)k;j+=size;k+=size;
        }
        // End sentinel, so an item's data length is the next offset minus its own.
        pixelOffsets[itemCount]=(short)k;
        pixels=new byte[k];
        for(int j=0;j<itemCount;j++){
          int size=(data[i++]&0xff)+((data[i++]&0xff)<<8);
          System.arraycopy(data,i,pixels,pixelOffsets[j]&0xffff,size);
          i+=size;
        }
      }
    }catch(Exception e){
    }
  }

  /**
   * last of -1 means through the final item; sourceSet of 0 or more copies image references from
   * that set instead of decoding.
   */
  final void createImages(int palette,int first,int last,int sourceSet,int targetSet){
    if(itemCount==0)return;
    if(last==-1)last=itemCount-1;
    if(scratchPixels==null)scratchPixels=new int[4096];
    if(images==null)images=new Image[paletteCount][];
    if(hasExtendedParts&&partData!=null){
      if(partVisibility==null){
        partVisibility=new short[itemCount];
        // Each 5-byte entry sets bit (byte 3) in the mask of item (byte 0); for example item 7
        // with byte 3 of 2 gets bit value 4, so it is decoded only on palette pass 2.
        for(int i=0;i<partData.length;i+=5)partVisibility[partData[i]&0xff]|=(1<<partData[i+3]);
      }
    }
    if(!hasExtendedParts){
      if(images[targetSet]==null)images[targetSet]=new Image[itemCount];
    }
    if(sourceSet>=0){
      for(int i=first;i<=last;i++)images[targetSet][i]=images[sourceSet][i];
      return;
    }
    //extended data builds every palette, otherwise only the requested one
    int end=palette+1;
    if(hasExtendedParts){
      palette=0;
      end=paletteCount;
    }
    int savedPalette=this.paletteIndex;
    // paletteIndex is swapped per pass because decodePixels reads it, and restored afterwards so
    // drawing state is unchanged.
    for(int i=palette;i<end;i++){
      if(hasExtendedParts){
        if(images[targetSet]==null)images[targetSet]=new Image[itemCount];
        this.paletteIndex=i;
      }else this.paletteIndex=palette;
      for(int j=first;j<=last;j++){
        if(partVisibility!=null){
          if(((partVisibility[j]>>i)&1)==0)continue;
        }
        int width=widths[j]&0xff,height=heights[j]&0xff;
        if(width<=0||height<=0)continue;
        // The returned buffer is the shared scratch array, consumed at once by createRGBImage
        // before the next item overwrites it.
        int[] rgb=decodePixels(j);
        if(rgb==null)continue;
        // Alpha processing is on so palette entry 0 stays transparent.
        images[targetSet][j]=Image.createRGBImage(rgb,width,height,true);
      }
    }
    this.paletteIndex=savedPalette;
  }


  //flags: bit 1 flips horizontally, bit 2 flips vertically
  final void drawFrame(Graphics g,int n,int x,int y,int flags){
    // Items with a zero width byte are the non-image items from load: bytes 4 and 5 give the size,
    // bytes 2, 1, 0 the red, green and blue of a fill, and a 1 by 1 size instead hands currentPart
    // and bytes 2 and 0 to PlayerCanvas.drawCell.
    int width=widths[n]&0xff,height=0;
    if(width<=0){
      if(extraData!=null){
        int k=n*6;
        width=extraData[k+4]&0xff;
        height=extraData[k+5]&0xff;
        if(width==1&&height==1){
          try{
            PlayerCanvas.drawCell(g,currentPart,extraData[k+2]&0xff,extraData[k+0]&0xff,x,y);
          }catch(Exception e){
          }
        }else{
          g.setColor(extraData[k+2]&0xff,extraData[k+1]&0xff,extraData[k+0]&0xff);
          g.fillRect(x,y,width,height);
        }
      }
      return;
    }
    Image image=null;
    if(images!=null&&images[paletteIndex]!=null)image=images[paletteIndex][n];
    // Requires createImages to have built item n in the set chosen by paletteIndex.
    width=image.getWidth();
    height=image.getHeight();
    if((flags&1)!=0){
      if((flags&2)!=0)g.drawRegion(image,0,0,width,height,Sprite.TRANS_ROT180,x,y,0);
      else g.drawRegion(image,0,0,width,height,Sprite.TRANS_MIRROR,x,y,0);
    }else{
      // A vertical flip alone is expressed as a mirror plus a 180 degree turn.
      if((flags&2)!=0)
        g.drawRegion(image,0,0,width,height,Sprite.TRANS_MIRROR_ROT180,x,y,0);
      else g.drawRegion(image,0,0,width,height,Sprite.TRANS_NONE,x,y,0);
    }
  }

  private int[] decodePixels(int n){
    int width=widths[n]&0xff,height=heights[n]&0xff;
    int[] rgb=scratchPixels;
    int[] palette=palettes[paletteIndex];if(palette==null)return null;
    byte[] pixels=this.pixels;
    //4-bit palette indices, two pixels per byte
    if(pixelFormat==5632){
      // High nibble is the first pixel; two pixels are written per byte.
      for(int i=pixelOffsets[n]&0xffff,j=0,k=width*height;j<k;i++){
        rgb[j++]=palette[(pixels[i]>>4)&0xf];
        rgb[j++]=palette[pixels[i]&0xf];
      }
    }
    return rgb;
  }


  final void releaseImages(){
    images=null;
  }

  final int getFrameDuration(int n,int index){
    // Frame entries for frame n start at frameOffsets[n]; index selects one within it.
    int k=(frameOffsets[n]+index)*5;
    return frameData[k+1]&0xff;
  }

  final int getPartX(int partIndex,int index){
    int k=hasExtendedParts?((partOffsets[partIndex]+index)*5):((partOffsets[partIndex]+index)<<2);
    return partData[k+1];
  }

  final int getPartY(int partIndex,int index){
    int k=hasExtendedParts?((partOffsets[partIndex]+index)*5):((partOffsets[partIndex]+index)<<2);
    return partData[k+2];
  }

  final void fillFrameBounds(int[] coords,int n,int index,int x1,int y1,int flags,int originX,int originY){
    int k=(frameOffsets[n]+index)*5;
    int partIndex=frameData[k]&0xff;
    // Flipping reverses the sign of the frame's dx and dy; origins then feed fillPartBounds.
    if((flags&1)!=0)originX=originX+frameData[k+2];
    else originX=originX-frameData[k+2];
    if((flags&2)!=0)originY=originY+frameData[k+3];
    else originY=originY-frameData[k+3];
    // The frame's own flip nibble is XORed in, so a flipped frame inside a flipped call draws
    // unflipped.
    fillPartBounds(coords,partIndex,x1,y1,((flags)^(frameData[k+4]&0xf)),originX,originY);
  }

  final void fillPartBounds(int[] coords,int index,int x1,int y1,int flags,int originX,int originY){
    int k=index<<2;
    byte _posX=anchorPoints[k++];
    byte _posY=anchorPoints[k++];
    int _w=anchorPoints[k++]&0xff;
    int _h=anchorPoints[k]&0xff;
    // When flipped the box is mirrored, so the origin moves by position plus size instead of
    // position alone.
    if((flags&1)!=0)originX=originX+((_posX+_w));
    else originX=originX-(_posX);
    if((flags&2)!=0)originY=originY+((_posY+_h));
    else originY=originY-(_posY);
    // Results are 8.8 fixed point; for example x1 of 2560, originX 3, box x -2 and width 16
    // unflipped give 1280 and 5376, that is 5.0 to 21.0.
    coords[0]=x1-(originX<<8);coords[1]=y1-(originY<<8);
    coords[2]=coords[0]+(_w<<8);coords[3]=coords[1]+(_h<<8);
  }

  /**
   * Fills an unanchored 8.8 box of the item's size at x1, y1.
   */
  final void fillItemBounds(int[] coords,int index,int x1,int y1){
    coords[0]=x1;coords[1]=y1;
    coords[2]=coords[0]+((widths[index]&0xff)<<8);
    coords[3]=coords[1]+((heights[index]&0xff)<<8);
  }

  final int[] hitTestPart(int n,int index,int[] coords,int flags,int hitTestType){
    int k=(frameOffsets[n]+index)*5;
    int partIndex=frameData[k]&0xff;
    // coords is changed in place here even when null is returned at the end.
    if((flags&1)!=0)coords[0]=(coords[0]+(-frameData[k+2]));
    else coords[0]=(coords[0]-(-frameData[k+2]));
    if((flags&2)!=0)coords[1]=(coords[1]+(-frameData[k+3]));
    else coords[1]=(coords[1]-(-frameData[k+3]));
    int partCount=partCounts[partIndex]&0xff;
    for(int i=0;i<partCount;i++){
      k=hasExtendedParts?((partOffsets[partIndex]+i)*5):((partOffsets[partIndex]+i)<<2);
      int entryFlags=partData[k+(hasExtendedParts?4:3)]&0xff;
      // Bits 6 and 7 of the flags byte add bits 8 and 9 of the item index; byte 0 of 0x05 with
      // flags 0x40 gives item 261.
      int imageIndex=(partData[k]&0xff)|((entryFlags&0xc0)<<2);
      int width=widths[imageIndex]&0xff,height=heights[imageIndex]&0xff;
      if(width<=0||height<=0){
        // hitTestType picks the nth zero-sized part of the group, 0 being the first; the result is
        // coords moved by that part's offset, or null if there are fewer.
        if(hitTestType==0){
          if((flags&1)!=0)coords[0]=(coords[0]-(partData[k+1]));
          else coords[0]=(coords[0]+(partData[k+1]));
          if((flags&2)!=0)coords[1]=(coords[1]-(partData[k+2]));
          else coords[1]=(coords[1]+(partData[k+2]));
          return coords;
        }else hitTestType--;
      }
    }
    return null;
  }

  final void drawFrameAt(Graphics g,int n,int index,int x,int y,int flags,int originX,int originY){
    int k=(frameOffsets[n]+index)*5;
    int partIndex=frameData[k]&0xff;
    if((flags&1)!=0)originX=originX+frameData[k+2];
    else originX=originX-frameData[k+2];
    if((flags&2)!=0)originY=originY+frameData[k+3];
    else originY=originY-frameData[k+3];
    drawFrameParts(g,partIndex,x-originX,y-originY,((flags)^(frameData[k+4]&0xf)),originX,originY);
  }

  final void drawFrameParts(Graphics g,int partIndex,int x,int y,int flags,int originX,int originY){
    int partCount=partCounts[partIndex]&0xff;
    for(int i=0;i<partCount;i++){
      // currentPart is set first because drawFrame passes it to PlayerCanvas.drawCell for cell
      // items.
      currentPart=i;drawPart(g,partIndex,i,x,y,flags);
    }
  }

  private void drawPart(Graphics g,int partIndex,int index,int x,int y,int flags){
    int k=hasExtendedParts?((partOffsets[partIndex]+index)*5):((partOffsets[partIndex]+index)<<2);
    int entryFlags=partData[k+(hasExtendedParts?4:3)]&0xff;
    int imageIndex=(partData[k]&0xff)|((entryFlags&0xc0)<<2);
    int _x=(flags&1)!=0?x-partData[k+1]:x+partData[k+1];
    int _y=(flags&2)!=0?y-partData[k+2]:y+partData[k+2];
    // A flipped part is placed to the other side of x and shifted back by its width; x 100, offset
    // 10, width 16 gives 74, the mirror of 110 to 126.
    if((flags&1)!=0)_x-=widths[imageIndex]&0xff;
    if((flags&2)!=0)_y-=heights[imageIndex]&0xff;
    drawFrame(g,imageIndex,_x,_y,(flags)^(entryFlags&0xf));
  }

  /**
   * Pixel data is needed only by createImages, so call this after all needed images are built.
   */
  final void clearPixels(){
    pixels=null;pixelOffsets=null;
    System.gc();
  }

  /**
   * decodePixels reads palettes, so after this createImages can no longer decode.
   */
  final void clearPalettes(){
    if(palettes!=null){
      for(int i=0;i<palettes.length;i++)if(palettes[i]!=null)palettes[i]=null;
      palettes=null;
    }
    System.gc();
  }

  final void measureText(String text){
    // Item 0 sets space width and line height; partData[1], the x of the first part entry, is the
    // letter spacing.
    maxLineWidth=0;lineHeight=heights[0]&0xff;int x=0;boolean bold=false;
    for(int i=0;i<text.length();i++){
      // Only the low byte indexes charMap, as in drawText.
      int c=text.charAt(i)&0xff;
      // Braces toggle bold and draw nothing; a charMap value of 0 also means no glyph.
      if(c=='{'){bold=true;c=-1;}else if(c=='}'){bold=false;c=-1;}
      else if(c>' ')c=charMap[c]&0xff;
      else if(c==' '){x+=((widths[0]&0xff)+partData[1]);continue;}
      else if(c=='\n'){
        if(x>maxLineWidth)maxLineWidth=x;
        x=0;lineHeight+=lineSpacing+(heights[0]&0xff);continue;
      }
      if(c>0){
        int item=partData[c<<2]&0xff;
        // Each character adds its letter spacing; the last one's is taken off below.
        x+=(widths[item]&0xff)-partData[(c<<2)+1]+partData[1];
        if(bold)x+=partData[1];
      }
    }
    if(x>maxLineWidth)maxLineWidth=x;
    // Two glyphs of width 6 with offset 0 and spacing 1 give x 14, then 13 after the trailing
    // spacing is removed.
    if(maxLineWidth>0)maxLineWidth-=partData[1];
  }

  final boolean drawWithinClip(Graphics g,int x,int y,int w,int h,int unitsPerLine,int position){
    g.setClip(x,y,w,h);
    int hiddenLines=Unit.visibleRows;
    int lineH=lineHeight+PlayerCanvas.font.lineSpacing;
    // Rows that do not fit in h; scrolling spans them in unitsPerLine steps each.
    hiddenLines=hiddenLines-h/lineH;
    int range=1;
    if(hiddenLines>0){
      // For example 10 visible rows, h 60 and lineH 12 leave 5 hidden; with 4 units per line range
      // is 20 and the end offset is -60, so position 10 scrolls up 30 pixels.
      range=hiddenLines*unitsPerLine;y=hiddenLines*-lineH;
    }else y=0;
    setScroll(0,y,range,position);
    // False when position lies outside 0..range.
    if(position>range||position<0)return false;
    return true;
  }

  private void setScroll(int endX,int endY,int range,int position){
    // Steps are 8.8 fixed point per unit of scroll. range must be non-zero, which the caller's
    // default of 1 ensures.
    stepX=(endX<<8)/range;stepY=(endY<<8)/range;
    // Position is clamped to 0..range so the scroll stops at either end.
    scrollPos=range<=position?range:position;scrollPos=scrollPos<0?0:scrollPos;
  }

  /**
   * Zero steps make drawText ignore scrollPos and draw at its anchor.
   */
  final void resetScroll(){stepX=0;stepY=0;}

  final void drawText(Graphics g,String text,int x,int y,int anchor,int paletteIndex){
    // Glyph images come from the set this selects.
    this.paletteIndex=paletteIndex;
    y=y-partData[2];
    if(PlayerCanvas.state==20){
      int k=text.indexOf('%');
      // Only the first percent sign is replaced, with the MIDlet-Version application property.
      if(k!=-1)text=text.substring(0,k)+SoundManager.midlet.getAppProperty("MIDlet-Version")+text.substring(k+1,text.length());
    }
    boolean firstLetter=false;
    // Right, bottom and vertical centering measure the whole text once; horizontal centering is
    // measured per line at each line start below.
    if((anchor&(Graphics.RIGHT|Graphics.VCENTER|Graphics.BOTTOM))!=0){
      measureText(text);
      if((anchor&Graphics.RIGHT)!=0)x=x-maxLineWidth;
      if((anchor&Graphics.BOTTOM)!=0)y=y-(lineHeight+1);
      else if((anchor&Graphics.VCENTER)!=0)y=y-(lineHeight>>1);
    }
    int startX=x,startY=y;
    boolean bold=false;
    // Scroll offset is the 8.8 step times the clamped position, dropped back to whole pixels.
    x=startX+(((stepX*scrollPos)>>8));
    y=startY+(((stepY*scrollPos)>>8));
    for(int i=0;i<text.length();i++){
      if(!firstLetter&&(anchor&Graphics.HCENTER)!=0){
        firstLetter=true;
        int j=text.indexOf('\n',i);
        measureText(j!=-1?text.substring(i,j):text.substring(i,text.length()));
        x=x-(maxLineWidth>>1);
      }
      int c=text.charAt(i)&0xff;
      if(c==' '){x=x+((widths[0]&0xff)+partData[1]);continue;}
      if(c=='\n'){x=startX;firstLetter=false;y=y+(lineSpacing+(heights[0]&0xff));continue;}
      else if(c=='{'){bold=true;c=-1;}else if(c=='}'){bold=false;c=-1;}
      else{
         c=charMap[c]&0xff;
      }
      if(c<=0)continue;
      int item=partData[c<<2]&0xff;
      // Glyph c is part entry c of group 0; bold draws it again one pixel right and adds one more
      // spacing, matching measureText.
      drawPart(g,0,c,x,y,0);
      if(bold){
        drawPart(g,0,c,x+1,y,0);
        x=x+partData[1];
      }
      x=x+((widths[item]&0xff)-partData[(c<<2)+1]);
      x=x+partData[1];
    }
  }

}
