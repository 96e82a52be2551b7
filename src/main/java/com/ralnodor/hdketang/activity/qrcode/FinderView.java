/*
 * Draws a dimmed mask around a centered square scanning frame laid over the camera preview, with a
 * laser image that steps down the frame and restarts at the top. onMeasure computes every
 * rectangle from the view size. onDraw paints them and schedules the next frame after 100 ms for
 * the frame area only. scaleFrameRect maps the frame into camera preview coordinates.
 */
package com.ralnodor.hdketang.activity.qrcode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.ralnodor.hdketang.R;

/**
 * This view is overlaid on top of the camera preview. It adds the scanning
 * area and partial transparent.
 * 
 */
public class FinderView extends View {

	private static final long SCANNER_DELAY_MS = 100L;
	private Paint maskPaint;
	private Rect topMaskRect = new Rect(), bottomMaskRect = new Rect(),
			rightMaskRect = new Rect(), leftMaskRect = new Rect(),
			frameRect = new Rect(), laserRect = new Rect();
	/**
	 * laserStep is the laser height in pixels, and each frame moves the laser by half of it.
	 */
	private int viewWidth, viewHeight, laserStep;
	private Drawable frameDrawable, laserDrawable;

	public FinderView(Context context) {
		super(context);
		initResources(context);
	}

	public FinderView(Context context, AttributeSet attr) {
		super(context, attr);
		initResources(context);
	}

	private void initResources(Context context) {
		int maskColor = context.getResources().getColor(R.color.finder_mask);
		maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		maskPaint.setColor(maskColor);
		frameDrawable = context.getResources().getDrawable(R.drawable.zx_code_kuang);
		laserDrawable = context.getResources().getDrawable(R.drawable.zx_code_line);
		laserStep = 30;
	}

	/**
	 * Scales each edge by the camera-to-view ratio for its axis. With a view width of 720, a
	 * camera width of 1080 and a frame left of 130, the ratio is 1.5 and left becomes 195. The
	 * view sizes are only set once onMeasure has run.
	 */
	public Rect scaleFrameRect(int cameraViewWidth, int cameraViewHeight) {
		Rect rect = new Rect();
		float heightRatio = ((float) cameraViewHeight) / ((float) viewHeight);
		float widthRatio = ((float) cameraViewWidth) / ((float) viewWidth);
		rect.left = (int) (frameRect.left * widthRatio);
		rect.right = (int) (frameRect.right * widthRatio);
		rect.top = (int) (frameRect.top * heightRatio);
		rect.bottom = (int) (frameRect.bottom * heightRatio);
		return rect;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawRect(leftMaskRect, maskPaint);
		canvas.drawRect(topMaskRect, maskPaint);
		canvas.drawRect(rightMaskRect, maskPaint);
		canvas.drawRect(bottomMaskRect, maskPaint);
		frameDrawable.setBounds(frameRect);
		frameDrawable.draw(canvas);
		// While the laser's bottom is above the frame's bottom, it is drawn at its current place
		// and then moved down 15 px. Otherwise it resets to a 30 px strip at the frame's top.
		if (laserRect.bottom < frameRect.bottom) {
			laserDrawable.setBounds(laserRect);
			laserRect.top = laserRect.top + laserStep / 2;
			laserRect.bottom = laserRect.bottom + laserStep / 2;
		} else {
			laserRect.set(frameRect);
			laserRect.bottom = laserRect.top + laserStep;
			laserDrawable.setBounds(laserRect);
		}
		laserDrawable.draw(canvas);
		// Invalidating only the frame keeps the animation running without repainting the masks.
		postInvalidateDelayed(SCANNER_DELAY_MS, frameRect.left, frameRect.top,
				frameRect.right, frameRect.bottom);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		viewHeight = MeasureSpec.getSize(heightMeasureSpec);
		

		// side length of the centered square scanning frame
		int margin = viewWidth / 2 + 100;
		// For a 720x1280 view the side is 460, giving a frame of left 130, top 410, right 590 and
		// bottom 870.
		frameRect.set((viewWidth - margin) / 2, (viewHeight - margin) / 2,
				(viewWidth - margin) / 2 + margin, (viewHeight - margin) / 2
						+ margin);
		laserRect.set(frameRect);
		laserRect.bottom = laserRect.top + laserStep;
		// The four masks tile the view around the frame: top and bottom span the full width, while
		// left and right cover only the frame's height.
		leftMaskRect.set(0, frameRect.top, frameRect.left, frameRect.bottom);
		topMaskRect.set(0, 0, viewWidth, frameRect.top);
		rightMaskRect.set(frameRect.right, frameRect.top, viewWidth,
				frameRect.bottom);
		bottomMaskRect.set(0, frameRect.bottom, viewWidth, viewHeight);
	}

}
