/*
 * Builds share images for Facebook, Twitter or Instagram. It fits the user's photo to the
 * platform's size and paints a memo card on it: a cut-corner coloured panel, a fading shadow, a
 * logo, a fixed caption and up to two wrapped texts. prepareImageFor picks the target size and
 * crops with rectCropImage or squareCropImageToSideLength, both of which end in getCroppedBitmap.
 * It then lays everything out in design units multiplied by fScaleX. MyDrawText word-wraps and
 * centres text using static scratch lists that each call clears first. getTextToShare builds the
 * share text from a memo item.
 */
package com.lansavex.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.lansavex.android.objects.MemoItem;
import com.lansavex.android.utils.Utils;

import java.util.ArrayList;

/**
 * static helper class performing Sharing managements
 */
public class MemoSharingManager {
	/**
	 * Per-line text, x offset and y offset from one MyDrawText layout. Each call clears them
	 * first, so only one call may use them at a time.
	 */
	private static ArrayList<String> arrLines = new ArrayList<String>();
	private static ArrayList<Integer> arrLineX = new ArrayList<Integer>();
	private static ArrayList<Integer> arrLineY = new ArrayList<Integer>();

	/**
	 * create bitmap file applicable for specified social platform
	 */
	public static Bitmap prepareImageFor(Context context, String type, String text1, String text2, int bkg, Bitmap bitmap) {
		Bitmap result_bitmap = null;
		// x_size is the card design's width in units for the platform. image_width divided by
		// x_size gives fScaleX, the pixels per design unit.
		float image_width = 0, x_size = 375;
		int bitmap_width = bitmap.getWidth(), bitmap_height = bitmap.getHeight();
		boolean isFacebook = type.equalsIgnoreCase("Facebook");
		// Cover-fit to 1200 by 630 using the larger scale factor. A 1000x1000 photo gives
		// scaleX=1.2 and scaleY=0.63, so cropX=1200 and cropY=1200. A 2400x600 photo gives
		// scaleX=0.5 and scaleY=1.05, so cropX=2520 and image_width=2520.
		if (isFacebook) {
			x_size = 562;
			image_width = 1200;
			double srcX = bitmap_width;
			double srcY = bitmap_height;
			double scaleX = 1200./srcX;
			double scaleY = 630./srcY;
			double cropX, cropY;
			if (scaleY > scaleX) {
				cropX = scaleY*srcX;
				cropY = 630;
			} else {
				cropX = 1200;
				cropY = scaleX*srcY;
			}
			image_width = (float)cropX;
			result_bitmap = rectCropImage(bitmap, cropX, cropY, scaleY);
		}
		// Twitter uses a square of the shorter side. An already square photo is used as is, so the
		// card is drawn onto the caller's own bitmap.
		if (type.equalsIgnoreCase("Twitter")) { // square crop to minimum sizeX
			x_size = 375;
			if (bitmap_width==bitmap_height) { // already crop
				image_width = bitmap_width;
				result_bitmap = bitmap;
			} else {
				double mn_size = (bitmap_height>bitmap_width) ? bitmap_width : bitmap_height;
				image_width = (float)mn_size;
				result_bitmap = squareCropImageToSideLength(bitmap, mn_size);
			}
		}
		// Same sizing as Facebook, but with a 500-unit design width, so the card comes out larger
		// relative to the image.
		if (type.equalsIgnoreCase("Instagram")) {
			x_size = 500;
			image_width = 1200;
			double srcX = bitmap_width;
			double srcY = bitmap_height;
			double scaleX = 1200./srcX;
			double scaleY = 630./srcY;
			double cropX, cropY;
			if (scaleY > scaleX) {
				cropX = scaleY*srcX;
				cropY = 630;
			} else {
				cropX = 1200;
				cropY = scaleX*srcY;
			}
			image_width = (float)cropX;
			result_bitmap = rectCropImage(bitmap, cropX, cropY, scaleY);
		}
		Canvas canvas = new Canvas(result_bitmap);		
		
		// draw all figures
		float fScaleX = image_width / x_size;
		float startX = 8 * fScaleX, startY = 0;
		// Only Instagram moves the card down from the top edge; the others keep it flush with the
		// top.
		if (type.equalsIgnoreCase("Instagram")) {
			startY = 8 * fScaleX;
		}
		// Card is 231 by 159 units with a 20-unit diagonal cut at the bottom-right corner.
		float recX = 231 * fScaleX;
		float recY = 159 * fScaleX;
		float cutting_dist = 20 * fScaleX;
		
		Paint p = new Paint();
		p.setColor(bkg);
		p.setAntiAlias(true);

		Path path = new Path();
		// Traces the card clockwise: top-left, top-right, down to where the cut starts, diagonally
		// to the bottom edge, then back along the bottom and left sides.
		path.moveTo(startX, startY);
		path.lineTo(startX + recX, startY);
		path.lineTo(startX + recX, startY + recY - cutting_dist);
		path.lineTo(startX + recX - cutting_dist, startY + recY);
		path.lineTo(startX, startY + recY);
		path.lineTo(startX, startY);
		path.close();
		// draw filled background for pic
		canvas.drawPath(path, p);
		
		// setup shadow
		Paint paint2 = new Paint();
		// Shadow is four strokes along the right edge, the cut and the bottom edge. Each pass
		// moves further out and gets lighter, with alpha going 0x30, 0x20, 0x10, 0x05. The offsets
		// are raw pixels and are not scaled by fScaleX.
		paint2.setColor(0x30000000);
		paint2.setAntiAlias(true);
		float shadow_width = 5;
		paint2.setStrokeWidth(shadow_width);
		int x1 = (int)startX+5;
		int x2 = (int)(startX + recX - cutting_dist)+2;
		int x3 = (int)(startX + recX)+5;
		int y1 = (int)startY+5;
		int y2 = (int)(startY + recY - cutting_dist)+2;
		int y3 = (int)(startY + recY)+5;
		// draw shadow
		canvas.drawLine(x3, y1, x3, y2, paint2);
		canvas.drawLine(x3, y2, x2, y3, paint2);
		canvas.drawLine(x2, y3, x1, y3, paint2);

		// setup shadow (2)
		paint2.setColor(0x20000000);
		paint2.setAntiAlias(true);
		paint2.setStrokeWidth(shadow_width);
		x1 += 5;
		x2 += 2;
		x3 += 5;
		y1 += 5;
		y2 += 2;
		y3 += 5;
		canvas.drawLine(x3, y1, x3, y2, paint2);
		canvas.drawLine(x3, y2, x2, y3, paint2);
		canvas.drawLine(x2, y3, x1, y3, paint2);

		// setup shadow (3)
		paint2.setColor(0x10000000);
		paint2.setAntiAlias(true);
		paint2.setStrokeWidth(shadow_width);
		x1 += 5;
		x2 += 2;
		x3 += 5;
		y1 += 5;
		y2 += 2;
		y3 += 5;
		canvas.drawLine(x3, y1, x3, y2, paint2);
		canvas.drawLine(x3, y2, x2, y3, paint2);
		canvas.drawLine(x2, y3, x1, y3, paint2);

		// setup shadow (4)
		paint2.setColor(0x05000000);
		paint2.setAntiAlias(true);
		paint2.setStrokeWidth(shadow_width);
		canvas.drawLine(x3+5, y1+5, x3+5, y2+3, paint2);
		canvas.drawLine(x3+5, y2+3, x2+3, y3+5, paint2);
		canvas.drawLine(x2+3, y3+5, x1+5, y3+5, paint2);

		Bitmap copy_bmp = BitmapFactory.decodeResource(context.getResources(), R.mipmap.memo_copy);
		// Logo box of 94 by 36 units, drawn 64 units in from the card's left and 14 units down.
		int im_width = (int)(94*fScaleX);
		int im_height = (int)(36*fScaleX);
		Bitmap copy_bitmap = getCroppedBitmap(copy_bmp, im_width, im_height);
		// recycle original bitmap
		copy_bmp.recycle();
		float copy_spacer = 14 * fScaleX;
		// display it
		canvas.drawBitmap(copy_bitmap, startX+64*fScaleX, startY+copy_spacer, null);

		// display text
		String just_added_a_memo = context.getString(R.string.just_added_a_memo); 
		if (just_added_a_memo!=null && just_added_a_memo.length()>0) {
	        Paint tp = new Paint() ;
		    tp.setTypeface(Typeface.createFromAsset(context.getAssets() , "fonts/SourceSansPro-Regular.ttf"));
	        // recY is 159 units, so recY/158*13 gives a text size of about 13 design units; the
	        // texts below use 14 the same way.
	        tp.setTextSize(recY/158*13);
	        tp.setColor(0xFF4A4A4A);
	        tp.setAntiAlias(true);

	        Rect boundsText = new Rect();
	        tp.getTextBounds(just_added_a_memo, 0, just_added_a_memo.length(), boundsText);
	        // Centered horizontally on the card and vertically in a 27-unit band starting 57 units
	        // down. The drawText y is the baseline, boundsText.top (negative) below the text's top.
	        float text_y_pos = startY+57*fScaleX;
	        float text_x_pos = startX + (recX-boundsText.width())/2;
	        text_y_pos += (27*fScaleX-boundsText.height())/2 - boundsText.top;
	        canvas.drawText(just_added_a_memo, text_x_pos, text_y_pos, tp);
        }
		
		// display text1 and text2
		if (text1!=null && text1.length()>0) {
	        {
		        Paint tp = new Paint();
			    tp.setTypeface(Typeface.createFromAsset(context.getAssets() , "fonts/SourceSansPro-Bold.ttf"));
		        tp.setTextSize(recY/158*14);
		        tp.setColor(0xFF000000);
		        tp.setAntiAlias(true);

		        Rect boundsText = new Rect();
		        tp.getTextBounds(text1, 0, text1.length(), boundsText);

		        // text1 is bold, wrapped and centred in a 27-unit band that starts 79 units down;
		        // text2 uses a regular face in a 47-unit band at 101 units.
		        MyDrawText(text1, canvas, tp, startX, startY + 79*fScaleX, recX, 27*fScaleX);
	        }
        }
		if (text2!=null && text2.length()>0) {
	        {
		        Paint tp = new Paint();
			    tp.setTypeface(Typeface.createFromAsset(context.getAssets() , "fonts/SourceSansPro-Regular.ttf"));
		        tp.setTextSize(recY/158*14);
		        tp.setColor(0xFF000000);
		        tp.setAntiAlias(true);

		        Rect boundsText = new Rect();
		        tp.getTextBounds(text2, 0, text2.length(), boundsText);

		        MyDrawText(text2, canvas, tp, startX, startY + 101*fScaleX, recX, 47*fScaleX);
	        }
        }
		return result_bitmap; 
	}

	 /**
	  * Wraps text into lines no wider than width less 10 px, splitting on newlines and then
	  * spaces. It records each line's centring x offset and its y offset from the top. If the
	  * block is shorter than height, it is centred vertically; if taller, it starts at y and runs
	  * below the band. Returns the top y actually used.
	  */
	 private static float MyDrawText(String text, Canvas canvas, Paint paint, float x, float y, float width, float height) {
		 arrLines.clear();
		 arrLineX.clear();
		 arrLineY.clear();
		 float fSpacer = paint.measureText(" ");
		 String[] strings =text.split("\n");
		 float desc_width = 0, width_text;
		 float desc_height = 0;
		  String singleLine = "";
		  for (int k=0; k<strings.length; k++) {
			  float width_break = 0;
			  // An empty paragraph still adds an empty line, so blank lines in the text keep their
			  // height.
			  if (strings[k].length()>0) {
				  String inputStr = strings[k];
				  String[] tokens = inputStr.split(" ");
				  for (int i=0; i<tokens.length; i++) {
					  // Runs of spaces split into empty tokens, which are skipped so they add no
					  // width.
					  if (tokens[i].equals("")) {
						  continue;
					  }
					  width_text = paint.measureText(tokens[i]);
					  desc_width += width_text;
					  width_break += width_text;
					  // desc_width already includes the word just measured. A word that pushes
					  // past the limit closes the current line and starts the next one. A single
					  // word wider than the limit stays alone on its line.
					  if (width-5-5<desc_width) {
						  arrLines.add(singleLine);
						  // The line ends before the word that moves to the next line.
						  arrLineX.add((int)((width-(width_break-width_text))/2));
						  // Offsets are relative to y, the top of the first line; its baseline is one
						  // ascent lower.
						  arrLineY.add((int)desc_height);
						  desc_height += paint.descent()-paint.ascent();
						  // The new line's width starts with the word that wrapped.
						  width_break = width_text;
						  desc_width = width_text;
						  singleLine = tokens[i];
					  } else {
						  if (singleLine.length()>0) {
							  desc_width += fSpacer;
							  width_break += fSpacer;
							  singleLine += " ";
						  }
						  singleLine += tokens[i];
					  }
				  }
			  }
			  // Closes the paragraph's last line and resets the width so the next paragraph starts
			  // on a fresh line.
			  arrLines.add(singleLine);
			  arrLineX.add((int)((width-width_break)/2));
			  arrLineY.add((int)desc_height);
			  singleLine = "";
			  desc_width = 0;
			  desc_height += paint.descent()-paint.ascent();
		  }
		  // Example: height 27 and one line with descent minus ascent of 18 moves y down by 4.5.
		  if (desc_height<height) {
			  y += (height-desc_height)/2;
		  }
          for (int i=0; i<arrLines.size(); i++) {
              // Baseline = top + line offset - ascent. ascent is negative, so this puts the glyph
              // tops at the line's top.
              canvas.drawText(arrLines.get(i), x+arrLineX.get(i), arrLineY.get(i)+y-paint.ascent(), paint);
          }
		return y;
	 }
	 
    /**
     * Whatever sizeX, sizeY and scale are, the result is getCroppedBitmap of the source to exactly
     * 1200 by 630.
     */
    private static Bitmap rectCropImage(Bitmap bitmap, double sizeX, double sizeY, double scale) {
    	double srcX = bitmap.getWidth();
	    double srcY = bitmap.getHeight();
	    int newWidth = (int)Math.ceil(sizeX);
	    int newHeight = (int)Math.ceil(sizeY);
	    Rect destRect = null;
        srcX = scale*srcX;
        srcY = scale*srcY;
        destRect = new Rect((int)((1200/2.)-(srcX/2.)), (int)((630/2.)-(srcY/2.)), (int)srcX, (int)srcY);
        return getCroppedBitmap(bitmap, 1200, 630);
    }

    /**
     * The result is getCroppedBitmap of the source to ceil(sideLength) on both sides.
     */
    private static Bitmap squareCropImageToSideLength(Bitmap bitmap, double sideLength) {
    	int srcX = bitmap.getWidth();
	    int srcY = bitmap.getHeight();
	    int newWidth = (int)Math.ceil(sideLength);
	    int newHeight = (int)Math.ceil(sideLength);
	    double scaleX = ((double)newWidth/(double)srcX);
	    double scaleY = ((double)newHeight/(double)srcY);
	    Rect destRect = null;
	    double scale = scaleX>scaleY ? scaleX : scaleY; 
        srcX = (int)(scale*srcX);
        srcY = (int)(scale*srcY);
        destRect = new Rect((int)((newWidth/2.)-(srcX/2.)), (int)((newHeight/2.)-(srcY/2.)), srcX, srcY);
        return getCroppedBitmap(bitmap, newWidth, newHeight);
    }

    /**
     * Returns the input itself when it already has the target size. A square target is stretched
     * to exactly that size, so aspect ratio is not kept (800x600 to 600x600 squeezes the width).
     * Otherwise it scales by the larger factor so the image covers the target. The covering image
     * is then cut from its top-left corner. Example: 1000x1000 to 1200x630 scales to 1200x1200 and
     * keeps the top 630 rows.
     */
    private static Bitmap getCroppedBitmap(Bitmap bmp, int desiredWidth, int desiredHeight) {
     int actualWidth   = bmp.getWidth();
     int actualHeight  = bmp.getHeight();
     
     if (actualWidth == desiredWidth && actualHeight == desiredHeight){
         return bmp;
     }
     
     Bitmap output = null;
     
     int scaledWidth;
     int scaledHeight;
     if(desiredHeight == desiredWidth) { 
      scaledWidth   = desiredWidth;
      scaledHeight  = desiredHeight;
     } else {
         double horizontalScalingFactor = ((double) desiredWidth)/((double)actualWidth);
         double verticalScalingFactor   = ((double) desiredHeight)/((double)actualHeight);
     
         if (verticalScalingFactor > horizontalScalingFactor) {
          //scale to match height
          scaledWidth   = (int) (verticalScalingFactor*(double)actualWidth);
          scaledHeight  = (int) (verticalScalingFactor*(double)actualHeight);
         } else {
          //scale to match width
          scaledWidth   = (int) (horizontalScalingFactor*(double)actualWidth);
          scaledHeight  = (int) (horizontalScalingFactor*(double)actualHeight);
         }
     }   
          
         if (scaledHeight > desiredHeight || scaledWidth > desiredWidth) {
             
          // Each side is raised to at least the target so the following createBitmap never asks
          // for more than the scaled image has. Filtering is off, so scaling is nearest-neighbour.
          Bitmap scaledBmp = Bitmap.createScaledBitmap(bmp, scaledWidth < desiredWidth ? desiredWidth : scaledWidth, scaledHeight < desiredHeight ? desiredHeight : scaledHeight, false); 
          output = Bitmap.createBitmap(scaledBmp, 0, 0, desiredWidth, desiredHeight);
 
         }  else {
             
          // Reached when the cover-scaled size is no larger than the target on either side,
          // including any square target. Integer truncation can leave it a pixel short of the
          // target.
          output = Bitmap.createScaledBitmap(bmp, scaledWidth, scaledHeight, false);
               
          }
 
         return output;
    }

	 
	/**
	 * generate text to share for the given memo item
	 */
	public static String getTextToShare(Context context, MemoItem item_to_share) {
		// With a description, the text is its first ten words with non-word characters removed.
		// "..." is added with no space when there are more than ten words: 12 words give 10 words
		// then "...", and exactly 10 give no ellipsis. With no description, it recommends the
		// business and lists its category names in brackets.
		String textToShare = "";
		String[] desc_words;
		if (item_to_share.desc!=null && item_to_share.desc.length()>0) {
			desc_words = item_to_share.desc.split("\\s+");
			int num_of_words = 10;
			for (int i=0; i<desc_words.length; i++) {
				desc_words[i] = desc_words[i].replaceAll("[^\\w]", "");
			}
			// The loop runs to index num_of_words inclusive, so the eleventh pass only adds the
			// ellipsis.
			for (int i=0; i<desc_words.length && i<=num_of_words; i++) {
				if (i<num_of_words) {
					if (textToShare.length()>0) {
						textToShare += " ";
					}
					textToShare += desc_words[i];
				} else {
					textToShare += "..."; 
				}
			}
		} else {
			textToShare = context.getString(R.string.i_recommend) + " " + item_to_share.businessName + " (" + Utils.GetCatNames(item_to_share.arrCategoryIDs) + ")";
		}
		
		return textToShare;
	}
	
}
