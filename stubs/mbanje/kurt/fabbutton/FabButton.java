// Stand-in (stubs/) for the FabButton progress button widget, which no registry serves: its
// android:text as a label, and a progress ring that showProgress(boolean) shows or hides.
package mbanje.kurt.fabbutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class FabButton extends FrameLayout {
    private final ProgressBar progressBar;

    public FabButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray attributes = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        // A text label here, while the real FabButton draws a circular icon button.
        TextView label = new TextView(context);
        label.setText(attributes.getText(0));
        attributes.recycle();
        label.setGravity(Gravity.CENTER);
        label.setTextColor(Color.WHITE);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(GONE);
        addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void showProgress(boolean showProgress) {
        progressBar.setVisibility(showProgress ? VISIBLE : GONE);
    }
}
