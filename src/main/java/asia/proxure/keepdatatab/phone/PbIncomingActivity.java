/*
 * Shows a full-screen call screen for one phonebook contact, ringing for an incoming call or
 * dialing out, and drives the shared PrimusPhoneSdk from its buttons. onCreate reads the contact
 * and a notification id from the intent extras, hands uiCbHandler to the SDK, and picks its first
 * action from the SDK's current phone state. Results of dial, answer, hold and park requests
 * arrive as messages at uiCbHandler, which moves the call timer and calls setUiByPhoneState to
 * relabel, enable and show the buttons from the ButtonStates table. The call start time and the
 * held elapsed time are stored in the SDK, so a re-created screen can restore the timer. A
 * background thread fetches the contact image, writes it to a private file and posts back to the
 * main thread to display it.
 */
package asia.proxure.keepdatatab.phone;

import static asia.proxure.keepdatatab.phone.PrimusPhoneSdk.ButtonStates;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import asia.proxure.keepdatatab.ActivityManager;
import asia.proxure.keepdatatab.BaseActivity;
import asia.proxure.keepdatatab.HandleBootReceiver;
import asia.proxure.keepdatatab.HandleService;
import asia.proxure.keepdatatab.phone.PrimusPhoneSdk.PhoneState;
import asia.proxure.keepdatatab.util.Base64Coder;
import asia.proxure.keepdatatab.util.Log;
import asia.proxure.shareserver.CommCoreSubUser;
import asia.proxure.shareserver.PhonebookInfo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import jp.co.zalrotia.R;

public class PbIncomingActivity extends BaseActivity {
    /**
     * Name of the file in the app's private files directory that GetPbImageThread writes the
     * decoded contact image to and run_GetPbImageFinished reads back; each download overwrites it.
     */
    private static final String S_FILE_NAME = "pbImage.png";

    /**
     * Voice-call volume saved just before the speaker is raised to maximum, and restored when the
     * speaker is turned off; being static, it is shared by every instance of this screen.
     */
    private static int currVolume = 0;

    private PrimusPhoneSdk mPPhoneSdk = null;
    /**
     * Starts as the CURR_NOTIFY_ID extra, is replaced when this screen posts its own call
     * notification, and is the id cancelled three seconds after the call ends.
     */
    private int mCurrNotifyId = 0;
    /**
     * Contact shown on the screen, taken from the PB_DATA extra; onCreate reads its fields without
     * a null check, so the extra is expected.
     */
    private PhonebookInfo currPbInfo1 = null;

    private AudioManager mAudioManager = null;

    private LinearLayout vKeyPad = null;
	private LinearLayout llTopView = null;
	private ImageView ivPhoneImage = null;
    private TextView txtKpNumber = null;
    private PbKeypadView keypadView = null;

    private TextView txtPhoneName = null;
    private TextView txtCompnay = null;

    private Chronometer chronometer = null;
    private TextView txtStatus = null;

    private Button btnMute = null;
    private Button btnSpeaker = null;
    private Button btnKeyPad = null;
    private Button btnHold = null;
    private Button btnRefuse = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.phone_incoming_view);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mPPhoneSdk = HandleService.getPPSdk();
        // Registered before the dial or ring calls below so their results reach this screen;
        // onDestroy clears it again.
        PrimusPhoneSdk.setUiCbHandler(uiCbHandler);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            currPbInfo1 = (PhonebookInfo) bundle.getSerializable("PB_DATA");
            mCurrNotifyId = bundle.getInt("CURR_NOTIFY_ID");
        }

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        btnMute = (Button) findViewById(R.id.btnMute);
        btnMute.setTextColor(getResources().getColor(R.color.col_number_txt));
        // The tag holds the mute flag as a Boolean that btnMuteOnClick reads and flips on each
        // click.
        btnMute.setTag(false);
        btnMute.setOnClickListener(btnMuteOnClick);

        btnSpeaker = (Button) findViewById(R.id.btnSpeaker);
        btnSpeaker.setTextColor(getResources().getColor(R.color.col_number_txt));
        // The label names the action the next click performs, so it reads "off" while the speaker
        // is on.
        btnSpeaker.setText(mAudioManager.isSpeakerphoneOn() ? R.string.btn_speaker_off : R.string.btn_speaker_on);
        btnSpeaker.setOnClickListener(btnSpeakerOnClick);

        btnKeyPad = (Button) findViewById(R.id.btnKeyPad);
        btnKeyPad.setTextColor(getResources().getColor(R.color.col_number_txt));
        btnKeyPad.setOnClickListener(btnKeyPadOnClick);

        btnHold = (Button) findViewById(R.id.btnHold);
        btnHold.setOnClickListener(btnHoldOnClick);

        btnRefuse = (Button) findViewById(R.id.btnRefuse);
        btnRefuse.setOnClickListener(btnRefuseOnClick);

        vKeyPad = (LinearLayout) findViewById(R.id.vKeyPad);
        llTopView = ((LinearLayout) findViewById(R.id.llTopView));
        txtKpNumber = (TextView) findViewById(R.id.txtNumber);
        keypadView = (PbKeypadView) findViewById(R.id.keypadView);
        // The keypad writes typed digits into txtKpNumber; the dial callback sends that text as a
        // new call, shows it in the name field and hides the keypad.
        keypadView.setTextNumberView(txtKpNumber);
        keypadView.setDailClickListener(new PbKeypadView.OnClickListener() {
            @Override
            public void onDialClick(View v) {
                txtPhoneName.setText(txtKpNumber.getText().toString());
                mPPhoneSdk.ppDial(txtKpNumber.getText().toString());
                setKeyPadVisibility(View.GONE);
            }
        });

        txtPhoneName = (TextView) findViewById(R.id.txtPhoneName);
        txtCompnay = (TextView) findViewById(R.id.txtCompnay);
        // With an empty full name the number is shown instead and the company text keeps its
        // layout value.
        if ("".equals(currPbInfo1.getFullName())) {
            txtPhoneName.setText(currPbInfo1.getPhoneNumber1());
        } else {
            txtPhoneName.setText(currPbInfo1.getFullName());
            txtCompnay.setText(currPbInfo1.getCompany());
        }

        chronometer = (Chronometer) findViewById(R.id.chronometer);
        txtStatus = (TextView) findViewById(R.id.txtStatus);

        // Runs before the notification below because the ticker text copies the status label it
        // sets.
        setUiByPhoneState();

        Notification mNoti = new Notification();
        // INCOMING starts ringing and posts an incoming notification; NOCALL means the screen was
        // opened to call this contact, so it dials the first number; ONHOLD and CALLING restore
        // the timer from the SDK; other states leave the timer untouched.
        if (mPPhoneSdk.getPhoneState() == PhoneState.INCOMING) {
            mPPhoneSdk.startIncoming(getApplicationContext());
            mNoti.icon = R.drawable.ic_tab_incoming_on;
            mNoti.tickerText = txtStatus.getText().toString();
            mCurrNotifyId = 16;
            HandleBootReceiver.showCallNotification(getApplicationContext(), currPbInfo1, mCurrNotifyId, mNoti);
        } else if (mPPhoneSdk.getPhoneState() == PhoneState.NOCALL) {
            mPPhoneSdk.ppDial(currPbInfo1.getPhoneNumber1());
            mNoti.icon = R.drawable.ic_tab_outgoing_on;
            mNoti.tickerText = txtStatus.getText().toString();
            mCurrNotifyId = 17;
            HandleBootReceiver.showCallNotification(getApplicationContext(), currPbInfo1, mCurrNotifyId, mNoti);
        } else if (mPPhoneSdk.getPhoneState() == PhoneState.ONHOLD) {
            // The base is set to now minus the held elapsed time but the timer is not started, so
            // it shows a frozen value; for a stored 15000 ms it reads 0:15.
            chronometer.setBase(SystemClock.elapsedRealtime() - mPPhoneSdk.getDeviationTime());
        } else if (mPPhoneSdk.getPhoneState() == PhoneState.CALLING) {
            // The stored start time is an elapsedRealtime value, the same clock Chronometer uses,
            // so the count continues from the original start.
            chronometer.setBase(mPPhoneSdk.getStartTime());
            chronometer.start();
        }
        Log.e("PbIncomingActivity", "NotifyId = "+mCurrNotifyId);
        ivPhoneImage = (ImageView) findViewById(R.id.ivPhoneImage);
        // The image is fetched only when the key id is neither empty nor "0".
        if (!"".equals(currPbInfo1.getKeyID()) && !"0".equals(currPbInfo1.getKeyID())) {
            new GetPbImageThread().start();
        }
    }

    /**
     * The keypad and the contact area share the screen: showing one hides the other, which is why
     * both branches set llTopView and ivPhoneImage.
     */
    private void setKeyPadVisibility(int visibility) {
        vKeyPad.setVisibility(visibility);
        if (vKeyPad.getVisibility() == View.GONE) {
            llTopView.setVisibility(View.VISIBLE);
            ivPhoneImage.setVisibility(View.VISIBLE);
        } else {
            llTopView.setVisibility(View.GONE);
            ivPhoneImage.setVisibility(View.GONE);
        }
    }

    /**
     * Forwards the clicked view to keypadView, which handles the digit button.
     */
    public void btnNumberOnClick(View view) {
        keypadView.btnNumberOnClickListener(view);
    }

    public void btnParkOnClick(View view) {
        keypadView.btnParkOnClickListener(view);
    }



    private OnClickListener btnMuteOnClick = new OnClickListener() {
        public void onClick(View v) {
            // The value before this click is passed to ppMute and chooses the label, then the tag
            // is flipped, so successive clicks pass false, true, false and so on.
            boolean isMute = (Boolean) btnMute.getTag();
            btnMute.setText(isMute ? R.string.btn_mute : R.string.btn_unmute);
            mPPhoneSdk.ppMute(isMute);
            btnMute.setTag(!isMute);
        }
    };

    private OnClickListener btnSpeakerOnClick = new OnClickListener() {
        public void onClick(View v) {
            // Turning the speaker on switches the audio mode to in-call, saves the current
            // voice-call volume and raises it to maximum; turning it off restores the saved
            // volume.
            if (!mAudioManager.isSpeakerphoneOn()) {
                mAudioManager.setMode(AudioManager.MODE_IN_CALL);
                currVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                mAudioManager.setSpeakerphoneOn(true);
                mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                        mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), AudioManager.FLAG_PLAY_SOUND);
            } else {
                mAudioManager.setSpeakerphoneOn(false);
                mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                        currVolume, AudioManager.FLAG_PLAY_SOUND);
            }
            btnSpeaker.setText(mAudioManager.isSpeakerphoneOn() ? R.string.btn_speaker_off : R.string.btn_speaker_on);
        }
    };

    private OnClickListener btnKeyPadOnClick = new OnClickListener() {
        public void onClick(View v) {
            // Opening the keypad clears any previously typed number and disables the keypad's
            // action buttons.
            if (vKeyPad.getVisibility() == View.GONE) {
                setKeyPadVisibility(View.VISIBLE);
                txtKpNumber.setText("");
                keypadView.setActBtnsEnable(false);
            } else {
            	setKeyPadVisibility(View.GONE);
            }
        }
    };

    private OnClickListener btnHoldOnClick = new OnClickListener() {
        public void onClick(View v) {
            // The same button answers a ringing call; in every other state it calls ppHold, which
            // both holds and resumes, matching the hold or unhold label set in setUiByPhoneState.
            if (mPPhoneSdk.getPhoneState() == PhoneState.INCOMING) {
                mPPhoneSdk.ppAnswer();
            } else {
                mPPhoneSdk.ppHold();
            }
        }
    };

    private OnClickListener btnRefuseOnClick = new OnClickListener() {
        public void onClick(View v) {
            // With one call held and another active or held, this button transfers; otherwise it
            // hangs up, matching the label chosen in setUiByPhoneState.
            if (mPPhoneSdk.getPhoneState() == PhoneState.ONHOLDCALLING
                    || mPPhoneSdk.getPhoneState() == PhoneState.ONHOLDONHOLD) {
                mPPhoneSdk.ppTransfer();
            } else {
                mPPhoneSdk.ppHangup();
            }
        }
    };

    /**
     * Sets the status text for the current state, then reads the ButtonStates row at the state's
     * ordinal: column 0 enables the keypad digit and park buttons, column 1 the hold/accept
     * button, column 2 the hangup/transfer button. The table is indexed by enum position, so
     * reordering PhoneState shifts the rows. Disabled buttons are hidden as well as greyed.
     */
    private void setUiByPhoneState() {
        PhoneState newState = mPPhoneSdk.getPhoneState();
        android.util.Log.e("PbIncomingActivity", newState.name());
        switch (newState) {
            case NOCALL:
                txtStatus.setText(R.string.status_calling);
                mPPhoneSdk.stopPlayer();
                // Clearing the stored start and held times lets the next call's timer begin from
                // zero.
                mPPhoneSdk.setStartTime(0);
                mPPhoneSdk.setDeviationTime(0);
                break;
            case DIALING:
                txtStatus.setText(R.string.status_calling);
                // A non-empty caller id from the SDK replaces the contact name shown.
                if (!"".equals(mPPhoneSdk.getCallerId1())) {
                    txtPhoneName.setText(mPPhoneSdk.getCallerId1());
                }
                break;
            case INCOMING:
                txtStatus.setText(R.string.status_incoming_call);
                break;
            case CALLING:
                txtStatus.setText(R.string.status_in_call);
                if (!"".equals(mPPhoneSdk.getCallerId1())) {
                    txtPhoneName.setText(mPPhoneSdk.getCallerId1());
                }
                break;
            case CALLEND:
                chronometer.stop();
                txtStatus.setText(R.string.status_call_ended);
                // After three seconds the notification is cancelled, the SDK is reset to NOCALL
                // and the screen is finished; the delay is posted on the SDK's registered handler
                // and is skipped when none is registered.
                if (PrimusPhoneSdk.getUiCbHandler() != null){
                    PrimusPhoneSdk.getUiCbHandler().postDelayed(new Runnable(){
                        public void run(){
                            NotificationManager mNotiMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            mNotiMgr.cancel(mCurrNotifyId);
                            mPPhoneSdk.setPhoneState(PhoneState.NOCALL);
                            ActivityManager.finishActivty(PbIncomingActivity.this.getClass().getSimpleName(), PbIncomingActivity.this);
                        }
                    }, 3000);
                }
                break;
            case ONHOLD :
                txtStatus.setText(R.string.status_holding);
                if (!"".equals(mPPhoneSdk.getCallerId1())) {
                    txtPhoneName.setText(mPPhoneSdk.getCallerId1());
                }
                break;
            default: break;
        }
        // Column 0 drives both the number buttons and the park buttons on the keypad.
        boolean numbtnState = ButtonStates[newState.ordinal()][0];
        keypadView.setNumBtnsEnable(numbtnState);
        keypadView.setParkBtnsEnable(numbtnState);
        boolean accOrholdBtnState = ButtonStates[newState.ordinal()][1];
        btnHold.setEnabled(accOrholdBtnState);
        btnHold.setVisibility(accOrholdBtnState ? View.VISIBLE : View.GONE);
        btnHold.setTextColor(accOrholdBtnState ? getResources().getColor(R.color.c_white) : getResources().getColor(R.color.dim_gray));
        if (newState == PhoneState.INCOMING) {
            btnHold.setText(R.string.btn_accept);
        } else if (newState == PhoneState.ONHOLD || newState == PhoneState.ONHOLDONHOLD) {
            btnHold.setText(R.string.btn_unhold);
        } else {
            btnHold.setText(R.string.btn_hold);
        }

        boolean hupOrtransBtnState = ButtonStates[newState.ordinal()][2];
        btnRefuse.setEnabled(hupOrtransBtnState);
        btnRefuse.setVisibility(hupOrtransBtnState ? View.VISIBLE : View.GONE);
        btnRefuse.setTextColor(hupOrtransBtnState ? getResources().getColor(R.color.c_white) : getResources().getColor(R.color.dim_gray));
        if (newState == PhoneState.ONHOLDCALLING || newState == PhoneState.ONHOLDONHOLD) {
            btnRefuse.setText(R.string.btn_transfer);
        } else {
            btnRefuse.setText(R.string.btn_hangup);
        }
    }

    /**
     * Only a 200 result starts the timer; the labels are updated first, then the start time is set
     * to now and stored in the SDK.
     */
    private void paserAnswer(String statusCode) {
        if (statusCode.equals("200")) {
            setUiByPhoneState();
            mPPhoneSdk.setStartTime(SystemClock.elapsedRealtime());
            chronometer.setBase(mPPhoneSdk.getStartTime());
            chronometer.start();
        }
    }

    /**
     * For 200 the timer starts from now; 404 shows the cannot-find text and 486 the busy text.
     * setUiByPhoneState then runs for every code and replaces that text whenever the current state
     * is one it labels.
     */
    private void paserDial(String statusCode) {
        if (statusCode.equals("200")) {
            mPPhoneSdk.setStartTime(SystemClock.elapsedRealtime());
            chronometer.setBase(mPPhoneSdk.getStartTime());
            chronometer.start();
        } else if (statusCode.equals("404") || statusCode.equals("486")) {
            boolean disFlag = statusCode.equals("404");
            txtStatus.setText(disFlag ? R.string.status_cannot_find : R.string.status_busy);
        }
        setUiByPhoneState();
    }

    @SuppressLint("HandlerLeak")
    private Handler uiCbHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg != null && msg.getData() != null) {
                String mPPStatusCode = msg.getData().getString("STATUS_CODE");
                String mPPRequest = msg.getData().getString("REQUEST");
                if ("DIAL".equals(mPPRequest)) {
                    paserDial(mPPStatusCode);
                } else if ("ANSWER".equals(mPPRequest)) {
                    paserAnswer(mPPStatusCode);
                } else if ("HANGUP".equals(mPPStatusCode)) {
                    setUiByPhoneState();
                } else if ("HOLD".equals(mPPRequest) && mPPStatusCode.equals("200")) {
                    PhoneState pstate = mPPhoneSdk.getPhoneState();
                    // Being held now: the timer stops and the call time so far is stored, e.g.
                    // start 10000 at now 25000 stores 15000.
                    if (pstate == PhoneState.ONHOLD || pstate == PhoneState.ONHOLDONHOLD) {
                        chronometer.stop();
                        mPPhoneSdk.setDeviationTime(SystemClock.elapsedRealtime() - mPPhoneSdk.getStartTime());
                    } else if (pstate == PhoneState.CALLING || pstate == PhoneState.ONHOLDCALLING) {
                        // Resumed: the start time is moved back by the held elapsed time, so with
                        // 15000 stored and now 40000 the start becomes 25000 and the timer
                        // continues from 0:15.
                        mPPhoneSdk.setStartTime(SystemClock.elapsedRealtime() - mPPhoneSdk.getDeviationTime());
                        chronometer.setBase(mPPhoneSdk.getStartTime());
                        chronometer.start();
                    }
                    setUiByPhoneState();
                } else if ("PARK".equals(mPPStatusCode)) {
                    // The slot number from the message is passed to the keypad to update its park
                    // button state.
                    int parklot = msg.getData().getInt("PARK_SLOT");
                    keypadView.setParkBtnState(parklot);
                }
            }
        }
    };

    /**
     * Created with the activity on the main thread, so runnables posted from GetPbImageThread run
     * where views can be changed.
     */
    final Handler m_notify_handler = new Handler();
    final Runnable run_GetPbImageFinished = new Runnable() {
        public void run() {
            try {
                String strImagePath = getFilesDir().getPath();
                strImagePath += "/" + S_FILE_NAME;
                // The saved file is decoded at twice the image view's size; any exception leaves
                // the current image in place.
                Bitmap mPbImage = PbImageActivity.displayPbImage(strImagePath, 2 * ivPhoneImage.getWidth(), 2 * ivPhoneImage.getHeight());
                ivPhoneImage.setImageBitmap(mPbImage);
            } catch (Exception e) {

            }
        }
    };

    /**
     * Fetches the contact's phonebook entry by key id over the network. A single-entry result with
     * a non-zero error code is treated as failure and emptied; otherwise the first entry's Base64
     * image is decoded, written to S_FILE_NAME, and display is posted to the main thread.
     * Exceptions are swallowed, so on failure no image is shown.
     */
    private class GetPbImageThread extends Thread {
        public void run() {
            CommCoreSubUser netSubUser = new CommCoreSubUser(PbIncomingActivity.this);
            List<PhonebookInfo> lstPhonebook = netSubUser.getPhonebook(currPbInfo1.getKeyID());
            if (lstPhonebook.size() == 1) {
                int errorCode = lstPhonebook.get(0).getErrorCode();
                if (0 != errorCode) {
                    lstPhonebook.clear();
                }
            }

            if (lstPhonebook.size() > 0) {
                FileOutputStream fos = null;
                try {
                    fos = openFileOutput(S_FILE_NAME, MODE_PRIVATE);
                    String str = lstPhonebook.get(0).getImage();
                    // Line breaks are stripped before decoding, CRLF first so no stray carriage
                    // return is left behind.
                    str = str.replace("\r\n", "");
                    str = str.replace("\n", "");
                    byte[] imageBytes = Base64Coder.decode(str);
                    fos.write(imageBytes);
                    m_notify_handler.post(run_GetPbImageFinished);
                } catch (Exception ex) {

                } finally {
                    try {
                        fos.close();
                    } catch (IOException e) {

                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the ringing player and unregisters the handler so later SDK callbacks no longer
        // reach this screen.
        mPPhoneSdk.stopPlayer();
        PrimusPhoneSdk.setUiCbHandler(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the speaker is off, the volume keys adjust the voice-call stream; with it on, they
        // fall through to default handling. Every key, back included, is still passed to super.
        if (!mAudioManager.isSpeakerphoneOn()) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER, AudioManager.FLAG_PLAY_SOUND);
            }
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ActivityManager.finishActivty(this.getClass().getSimpleName(), this);
        }
        return super.onKeyDown(keyCode, event);
    }
}
