/*
 * An EditText that keeps its content a price-like string of digits with at most one dot, rewriting
 * it after each change. The watcher is attached in onFinishInflate, so only instances inflated
 * from a layout get it. Each pass applies one rule: a lone dot is cleared, a leading zero not
 * followed by a dot is removed, characters other than digits and dots are stripped, or everything
 * from the second dot on is cut. Each rewrite triggers the watcher again, so the rules repeat
 * until the text stops changing.
 */
package com.telvevex.supercanteen.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StrictPriceEditText extends EditText {
    public StrictPriceEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public StrictPriceEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StrictPriceEditText(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.addTextChangedListener(new TextWatcher() {
            // The matchers are built once and reset against the current text on each pass.
            private Matcher mDotMatcher = Pattern.compile("\\.").matcher("");
            private Matcher mNonNumberMatcher = Pattern.compile("[^.0-9]").matcher("");
            private CharSequence temp;
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                temp = s;
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                String currentText = s.toString();
                if (currentText.equals(".")) {
                    StrictPriceEditText.this.setText(null);
                } else if (currentText.length() > 1 && currentText.startsWith("0") && currentText.charAt(1) != '.') {
                    currentText = currentText.replaceFirst("^0", "");
                    StrictPriceEditText.this.setText(currentText);
                } else {
                    mNonNumberMatcher.reset(currentText);
                    if (mNonNumberMatcher.find()) {
                        int selectionStart = StrictPriceEditText.this.getSelectionStart();
                        currentText = currentText.replaceAll(mNonNumberMatcher.pattern().pattern(), "");
                        StrictPriceEditText.this.setText(currentText);
                        // The cursor moves one place left, clamped to the text, as one typed
                        // character was removed. Example: "12a" with the cursor at 3 becomes "12"
                        // with the cursor at 2.
                        StrictPriceEditText.this.setSelection(Math.max(Math.min(currentText.length(), selectionStart - 1), 0));
                    } else {
                        //从第二个点起截掉后面的内容
                        int dots = 0;
                        boolean textChanged = false;
                        mDotMatcher.reset(currentText);
                        int selectionStart = StrictPriceEditText.this.getSelectionStart();
                        // At the break dots is 2, so the offset is zero and deletion starts at the
                        // second dot. Example: "1.2.3" becomes "1.2" with the cursor at 3.
                        while (mDotMatcher.find()) {
                            dots++;
                            if (dots > 1) {
                                textChanged = true;
                                selectionStart = mDotMatcher.start();
                                s.delete(mDotMatcher.start() - (dots - 2), currentText.length());
                                break;
                            }
                        }
                        
                        if (textChanged) {
                            StrictPriceEditText.this.setText(s);
                            StrictPriceEditText.this.setSelection(selectionStart);
                        }
                    }
                }
            }
        });
    }
    
}
