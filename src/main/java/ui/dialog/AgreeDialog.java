/*
 * Asks the user to agree or disagree to push notifications and reports the choice to an
 * AgreeListener. Each button notifies the listener, dismisses this dialog and then opens an
 * AgreeConfirmDialog whose tag, "Y" or "N", tells it which result to show. The window setup
 * matches the confirm dialog: no title, transparent frame, rounded container, and no dismissal by
 * touching outside.
 */
package ui.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selmedor.autopush.R;

public class AgreeDialog extends DialogFragment implements View.OnClickListener {

    /**
     * One shared instance is created lazily and reused, so a listener set earlier stays attached
     * to later shows.
     */
    private static AgreeDialog instance = null;

    private LinearLayout containerLayout = null;

    private TextView agreeView;

    private TextView notAgreeView;

    /**
     * Must be set through setListener before the user taps a button, because onClick calls it
     * without a null check.
     */
    private AgreeListener listener = null;

    public interface AgreeListener {
        void onAgree();

        void onNotAgree();
    }

    public static AgreeDialog getInstance() {
        if (instance == null) {
            instance = new AgreeDialog();
        }
        return instance;
    }

    public void setListener(AgreeListener agreeListener) {
        this.listener = agreeListener;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        int id = view.getId();
        // Both branches notify the listener before dismissing, then show the confirm dialog with a
        // tag that encodes the answer.
        if (id != R.id.tv_agree) {
            if (id != R.id.tv_not_agree) {
                return;
            }
            this.listener.onNotAgree();
            dismiss();
            // The tag "N" makes AgreeConfirmDialog show its disagree texts.
            new AgreeConfirmDialog().show(getFragmentManager(), "N");
            return;
        }
        this.listener.onAgree();
        dismiss();
        // The tag "Y" makes AgreeConfirmDialog show its agree texts.
        new AgreeConfirmDialog().show(getFragmentManager(), "Y");
    }

    @Override // android.app.DialogFragment, android.app.Fragment
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setStyle(0, getTheme());
    }

    @Override // android.app.DialogFragment
    public Dialog onCreateDialog(Bundle bundle) {
        Dialog onCreateDialog = super.onCreateDialog(bundle);
        // Only outside touches are blocked; the back key can still cancel the dialog, and no
        // listener method runs in that case.
        onCreateDialog.setCanceledOnTouchOutside(false);
        return onCreateDialog;
    }

    @Override // android.app.Fragment
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.layout_push_setting_agree_popup, viewGroup, false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // Feature 1 is Window.FEATURE_NO_TITLE and must be requested before the content is added.
        getDialog().getWindow().requestFeature(1);
        this.containerLayout = (LinearLayout) inflate.findViewById(R.id.dialogContainerLayout);
        this.containerLayout.setBackground(getContext().getDrawable(R.drawable.dialog_background_rounding));
        this.containerLayout.setClipToOutline(true);
        this.notAgreeView = (TextView) inflate.findViewById(R.id.tv_not_agree);
        this.notAgreeView.setOnClickListener(this);
        this.agreeView = (TextView) inflate.findViewById(R.id.tv_agree);
        this.agreeView.setOnClickListener(this);
        return inflate;
    }
}
