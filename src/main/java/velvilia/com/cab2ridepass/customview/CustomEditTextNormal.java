package velvilia.com.cab2ridepass.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText the layouts name for its text style; no font is set.
 */
public class CustomEditTextNormal extends EditText {

    public CustomEditTextNormal(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
