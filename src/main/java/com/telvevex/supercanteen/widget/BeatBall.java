/*
 * Draws a red ball that moves in equal per-frame steps from a start point toward a target and
 * shrinks as it goes. onDraw draws the ball, calls update to advance one frame, sleeps 3 ms and
 * calls invalidate, so frames keep coming without any outside timer. startRun reads endX/endY and
 * the offsets, so setFinishCoordinate and setOffset must be called before it.
 */
package com.telvevex.supercanteen.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;

public class BeatBall extends SurfaceView {
	private Paint ballColor;

	private float ballRadius = 1.0f;
	private float ballX = ballRadius + 20;
	private float ballY = ballRadius + 40;

	/**
	 * Number of frames a run lasts; each speed and the radius step are divided by it.
	 */
	private int second = 50;
	// Frames run since startRun; the ball stops at the target after second of them.
	private int step;

	private float ballSpeedX;
	private float ballSpeedY;
	private float ballRadiusOffset = 0; // 半径收缩

	private int endX;
	private int endY;

	private int ballOffsetX;
	private int ballOffsetY;

	public BeatBall(Context context) {
		super(context);
		init();
	}

	public BeatBall(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BeatBall(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		ballColor = new Paint();
		ballColor.setColor(Color.RED);
		setFocusableInTouchMode(true);
		// A SurfaceView skips onDraw unless drawing is turned on.
		setWillNotDraw(false);

	}

	@Override
	public void onSizeChanged(int w, int h, int oldW, int oldH) {

	}


    @Override
    public void onDraw(Canvas canvas) {
        // 按照指定的半径画小球
        canvas.drawCircle(ballX, ballY, ballRadius, ballColor);

        // 用于更新小球的坐标和半径
        update();
        // 线程睡眠3ms，如果不进行线程睡眠的话，程序会一直更新，用户看不出小球运动的轨迹
        try {
            Thread.sleep(3);
        } catch (InterruptedException ex) {
        }
        // 更新一次View，就会调用一次onDraw方法
        invalidate();
    }

	public void startRun(int x, int y) {
		// 小球横纵坐标各自的步点的数值
		ballSpeedX = (endX - x) / (float) second;
		// Example: a start y of 100 and endY 600 gives (600-100)/50 = 10 pixels per frame.
		ballSpeedY = (endY - y) / (float) second;
		step = 0;

		ballRadius = 20f;
		// The offsets shift the start point; the ball also ends shifted by the same amount from
		// the target.
		ballX = x - ballOffsetX;
		ballY = y - ballOffsetY;
		// With radius 20 and 50 frames this is ((20-5)/50)*10 = 3, so update removes 0.3 per frame
		// and the radius ends at 5.
		ballRadiusOffset = ((ballRadius - 5f) / second) * 10;
	}

	/*
	 * 方法作用: 更改小球的坐标 
	 */
	public void update() {
		if (step >= second) {
			return;
		}
		step++;
		ballX += ballSpeedX;
		ballY += ballSpeedY;
		ballRadius -= ballRadiusOffset / 10;
		// Keeps the radius positive if the step would overshoot zero.
		if (ballRadius <= 0) {
			ballRadius = 1f;
		}
	}

	/*
	 * 方法作用: 设置小球的目标坐标位置 
	 */
	public void setFinishCoordinate(int x, int y) {
		endX = x;
		endY = y;
	}

	/**
	 * Returning false lets touches pass through to the views underneath.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	public void setOffset(int x, int y) {
		ballOffsetX = x;
		ballOffsetY = y;
	}

}
