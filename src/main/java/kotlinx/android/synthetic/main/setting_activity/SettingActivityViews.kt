// The view properties that the kotlin-android-extensions plugin would give for setting_activity
// and the toolbar of toobar_base_activity; that plugin does not run under Maven.
package kotlinx.android.synthetic.main.setting_activity

import android.view.View
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.selmedor.autopush.R
import com.selmedor.autopush.ToolbarBaseActivity

/**
 * The cast to T is unchecked here, so the exact view type is enforced only in each property
 * getter, which throws ClassCastException when the layout holds a view of another type under that
 * id.
 */
@Suppress("UNCHECKED_CAST")
private fun <T : View> ToolbarBaseActivity.view(id: Int): T = findCachedView(id) as T

/**
 * Each property runs the lookup again on every read with its own R.id, against whichever
 * ToolbarBaseActivity it is read from; nothing is stored in the property itself.
 */
val ToolbarBaseActivity.setting_toolbar: Toolbar get() = view(R.id.setting_toolbar)
val ToolbarBaseActivity.setting_version_text: TextView get() = view(R.id.setting_version_text)
/**
 * These four options, like the two login options below, are Switch views, so their checked state
 * is read straight from the property.
 */
val ToolbarBaseActivity.setting_push_marketing_button: Switch get() = view(R.id.setting_push_marketing_button)
val ToolbarBaseActivity.setting_push_comment_button: Switch get() = view(R.id.setting_push_comment_button)
val ToolbarBaseActivity.setting_push_message_button: Switch get() = view(R.id.setting_push_message_button)
val ToolbarBaseActivity.setting_push_etiquette_button: Switch get() = view(R.id.setting_push_etiquette_button)
/**
 * The etiquette start and end entries are LinearLayout rows; their label and time texts are
 * separate TextView properties below.
 */
val ToolbarBaseActivity.setting_push_etiquette_start_button: LinearLayout get() = view(R.id.setting_push_etiquette_start_button)
val ToolbarBaseActivity.setting_push_etiquette_end_button: LinearLayout get() = view(R.id.setting_push_etiquette_end_button)
val ToolbarBaseActivity.setting_push_etiquette_start_label: TextView get() = view(R.id.setting_push_etiquette_start_label)
val ToolbarBaseActivity.setting_push_etiquette_start_time: TextView get() = view(R.id.setting_push_etiquette_start_time)
val ToolbarBaseActivity.setting_push_etiquette_end_label: TextView get() = view(R.id.setting_push_etiquette_end_label)
val ToolbarBaseActivity.setting_push_etiquette_end_time: TextView get() = view(R.id.setting_push_etiquette_end_time)
val ToolbarBaseActivity.setting_push_etiquette_desc: TextView get() = view(R.id.setting_push_etiquette_desc)
val ToolbarBaseActivity.setting_auto_login_button: Switch get() = view(R.id.setting_auto_login_button)
val ToolbarBaseActivity.setting_biometric_login_button: Switch get() = view(R.id.setting_biometric_login_button)
val ToolbarBaseActivity.setting_login_button: TextView get() = view(R.id.setting_login_button)
val ToolbarBaseActivity.setting_logout_button: TextView get() = view(R.id.setting_logout_button)
val ToolbarBaseActivity.setting_delete_cache_button: TextView get() = view(R.id.setting_delete_cache_button)
