/*
 * Autocomplete field that debounces filtering. Each text change restarts a timer, and only text
 * left unchanged for the whole delay (500 ms unless set) reaches the adapter's filter. An optional
 * progress bar shows from the change until results arrive.
 */
package com.lanrivel.gpscompassnavigator.geoautocomplete;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

public class DelayAutoCompleteTextView extends AppCompatAutoCompleteTextView {

    private static final int MESSAGE_TEXT_CHANGED = 100;

    private int autoCompleteDelay = 500;

    private ProgressBar loadingIndicator;

    private final Handler delayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Calls the superclass filter directly, skipping this class's override. arg1 is never
            // set by obtainMessage, so the key code passed on is 0.
            DelayAutoCompleteTextView.super.performFiltering((CharSequence) msg.obj, msg.arg1);
        }
    };

    public DelayAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFilterComplete(int count) {
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(View.GONE);
        }
        super.onFilterComplete(count);
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(View.VISIBLE);
        }
        // Dropping the pending message restarts the wait. For example, three keystrokes 200 ms
        // apart trigger a single filter 500 ms after the last one.
        delayHandler.removeMessages(MESSAGE_TEXT_CHANGED);
        delayHandler.sendMessageDelayed(
                delayHandler.obtainMessage(MESSAGE_TEXT_CHANGED, text),
                autoCompleteDelay);
    }

    public void setAutoCompleteDelay(int autoCompleteDelay) {
        this.autoCompleteDelay = autoCompleteDelay;
    }

    public void setLoadingIndicator(ProgressBar loadingIndicator) {
        this.loadingIndicator = loadingIndicator;
    }

}
