package dialog;

import android.content.Context;
import android.view.View;

import com.selmedor.autopush.R;

import ui.dialog.OneButtonDialog;

/**
 * The permission guide shown before the notification permission is asked for. Only its confirm
 * button closes it, through the listener.
 */
public class ConfirmDialog extends OneButtonDialog {

    public ConfirmDialog(Context context) {
        super(context, context.getString(R.string.permission_guide_title),
                context.getString(R.string.permission_guide_message), context.getString(R.string.alert_btn_ok));
    }

    public void setConfirmListener(View.OnClickListener onClickListener) {
        setButtonListener(onClickListener);
    }
}
