/*
 * Shows a voicemail panel with new and old message counts and a play button. When the phone is
 * idle or on hold, the default play listener opens PbIncomingActivity with an entry built from the
 * stored IPP user ID, then finishes the hosting activity. Hosts update the counts through the
 * setters.
 */
package asia.proxure.keepdatatab.phone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import asia.proxure.keepdatatab.ActivityManager;
import asia.proxure.keepdatatab.HandleService;
import asia.proxure.keepdatatab.util.CommPreferences;
import asia.proxure.shareserver.PhonebookInfo;

import jp.co.zalrotia.R;

public class PbVoiceMailView extends LinearLayout
{
	private Button		btnVoicePlay;
	private TextView	txtNewMsgs, txtOldMsgs;

	public PbVoiceMailView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.phone_voice_mail, this);

		this.txtNewMsgs = (TextView) this.findViewById(R.id.txtNewMsgs);
		this.txtOldMsgs = (TextView) this.findViewById(R.id.txtOldMsgs);

		this.btnVoicePlay = (Button) this.findViewById(R.id.btnVoicePlay);
		this.btnVoicePlay.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if ( ( HandleService.getPPSdk().getPhoneState() == PrimusPhoneSdk.PhoneState
						.NOCALL ) || (HandleService.getPPSdk().getPhoneState() == PrimusPhoneSdk.PhoneState.ONHOLD))
				{
					// 着信画面
					Intent intent = new Intent(getContext(), PbIncomingActivity.class);

					PhonebookInfo currPbInfo = new PhonebookInfo();
					currPbInfo.setNameSei(getContext().getString(R.string.voicemail));
					CommPreferences sharePrefs = new CommPreferences(getContext());
					// The number is "991" plus the last three characters of the user ID, so an ID
					// ending in "123" gives "991123". An ID shorter than three characters makes
					// substring throw.
					currPbInfo.setPhoneNumber1("991"
							+ sharePrefs.getIppUserID().substring(sharePrefs.getIppUserID().length() - 3));

					// 電話帳情報
					intent.putExtra("PB_DATA", currPbInfo);

					getContext().startActivity(intent);
					// getContext() must be an Activity for this cast to succeed.
					ActivityManager.finishActivty(getClass().getSimpleName(), (Activity) getContext());
				}
			}
		});

	}

	public void setNewMsgsText(String number)
	{
		// The count is appended straight after the label, so any separator must come from the
		// string resource.
		this.txtNewMsgs.setText(this.getContext().getString(R.string.voicemail_new_messages) + number);
	}

	public void setOldMsgsText(String number)
	{
		this.txtOldMsgs.setText(this.getContext().getString(R.string.voicemail_old_messages) + number);
	}

	public void setVoicePlayBtnEnable(boolean enabled)
	{
		this.btnVoicePlay.setEnabled(enabled);
		this.btnVoicePlay.setTextColor(enabled ? getResources().getColor(R.color.c_white) : getResources().getColor(R.color.dim_gray));
	}

	/**
	 * A View holds only one click listener, so this replaces the voicemail listener set in the
	 * constructor.
	 */
	public void setVoicePlayBtnListener(OnClickListener l)
	{
		this.btnVoicePlay.setOnClickListener(l);
	}
}
