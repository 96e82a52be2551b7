/*
 * Draws the image as a circle filling the shorter side of the content area, scaled and centered
 * like centerCrop. A drawable that is not a usable bitmap, or a content area with no size, falls
 * back to ImageView's normal drawing.
 */
package com.ralnodor.hdketang.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形头像：把图片按中心裁剪成圆形显示。非位图的 drawable 按普通 ImageView 绘制。
 */
public class CustomImageView extends ImageView {

	/**
	 * Reused on every draw; only the shader is created anew each time.
	 */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix shaderMatrix = new Matrix();

	public CustomImageView(Context context) {
		super(context);
	}

	public CustomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		if (!(drawable instanceof BitmapDrawable) || width <= 0 || height <= 0) {
			super.onDraw(canvas);
			return;
		}
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		if (bitmap == null || bitmap.isRecycled()) {
			super.onDraw(canvas);
			return;
		}
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		// centerCrop：按较大的缩放比铺满，再居中
		float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		// Example: content 100x100 and bitmap 200x100 give scale max(0.5, 1) = 1, dx = (100 - 200)
		// / 2 = -50 and dy = 0. That shows the middle 100 px of the width; the padding shifts both
		// offsets.
		float dx = (width - bitmap.getWidth() * scale) / 2f + getPaddingLeft();
		float dy = (height - bitmap.getHeight() * scale) / 2f + getPaddingTop();
		shaderMatrix.setScale(scale, scale);
		shaderMatrix.postTranslate(dx, dy);
		shader.setLocalMatrix(shaderMatrix);
		paint.setShader(shader);
		// The radius is half the shorter side, and the circle is centered in the content area.
		float radius = Math.min(width, height) / 2f;
		canvas.drawCircle(getPaddingLeft() + width / 2f, getPaddingTop() + height / 2f, radius, paint);
	}
}
