/*
 * Provides a dial keypad panel that drives the phone SDK obtained from HandleService. While idle
 * or on hold, digit buttons build a number in a TextView supplied by the host. During a call they
 * send DTMF and echo each digit. The dial button passes taps to the host's listener. Park buttons
 * show each slot's SDK park state as a background, and tapping one either retrieves a parked call
 * through PbIncomingActivity or parks the active call. setTextNumberView must be called before any
 * digit or delete tap, because txtNumber starts null.
 */
package asia.proxure.keepdatatab.phone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import asia.proxure.keepdatatab.ActivityManager;
import asia.proxure.keepdatatab.HandleService;
import asia.proxure.shareserver.PhonebookInfo;

import jp.co.zalrotia.R;

public class PbKeypadView extends LinearLayout
{
	private PbKeypadView.OnClickListener	mClickListener;
	/**
	 * Slot n maps to index n-1, so these five ids cover slots 1 to 5, and setParkBtnsEnable
	 * queries getParkState with i + 1 to keep that mapping.
	 */
	private int[]							parkBtnIds = { R.id.btnPark1, R.id.btnPark2, R.id.btnPark3, R.id.btnPark4, R.id.btnPark5 };
	private int[]							numBtnIds = { R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5, R.id.button6, R.id.button7,
														R.id.button8, R.id.button9, R.id.buttonA, R.id.button0, R.id.buttonN };

	private TextView						txtNumber = null;
	private ImageButton						buttonAdd = null;
	private ImageButton						buttonDial = null;
	private ImageButton						btnInputDel = null;

	private PrimusPhoneSdk					mPPhoneSdk = null;

	public PbKeypadView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.phone_keypad, this);
		mPPhoneSdk = HandleService.getPPSdk();

		// 追加ボタン(UI表示のみ)
		this.buttonAdd = (ImageButton) this.findViewById(R.id.buttonAdd);
		this.buttonAdd.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			}
		});

		// 発信ボタン
		this.buttonDial = (ImageButton) this.findViewById(R.id.buttonDial);
		this.buttonDial.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				mClickListener.onDialClick(v);
			}
		});

		// 番号クリアボタン
		this.btnInputDel = (ImageButton) this.findViewById(R.id.btnInputDel);
		this.btnInputDel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int len = txtNumber.getText().length();
				if ( len > 0 )
				{
					// Drops the last character, so "0312" becomes "031". When this removes the
					// only character, the add, dial and delete buttons are disabled.
					txtNumber.setText(txtNumber.getText().toString().substring(0, len - 1));
					if ( len == 1 ){
						setActBtnsEnable(false);
					}
				}
			}

		});

		setActBtnsEnable(false);
	}

	public void setTextNumberView(TextView tv)
	{
		this.txtNumber = tv;
	}

	public void setDailClickListener(PbKeypadView.OnClickListener listener)
	{
		mClickListener = listener;
	}

	/**
	 * Toggles add, dial and delete together. btnNumberOnClickListener enables all three again once
	 * a digit is entered while idle or on hold.
	 */
	public void setActBtnsEnable(boolean isEnabled)
	{
		buttonAdd.setEnabled(isEnabled);
		buttonDial.setEnabled(isEnabled);
		btnInputDel.setEnabled(isEnabled);
	}

	public void setNumBtnsEnable(boolean enabled)
	{
		for ( int i = 0; i < this.numBtnIds.length; i++ )
		{
			Button button = (Button) findViewById(this.numBtnIds[ i ]);
			if ( button != null )
			{
				button.setEnabled(enabled);
				button.setTextColor(enabled ? this.getResources().getColor(R.color.col_number_txt) : this.getResources().getColor(R.color.dim_gray));
			}
		}
	}

	public void setParkBtnsEnable(boolean enabled)
	{
		for ( int i = 0; i < this.parkBtnIds.length; i++ )
		{
			Button button = (Button) findViewById(this.parkBtnIds[ i ]);
			if ( button != null )
			{
				button.setEnabled(enabled);
				button.setTextColor(enabled ? this.getResources().getColor(R.color.col_number_txt) : this.getResources().getColor(R.color.dim_gray));

				// The background follows the SDK park state of slot i + 1. The values 0, 1 and 2
				// each pick a drawable, and any other value keeps the current background.
				int state = mPPhoneSdk.getParkState((i + 1));
				if ( state == 0 )
				{
					button.setBackgroundResource(R.drawable.bg_dial_number);
				}
				else if ( state == 1 )
				{
					button.setBackgroundResource(R.drawable.btn_refuse_bg);
				}
				else if ( state == 2 )
				{
					button.setBackgroundResource(R.drawable.btn_reply_bg);
				}
			}
		}
	}

	public void setParkBtnState(int slot)
	{
		// slot is 1-based, so slot 3 reads parkBtnIds[2], and a slot outside 1 to 5 throws
		// ArrayIndexOutOfBoundsException. Only the background changes here, not the enabled state
		// or colour.
		Button btnPark = (Button) findViewById(this.parkBtnIds[ slot - 1 ]);
		if ( btnPark != null )
		{
			int state = mPPhoneSdk.getParkState(slot);
			if ( state == 0 )
			{
				btnPark.setBackgroundResource(R.drawable.bg_dial_number);
			}
			else if ( state == 1 )
			{
				btnPark.setBackgroundResource(R.drawable.btn_refuse_bg);
			}
			else if ( state == 2 )
			{
				btnPark.setBackgroundResource(R.drawable.btn_reply_bg);
			}
		}
	}

	/**
	 * ダイヤルボタンオブジェクト.
	 * @param view
	 */
	public void btnNumberOnClickListener(View view)
	{
		Button btnNum = (Button) view;
		PrimusPhoneSdk.PhoneState state = mPPhoneSdk.getPhoneState();
		// In these states each digit is sent as DTMF and appended with no length cap. Only delete
		// is enabled, and add and dial keep their current state.
		if ( state == PrimusPhoneSdk.PhoneState.CALLING || state == PrimusPhoneSdk.PhoneState.ONHOLDCALLING )
		{
			mPPhoneSdk.ppDtmf(btnNum.getText().toString());
			txtNumber.setText(txtNumber.getText().toString() + btnNum.getText().toString());	
			btnInputDel.setEnabled(true);
		}
		else if ( state == PrimusPhoneSdk.PhoneState.NOCALL || state ==  PrimusPhoneSdk.PhoneState.ONHOLD){
			// A leftover number shown while delete is disabled is cleared, so the new digit starts
			// a fresh number instead of extending it.
			if ( txtNumber.getText().length() > 0 && !btnInputDel.isEnabled() )
			{
				txtNumber.setText("");
			}
			// Caps the idle number at 15 characters. A 16th digit is ignored, but the action
			// buttons are still enabled.
			if (txtNumber.getText().length() < 15) {
				txtNumber.setText(txtNumber.getText().toString() + btnNum.getText().toString());
			}

			setActBtnsEnable(true);
		}
	}

	public void btnParkOnClickListener(View view)
	{
		View parkBtn = view;
		// The button's tag holds its slot number as text, and a non-integer tag makes parseInt
		// throw NumberFormatException.
		int slot = Integer.parseInt(parkBtn.getTag().toString());
		if ( mPPhoneSdk.getPhoneState() == PrimusPhoneSdk.PhoneState.NOCALL
				&& mPPhoneSdk.getParkState(slot) != 0 )
		{
			Intent intent = new Intent(getContext(), PbIncomingActivity.class);

			PhonebookInfo currPbInfo = new PhonebookInfo();
			// The number is "*4" followed by the slot, so slot 3 gives "*43". PbIncomingActivity
			// receives it under "PB_DATA", and the hosting activity is then finished.
			currPbInfo.setPhoneNumber1(String.format("*4%d", slot));

			// 電話帳情報
			intent.putExtra("PB_DATA", currPbInfo);
			getContext().startActivity(intent);
			ActivityManager.finishActivty(getClass().getSimpleName(), (Activity) getContext());
		}
		else if ( mPPhoneSdk.getPhoneState() == PrimusPhoneSdk.PhoneState.CALLING
				&& mPPhoneSdk.getParkState(slot) == 0 )
		{
			// Parks call 1 into the empty slot. Any other combination of phone state and park
			// state does nothing.
			mPPhoneSdk.ppPark(mPPhoneSdk.getCurrentCall1(), slot);
		}
	}

	/**
	 * Callback invoked when the dial button is tapped.
	 */
	public interface OnClickListener
	{
		void onDialClick(View v);
	}
}
