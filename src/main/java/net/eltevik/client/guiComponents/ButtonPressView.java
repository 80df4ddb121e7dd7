/*
 * A TextView that works as a pressable button. Its touch listener tints the background while the
 * finger is down and drops the tint when the finger slides away or lifts. On lift it also plays
 * the click sound from the shared SoundPlayer and calls performClick. The two-argument
 * constructor, which inflation from XML uses, installs that listener and loads the sound player.
 */
package net.eltevik.client.guiComponents;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import net.eltevik.client.utils.SoundPlayer;

public class ButtonPressView extends TextView implements View.OnTouchListener {

	private static final String TAG = "ButtonPress";
	private SoundPlayer mSoundPlayer;
	private Point mDownPressPosition;
	private Context mContext;

	public ButtonPressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnTouchListener(mOnTouchListener);

		mSoundPlayer = SoundPlayer.getInstance(context);
		mContext = context;
	}

	public ButtonPressView(Context context) {
		super(context);
	}

	public boolean onTouch(View v, MotionEvent event) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int x, y;
			Drawable buttonImage;
			
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:

				x = (int) event.getRawX();
				y = (int) event.getRawY();

				mDownPressPosition = new Point(x, y);

				buttonImage = getBackground();
				clickButton(buttonImage);
				break;
			case MotionEvent.ACTION_UP:
				
				buttonImage = getBackground();
				unclickButton(buttonImage);
				
		        // The sound and performClick run on every lift, whether or not the finger slid
		        // away first.
		        mSoundPlayer.play(SoundPlayer.SOUND_CLICK);
				
		        if (v instanceof ButtonPressView) {
		            ((ButtonPressView) v).performClick();
		        }
				break;
			case MotionEvent.ACTION_MOVE:
				x = (int) event.getRawX();
				y = (int) event.getRawY();

				// Leaving a 10 px box around the press point on either axis clears the tint. For
				// example, a press at (100, 200) moved to (105, 212) gives dy = 12 > 10, so the
				// tint is cleared.
				if ((Math.abs(mDownPressPosition.x - x) > 10) || (Math.abs(mDownPressPosition.y - y) > 10)) {
					// set image to default
					buttonImage = getBackground();
					unclickButton(buttonImage);
					}
				break;
			// A second finger going down leaves the tint unchanged; a second finger lifting, a
			// cancel or any other action clears it.
			case MotionEvent.ACTION_POINTER_DOWN:
				break;
			case MotionEvent.ACTION_POINTER_UP:
			default:
				// set image to default
				buttonImage = getBackground();
				unclickButton(buttonImage);
				break;
			}
			// Returning true consumes every event, so the view keeps receiving the rest of the
			// gesture.
			return true;
		}
	};
	
	    private static Drawable unclickButton(Drawable d) {
        // get button image set it
        if (d != null) {
            d.clearColorFilter();
        }
        return d;
    }

    private static Drawable clickButton(Drawable d) {
        // get button image set it
        if (d != null) {
            // LightingColorFilter makes each RGB channel channel × mul/255 + add, capped at 255;
            // here mul is 0x22 and add is 0xFF per channel.
            int mul = 0xff222222;
            int add = 0xffffff;
            LightingColorFilter lightFilter = new LightingColorFilter(mul, add);
            d.setColorFilter(lightFilter);
        }
        return null;
    }

    private static Bitmap processingBitmapBlur(Bitmap bmp) {
        // width and height of bmp
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        // creating the canvas for drawing
        Paint pen = new Paint();
        // The source's alpha mask is drawn in white into an RGB_565 bitmap, then drawn again
        // through an outer blur of radius 50, which adds a glow around the shape's outline.
        Bitmap bitMapBlur = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas pin = new Canvas(bitMapBlur);
        Bitmap alpha = bmp.extractAlpha();
        // draw the alpha mask of the original bmp in white
        pen.setColor(Color.WHITE);
        pin.drawBitmap(alpha, 0, 0, pen);
        // create blur mask filter
        BlurMaskFilter blur = new BlurMaskFilter(50, BlurMaskFilter.Blur.OUTER);
        pen.setMaskFilter(blur);
        // applying the blur to the drawing
        pin.drawBitmap(alpha, 0, 0, pen);
        
        return bitMapBlur;
    }
}
