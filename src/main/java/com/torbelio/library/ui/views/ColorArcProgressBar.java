/*
 * Draws a circular progress gauge: a background arc, a gradient-shaded progress arc, an optional
 * tick dial, value, unit and title text, and an optional success icon, and can let the user set
 * the value by touching the arc. Attributes read in initAttributes feed initPaints, and
 * onSizeChanged derives the bounds, center, touch radius and text sizes that onDraw and the touch
 * methods share. Programmatic values go through setCurrentValues, which animates sweepAngle; touch
 * values go through updateProgress, which cancels any animation and sets sweepAngle directly.
 * degreesPerValue, set by setMaxValues, links values to angles, so it has to be set before a value
 * is shown.
 */
package com.torbelio.library.ui.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.solvifen.audiowow.R;

/**
 * 弧形进度条自定义View
 * 继承View实现，重写onDraw方法绘制自定义进度条样式
 */

public class ColorArcProgressBar extends View {

	/**
	 * 在绝对中心绘制 刻度的偏移量
	 */
	private final int offsetPx  = dpToPx(8) ;
	
	/**
	 * 默认大小
	 */
	private int diameter = 500;
	/**
	 * Last size from onSizeChanged; the geometry uses the smaller of the two, so the circle sits
	 * in the top-left square of a non-square view.
	 */
	private int viewWidth, viewHeight;

	/** 渐变类 */
	private SweepGradient sweepGradient;

	/** 写字用的画笔 */
	private Paint valuePaint, unitPaint, titlePaint;

	/** 弧形的画笔 */
	private Paint arcPaint;

	/** 进度的画笔 */
	private Paint progressPaint;

	/** 画刻度线用的画笔 */
	private Paint dialPaint;

	/** 成功图标的画笔 */
	private Paint iconPaint;

	/** 抗锯齿的绘制过滤器 */
	private PaintFlagsDrawFilter drawFilter;

	/** 渐变的颜色值 */
	private int[] gradientColors = { 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000,
			0xFFFF0000 };

	/** 弧形,进度圆心在屏幕中心 */
	private RectF arcBounds;

	/** 渐变旋转 */
	private Matrix rotateMatrix;

	/** 最大值 */
	private float maxValue = 100;

	/** 当前View的值 */
	private float currentValue = 0;

	/** 开始的角度 */
	private float startAngle = 270;

	/** 总共的角度 */
	private float totalAngle = 360;

	// 弧形宽度、进度条宽度、Text文本大小;
	private float arcWidth = dpToPx(10), progressWidth = dpToPx(10),
			textSize = dpToPx(70), hintSize = dpToPx(20),
			smallTextSize = dpToPx(13);

	// 当前扫过的角度
	private float sweepAngle = 0, degreesPerValue;

	/** 动画时长 */
	private int animDuration = 200;

	/** 背景圆弧的颜色 */
	private int arcBackgroundColor = 0xFF111111;

	/**
	 * Text drawn below the center while needUnit is set.
	 */
	private String unit;
	/**
	 * Text drawn above the center while needTitle is set.
	 */
	private String title;

	/** 动画开始时的扫过角度 */
	private float startSweep;

	/** 属性动画 */
	private ValueAnimator animator;

	/**
	 * Color for ticks whose index is a multiple of five.
	 */
	private int majorTickColor = 0xFF111111;
	/**
	 * Color for the remaining visible ticks.
	 */
	private int minorTickColor = 0xFF111111;
	private int textColor = 0xFF676767;
	/**
	 * Width of the band between the view edge and the dial; major ticks span all of it, so it also
	 * sets their length.
	 */
	private float padding = dpToPx(13);
	/**
	 * Length of minor ticks, which are centered within the padding band.
	 */
	private float tickLength = dpToPx(5);
	/**
	 * These four display switches are read from attributes in initAttributes and checked by onDraw
	 * on every frame.
	 */
	private boolean needDial;
	private boolean needContent;
	private boolean needUnit;
	private boolean needTitle;
	/**
	 * While set, onSizeChanged replaces textSize, hintSize and smallTextSize with fractions of the
	 * diameter.
	 */
	private boolean autoScaleText = true;
	private int iconResId;

	/** 是否启用拖动 */
	private boolean seekEnabled;
	/**
	 * Circle center in view pixels, set by onSizeChanged and used both for drawing and for turning
	 * touch points into angles.
	 */
	private float centerX;
	private float centerY;

	/** 可拖动区域的内半径 */
	private float innerRadius;

	/** 成功的标志 */
	private boolean showPublishSuccess;

	/** 进度改变的监听事件 */
	private OnSeekArcChangeListener seekArcListener;

	/**
	 * 进度改变的监听
	 */
	public interface OnSeekArcChangeListener {
		/**
		 * Called on ACTION_DOWN while seeking is enabled, before the first progress update of the
		 * gesture.
		 */
		void onStartTrackingTouch(ColorArcProgressBar seekBar);

		/**
		 * Called on ACTION_UP and ACTION_CANCEL.
		 */
		void onStopTrackingTouch(ColorArcProgressBar seekBar);

		void onSeekReset();

		/**
		 * Called from updateProgress with the clamped integer progress; the touch path passes
		 * fromUser as true.
		 */
		void onProgressChanged(ColorArcProgressBar seekBar, int progress,
				boolean fromUser);
	}

	/**
	 * Reads no attributes, so degreesPerValue stays 0 until setMaxValues is called; set the
	 * maximum before any value.
	 */
	public ColorArcProgressBar(Context context) {
		super(context, null);
		initPaints();
	}

	public ColorArcProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		// Attributes are read before initPaints because the paints copy the colors and widths
		// those attributes set.
		initAttributes(context, attrs);
		initPaints();
	}

	public ColorArcProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initAttributes(context, attrs);
		initPaints();
	}

	private void initAttributes(Context context, AttributeSet attrs) {

		// Attributes are read by index into the ColorArcProgressBar styleable; gradient colors 2
		// and 3 fall back to color 1, so a single given color yields a one-color gradient.
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.ColorArcProgressBar);
		int gradientColor1 = typedArray.getColor(4, 0xFF00FF00);
		int gradientColor2 = typedArray.getColor(5, gradientColor1);
		int gradientColor3 = typedArray.getColor(6, gradientColor1);
		arcBackgroundColor = typedArray.getColor(0, 0xFF111111);

		majorTickColor = typedArray.getColor(3, 0xFF111111);
		minorTickColor = typedArray.getColor(3, 0xFF111111);
		textColor = typedArray.getColor(8, 0xFF676767);

		// With null positions SweepGradient spaces the four colors evenly, so repeating the third
		// color makes the last third of the circle a solid band of it.
		gradientColors = new int[]{gradientColor1, gradientColor2, gradientColor3,
				gradientColor3};
		// 总共的角度范围
		totalAngle = typedArray.getInteger(17, 360);
		// 弧形宽度
		arcWidth = typedArray.getDimension(1, dpToPx(10));
		// 进度宽度
		progressWidth = typedArray.getDimension(7, dpToPx(10));
		// 是否启用拖动
		seekEnabled = typedArray.getBoolean(13, false);
		// 是否拥有标题
		needTitle = typedArray.getBoolean(11, false);
		// 是否拥有内容
		needContent = typedArray.getBoolean(9, false);
		// 是否拥有单位
		needUnit = typedArray.getBoolean(12, false);
		// 是否需要绘制刻度盘
		needDial = typedArray.getBoolean(10, false);
		unit = typedArray.getString(16);
		title = typedArray.getString(15);
		currentValue = typedArray.getFloat(2, 0);
		maxValue = typedArray.getFloat(14, 100);
		// 默认的成功图标
		iconResId =  R.drawable.publish_icon_success;
		// totalAngle is read before this call because setMaxValues divides it by maxValue; 360 and
		// 100 give 3.6 degrees per unit, and setCurrentValues then clamps the value and animates
		// to value × 3.6.
		setMaxValues(maxValue);
		setCurrentValues(currentValue);

		typedArray.recycle();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth = w;
		viewHeight = h;

		// 绘制的圆形直径,View大小取长宽最短的为直径
		diameter = (int) (Math.min(viewWidth, viewHeight)
				- (padding + offsetPx + progressWidth / 2f) * 2);
		// Each side is inset by padding + offsetPx + half the stroke so the stroke's outer edge
		// meets the dial band. Example at density 1: padding 13, offset 8 and stroke 10 give an
		// inset of 26; a 300×400 view gives diameter 248, bounds 26..274 and center (150, 150).
		arcBounds = new RectF();
		arcBounds.top = padding + offsetPx + progressWidth / 2f;
		arcBounds.left = padding + offsetPx + progressWidth / 2f;
		arcBounds.right = diameter + (padding + progressWidth / 2f + offsetPx);
		arcBounds.bottom = diameter + (padding + progressWidth / 2f + offsetPx);

		// 圆心坐标
		centerX = (diameter + ((padding + offsetPx + progressWidth / 2f) * 2)) / 2f;
		centerY = (diameter + ((padding + offsetPx + progressWidth / 2f) * 2)) / 2f;

		// 渐变色
		sweepGradient = new SweepGradient(centerX, centerY,
				gradientColors, null);

		// 可拖动区域的内半径
		innerRadius = Math.min(viewWidth, viewHeight) / 2 - padding - offsetPx
				- (progressWidth * 2);

		// innerRadius above is half the shorter side in integer division, minus padding, offset
		// and twice the stroke, 109 in the example; touches nearer the center are ignored. With
		// diameter 248 the value and unit text become 49.6 px and the title 24.8 px.
		if (autoScaleText) {
			textSize = (float) (diameter * (0.2));
			hintSize = (float) (diameter * (0.2));
			smallTextSize = (float) (diameter * (0.1));
			valuePaint.setTextSize(textSize);
			unitPaint.setTextSize(hintSize);
			titlePaint.setTextSize(smallTextSize);
		}
	}

	/** 进度条初始化，包括一些属性，宽度，渐变的颜色，文字的大小等等 */
	private void initPaints() {
		dialPaint = new Paint();
		dialPaint.setColor(majorTickColor);

		arcPaint = new Paint();
		arcPaint.setAntiAlias(true);
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeWidth(arcWidth);
		arcPaint.setColor(arcBackgroundColor);
		arcPaint.setStrokeCap(Paint.Cap.ROUND);

		// The sweep gradient shader attached in onDraw takes over from this solid color.
		progressPaint = new Paint();
		progressPaint.setAntiAlias(true);
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setStrokeCap(Paint.Cap.ROUND);
		progressPaint.setStrokeWidth(progressWidth);
		progressPaint.setColor(0xFF00FF00);

		// Text paints center on the x given to drawText; their sizes are set in onSizeChanged
		// while autoScaleText is on.
		valuePaint = new Paint();
		valuePaint.setColor(getResources().getColor(R.color.release_in_progress_release_front_color));
		valuePaint.setTextAlign(Paint.Align.CENTER);
		valuePaint.setTypeface(Typeface.DEFAULT_BOLD);

		unitPaint = new Paint();
		unitPaint.setColor(textColor);
		unitPaint.setTextAlign(Paint.Align.CENTER);

		titlePaint = new Paint();
		titlePaint.setColor(textColor);
		titlePaint.setTextAlign(Paint.Align.CENTER);

		// Applied to the canvas in onDraw so anti-aliasing and bitmap filtering cover everything
		// drawn, including ticks whose own paint lacks the flag.
		drawFilter = new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		rotateMatrix = new Matrix();

		iconPaint = new Paint();
		iconPaint.setColor(getResources().getColor(R.color.release_in_progress_release_front_color));
		iconPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		iconPaint.setAntiAlias(true);

	}

	@Override
	protected void onDraw(Canvas canvas) {
		// 抗锯齿
		canvas.setDrawFilter(drawFilter);

		// Forty ticks 9 degrees apart cover the circle, starting at twelve o'clock and turning
		// clockwise. Indices 16 to 24 are skipped but still rotate, leaving a gap from 144 to 216
		// degrees centered at six o'clock. The canvas is not saved, so the forty rotations, 360
		// degrees in total, are what restore its orientation.
		if (needDial) {
			// 绘制刻度
			for (int i = 0; i < 40; ++i) {
				// 隐藏部分刻度
				if (i > 15 && i < 25) {
					canvas.rotate(9, centerX, centerY);
					continue;
				}

				// The start y works out to padding, so major ticks run from y = padding to the top
				// edge; they are drawn at indices 0, 5, 10, 15, 25, 30 and 35.
				if (i % 5 == 0) {
					dialPaint.setStrokeWidth(dpToPx(2));
					dialPaint.setColor(majorTickColor);
					canvas.drawLine(
							centerX,
							centerY - diameter / 2 - progressWidth / 2 - offsetPx,
							centerX,
							centerY - diameter / 2 - progressWidth / 2 - offsetPx
							- padding, dialPaint);
				} else {
					// Minor ticks are centered in the padding band: padding 13 and tickLength 5
					// give a tick from y 9 up to y 4.
					dialPaint.setStrokeWidth(dpToPx((float) 1.4));
					dialPaint.setColor(minorTickColor);
					canvas.drawLine(
							centerX,
							centerY - diameter / 2 - progressWidth / 2 - offsetPx
									- ((padding - tickLength) / 2),
							centerX,
							centerY - diameter / 2 - progressWidth / 2 - offsetPx
									- ((padding - tickLength) / 2) - tickLength,
							dialPaint);
				}

				canvas.rotate(9, centerX, centerY);
			}
		}

		// 绘制圆弧
		canvas.drawArc(arcBounds, startAngle, totalAngle, false, arcPaint);

		// 旋转渐变
		rotateMatrix.setRotate(130, centerX, centerY);
		// Canvas angles count clockwise from three o'clock, so the default startAngle 270 starts
		// both arcs at twelve o'clock; the gradient is rotated 130 degrees about the center each
		// frame before being attached to the progress paint.
		sweepGradient.setLocalMatrix(rotateMatrix);
		progressPaint.setShader(sweepGradient);

		// 绘制进度
		canvas.drawArc(arcBounds, startAngle, sweepAngle, false, progressPaint);

		// 绘制文本
		if (needContent) {
			// %.0f rounds to a whole number, so an animated 12.5 shows as 13; the textSize / 4
			// drop brings the bold digits near the vertical middle.
			canvas.drawText(String.format("%.0f", currentValue), centerX, centerY + textSize / 4,
					valuePaint);
		}

		// Unit and title positions are both offsets from the center in multiples of textSize: one
		// below for the unit, half above for the title.
		if (needUnit)
			canvas.drawText(unit, centerX, centerY + textSize, unitPaint);

		if (needTitle)
			canvas.drawText(title, centerX, centerY - textSize / 2, titlePaint);

		// The icon is decoded from iconResId here and centered by subtracting half its integer
		// width and height.
		if (showPublishSuccess) {
			// 绘制成功图标
			Bitmap bmpImage = BitmapFactory.decodeResource(getResources(),
					iconResId);
			int imgHeight = bmpImage.getHeight();
			int imgWidth = bmpImage.getWidth();
			canvas.drawBitmap(bmpImage, centerX - imgWidth / 2, centerY
					- imgHeight / 2, iconPaint);
		}

		// The animator's update listener only changes sweepAngle and currentValue, so this request
		// for another frame is what makes the animation appear.
		invalidate();
	}

	/**
	 * 设置最大值，不设置默认最大值为100
	 *
	 * @param maxValue
	 *            最大值
	 */
	public void setMaxValues(float maxValue) {
		this.maxValue = maxValue;

		// Degrees of arc per unit of value; a maxValue of 0 gives Infinity in float division. The
		// new ratio applies to later setCurrentValues calls and animation frames, not to the angle
		// already drawn.
		degreesPerValue = totalAngle / maxValue;
	}

	/**
	 * 设置当前值，并且使进度条通过动画达到该值
	 *
	 * @param currentValue
	 *            展示的当前值
	 */
	public synchronized void setCurrentValues(float currentValue) {
		// Values are clamped to 0..maxValue: with maximum 100, 150 becomes 100, a full sweep of
		// totalAngle.
		if (currentValue > maxValue) {
			currentValue = maxValue;
		}
		if (currentValue < 0) {
			currentValue = 0;
		}
		this.currentValue = currentValue;
		// The animation starts from the sweep currently shown, so a value set mid-animation
		// continues from where the arc is instead of jumping.
		startSweep = sweepAngle;
		animateSweep(startSweep, this.currentValue * degreesPerValue,
				animDuration);
	}

	/**
	 * 当前View的触摸事件处理
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With seeking off the view returns false and leaves the gesture to other views. With it
		// on, the parent is asked not to intercept until UP or CANCEL, so a scrolling parent
		// cannot take over a drag along the arc.
		if (seekEnabled) {
			getParent().requestDisallowInterceptTouchEvent(true);
			switch (event.getAction()) {
				// The listener hears the start of tracking before any progress change from the
				// same DOWN.
				case MotionEvent.ACTION_DOWN:
					notifyStartTrackingTouch();
					updateProgressFromTouch(event);
					break;

				case MotionEvent.ACTION_MOVE:
					updateProgressFromTouch(event);
					break;

				case MotionEvent.ACTION_UP:
					notifyStopTrackingTouch();
					setPressed(false);
					getParent().requestDisallowInterceptTouchEvent(false);
					break;

				case MotionEvent.ACTION_CANCEL:
					notifyStopTrackingTouch();
					setPressed(false);
					getParent().requestDisallowInterceptTouchEvent(false);
					break;
			}
			// Returning true keeps MOVE and UP events coming to this view.
			return true;
		} else {
			return false;
		}
	}

	private void notifyStartTrackingTouch() {
		if (seekArcListener != null) {
			seekArcListener.onStartTrackingTouch(this);
		}
	}

	private void notifyStopTrackingTouch() {
		if (seekArcListener != null) {
			seekArcListener.onStopTrackingTouch(this);
		}
	}

	private void updateProgressFromTouch(MotionEvent event) {
		// Touches outside the arc's angle range or inside innerRadius are ignored and leave the
		// pressed state unchanged.
		if (isTouchInArc(event.getX(), event.getY())) {
			setPressed(true);

			double touchAngle = touchAngle(event.getX(), event.getY());
			int mappedProgress = angleToProgress(touchAngle);

			applyTouchProgress(mappedProgress, true);
		}
	}

	private boolean isTouchInArc(float xCoordinate, float yCoordinate) {
		float touchX = xCoordinate - centerX;
		float touchY = yCoordinate - centerY;
		float distance = (float) Math.sqrt((touchX * touchX)
				+ (touchY * touchY));

		// Screen y grows downward, so atan2 runs clockwise from three o'clock. Adding 90 degrees
		// puts zero at twelve o'clock, and subtracting startAngle - 270 moves it to where the arc
		// starts. One wrap suffices because the result is always above -360. With the default
		// start angle, a touch straight above the center maps to 0.
		double angle = Math.atan2(touchY, touchX);
		angle += Math.PI / 2D;
		angle = angle - Math.toRadians(startAngle - 270);
		angle = Math.toDegrees(angle);
		if (angle < 0) {
			angle += 360;
		}

		// A touch counts only within the arc's totalAngle degrees clockwise from its start and
		// beyond innerRadius.
		return (distance > innerRadius
				&& (angle >= 0 && angle <= totalAngle));
	}

	/**
	 * Same mapping as in isTouchInArc, giving 0 up to 360 clockwise from the arc's start. With
	 * startAngle 270, a touch right of center gives 90, below 180, left 270, and up-left gives
	 * −45, wrapped to 315.
	 */
	private double touchAngle(float xCoordinate, float yCoordinate) {
		float touchX = xCoordinate - centerX;
		float touchY = yCoordinate - centerY;

		double angle = Math.atan2(touchY, touchX);
		angle += Math.PI / 2D;
		angle = angle - Math.toRadians(startAngle - 270);
		angle = Math.toDegrees(angle);
		if (angle < 0) {
			angle += 360;
		}
		return angle;
	}

	/**
	 * Rounds to the nearest whole unit and clamps to 0..maxValue; with 100 over 360 degrees, 90
	 * gives 25 and 359 gives 99.7, rounded to 100.
	 */
	private int angleToProgress(double angle) {
		int progress = (int) Math.round(valuePerDegree() * angle);
		progress = (progress < 0) ? 0 : progress;
		progress = (progress > maxValue) ? (int) maxValue : progress;
		return progress;
	}

	/**
	 * Inverse of degreesPerValue, computed from the current maxValue and totalAngle.
	 */
	private float valuePerDegree() {
		return maxValue / totalAngle;
	}

	private void applyTouchProgress(int progress, boolean fromUser) {
		updateProgress(progress, fromUser);
	}

	private void updateProgress(int progress, boolean fromUser) {
		currentValue = progress;
		// The listener gets the new integer progress before the arc is redrawn.
		if (seekArcListener != null) {
			seekArcListener.onProgressChanged(this, progress, fromUser);
		}

		// Sets the angle at once without animation; any running animator is cancelled first so its
		// update listener cannot overwrite the touched position. 25 of 100 over 360 degrees gives
		// a sweep of 90.
		if (animator != null) {
			animator.cancel();
		}
		sweepAngle = (currentValue / maxValue) * totalAngle;
		startSweep = sweepAngle;
		invalidate();
	}

	public void setIconSuccess(int resId) {
		this.iconResId = resId;
	}

	// 设置属性
	public void setArcWidth(int arcWidth) {
		// The paint is updated as well, so the background arc uses the new stroke on the next
		// draw.
		this.arcWidth = arcWidth;
		arcPaint.setStrokeWidth(arcWidth);
	}

	public void setProgressWidth(int progressWidth) {
		this.progressWidth = progressWidth;
	}

	public void setTextSize(int textSize) {
		// onSizeChanged overwrites this with a fraction of the diameter while autoScaleText is
		// set; it also positions the unit and title lines.
		this.textSize = textSize;
	}

	public void setHintSize(int hintSize) {
		this.hintSize = hintSize;
	}

	public void setUnit(String unit) {
		this.unit = unit;
		invalidate();
	}

	public void setDiameter(int diameter) {
		// Converted from dp to px; onSizeChanged later recomputes diameter from the view size.
		this.diameter = dpToPx(diameter);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setIsNeedTitle(boolean isNeedTitle) {
		this.needTitle = isNeedTitle;
	}

	public void setNeedContent(boolean isNeedContent) {
		this.needContent = isNeedContent;
	}

	public void setIsNeedUnit(boolean isNeedUnit) {
		this.needUnit = isNeedUnit;
	}

	public void setIsNeedDial(boolean isNeedDial) {
		this.needDial = isNeedDial;
	}

	/**
	 * 动画从 start到 end的渐变效果
	 * 
	 * @param start 起始扫过角度
	 * @param end 结束扫过角度
	 * @param dur 动画时长
	 */
	private void animateSweep(float start, float end, int dur) {
		// Cancelling first keeps two animators from writing sweepAngle at once.
		if (animator != null) {
			animator.cancel();
		}
		animator = ValueAnimator.ofFloat(start, end);
		animator.setDuration(dur);
		animator.setTarget(sweepAngle);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// currentValue is derived back from the animated angle so the drawn number counts
				// along with the arc: at 45 degrees with 3.6 degrees per unit it reads 12.5.
				sweepAngle = (Float) animation.getAnimatedValue();
				currentValue = sweepAngle / degreesPerValue;
			}

		});
		animator.start();
	}

	// 该方法为设置View的成功
	public void setpublishSuccess() {
		// Value and title text are hidden so they do not overlap the centered icon; the unit text
		// still follows needUnit.
		needContent = false;
		needTitle = false;
		showPublishSuccess = true;
		this.invalidate();
	}

	// 是否可以拖动
	public void setSeekEnable(boolean enable) {
		this.seekEnabled = enable;
	}

	/**
	 * 设置拖动监听
	 *
	 * @param l
	 *            OnSeekArcChangeListener
	 */
	public void setOnSeekArcChangeListener(OnSeekArcChangeListener l) {
		this.seekArcListener = l;
	}

	/**
	 * dp转px
	 *
	 * @param dp dp值
	 * @return 像素值
	 */
	private int dpToPx(float dp) {
		final float scale = getContext().getResources()
				.getDisplayMetrics().density;
		// Rounds half away from zero: at density 1.5, 13 dp is 19.5 and becomes 20.
		return (int) (dp * scale + (dp >= 0 ? 0.5f : -0.5f));
	}

	public int getScreenWidth() {
		// Width in pixels of the default display, independent of this view's own size.
		WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(outMetrics);
		return outMetrics.widthPixels;
	}

}
