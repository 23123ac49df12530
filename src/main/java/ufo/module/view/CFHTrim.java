/*
 * Horizontal trim slider. sliderX is (value - minValue) times the pixels per step, and the pixels
 * per step come from the measured width minus the slider width.
 */
package ufo.module.view;

import android.content.Context;
import android.util.AttributeSet;

public class CFHTrim extends CFTrim {

	public CFHTrim(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void updatePosition() {
		sliderX = (value - minValue) * scale;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// For example, a width of 330, a slider 10 wide and a range of 0..32 give a scale of 10,
		// so value 16 sits at x 160.
		scale = (MeasureSpec.getSize(widthMeasureSpec) - slider.getWidth()) * 1f / (maxValue - minValue);
		updatePosition();
	}
}
