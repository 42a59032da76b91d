/*
 * Shows the owner_chose layout only; this activity places no fragment itself.
 */
package asia.proxure.keepdatatab.newschedule;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import jp.co.zalrotia.R;

public class OwnerEditView extends FragmentActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.owner_chose);
	}
}
