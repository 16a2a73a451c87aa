package res;

import com.selmedor.autopush.R;

/** Views of toobar_base_activity that ToolbarBaseActivity looks up. */
public abstract class ViewIds {
    public static final int toolbarTitle = R.id.toolbarTitle;
    public static final int contentFrame = R.id.contentFrame;
}
