/*
 * Draws a filled circle of a given colour with optional text centred inside, sizing itself to the
 * circle's diameter. The radius, text, colours and text size come from XML attributes and can be
 * replaced later. onMeasure enlarges the radius when the text would not fit and stores the text
 * width. onDraw then uses that stored width to centre the text, so it relies on a measure pass
 * having run first.
 */
package com.telvevex.supercanteen.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.telvevex.supercanteen.R;

public class CycleIndicatorView extends View
{
	private Paint mBgPaint;
	private Paint mTextPaint;
	
	private int mRadius;
	private int mTextColor;
	private int mCycyleColor;
	private String mText;
	private int mTextSize;
	
	private String mCycleColorString;
	
	/**
	 * Set only in onMeasure and read in onDraw for horizontal centring.
	 */
	private int mTextWidth;
	
	private Xfermode mXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);

	public CycleIndicatorView(Context context)
	{
		super(context);
		init(context,null,0);
	}

	public CycleIndicatorView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs, 0);
	}

	public CycleIndicatorView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}
	
	/**设置背景颜色*/
	public void setBackgroundColor(String color){
		mCycleColorString = color;
		// Color.parseColor throws IllegalArgumentException for a string it cannot parse.
		mCycyleColor = Color.parseColor(mCycleColorString);
		
		// A layout request is needed because the colour here is applied without any size change,
		// but setText shares the same pattern and text can change the size.
		requestLayout();
		postInvalidate();
	}
	
	/**设置背景颜色,但不刷新*/
	public void setBackgroundColorNoDraw(String color){
		mCycleColorString = color;
		mCycyleColor = Color.parseColor(mCycleColorString);
	}
	
	/**背景颜色*/
	public String getBackgroundColorString(){
		return mCycleColorString;
	}
	
	
	/**设置文字*/
	public void setText(String text){
		mText = text;
		
		requestLayout();
		postInvalidate();
	}
	
	private void init(Context context,AttributeSet attrs,int defStyle){
		mBgPaint = new Paint();
		mTextPaint = new TextPaint();
		
		TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.CycleIndicatorView);
		if(arr != null){
			int radius = arr.getDimensionPixelSize(0,0);
			int textColor = arr.getColor(2, Color.WHITE);
			int cycyleColor = arr.getColor(3, 0);
			mCycleColorString = arr.getString(4);
			int textSize = (int) arr.getDimension(5, 0);
			
			String text = arr.getString(1);
			
			mRadius = radius;
			mTextColor = textColor;
			mText = text;
			mTextSize = textSize;
			// A positive colour attribute, or a missing or empty colour string, keeps the
			// attribute colour; otherwise the string is parsed, and it throws if the string is not
			// a colour.
			if(cycyleColor > 0 || TextUtils.isEmpty(mCycleColorString)){
				mCycyleColor = cycyleColor;
			}else{
				mCycyleColor = Color.parseColor(mCycleColorString);
			}
			
			arr.recycle();
		}
	
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		if(!TextUtils.isEmpty(mText)){
			mTextPaint.setTextSize(mTextSize);
			mTextWidth = (int) mTextPaint.measureText(mText);
			
			// Text height is the full span from ascent to descent, for example 11 + 3 = 14 px.
			int textHeight = (int) (Math.abs(mTextPaint.getFontMetrics().ascent) + Math.abs(mTextPaint.getFontMetrics().descent));
			
			// With a text width of 30 and a height of 14, the half sizes are 15 and 7; a radius of
			// 10 is below 15, so it grows to 17 and the view measures 34 by 34. The radius only
			// grows here, so shorter text later keeps the larger circle.
			if(mRadius < Math.max(mTextWidth >> 1, textHeight >> 1)){
				mRadius = Math.max(mTextWidth >> 1, textHeight >> 1) + 2;
			}
		}

		// The view ignores the parent's measure specs and always takes the circle's diameter in
		// both directions.
		setMeasuredDimension(mRadius * 2, mRadius * 2);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		mBgPaint.setColor(mCycyleColor);
		mBgPaint.setAntiAlias(true);
		
		canvas.drawColor(Color.TRANSPARENT);

		// The centre is half the measured size, which equals mRadius because onMeasure sets the
		// size to 2 * mRadius.
		int centerX = getMeasuredWidth() >> 1;
		int centerY = getMeasuredHeight() >> 1;
		
		mBgPaint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(centerX,
				centerY,
				mRadius,
				mBgPaint);
		
		//draw the text
		if(!TextUtils.isEmpty(mText)){

			mTextPaint.setTextSize(mTextSize);
			mTextPaint.setColor(mTextColor);
			
			// X centres the text in the diameter: (34 - 30) >> 1 = 2. The baseline is placed at
			// the radius plus half of (ascent - descent), which centres the glyph box vertically:
			// 17 + (11 - 3) / 2 = 21.
			canvas.drawText(mText,
					((mRadius << 1) - mTextWidth) >> 1,
					mRadius + (Math.abs(mTextPaint.getFontMetrics().ascent) - Math.abs(mTextPaint.getFontMetrics().descent)) / 2,
					mTextPaint);
		}
	}

}
