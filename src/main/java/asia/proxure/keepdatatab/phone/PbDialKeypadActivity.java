/*
 * Shows the voice mail counts and a dial keypad for the phone SDK obtained from HandleService, and
 * passes a typed number on to the call screen. onCreate wires the views, then setUiByPhoneState
 * sets the number field and enables or disables the keypad and voice play buttons from the current
 * phone state. A dial click is acted on only with no call or a call on hold: it wraps the number
 * in a PhonebookInfo, starts PbIncomingActivity with it and finishes this screen.
 */
package asia.proxure.keepdatatab.phone;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import asia.proxure.keepdatatab.ActivityManager;
import asia.proxure.keepdatatab.BaseActivity;
import asia.proxure.keepdatatab.HandleService;
import asia.proxure.shareserver.PhonebookInfo;

import jp.co.zalrotia.R;

/**
 * 電話帳ボイスメッセージとダイヤル画面
 * 
 */
public class PbDialKeypadActivity extends BaseActivity {
	
	private PrimusPhoneSdk mPPhoneSdk = null;
	private TextView txtNumber = null;
	private PbVoiceMailView voiceMailView = null;
	private PbKeypadView keypadView = null;
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		Window w = getWindow();
		// The icon feature must be requested before setContentView, and its drawable can only be
		// set after it.
		w.requestFeature(Window.FEATURE_LEFT_ICON);
		
		setContentView(R.layout.phone_dial_keypad);
		w.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.titleicon);
		
		// setFinishOnTouchOutside exists only from API 11, hence the version check and the NewApi
		// suppression.
		if (Build.VERSION.SDK_INT >= 11) {
		    setFinishOnTouchOutside (false);
		}		
		
		mPPhoneSdk = HandleService.getPPSdk();
		
		LinearLayout llPhoneDialView = (LinearLayout) findViewById(R.id.llPhoneDialView);
		llPhoneDialView.setBackgroundColor(getResources().getColor(R.color.background_gray));
		llPhoneDialView.setPadding(5, 5, 5, 5);
			
		txtNumber = (TextView) findViewById(R.id.txtNumber);
		
		//*** VoiceMailView ***
		voiceMailView = (PbVoiceMailView) findViewById(R.id.voiceMailView);
		voiceMailView.setVisibility(View.VISIBLE);
		voiceMailView.setNewMsgsText(mPPhoneSdk.getNewMsgs());
		voiceMailView.setOldMsgsText(mPPhoneSdk.getOldMsgs());
		
		//*** PbKeypadView ***
		keypadView = (PbKeypadView) findViewById(R.id.keypadView);
		// The keypad is given txtNumber, whose text the dial listener reads as the number to call.
		keypadView.setTextNumberView(txtNumber);
		keypadView.setDailClickListener(new PbKeypadView.OnClickListener() {
			@Override
			public void onDialClick(View v) {
				//*** PbIncomingActivityに移動　***
				//PhonebookInfoのInstance作成の為
				if (mPPhoneSdk.getPhoneState() == PrimusPhoneSdk.PhoneState.NOCALL ||
						mPPhoneSdk.getPhoneState() == PrimusPhoneSdk.PhoneState.ONHOLD) {
					// In any other phone state the click does nothing.
					Intent intent = new Intent(PbDialKeypadActivity.this, PbIncomingActivity.class);
				
					PhonebookInfo currPbInfo = new PhonebookInfo();
					currPbInfo.setPhoneNumber1(txtNumber.getText().toString());
					
					intent.putExtra("PB_DATA", currPbInfo);
					startActivity(intent);
					// Finishes this screen through ActivityManager so it is not left behind the
					// call screen.
					ActivityManager.finishActivty(PbDialKeypadActivity.this.getClass().getSimpleName(), PbDialKeypadActivity.this);
				}
			}
		});
		
		//set UI by Phone State
		setUiByPhoneState();
		
	}
	
	/**
	 * Phoneの状態に従って、画面を表示する
	 */
	private void setUiByPhoneState() {
		PrimusPhoneSdk.PhoneState newState = mPPhoneSdk.getPhoneState();
		
		switch (newState) {				
		case NOTREGISTERED:
			txtNumber.setText(R.string.status_not_registered);
			break;
		case REGISTERING:
			txtNumber.setText(R.string.status_registering);
			break;
		case NOCALL:
			// Only NOCALL clears the field; the other call states keep whatever it already shows.
			txtNumber.setText("");
			break;
		default:
			break;
		}
		
		//btnの状態設置
		boolean enabled = PrimusPhoneSdk.ButtonStates[newState.ordinal()][0];
		voiceMailView.setVoicePlayBtnEnable(enabled);
		keypadView.setNumBtnsEnable(enabled);
		keypadView.setParkBtnsEnable(enabled);		
	}
		
	/**
	 * ダイアルボタンクリックイベント
	 * @param view
	 */
	public void btnNumberOnClick(View view) {
		// Click handlers that take a View and forward it to the keypad view.
		keypadView.btnNumberOnClickListener(view);
	}
	
	/**
	 * Parkボタンクリックイベント
	 * @param view
	 */
	public void btnParkOnClick(View view) {
		keypadView.btnParkOnClickListener(view);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back finishes this screen through ActivityManager and still lets the default handling
		// run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ActivityManager.finishActivty(this.getClass().getSimpleName(), this);
		}
		
		return super.onKeyDown(keyCode, event);
	}

}
