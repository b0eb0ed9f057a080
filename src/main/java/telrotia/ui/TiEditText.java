/*
 * EditText that draws a one-pixel black stroke along its bottom edge, on top of the standard
 * drawing.
 */
package telrotia.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

public class TiEditText extends EditText{
	private Paint paint;
	private int color=Color.BLACK;
	public TiEditText(Context context,AttributeSet attrs) {
		super(context, attrs);	
		paint=new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(color);		
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Drawn after super.onDraw so the line stays visible over the background and text.
		canvas.drawLine(0, getHeight()-1,getWidth()-1,getHeight()-1, paint);
	}
}
