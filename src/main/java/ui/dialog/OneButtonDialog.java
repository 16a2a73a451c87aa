/*
 * Shows a simple dialog with a title, a message and one button, taking its texts at construction.
 * The constructor sets the layout first so initViews can find the views, and the dialog cannot be
 * cancelled by back or by outside touches. The button has no action of its own, so the caller must
 * set a listener through setButtonListener to close or respond.
 */
package ui.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.selmedor.autopush.R;

public class OneButtonDialog extends androidx.appcompat.app.AppCompatDialog {

    private TextView titleView = null;

    private TextView messageView = null;

    private TextView buttonView = null;

    private String title = "";

    private String message = "";

    private String buttonText = "";

    public OneButtonDialog(Context context, String title, String message, String buttonText) {
        // DialogNoTitle is the style resource used by both the one-button and two-button dialogs.
        super(context, R.style.DialogNoTitle);
        // The content view must be set before initViews, or the findViewById calls there return
        // null.
        setContentView(R.layout.layout_1button_common_dialog);
        this.title = title;
        this.message = message;
        this.buttonText = buttonText;
        initViews();
    }

    private void initViews() {
        this.titleView = (TextView) findViewById(R.id.tvTitle);
        this.messageView = (TextView) findViewById(R.id.tvMsg);
        this.buttonView = (TextView) findViewById(R.id.tvBtn);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        applyTexts();
    }

    private void applyTexts() {
        // An empty or null title hides the title view (8 is View.GONE); an empty message or button
        // text leaves the layout's default text in place.
        if (!TextUtils.isEmpty(this.title)) {
            this.titleView.setText(this.title);
        } else {
            this.titleView.setVisibility(8);
        }
        if (!TextUtils.isEmpty(this.message)) {
            this.messageView.setText(this.message);
        }
        if (!TextUtils.isEmpty(this.buttonText)) {
            this.buttonView.setText(this.buttonText);
        }
    }

    public void setButtonListener(View.OnClickListener onClickListener) {
        TextView textView = this.buttonView;
        // The null check guards calls made before the views were found; after construction the
        // view is already set.
        if (textView != null) {
            textView.setOnClickListener(onClickListener);
        }
    }
}
