/*
 * TextView that, on its first layout, moves itself into a FrameLayout together with a hidden
 * EditText and puts that container at its old position in the parent. enableEdit and disableEdit
 * swap visibility between the two and copy the text across, and setText mirrors new text into the
 * edit field once it exists. Both toggles depend on that first layout, since mEditText is only
 * created there.
 */
package com.telvevex.supercanteen.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * By invoking {@link EditableTextView#enableEdit()}, this text view is converted into the editable state for editing, 
 * then invoking {@link EditableTextView#disableEdit()} makes it back to a non-editable text.
 */
public class EditableTextView extends TextView {
    
    private EditText mEditText;
    
    private FrameLayout mContainer;
    
    /**
     * Set once the wrapping is done, so later layouts take the normal path.
     */
    private boolean mAdjusted;

    public EditableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContainer = new FrameLayout(context);
    }

    public EditableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContainer = new FrameLayout(context);
    }

    public EditableTextView(Context context) {
        super(context);
        mContainer = new FrameLayout(context);
    }
    
    /**
     * The super constructor can call setText before the EditText exists, which is why mEditText is
     * checked for null.
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        String theText = super.getText().toString();
        if (mEditText != null) {
            mEditText.setText(theText);
        }
    }
    
    public void enableEdit() {
        mEditText.setText(super.getText());
        setVisibility(View.GONE);
        mEditText.setVisibility(View.VISIBLE);
    }
    
    public void disableEdit() {
        super.setText(mEditText.getText());
        setVisibility(View.VISIBLE);
        mEditText.setVisibility(View.GONE);
    }
    
    @Override
    protected void onFinishInflate() {
        // wrapping into the container is done in onLayout().
    }
    
    
    /**
     * The first pass finds this view's index, removes it from the parent, puts it and the EditText
     * into the container, gives the container this view's original layout params and inserts it at
     * the same index. That pass skips super.onLayout and requests a new layout instead.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (!mAdjusted) {
            ViewGroup.LayoutParams params = getLayoutParams();
            ViewGroup.LayoutParams textLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); 
            EditText editText = new EditText(getContext());
            editText.setLayoutParams(textLayoutParams);
            editText.setVisibility(View.GONE);
            ViewGroup parent = (ViewGroup)getParent();
            // Stays 0 if this view is not found among the parent's children.
            int index = 0;
            if (parent != null) {
                int j = parent.getChildCount();
                for (int i = 0; i < j; i++) {
                    if (parent.getChildAt(i) == EditableTextView.this) {
                        index = i;
                        break;
                    }
                }
                parent.removeView(EditableTextView.this);
            }
            mContainer.addView(EditableTextView.this); 
            // This view takes full width inside the container, and the EditText matches that.
            setLayoutParams(textLayoutParams);
            mContainer.setLayoutParams(params);
            mContainer.addView(editText);
            parent.addView(mContainer, index);
            mEditText = editText;
            mAdjusted = true;
            requestLayout();
        } else {
            super.onLayout(changed, left, top, right, bottom);
        }
    }
    
}
