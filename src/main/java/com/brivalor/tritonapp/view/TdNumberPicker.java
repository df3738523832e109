/*
 * A skinnable NumberPicker from the simonvt library that uses the foreground color for its
 * selection divider and its pressed virtual-button drawable. The constructor reads the initial
 * color and divider height from the NumberPicker styleable and builds a stroked rectangle for the
 * divider. The color reaches the parent class only when setForegroundColor runs, which writes both
 * drawables into the parent's private fields by reflection. A nested EditText subclass drops focus
 * after the Done editor action.
 */
package com.brivalor.tritonapp.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.brivalor.tritonapp.R;
import com.brivalor.tritonapp.app.TritonApp;

import java.lang.reflect.Field;

import net.simonvt.numberpicker.NumberPicker;

/**
 * A skinnable NumberPicker.
 */
public class TdNumberPicker extends NumberPicker implements Skinnable {
    /**
     * Read as a color from the virtualButtonPressedDrawable attribute, 0 when absent, and replaced
     * by any later setForegroundColor.
     */
    private int mVirtualButtonPressedColor;
    /**
     * Divider thickness in pixels, 1 when the attribute is absent; used as the rectangle's stroke
     * width.
     */
    private int mSelectionDividerHeight;
    private Drawable mSelectionDivider;
    private SkinnableViewDelegate mSkinnableViewDelegate;

    public TdNumberPicker(Context context) {
        this(context, null);
    }


    public TdNumberPicker(Context context, AttributeSet attrs) {
        // Uses the library's numberPickerStyle attribute as the default style.
        this(context, attrs, R.attr.numberPickerStyle);
    }

    public TdNumberPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray attributesArray = context.obtainStyledAttributes(attrs, R.styleable.NumberPicker, defStyle, 0);
        if (attributesArray != null) {
            mVirtualButtonPressedColor = attributesArray.getColor(R.styleable.NumberPicker_virtualButtonPressedDrawable, 0);
            mSelectionDividerHeight = attributesArray.getDimensionPixelSize(R.styleable.NumberPicker_selectionDividerHeight, 1);
            attributesArray.recycle();
        }

        // STROKE style draws only the rectangle's outline, at mSelectionDividerHeight pixels wide.
        mSelectionDivider = new ShapeDrawable(new RectShape());
        ((ShapeDrawable) mSelectionDivider).getPaint().setStrokeWidth(mSelectionDividerHeight);
        ((ShapeDrawable) mSelectionDivider).getPaint().setStyle(Paint.Style.STROKE);

        mSkinnableViewDelegate = new SkinnableViewDelegate(this, attrs, 0);

        // Auto "skin" this view
        if (isInEditMode() == false) {
            TritonApp app = (TritonApp) context.getApplicationContext();
            app.skin(this);
        }
    }

    /**
     * Recolors the shared divider and builds a new pressed drawable on each call. It scans only
     * fields declared by NumberPicker itself and stops once both are set; a missing name or a
     * failed set leaves the library's own drawable in place without error.
     */
    private void internalUpdateCustomParams() {
        boolean selectionDividerDone = false;
        boolean virtualButtonDrawableDone = false;

        ((ShapeDrawable) mSelectionDivider).getPaint().setColor(mVirtualButtonPressedColor);
        ColorDrawable virtualButtonDrawable = new ColorDrawable(mVirtualButtonPressedColor);

        // Set the private divider and pressed drawables of the parent class through reflection
        Field[] fields = NumberPicker.class.getDeclaredFields();

        for (Field field : fields) {
            if (field.getName().equals("mSelectionDivider") && !selectionDividerDone) {
                field.setAccessible(true);
                try {
                    field.set(this, mSelectionDivider);
                } catch (Exception ignored) {
                }

                selectionDividerDone = true;
            } else if (field.getName().equals("mVirtualButtonPressedDrawable") && !virtualButtonDrawableDone) {
                field.setAccessible(true);
                try {
                    field.set(this, virtualButtonDrawable);
                } catch (Exception ignored) {
                }
                virtualButtonDrawableDone = true;
            }

            if (selectionDividerDone && virtualButtonDrawableDone) {
                break;
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mSkinnableViewDelegate.onAttachedToWindow();
    }


    @Override
    public void onDetachedFromWindow() {
        mSkinnableViewDelegate.onViewDetachedFromWindow();
        super.onDetachedFromWindow();
    }


    @Override
    public Drawable getBackground() {
        return super.getBackground();
    }


    @Override
    public int getBackgroundResource() {
        return mSkinnableViewDelegate.getBackgroundResource();
    }


    @Override
    public void setBackground(Drawable background) {
        super.setBackground(background);
    }


    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
    }


    @Override
    public void setForegroundColor(int foregroundColor) {
        // Overwrites the color read from attributes, then pushes it into the parent.
        mVirtualButtonPressedColor = foregroundColor;
        internalUpdateCustomParams();
    }

    /**
     * Clears focus after IME Done; super runs first so the normal editor action still fires.
     */
    public static class CustomEditText extends EditText {
        public CustomEditText(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public void onEditorAction(int actionCode) {
            super.onEditorAction(actionCode);
            if (actionCode == EditorInfo.IME_ACTION_DONE) {
                clearFocus();
            }
        }
    }

    @Override
    public void setForegroundColor(ColorStateList foregroundColor) {
        // Only the list's default color is used, so state-specific colors are dropped.
        setForegroundColor(foregroundColor.getDefaultColor());
    }


    @Override
    public ColorStateList getForegroundColors() {
        // Returns a single-color list, matching what setForegroundColor keeps.
        return ColorStateList.valueOf(mVirtualButtonPressedColor);
    }
}
