/*
 * Adds two callbacks to the platform text field. onTouchEvent turns a finger lifted over the left
 * or right compound drawable into a DrawableClickListener call. onKeyPreIme reports the back key
 * before the input method consumes it. After a drawable tap, EditText receives the event as a
 * cancel instead of a lift, while the back key is always passed on unchanged.
 */
package org.obrebex.obrebex.views;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * EditText that reports taps on its left and right compound drawables, and a back key pressed
 * while the soft keyboard is up.
 */
public class CustomEditText extends EditText {

	private DrawableClickListener clickListener;
	private OnKeyPreImeListener keyPreImeListener;

	public CustomEditText(Context context) {
		super(context);
	}

	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the lift is tested, so a press that started elsewhere and ends over a drawable
		// still counts as a tap on it.
		if (clickListener != null && event.getAction() == MotionEvent.ACTION_UP) {
			Drawable[] drawables = getCompoundDrawables();
			int x = (int) event.getX();
			// getCompoundDrawables returns the drawables in the order left, top, right, bottom.
			// TOP and BOTTOM are therefore never reported here.
			Drawable left = drawables[0];
			Drawable right = drawables[2];
			if (left != null) {
				Rect bounds = left.getBounds();
				// The hit zone runs from the left edge to the padding plus the drawable width. For
				// example, padding 10 and a 24 px icon catch x up to 34.
				if (x <= getPaddingLeft() + bounds.width()) {
					clickListener.onClick(DrawableClickListener.DrawablePosition.LEFT);
					// The tap belongs to the drawable: the text field itself sees it cancelled.
					event.setAction(MotionEvent.ACTION_CANCEL);
				}
			}
			// Re-checks the action: after the left drawable took the tap, the event is a cancel,
			// so one tap never reports both sides.
			if (right != null && event.getAction() == MotionEvent.ACTION_UP) {
				Rect bounds = right.getBounds();
				// Mirror zone measured from the right edge. For example, width 300, padding 10 and
				// a 24 px icon catch x from 266 on.
				if (x >= getWidth() - getPaddingRight() - bounds.width()) {
					clickListener.onClick(DrawableClickListener.DrawablePosition.RIGHT);
					event.setAction(MotionEvent.ACTION_CANCEL);
				}
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && keyPreImeListener != null) {
			keyPreImeListener.keyBackPressed();
		}
		// The key is always passed on after the listener runs, so the input method still receives
		// the back key.
		return super.onKeyPreIme(keyCode, event);
	}

	public void setDrawableClickListener(DrawableClickListener listener) {
		this.clickListener = listener;
	}

	public void setOnKeyPreImeListener(OnKeyPreImeListener listener) {
		this.keyPreImeListener = listener;
	}

	public interface DrawableClickListener {

		enum DrawablePosition {
			TOP, BOTTOM, LEFT, RIGHT
		}

		void onClick(DrawablePosition target);
	}

	public interface OnKeyPreImeListener {
		void keyBackPressed();
	}
}
