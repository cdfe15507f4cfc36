/*
 * Turns a colour-coded path image into a list of grid points that runs from a start cell to a
 * finish cell. extractPath drives the whole sequence. It loads the image, and classifyPixels maps
 * each pixel to a level by colour. findRoute then numbers cells in a wave outward from the finish
 * and walks back from the start along falling numbers. Finally copyPath, linkSegments and
 * scalePath trim the list, fill gaps between non-adjacent points and rescale it to the target
 * size. The marker coordinates, image sizes and scales are static, so every instance shares them
 * and the latest call overwrites them. smoothPath and invertCumulative turn a finished path into
 * cumulative distances and back into point indices, and detectMarkers reads a separate marker
 * image.
 */
import javax.microedition.lcdui.Image;

// Reference colours of the path image: a pixel within 8 of entry i of the red, green
// and blue tables gets level levels[i]; level 9 marks startX/startY and level 10 endX/endY.
public final class PathTracer {
   /**
    * smoothPath reads its smoothWindow setting from here.
    */
   public GameEngine canvas;
   
   public int[] redLevels = {0x3c,0xff,0xd0,0x00,0xfa,0x29,0xdc,0x50,0x78,0x23,0x1c};
   public int[] greenLevels = {0x00,0x0a,0x0e,0xce,0x84,0xc8,0xc8,0x28,0x78,0x6a,0x92};
   public int[] blueLevels = {0xae,0x0a,0xf3,0x00,0x2e,0xf5,0x10,0x06,0x78,0x23,0xdc};

   
   /**
    * Level for each colour-table entry, looked up by the same index. Levels below 9 are written
    * into grid; 9 and 10 only move the static start and end markers.
    */
   public byte[] levels = { (byte) 0, (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5, (byte) 6, (byte) 7, (byte) 8, (byte) 9, (byte) 10 };
   /**
    * Highest level that findRoute turns into a special passable value. Grid cells holding 127 (no
    * colour matched) are above it and stay blocked.
    */
   public byte maxLevel = 10;
   
   /**
    * Written by classifyPixels in image pixels and rescaled by scalePath. findRoute does not use
    * these: it takes its start and finish from levels 1 and 2.
    */
   public static int startX, startY, endX, endY;
   
   /**
    * Set by extractPath from the loaded path image; classifyPixels sizes grid from them.
    */
   public static int imageWidth, imageHeight;
   /**
    * Path image size converted to the target resolution through targetWidth/baseWidth and
    * targetHeight/baseHeight; scalePath maps the route onto it.
    */
   public static int scaledWidth = 0;
   public static int scaledHeight = 0;
   /**
    * Marker image size at the target resolution, set by detectMarkers.
    */
   public static int markerScaleX = 0;
   public static int markerScaleY = 0;
   /**
    * Indexed [x][y]. Each cell holds a level from 0 to 8, or 127 where no table colour matched.
    */
   public byte grid[][];
   /**
    * Packed RGB of the path image in row-major order, read by classifyPixels and then dropped.
    */
   public int[] pixels;
   
   /**
    * Row 0 holds x and row 1 holds y, and only the first pathLength entries count. linkSegments
    * flags a point by negating its coordinates, so readers take Math.abs.
    */
   public short[][] path;
   public int pathLength = 0;
   /**
    * With a negative sign, linkSegments inserts unflagged points for gaps below this on both axes;
    * a gap of 28 or more on either axis keeps the flag.
    */
   public static int gapLimit = 28;
   
   public PathTracer(GameEngine canvas) {
      this.canvas = canvas;
   }
   
   /**
    * canvas stays null here, so smoothPath needs an instance built with the other constructor.
    */
   public PathTracer() {
   }
   
   /**
    * Scales a srcW x srcH source so it covers a boxW x boxH box while keeping its aspect ratio,
    * and returns {width, height}. One side matches the box and the other follows the source
    * ratio. srcH and boxH must be non-zero, and srcW too in the first branch, or the integer
    * division throws.
    */
   public final static int[] fitDimensions(int srcW, int srcH, int boxW, int boxH)
   {
      int[] res={0,0};
      
      int width =0,height =0;
      
      
   // Compares width/height ratios in 1/256 steps using long arithmetic. Example: source 240x320
   // and box 235x300 give 192 < 200, so width = 235 and height = 235*320/240 = 313.
   if((256L*srcW)/srcH < (256L*boxW)/boxH)
   {
  width = boxW;
  height = boxW*srcH/srcW;
  }
  else
  {
   height = boxH;
   width = boxH*srcW/srcH;
  }

   // A side that falls short of the source by at most 2, or by at most 1/32 of itself, snaps to
   // the source size. In the example, 5 <= 235>>5 = 7 gives width = 240, and 7 <= 313>>5 = 9
   // gives height = 320.
   if(width<srcW&&(srcW-width<=2||srcW-width<=width>>5))width=srcW;
   if(height<srcH&&(srcH-height<=2||srcH-height<=height>>5))height=srcH;
   
   res[0]=width;
   res[1]=height;
  
  return res;
   }


     /**
      * Inverts a non-decreasing cumulative table such as smoothPath's output. The result has one
      * entry per unit up to the last value, and each entry holds the highest source index whose
      * value is at most that unit. Example: {0,1,3,4} gives {0,1,1,2}. An empty input throws.
      */
     public static short[] invertCumulative(short[] arrSummIndex)
   {
       int originArrLength=arrSummIndex.length;
       int targetArrLength=arrSummIndex[originArrLength-1];
       short[] arrOut=new short[targetArrLength];
       short sourceArrIndex=0;
       for(int i=0;i<targetArrLength;i++)
       {
         // sourceArrIndex carries over between units, so the source is read only once in total.
         // The loop stops one past the last entry that is not above i.
         while((sourceArrIndex<originArrLength)
                   &&(arrSummIndex[sourceArrIndex]<=i))
                   {
                     sourceArrIndex++;
                   }
        // Steps back to that last entry, which is where the next unit starts its search.
        sourceArrIndex--;
        arrOut[i]=sourceArrIndex;
      }
      return arrOut;
   }

   /**
    * Returns the cumulative distance travelled at each point, in cells, with entry 0 left at 0 and
    * sign flags ignored. Each step length is averaged over a look-ahead, which smooths the
    * staircase of grid moves: unit horizontal steps add 1 each and unit diagonal steps about 1.41.
    * The path needs at least one point.
    */
   public final short[] smoothPath(short[][] arr)
		{
                  short[] points=arr[0], points1=arr[1];

			int sz=points.length;
                  short[] pointsTmp=new short[sz];

				long sumCathetusesAv=0;
    int prevX=Math.abs(points[0]);
					int prevY=Math.abs(points1[0]);
                  for(int i=1;i<sz;i++)
					{
        int divisorMax=0;
        // The look-ahead is a quarter of smoothWindow, but never below 4. Near the end fewer
        // points remain, and divisorMax counts the ones used, which is always at least 1.
        int k=(canvas.smoothWindow>>2);
                      if(k<4)k=4;
        int sumCathetuses=0;

                      // Average of the distances to the next k points, each weighted by 1/j
                      for(int j=1;(j<=k)&&(j+i-1<sz);j++)
                      {
              // Math.abs is needed because linkSegments flags points by negating them.
              int tmpPointsCoord_x=Math.abs(points[j+i-1]);
							int tmpPointsCoord_y=Math.abs(points1[j+i-1]);
              int tmp=Math.abs(tmpPointsCoord_x-prevX)<<6;
							int tmp2=Math.abs(tmpPointsCoord_y-prevY)<<6;
          // Differences are scaled by 64 so that isqrt keeps six fractional bits. For unit
          // diagonal steps, isqrt gives 90, 181, 271 and 362 for j = 1 to 4, which is about 90
          // each after dividing by j.
          sumCathetuses+=isqrt((long)tmp*tmp + (long)tmp2*tmp2)/j;
                    divisorMax++;
        }
                    int average=sumCathetuses/divisorMax;
                      // 64+(average-64) equals average, so the running total grows by the step
                      // length in 1/64 cell.
                      sumCathetusesAv+=(64+(average-64));
                      // Dropping the fraction, 90 per diagonal step yields 0, 1, 2, 4, 5, 7.
                      pointsTmp[i]=(short)(sumCathetusesAv>>6);
						prevX=Math.abs(points[i]);
                      prevY=Math.abs(points1[i]);
                  }
                  return pointsTmp;
		}

   /**
    * Drops the large arrays; extractPath takes its own reference to path before calling this.
    */
   public final void releaseBuffers() {
      pixels = null;
      grid = null;
      path = null;
   }

   /**
    * Returns new arrays holding the first pathLength points, capped at the row length.
    */
   private short[][] copyPath(short[][] path) {
      int n = pathLength;
      if (n > path[0].length) n = path[0].length;
      short[][] resp = new short[2][n];
      for (int t = 0; t < 2; ++t)
         System.arraycopy(path[t], 0, resp[t], 0, n);
      return resp;
   }

   /**
    * Rescales path and the static markers from oldW x oldH to newW x newH by multiply-then-divide,
    * changing the path arrays in place. Equal sizes return the same array and leave the markers
    * untouched.
    */
   private short[][] scalePath(short[][] path, int oldW, int oldH, int newW, int newH) {
      if (oldW == newW && oldH == newH) {
         return path;
      }
      
      // Scale marker coordinates
      startX = startX * newW / oldW;
      startY = startY * newH / oldH;
      endX = endX * newW / oldW;
      endY = endY * newH / oldH;
      
      // Scaling up spreads neighbours apart. Example: going from 120 to 240 wide turns x = 50 and
      // 51 into 100 and 102.
      int m = path[0].length;
      for (int i = 0; i < m; ++i) {
         path[0][i] = (short)(path[0][i] * newW / oldW);
         path[1][i] = (short)(path[1][i] * newH / oldH);
      }
      // linkSegments inserts 101 into such gaps. Sign 1 leaves the new points unflagged unless a
      // gap endpoint is flagged. compactPath then removes points that shrinking merged.
      path = linkSegments(path, 1);
      path = compactPath(path);
      return path;
   }

   /**
    * Fills grid from pixels, which must hold imageWidth*imageHeight colours. Start and end markers
    * come from level 9 and 10 pixels, and the last such pixel in scan order wins.
    */
   private final void classifyPixels() {
      // With no marker pixels, the start stays at the top-left and the end at the image centre.
      startX = 0; startY = 0; endX = PathTracer.imageWidth >> 1; endY = PathTracer.imageHeight >> 1;

      grid = new byte[PathTracer.imageWidth][PathTracer.imageHeight];
      // Only entries present in both the colour tables and levels are tried, 11 here.
      int entryCount = redLevels.length, levelCount = levels.length, counter = 0;
      
      if (entryCount > levelCount)
         entryCount = levelCount;

      for (int y = 0; y < imageHeight; ++y)
      {
         for (int x = 0; x < PathTracer.imageWidth; ++x)
         {
            grid[x][y] = (byte) 127;
            // counter follows the row-major pixel array, while grid is indexed [x][y].
            int color = pixels[counter];
            int r = 255 & color >> 16;
            int g = 255 & color >> 8;
            int b = 255 & color >> 0;
         
            for (int entry = 0; entry < entryCount; ++entry) {
               // All three channels must lie within 8 of the same table entry. Example:
               // (0x05,0xd0,0x02) first matches entry 3.
               if (Math.abs(r - redLevels[entry]) <= 8 && Math.abs(g - greenLevels[entry]) <= 8 && Math.abs(b - blueLevels[entry]) <= 8)
               {
                  // Marker pixels keep 127, so findRoute treats them as blocked.
                  if (levels[entry] < 9)
                  {
                     grid[x][y] = levels[entry];
                  }
                  else
                  {
                     if (levels[entry] == 9)
                     {
                        startX = x;
                        startY = y;
                     }

                     if (levels[entry] == 10)
                     {
                        endX = x;
                        endY = y;
                     }
                  }
               
                  // Entries are tried in order, and the first match wins.
                  break;
               }
            }
            ++counter;
         }
      }
   }
   
   /**
    * Returns one row {x, y, level} per pixel of marker image (i, j) whose green value lies in
    * 8..247. It returns null when there are none or when anything throws, including more than 100
    * such pixels overflowing pointsTmp. Rows at level -1 are near-duplicates and keep image
    * coordinates; the rest are converted to the target resolution.
    */
   public final int[][] detectMarkers(int i, int j) {
      try {
         Image image = ImageTools.loadImage(GameEngine.markerImageSource(i,j));
         int[] markerPixels = ImageTools.getPixels(image,0,0,image.getWidth(),image.getHeight(),0,false);

         int width = image.getWidth();
         int height = image.getHeight();
         PathTracer.markerScaleX = width * GameEngine.targetWidth / GameEngine.baseWidth;
         PathTracer.markerScaleY = height * GameEngine.targetHeight / GameEngine.baseHeight;

         int[][] pointsTmp=new int[100][3];
         int counter=0;
         int index = 0;
         for(int y = 0; y < height; ++y)
         {
            for(int x = 0; x < width; ++x)
            {
               int color = markerPixels[index];
               // The marker level is taken from the green channel
               int g = (color >> 8) & 0xFF;
               if(g > 7 && g < 248) // skip near-black and near-white pixels
               {
                  pointsTmp[counter][0] =x;
                  pointsTmp[counter][1] =y;
                  // Rounds green to the nearest sixteenth: 8 gives 1, 120 gives 8 and 247 gives
                  // 15.
                  pointsTmp[counter][2] =(g + 8) / 16;
                  counter++;
               }
               index++;
            }
         }
         
         if(counter > 0) {
            int[][] trimmed = new int[counter][pointsTmp[0].length];
            // Rows are shared with pointsTmp rather than copied.
            for(int i1 = 0; i1 < counter; i1++) trimmed[i1] = pointsTmp[i1];
            for(int i1 = 0; i1 < counter; i1++) {
               int mx = trimmed[i1][0];
               int my = trimmed[i1][1];
               int ml = trimmed[i1][2];
               for(int i2 = 0; i2 < counter; i2++) {
                  if(i2 == i1) continue;
                  if(trimmed[i2][2] != ml) continue;
                  // Of two same-level pixels less than 3 apart on both axes, the one earlier in
                  // scan order keeps its level. A pixel already at -1 matches no level, so it
                  // marks nothing.
                  if(Math.abs(trimmed[i2][0] - mx) < 3 && Math.abs(trimmed[i2][1] - my) < 3)
                     trimmed[i2][2] = -1; // mark as duplicate
               }
            }
            for(int i1 = 0; i1 < counter; i1++) {
               if(trimmed[i1][2] >= 0) {
                  // Because markerScaleX was truncated first, this is close to
                  // x*targetWidth/baseWidth. Example: a 100-wide image scaled to 150 maps x = 10
                  // to 15.
                  trimmed[i1][0] = trimmed[i1][0] * PathTracer.markerScaleX / width;
                  trimmed[i1][1] = trimmed[i1][1] * PathTracer.markerScaleY / height;
               }
            }
            return trimmed;
         }
      }
      catch(Exception _ex) {}
      catch(OutOfMemoryError oome) {}
      catch(Throwable _tr) {}
      
      return null;
   }


   /**
    * Builds the route for path image (i, j) in target coordinates. The order matters: sizes and
    * pixels feed classifyPixels, grid feeds findRoute, and trimming to pathLength comes before
    * linking and scaling. Each call ends with releaseBuffers, so path is null between calls. When
    * findRoute stores nothing, copyPath throws, the Exception is swallowed and null is returned.
    */
   public final short[][] extractPath(int i,int j) {
      pixels = null;
      
      try {
         Image image = ImageTools.loadImage(GameEngine.pathImageSource(i,j));
         
         int width = image.getWidth();
         int height = image.getHeight();
         PathTracer.imageWidth = image.getWidth();
         PathTracer.imageHeight = image.getHeight();
         
         try {
            pixels = ImageTools.getPixels(image,0,0,image.getWidth(),image.getHeight(),0,false);
         } catch (OutOfMemoryError oom1) {
            // Fallback: read the pixels with getRGB from a freshly loaded image
            int[] fallbackPixels = new int[width * height];
            // When reading through ImageTools runs out of memory, a freshly loaded image is read
            // with getRGB into a buffer of the same size.
            Image freshImage = ImageTools.loadImage(GameEngine.pathImageSource(i,j));
            freshImage.getRGB(fallbackPixels, 0, width, 0, 0, width, height);
            pixels = fallbackPixels;
         }
         
         scaledWidth = width * GameEngine.targetWidth / GameEngine.baseWidth;
         scaledHeight = height * GameEngine.targetHeight / GameEngine.baseHeight;
         
         classifyPixels();
         
         pixels = null;

         // findRoute leaves its result in the path and pathLength fields.
         findRoute(grid);
         
         grid = null;

         path = copyPath(path);
         // Sign -1 fills the jumps that findRoute's walk-back made. Jumps of 28 or more cells stay
         // flagged with negated coordinates.
         path = linkSegments(path,-1);
         path = scalePath(path,width,height,scaledWidth,scaledHeight);
      } catch (Exception e) { }
      
      // The reference is taken before releaseBuffers clears the field.
      short[][] result = path;
      releaseBuffers();
      return result;
   }

    /**
     * Returns a copy of the first pathLength points with each run of identical consecutive points
     * cut to one, and sets pathLength to the new length. Example: A, A, A, B becomes A, B.
     */
    private short[][] compactPath(short[][] path)
	{
        int n = path[0].length;
      if (n > pathLength) n = pathLength;
      
      short[][] resp = new short[2][n];
      for (int t = 0; t < 2; ++t)
         System.arraycopy(path[t], 0, resp[t], 0, n);

      short[] ar_points_x = resp[0], ar_points_y = resp[1];
      int old_x,old_y;
      int next;
      for (int i = 0; i < ar_points_x.length; i = next)
      {
         old_x = ar_points_x[i];
         old_y = ar_points_y[i];

         next = ar_points_x.length;

         // Find the first point that differs from the current one
         for (int j = i + 1; j < ar_points_x.length; ++j)
         {
       // Coordinates are compared with their signs, so a flagged point and its unflagged twin are
       // both kept.
       if (ar_points_x[j] == old_x && ar_points_y[j] == old_y)
       continue;
       next = j;
       break;
       }
       // Drop the run of repeated points
       if ((next - i) > 1)
       {
      // The new arrays keep points 0..i and continue from next, dropping next-i-1 points.
      short[][] tmp_points = new short[2][ar_points_x.length - ((next - i) - 1)];
      short[] tmp_a1 = tmp_points[0], tmp_a2 = tmp_points[1];
         int l = 0; for (l = 0; l <= i; ++l){tmp_a1[l] = ar_points_x[l];tmp_a2[l] = ar_points_y[l];}
       int resume = l;
       for (int k = next; k < ar_points_x.length; ++k){tmp_a1[l] = ar_points_x[k];tmp_a2[l] = ar_points_y[k];++l;}
       ar_points_x = tmp_a1;
       ar_points_y = tmp_a2;
       resp = tmp_points;
       // Resumes right after the kept point, which now holds the old next point.
       next = resume;
      }
      }

      //Set the actual path length
      pathLength = resp[0].length;
      return resp;
	}

	/**
	 * Returns the points strictly between the two ends, one per step of the longer axis, with
	 * division truncating toward zero. It returns null when the ends are equal or adjacent.
	 * Example: (0,0) to (3,1) gives (1,0) and (2,0).
	 */
	private static short[][] interpolateLine(int x1, int y1, int x2, int y2)
	{
        int stepsQty=0;
		int stepXSize = (x2-x1);
		int stepYSize = (y2-y1);
		if(Math.abs(stepXSize)<Math.abs(stepYSize)) stepsQty=Math.abs(stepYSize);
		else stepsQty=Math.abs(stepXSize);
		if(stepsQty>1)
		{
		short[][] result=new short[2][stepsQty-1];
		for(int i=1;i<stepsQty;i++)	{
				result[0][i-1]=(short)(x1+stepXSize*i/stepsQty);
				result[1][i-1]=(short)(y1+stepYSize*i/stepsQty);
			}
                  return result;
		}
		return null;
	}


	/**
	 * Copies the first pathLength points and inserts interpolated points wherever consecutive
	 * points differ by more than 1 on an axis, so every pair becomes adjacent. It then sets
	 * pathLength. Inserted points are multiplied by a flag factor, which is negative if either gap
	 * endpoint is flagged.
	 */
	private short[][] linkSegments(short[][] arr, int sign)
	{
      int newLength = arr[0].length;
      if (newLength > pathLength) newLength = pathLength;
      
      short[][] resp = new short[2][newLength];
      for (int t = 0; t < 2; ++t)
         System.arraycopy(arr[t], 0, resp[t], 0, newLength);

      short[] ar_points_x_new = resp[0], ar_points_y_new = resp[1];
      
      int old_x = ar_points_x_new[0], old_y = ar_points_y_new[0];
      int new_x, new_y, index;
      boolean flagged1, flagged2;
    for (index = 1; index < ar_points_x_new.length; index++)
    {
			new_x = ar_points_x_new[index];
			new_y = ar_points_y_new[index];
			
			// A point is flagged when either coordinate is negative; distances use absolute
			// values.
			flagged1 = !(old_x >= 0 && old_y >= 0);
			flagged2 = !(new_x >= 0 && new_y >= 0);
			
			old_x = Math.abs(old_x);
			old_y = Math.abs(old_y);
			
			new_x = Math.abs(new_x);
			new_y = Math.abs(new_y);
			
			int delta_x = Math.abs(new_x-old_x);
			int delta_y = Math.abs(new_y-old_y);

			// Example: (10,5) followed by (14,5) has delta_x 4, so (11,5), (12,5) and (13,5) are
			// inserted before (14,5).
			if(delta_x > 1 || delta_y > 1)
			{
        short[][] linkedSegment = interpolateLine(old_x, old_y, new_x, new_y);

        if(linkedSegment!=null)
        {
					
					short[] segmentX = linkedSegment[0], segmentY = linkedSegment[1];
          
          short[][] linked = new short[2][ar_points_x_new.length + linkedSegment[0].length];

            short[] tmp_arr_x = linked[0];
            short[] tmp_arr_y = linked[1];

            int factor = sign;
            
            for(int i = 0; i < index; i++){ tmp_arr_x[i] = ar_points_x_new[i];tmp_arr_y[i] = ar_points_y_new[i]; }
            
          
          // With sign -1, a gap of 4 gives factor 1, while a gap of 30 on either axis keeps -1.
          // Sign 1 stays 1.
          if(sign<0 && (delta_x < gapLimit && delta_y < gapLimit))factor = Math.abs(factor);
					if(flagged1 || flagged2) factor = -Math.abs(factor);
					
               
				for(int j = 0, i = index, k = index + segmentX.length; i < k; i++, j++)
					{
                  tmp_arr_x[i] = (short)(segmentX[j]*factor);
                  tmp_arr_y[i] = (short)(segmentY[j]*factor);
                  }

               // Shifts the remaining old points behind the inserted ones.
               for(int i = index, j = index + segmentX.length; i < ar_points_x_new.length; i++, j++)
					{
                  tmp_arr_x[j] = ar_points_x_new[i];
                  tmp_arr_y[j] = ar_points_y_new[i];
					}
               // Skip over the inserted points
               index += segmentX.length;
               ar_points_x_new = linked[0];
               ar_points_y_new = linked[1];
               
               resp = linked;
               
				}
			}
			// Continue from the current point with its original sign
			old_x = ar_points_x_new[index];
			old_y = ar_points_y_new[index];
		}
                  pathLength = resp[0].length;
                  return resp;
	}

   /**
    * Floor square root, built by setting bits from 2^23 down to 1 and keeping each bit whose
    * square still fits; valid for v below 2^48. Example: isqrt(8192) is 90, since 8100 fits and
    * 8281 does not.
    */
   private static int isqrt(long v){
      int mask=1<<24;
      int res=0;
      while((mask>>=1)>0){
         if((long)(res+mask)*(res+mask)<=v)
            res+=mask;
      }
      return res;
    }

   /**
    * Runs a numbered wave over route, indexed [x][y], and stores the cells from just after the
    * start through the finish in path and pathLength. It returns that path, or null when no route
    * is found or an Exception is thrown. Level 1 marks the start, 2 the finish and 0 an open cell;
    * levels 3 to maxLevel are special, and anything else blocks. The finish gets label 0, and
    * labels grow outward until the wave touches the start.
    */
   private short[][] findRoute(byte[][] route) {
      long startTime=System.currentTimeMillis();
      int startX = 0;
      int startY = 0;

      int finishX = 0;
      int finishY = 0;

      int boardX = route.length - 1;
      int boardY = route[0].length - 1;
      int width = boardX + 2;
      int height = boardY + 2;

      // 32767 blocks, open (32759) is an unlabelled open cell and startMark (32758) is the
      // start. 32761..32766 hold levels 8 down to 3, and values below maxCell are wave labels.
      int blocked = 32767;
      int open = 32759;
      int startMark = 32758;
      short[][] dataArr = new short[width + 1][height + 1];
      // Caps both the wave labels and the walk-back length. Example: a 240x320 route gives width
      // 241, height 321 and (242+322)*10 = 5640. The 32750 cap keeps labels below the reserved
      // values.
      int maxCell=(width+1+height+1)*10;
      if(maxCell>32750)maxCell=32750;

      try {
         //Frame the working area
         for(int k = 0; k <= width; ++k) {
            dataArr[k][0] = (short)blocked;
            dataArr[k][height] = (short)blocked;
         }

         for(int k = 0; k <= height; ++k) {
            dataArr[0][k] = (short)blocked;
            dataArr[width][k] = (short)blocked;
         }

         //Transfer the matrix to the working area
         for(int k = 0; k <= boardY; ++k) {
            for(int i = 0; i <= boardX; ++i) {
               // dataArr adds a one-cell border. The last level 1 and level 2 cells in scan order
               // become start and finish; with none, cell (0,0) is used.
               if(route[i][k] > 0) {
                  dataArr[i + 1][k + 1] = (short)blocked;
                  if(route[i][k] == 1) {
                     startX = i;
                     startY = k;
                     dataArr[i + 1][k + 1] = (short)open;
                  }

                  if(route[i][k] == 2) {
                     finishX = i;
                     finishY = k;
                     dataArr[i + 1][k + 1] = (short)open;
                  }

                  // Level 3 becomes 32766 and level 8 becomes 32761; 127 is above maxLevel and
                  // stays at 32767.
                  if(route[i][k] >= 3 && route[i][k] <= maxLevel) dataArr[i + 1][k + 1] = (short)(32766 - (route[i][k] - 3));
               } else {
                  dataArr[i + 1][k + 1] = (short)open;
               }
            }
         }

         // The start is written last, so if start and finish coincide, the cell holds the start
         // value.
         dataArr[finishX + 1][finishY + 1] = 0;
         dataArr[startX + 1][startY + 1] = (short)startMark;


         byte[] dx = new byte[]{ -1, -1, 0, 1, 1, 1, 0, -1};
         byte[] dy = new byte[]{ 0, -1, -1, -1, 0, 1, 1, 1};

         int maxLoop = dx.length;

         int waveLabel = maxCell;

         //Only start the wave if the start cell has a free neighbour
         for(int i = 0; i < maxLoop; ++i) {
            // A neighbour at or below open lets the wave run. Otherwise waveLabel stays at
            // maxCell, the wave is skipped and null is returned.
            if(dataArr[startX + 1 + dx[i]][startY + 1 + dy[i]] <= open) waveLabel = 0;
         }

         int x = finishX + 1;
         int y = finishY + 1;
         int fullScan = 1;    // non-zero: scan the whole area instead of the 9x9 window around (x, y)
         int pairedLabel = -1;  // level to continue from after running into a wall

         //Wave from the finish until the start cell is reached
         wave:
         while(waveLabel < maxCell) {
            int spreadLabel = waveLabel;
            int fallbacks = 0;
            attempt:
            while(true) {
               // Counts fallbacks within one wave step. From 2 on, the step ends without
               // searching.
               if(fallbacks < 2) {
                  boolean labelled = false;
                  int xh1 = x - 4;
                  int yh1 = y - 4;
                  int xh2 = x + 4;
                  int yh2 = y + 4;

                  if(xh1 < 0) xh1 = 0;
                  
                  if(xh2 > width) xh2 = width;
                  
                  if(yh1 < 0) yh1 = 0;
               
                  if(yh2 > height) yh2 = height;
               
                  // A full-area scan runs at the start, after a level jump and after a failed
                  // window search. Otherwise only the 9x9 window around the latest labelled cell
                  // is searched.
                  if(fullScan != 0) {
                     xh1 = 0;
                     xh2 = width;
                     yh1 = 0;
                     yh2 = height;
                  }

                  //Search for cells of the current level and spread to their neighbours
                  for(int cy = yh1; cy <= yh2; ++cy) {
                     for(int cx = xh1; cx <= xh2; ++cx) {
                        // Only cells with the current label spread. Cells labelled in this pass
                        // hold waveLabel+1 and wait for the next pass.
                        if(dataArr[cx][cy] != spreadLabel) continue;

                        for(int dir = 0; dir < maxLoop; ++dir) {
                           int nx = cx + dx[dir];
                           int ny = cy + dy[dir];
                           short cell = dataArr[nx][ny];
                           
                           // Entering a special cell from a normal label remembers its partner:
                           // 32766 pairs with 32765, 32764 with 32763 and 32762 with 32761, which
                           // is levels 3/4, 5/6 and 7/8. The cell turns open and is labelled
                           // below.
                           if(cell <= 32766 && cell >= 32761) {
                              if(spreadLabel > 32766 || spreadLabel < 32761) {
                                 if((cell >> 1) << 1 == cell) {
                                    pairedLabel = cell - 1;
                                 } else {
                                    pairedLabel = cell + 1;
                                 }
                              }

                              //The wall cell becomes free
                              cell = (short)open;
                              dataArr[nx][ny] = (short)open;
                           }

                           if(cell == open) {
                              dataArr[nx][ny] = (short)(waveLabel + 1);
                              labelled = true;
                              x = nx;
                              y = ny;
                              fullScan = 0;
                           }

                           // Touching the start ends the wave with waveLabel below maxCell.
                           if(cell == startMark) {
                              break attempt;
                           }
                        }
                     }
                  }

                  if(!labelled) {
                     //Continue from the level saved when passing a wall
                     if(pairedLabel >= 0 && spreadLabel < startMark) {
                        spreadLabel = pairedLabel;
                        pairedLabel = -1;
                        fullScan = 1;
                        fallbacks = 1;
                        continue;
                     }

                     //Take the nearest free cell
                     int nearestX = -1;
                     // Second fallback: find the open cell or start nearest to (x, y) in the
                     // window, measured by the larger axis distance. Starting nearest at 100 means
                     // only cells less than 100 away count.
                     int nearestY = -1;
                     int nearest = 100;

                     for(int cy = yh1; cy <= yh2; ++cy) {
                        for(int cx = xh1; cx <= xh2; ++cx) {
                           short cell = dataArr[cx][cy];
                           
                           if(cell == open || cell == startMark) {
                              int distX = Math.abs(cx - x);
                              int distY = Math.abs(cy - y);

                              if(distX < distY) distX = distY;

                              if(nearest > distX) {
                                 nearest = distX;
                                 nearestX = cx;
                                 nearestY = cy;
                              }
                           }
                        }
                     }
                  
                     // If none is found, a failed full-area search sets waveLabel to maxCell, so
                     // null is returned. A failed window search retries over the whole area.
                     if(nearestX < 0 || nearestY < 0) {
                        //No more cells - abandon
                        if(fullScan != 0) {
                           waveLabel = maxCell;
                           break;
                        }

                        //Expand search to the whole area
                        fullScan = 1;
                        fallbacks++;
                        continue;
                     }

                     // Bridges to the chosen cell. Cells on the line get consecutive labels
                     // whatever they held, blocked ones included, so the walk-back can follow
                     // them. Where the chosen cell is the start, the wave ends there; otherwise
                     // it gets the next label and becomes (x, y).
                     short[][] bridge=interpolateLine(x,y,nearestX,nearestY);
                     if(bridge!=null)
                     {
                        System.out.println("tr razriv="+waveLabel+" "+bridge[0].length);
                        for(int i=0;i<bridge[0].length;i++)
                        {
                           dataArr[bridge[0][i]][bridge[1][i]]=(short)(waveLabel+1);waveLabel++;
                        }
                     }
                     if(dataArr[nearestX][nearestY] == startMark) break attempt;
                     dataArr[nearestX][nearestY] = (short)(waveLabel + 1);
                     x = nearestX;
                     y = nearestY;
                  }
               }
               ++waveLabel;
               continue wave;
            }
            break;
         }
           
         long timeDelta=System.currentTimeMillis()-startTime;
         System.out.println("tr time="+timeDelta+" steps="+waveLabel);

         if(waveLabel < maxCell) {
            int index = 0;
            x = startX + 1;
            y = startY + 1;

            int nextX = x;
            int nextY = y;
            short pathLabel = (short)startMark;
            // Holds waveLabel+2 points; x and y stay in bordered coordinates until stored.
            this.path = new short[2][waveLabel + 2];
            short[] xs = this.path[0];
            short[] ys = this.path[1];
            int prevDir = -1;   // direction of the previous step

            //Walk back from the start along decreasing levels
            for(; index < maxCell && pathLabel > 0; ++index) {
               int firstOrder = 0;
               //Try the previous direction and its neighbours first
               if(prevDir >= 0) firstOrder = -3;

               short lastLabel = pathLabel;
               for(int order = firstOrder; order < maxLoop; ++order) {
                  int dir = 0;
                  if(order >= 0) dir = order;
                  else if(order == -3) dir = prevDir;
                  else if(order == -2) dir = prevDir - 1;
                  else if(order == -1) dir = prevDir + 1;

                  for(; dir < 0; dir += maxLoop);
                  for(; dir >= maxLoop; dir -= maxLoop);

                  short neighbour=dataArr[x + dx[dir]][y + dy[dir]];
                  // Keeps the smallest neighbour below the current value; a tie goes to the
                  // direction tried first. Open, special and blocked cells all exceed the start
                  // value and are never taken.
                  if (neighbour< pathLabel) {
                     pathLabel = neighbour;
                     nextX = x + dx[dir];
                     nextY = y + dy[dir];
                     prevDir = dir;
                  }
               }

               //No lower neighbour: look for the next level anywhere
               if(pathLabel == lastLabel) {
                  // Fallback: jump to the first cell in row order holding the next lower label,
                  // however far away it is.
                  short lowerLabel = (short)(lastLabel - 1);
                  boolean found=false;

                  for(int cy = 0; cy <= height; ++cy) {
                     for(int cx = 0; cx <= width; ++cx) {
                        if(dataArr[cx][cy] != lowerLabel) continue;
                        
                        found = true;
                        pathLabel = lowerLabel;
                        nextX = cx;
                        nextY = cy;
                        break;
                     }
                     if(found) break;
                  }
               }

               // With no lower label anywhere, the walk stops.
               if(pathLabel == lastLabel) break;

               // Stored without the border offset; the loop ends after storing label 0, the
               // finish.
               xs[index] = (short)(nextX - 1);
               ys[index] = (short)(nextY - 1);
               x = nextX;
               y = nextY;
            }

            pathLength = index;
            return path;
         }

         return null;
      } catch (Exception e) {
         return null;
      }
   }
}
