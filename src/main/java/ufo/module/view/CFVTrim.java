/*
 * Vertical trim slider. sliderY is (value - minValue) times the pixels per step, and the pixels
 * per step come from the measured height minus the slider height.
 */
package ufo.module.view;

import android.content.Context;
import android.util.AttributeSet;

public class CFVTrim extends CFTrim {

	public CFVTrim(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void updatePosition() {
		sliderY = (value - minValue) * scale;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// For example, a height of 170, a slider 10 tall and a range of 0..32 give 5 pixels per
		// step, so value 16 sits at y 80.
		scale = (MeasureSpec.getSize(heightMeasureSpec) - slider.getHeight() * 1f) / (maxValue - minValue);
		updatePosition();
	}
}
