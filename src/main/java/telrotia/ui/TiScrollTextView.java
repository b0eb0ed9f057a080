/*
 * TextView that, once a click starts it, draws a second copy of its text that moves left by half a
 * pixel per frame and wraps around. Each onDraw first draws the normal text, then the moving copy
 * at an x taken from scrollOffset. While scrolling is true, onDraw advances the offset and calls
 * invalidate, so drawing repeats without a timer. Clicking toggles scrolling, and the offset and
 * flag survive a state save and restore through SavedState.
 */
package telrotia.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import app.util.TextUtils2;

public class TiScrollTextView extends TextView implements View.OnClickListener {
	/**
	 * Pixels the moving copy has travelled left from its starting x of viewWidth + textWidth.
	 */
	private float scrollOffset = 0;
	private float baseline = 0;
	private String text = "";
	private android.graphics.Paint paint = null;
	private float textWidth = 0;
	private float viewWidth = 0;
	public boolean scrolling = false;

	public TiScrollTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TiScrollTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public TiScrollTextView(Context context) {
		super(context);
		init();
	}

	private void init() {
		setOnClickListener(this);
	}

	public void startScrolling() {
		scrolling = true;
		invalidate();
	}

	public void stopScrolling() {
		scrolling = false;
		invalidate();
	}

	public void onClick(View v) {
		if (scrolling)
			stopScrolling();
		else
			startScrolling();
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		text = getText().toString();
		paint = getPaint();
		textWidth = paint.measureText(text);
		viewWidth = getWidth();
		baseline = getBaseline();
		if(TextUtils2.isEmpty(text))
			return ;
		if (paint == null)
			return;

		// With a 200-pixel view and 100-pixel text, offset 0 puts the copy at x = 300, offset 100
		// at the right edge, and offset 400 at -100, fully past the left edge.
		canvas.drawText(text, viewWidth + textWidth - scrollOffset, baseline, paint);
		if (!scrolling)
			return;
		// With scrolling off the offset stays where it is, so the copy stays frozen.
		scrollOffset += 0.5;
		// Once the offset passes viewWidth + 2 * textWidth (400 in the example above), it restarts
		// at textWidth, putting the text's start back at the right edge, x = 200.
		if (scrollOffset > viewWidth + textWidth * 2)
			scrollOffset = textWidth;
		// Requests the next frame; this loop is what drives the motion.
		invalidate();
	}

	@Override
	public boolean isFocused() {
		// Always reports focus, whatever the real focus state is.
		return true;
	}

	@Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.scrollOffset=scrollOffset;
        ss.scrolling=scrolling;

        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // States not produced by this class go straight to TextView.
        if(!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState)state;
        super.onRestoreInstanceState(ss.getSuperState());
        scrollOffset = ss.scrollOffset;
        scrolling=ss.scrolling;
    }

    public static class SavedState extends BaseSavedState {
    	public boolean scrolling=false;
    	public float scrollOffset=0;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // The read order must match writeToParcel: first the flag as a one-element boolean
            // array, then the offset.
            boolean b[]=new boolean[1];
            in.readBooleanArray(b);
            this.scrolling=b[0];
            this.scrollOffset=in.readFloat();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeBooleanArray(new boolean[]{this.scrolling});
            out.writeFloat(this.scrollOffset);
        }

        //required field that makes Parcelables from a Parcel
        public static final Parcelable.Creator<SavedState> CREATOR =
            new Parcelable.Creator<SavedState>() {
                public SavedState createFromParcel(Parcel in) {
                    return new SavedState(in);
                }
                public SavedState[] newArray(int size) {
                    return new SavedState[size];
                }
            };
    }
}
