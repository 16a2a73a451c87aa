/*
 * Dialog fragment that reports whether the user agreed or disagreed to push notifications,
 * together with the current date and time. The fragment tag carries the answer: the showing code
 * passes "Y" or another value as the tag, and onCreateView fills the texts through applyAnswer.
 * The window is given no title and a transparent background so the layout's rounded container
 * shows as the visible shape. Tapping the confirm image is the only way out, because touches
 * outside do not close it.
 */
package ui.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selmedor.autopush.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AgreeConfirmDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Root of the layout; it is given a rounded background and clipped to it.
     */
    private LinearLayout containerLayout = null;

    private ImageView confirmButton = null;

    private TextView titleView = null;

    private TextView itemDateView = null;

    private TextView dateView = null;

    private TextView resultView = null;

    // The tag is "Y" when the user agreed, anything else when not.
    private void applyAnswer(String answer) {
        String title_message;
        String item_date;
        String content_result;
        // Timestamp taken when the view is built, in a year-month-day hour-minute pattern with
        // Korean unit words, using the default locale and time zone.
        String format = new SimpleDateFormat("yyyy년 MM월 dd일 HH시 mm분").format(new Date());
        // Any tag other than exactly "Y", such as "N", selects the disagree texts.
        if (answer.equals("Y")) {
            title_message = getString(R.string.push_agree_confirm_title_message_agree);
            item_date = getString(R.string.push_agree_confirm_item_date_agree);
            content_result = getString(R.string.push_agree_confirm_content_result_agree);
        } else {
            title_message = getString(R.string.push_agree_confirm_title_message_disagree);
            item_date = getString(R.string.push_agree_confirm_item_date_disagree);
            content_result = getString(R.string.push_agree_confirm_content_result_disagree);
        }
        // All four views must already be found, so this may only run after the findViewById calls
        // in onCreateView.
        this.titleView.setText(title_message);
        this.itemDateView.setText(item_date);
        this.dateView.setText(format);
        this.resultView.setText(content_result);
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        // Only the confirm image closes the dialog; clicks from any other view are ignored.
        if (view.getId() != R.id.ivConfirm) {
            return;
        }
        dismiss();
    }

    @Override // android.app.DialogFragment, android.app.Fragment
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Style 0 is STYLE_NORMAL, applied with the fragment's current theme.
        setStyle(0, getTheme());
    }

    @Override // android.app.DialogFragment
    public Dialog onCreateDialog(Bundle bundle) {
        Dialog onCreateDialog = super.onCreateDialog(bundle);
        // Touches outside the window do not dismiss it; the back key is not affected by this
        // setting.
        onCreateDialog.setCanceledOnTouchOutside(false);
        return onCreateDialog;
    }

    @Override // android.app.Fragment
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.layout_push_setting_agree_confirm_popup, viewGroup, false);
        // A ColorDrawable of 0 is fully transparent, which hides the default window frame behind
        // the rounded container.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // Feature 1 is Window.FEATURE_NO_TITLE; it has to be requested before the dialog's content
        // is set, which is why it is done here while the view is being created.
        getDialog().getWindow().requestFeature(1);
        this.containerLayout = (LinearLayout) inflate.findViewById(R.id.dialogContainerLayout);
        Drawable drawable = getContext().getDrawable(R.drawable.dialog_background_rounding);
        this.containerLayout.setBackground(drawable);
        // Clipping to the outline keeps child views inside the rounded corners of the background
        // drawable.
        this.containerLayout.setClipToOutline(true);
        this.confirmButton = (ImageView) inflate.findViewById(R.id.ivConfirm);
        this.titleView = (TextView) inflate.findViewById(R.id.push_setting_agree_confirm_title);
        this.itemDateView = (TextView) inflate.findViewById(R.id.push_setting_agree_confirm_item_date);
        this.dateView = (TextView) inflate.findViewById(R.id.push_setting_agree_confirm_content_date);
        this.resultView = (TextView) inflate.findViewById(R.id.push_setting_agree_confirm_content_result);
        this.confirmButton.setOnClickListener(this);
        // With no tag, applyAnswer is skipped and the views keep the text from the layout.
        if (!TextUtils.isEmpty(getTag())) {
            applyAnswer(getTag());
        }
        return inflate;
    }
}
