/*
 * Base for trim sliders that hold an integer value in [minValue, maxValue]. add and minus change
 * it by one, stop at the bounds and call updatePosition, which subclasses implement to turn value
 * into sliderX or sliderY and redraw. onDraw paints the slider bitmap at that position. The bounds
 * and the start value come from the style_trim attributes.
 */
package ufo.module.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

abstract public class CFTrim extends View {
	protected int maxValue;
	protected int minValue;
	protected int value;
	protected Bitmap slider;
	protected float scale;
	protected float sliderX;
	protected float sliderY;

	public CFTrim(Context context, AttributeSet attrs) {
		super(context, attrs);
		final TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.style_trim);
		loadAttributes(styledAttributes);
		styledAttributes.recycle();
	}

	protected abstract void updatePosition();

	protected void loadAttributes(TypedArray styledAttributes) {
		maxValue = styledAttributes.getInteger(R.styleable.style_trim_trim_max, 32);
		minValue = styledAttributes.getInteger(R.styleable.style_trim_trim_min, 0);
		// Starts at the midpoint, rounded down; the defaults 0 and 32 give 16.
		value = minValue + ((maxValue - minValue) / 2);
		int sliderResourceId = styledAttributes.getResourceId(R.styleable.style_trim_trim_slider, 0);
		slider = BitmapFactory.decodeResource(getResources(), sliderResourceId);
	}

	public int add() {
		// At maxValue nothing changes and the same value is returned; minus behaves the same way
		// at minValue.
		if (value < maxValue) {
			value++;
			updatePosition();
		}
		return value;
	}

	public int minus() {
		if (value > minValue) {
			value--;
			updatePosition();
		}
		return value;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawBitmap(slider, sliderX, sliderY, null);
	}

	/**
	 * The setters only store the field. The slider moves at the next updatePosition, which add,
	 * minus and the subclasses' onMeasure call.
	 */
	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
	}

	public void setMinValue(int minValue) {
		this.minValue = minValue;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
