/*
 * Shows a dialog with a title, a message and two buttons, taking all texts at construction. The
 * first button dismisses the dialog by default, and the second has no action until
 * setButton2Listener is called. Unlike OneButtonDialog, it leaves the cancel settings as they are,
 * so back and outside touches follow the style's defaults.
 */
package ui.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.selmedor.autopush.R;

public class TwoButtonDialog extends androidx.appcompat.app.AppCompatDialog {

    private TextView titleView = null;

    private TextView messageView = null;

    private TextView button1View = null;

    private TextView button2View = null;

    private String title = "";

    private String message = "";

    private String button1Text = "";

    private String button2Text = "";

    public TwoButtonDialog(Context context, String title, String message, String button1Text, String button2Text) {
        super(context, R.style.DialogNoTitle);
        // The layout must be set before initViews so its findViewById calls find the views.
        setContentView(R.layout.layout_2button_common_dialog);
        this.title = title;
        this.message = message;
        this.button1Text = button1Text;
        this.button2Text = button2Text;
        initViews();
    }

    private void initViews() {
        this.titleView = (TextView) findViewById(R.id.tvTitle);
        this.messageView = (TextView) findViewById(R.id.tvMsg);
        this.button1View = (TextView) findViewById(R.id.tvBtn1);
        this.button2View = (TextView) findViewById(R.id.tvBtn2);
        // Default action for the first button; setButton1Listener replaces this listener, so a
        // custom listener must dismiss the dialog itself if needed.
        this.button1View.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                TwoButtonDialog.this.dismiss();
            }
        });
        applyTexts();
    }

    private void applyTexts() {
        // Empty or null title text hides the title view (8 is View.GONE); empty message and button
        // texts keep the layout's defaults.
        if (!TextUtils.isEmpty(this.title)) {
            this.titleView.setText(this.title);
        } else {
            this.titleView.setVisibility(8);
        }
        if (!TextUtils.isEmpty(this.message)) {
            this.messageView.setText(this.message);
        }
        if (!TextUtils.isEmpty(this.button1Text)) {
            this.button1View.setText(this.button1Text);
        }
        if (!TextUtils.isEmpty(this.button2Text)) {
            this.button2View.setText(this.button2Text);
        }
    }

    public void setButton1Listener(View.OnClickListener onClickListener) {
        TextView textView = this.button1View;
        if (textView != null) {
            textView.setOnClickListener(onClickListener);
        }
    }

    /**
     * Without this call, the second button does nothing when tapped.
     */
    public void setButton2Listener(View.OnClickListener onClickListener) {
        TextView textView = this.button2View;
        if (textView != null) {
            textView.setOnClickListener(onClickListener);
        }
    }
}
