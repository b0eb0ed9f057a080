/*
 * Draws the view's text as a row of numbered balls instead of normal TextView text. The text is
 * split into tokens, and each ordinary token gets a circle with a diagonal gradient and an
 * outline, its text centred, with ballSpace pixels between balls. The tokens "-", "+" and "|" are
 * drawn as plain black separators and switch every later ball to the second gradient color.
 */
package telrotia.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

import app.util.TextUtils2;

public class TiNumberBall extends TextView {
	private int ballSpace;// giua cac hinh
	private int gradientColors[];
	private Paint fillPaint;
	private Paint strokePaint;

	public TiNumberBall(Context context) {
		super(context);
		initPaints();
	}

	protected void initPaints() {
		fillPaint = new Paint();
		strokePaint = new Paint();
		fillPaint.setAntiAlias(true);
		strokePaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);
		strokePaint.setStyle(Paint.Style.STROKE);
		ballSpace = 5;
		gradientColors = new int[2];
		gradientColors[0] = Color.rgb(255, 0, 0);// mau cac node
		gradientColors[1] = Color.rgb(0, 0, 255);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		String s=getText().toString();
		// onDraw never calls super, so an empty text leaves the view blank.
		if (TextUtils2.isEmpty(s))
			return ;		
		// Tokens are separated by single commas, spaces, semicolons, tabs or newlines; two
		// separators in a row give an empty token, which is still drawn as an empty ball.
		String tokens[]=s.split(",| |;|\t|\n");
		Rect r=new Rect(1,1,getWidth()-1,getHeight()-1);	
		Paint.FontMetrics fm=getPaint().getFontMetrics();
		// Each ball is as wide as the inset view height, so a 40-pixel-high view gives a 38-pixel
		// ball.
		int ballWidth=r.height();
		int x,y;
		int len;
		boolean changeColor=false;
		for(int i=0;i<tokens.length;i++){
			r.right=r.left+ballWidth;
			len=(int) getPaint().measureText(tokens[i]);		
			x=r.centerX()-len/2;			
			// Baseline that centres the font's full height inside r.
			y=(int)(r.top+(r.height()-fm.bottom+fm.top)/2.0f-fm.top);
			if (tokens[i].equals("-")||tokens[i].equals("+")|| tokens[i].equals("|")){
				getPaint().setColor(Color.BLACK);
				canvas.drawText(tokens[i],r.left,y,getPaint());
				// A separator takes up half a ball width and adds no ballSpace.
				r.left=r.left+ballWidth/2;				
				changeColor=true;
			}
			else{
				drawBall(canvas,r,changeColor);		
				getPaint().setColor(getCurrentTextColor());			
				canvas.drawText(tokens[i],x,y,getPaint());
				r.left=r.left+ballWidth+ballSpace;
			}
		}
	} 
	
	public void setBallSpace(int ballSpace){
		this.ballSpace=ballSpace;
	}
	public TiNumberBall(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	public TiNumberBall(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints();
	}
	
	protected void drawBall(Canvas canvas,Rect bounds,boolean changeColor){
		LinearGradient shader;
		int baseColor;
		int colorIdx = 0; // change color
		if (changeColor)
			colorIdx = 1;
		baseColor = gradientColors[colorIdx];
		// Same hue with saturation 0.3 and full brightness, used as the light end of the gradient.
		int paleColor = UiUtils.withSaturationAndValue(baseColor, 0.3f, 1);
		
		shader = new LinearGradient(bounds.left,bounds.top,bounds.right,bounds.bottom, paleColor, baseColor, Shader.TileMode.MIRROR);
		
		fillPaint.setShader(shader);
		canvas.drawCircle(bounds.centerX(), bounds.centerY(),
				bounds.exactCenterY() - 1, fillPaint);
		strokePaint.setStrokeWidth(2);
		// The outline uses the same hue, darker, at saturation 0.5 and brightness 0.8.
		strokePaint.setColor(UiUtils.withSaturationAndValue(baseColor, 0.5f, 0.8f));
		canvas.drawCircle(bounds.centerX(), bounds.centerY(),
				bounds.exactCenterY() - 1, strokePaint);
	}
	
}
