/*
 * Holds one list row's check box and label for reuse.
 */
package asia.proxure.keepdatatab.newschedule;

import android.widget.CheckBox;
import android.widget.TextView;

public class ViewHolder {
    CheckBox cb;
    TextView tv;
}
