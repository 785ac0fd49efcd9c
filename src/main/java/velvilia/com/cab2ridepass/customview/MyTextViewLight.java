package velvilia.com.cab2ridepass.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView the layouts name for its text style; no font is set.
 */
public class MyTextViewLight extends TextView {

    public MyTextViewLight(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
