/*
 * Drives a native phone library by sending it text commands through PP_request and interpreting
 * the event text it passes back to PP_callback. The constructor reads the account from
 * preferences, starts the library and adds account 1. A successful ACCOUNTADD reply then triggers
 * registration plus subscriptions for each park slot and for message waiting. Parsed events move
 * one PhoneState machine and two call slots, where call1 is the first call and call2 is a second
 * call placed while call1 is on hold, and are forwarded to two static Handlers. It also plays the
 * ringtone, vibration and progress tones that stopPlayer releases.
 */
package asia.proxure.keepdatatab.phone;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;

import asia.proxure.keepdatatab.util.CommPreferences;
import asia.proxure.keepdatatab.util.PrivateUtility;

import java.io.IOException;
import java.util.HashMap;

public class PrimusPhoneSdk {
	/**
	 * The ONHOLD* states mean call1 is held while call2 is in the named state, for example
	 * ONHOLDDIALING is set when a dial starts while the state is ONHOLD.
	 */
	public enum PhoneState {NOTREGISTERED, REGISTERING, NOCALL, DIALING, INCOMING, CALLING ,CALLEND, 
		ONHOLD, ONHOLDDIALING, ONHOLDCALLING, ONHOLDONHOLD};
	/**
	 * Eleven rows, matching the eleven PhoneState constants, of four flags each; nothing in this
	 * class reads the table.
	 */
	public static boolean ButtonStates[][] = { 
		{false, false, false, false},
		{false, false, false, false},
		{true, false, false, false},
		{false, false, true, false},
		{false, true, true, false},
		{true, true, true, true},
		{false, false, false, false},
		{true, true, true, false},
		{false, false, true, false},
		{true, true, true, false},
		{false, true, true, false},
	};
	/**
	 * Indexed by slot-1 for slots 1..MAX_SLOT; MAX_SLOT is static, so it is already 5 when this
	 * instance initializer runs.
	 */
	private int[] mParkState = new int[MAX_SLOT];
	private static int MAX_SLOT = 5;

	private PhoneState mPhoneState = PhoneState.NOTREGISTERED;
	
	/**
	 * Static, so shared by every instance; the service handler only gets an empty message 0 on an
	 * incoming call, while the UI handler gets Bundles.
	 */
	private static Handler seviceCbHandler = null;
	private static Handler uiCbHandler = null;
	/**
	 * A value of -1 means the slot holds no call; ids come from the CALL field of events.
	 */
	private int currentCall1 = -1;
	private String callerId1;
	private int currentCall2 = -1;
	private String callerId2;
	/**
	 * Filled from MWI events as the raw text values.
	 */
	private String newMsgs = "0";
	private String oldMsgs = "0";
	
	private long startTime = 0;
	private long deviationTime = 0;
	
	private Vibrator mVibrator;
	private MediaPlayer mPlayer;
	private ToneGenerator mTone;
	
	/**
	 * Slots are 1-based, so slot 5 reads index 4, and slot 0 or 6 returns 0 instead of throwing.
	 */
	public int getParkState(int slot)
	{
		if(0 < slot && slot <= MAX_SLOT){
			return mParkState[slot-1];
		}else{
			return 0;
		}
	}
	/**
	 * Out-of-range slots are ignored silently.
	 */
	public void setParkState(int slot, int status)
	{
		if(0 < slot && slot <= MAX_SLOT){
			mParkState[slot-1] = status;
		}
	}
	public PhoneState getPhoneState() {
		return mPhoneState;
	}
	/**
	 * Entering NOCALL or CALLEND clears call1 only; call2 is left untouched.
	 */
	public void setPhoneState(PhoneState phoneState) {
		if( phoneState == PhoneState.NOCALL || phoneState == PhoneState.CALLEND ){
			currentCall1 = -1;
			callerId1 = "";
		}
		mPhoneState = phoneState;
	}
	public int getCurrentCall1(){
		return currentCall1;
	}
	public int getCurrentCall2(){
		return currentCall2;
	}
	public String getCallerId1(){
		return callerId1;
	}
	public String getCallerId2(){
		return callerId2;
	}
	public String getNewMsgs(){
		return newMsgs;
	}
	public String getOldMsgs(){
		return oldMsgs;
	}
	
	public long getStartTime(){
		return startTime;
	}
	public void setStartTime(long starttime){
		this.startTime = starttime;
	}
	public long getDeviationTime(){
		return deviationTime;
	}
	public void setDeviationTime(long deviation){
		this.deviationTime = deviation;
	}
	
	/**
	 * Both the user name and the auth user come from the same preference, and the domain is empty,
	 * so host:port of the server is used as DOMAIN as well as OUTBOUND. ppStart must run before
	 * the account is added.
	 */
	public PrimusPhoneSdk(Context context) {
		
		CommPreferences sharePrefs = new CommPreferences(context);
		String userName = sharePrefs.getIppUserID();
		String authUser = sharePrefs.getIppUserID();
		String password = sharePrefs.getIppUserPass();
		String domain = "";
		String outbound = sharePrefs.getIppServerIp() + ":" + sharePrefs.getIppServerPort();
		
		PrivateUtility pUtility = new PrivateUtility(context);
		String useragent = pUtility.getUserAgent();
		
		ppStart(useragent, 5);
		ppAcountAdd(userName, authUser, password, domain, outbound);
	}
	
	private void ppStart(String useragent, int debuglevel){
		PP_start(useragent);
		// Each request is a command line, then KEY: value lines, then an empty line.
		PP_request(String.format("DEBUGLEVEL\nLEVEL: %d\n\n",debuglevel));
	}
	public void ppStop(){
		PP_stop();
		setPhoneState(PrimusPhoneSdk.PhoneState.NOTREGISTERED);
	}
	private void ppRequest(String request){
		PP_request(request);
	}
	/**
	 * Returns without adding an account when the user name is empty or both domain and outbound
	 * are empty, so no ACCOUNTADD reply arrives and registration never starts.
	 */
	private void ppAcountAdd(String userName, String authUser, String password, String domain, String outbound){

		if("".equals(userName) || ("".equals(domain) && "".equals(outbound))){
			return;
		}
		
		String strParams = "ACCOUNT: 1\n";
		
		strParams += "USERNAME: " + userName + "\n";
		if(!"".equals(authUser)){
			strParams += "AUTHUSER: " + authUser + "\n";
		}
		if(!"".equals(password)){
			strParams += "PASSWORD: " + password + "\n";
		}
		String realm = ("".equals(domain)) ? outbound : domain;
		strParams += "DOMAIN: " + realm + "\n";
		if(!"".equals(outbound)){
			strParams += "OUTBOUND: " + outbound + "\n";
		}
		// getExpires("3600") yields "3600".
		strParams += "REGINT: " + getExpires("3600") + "\n";
		
		String srtp = "no";
		strParams += "SRTP: " + srtp + "\n";
		
		String transport = "udp";
		strParams += "TRANSPORT: " + transport + "\n";
		
		String[] keys = {"PCMU","PCMA","G722","GSM","iLBC","speex","Opus"};
		String[] vals = {"PCMU/8000","PCMA/8000","G722/8000","GSM/8000","iLBC/8000","speex/8000","opus/48000"};
		String audiocodecs = "";
		// Each codec is appended with a trailing comma, which the substring below removes, giving
		// "PCMU/8000,PCMA/8000,...,opus/48000".
		for(int i = 0; i < keys.length; i++){
			audiocodecs += vals[i] + ",";
		}
		if(audiocodecs.length() > 0){
			strParams += "AUDIOCODECS: " + audiocodecs.substring(0, audiocodecs.length()-1) + "\n";
		}
		
		// strParams already ends with a newline, so the extra newline forms the closing empty
		// line.
		PP_request(String.format("ACCOUNTADD\n%s\n", strParams));
	}
	private void ppRegister(int register)
	{
		PP_request(String.format("REGISTER\nACCOUNT: 1\nREGISTER: %d\n\n",register));
	}
	/**
	 * Answers call1, which an INCOMING event sets.
	 */
	public void ppAnswer(){
		int call = getCurrentCall1();
		PP_request(String.format("ANSWER\nCALL: %d\n\n",call));
	}
	/**
	 * Picks call1 in single-call states and call2 in the ONHOLD* states; in NOTREGISTERED,
	 * REGISTERING, NOCALL and CALLEND nothing is sent.
	 */
	public void ppHangup(){
		int call = -1;
		if(this.mPhoneState == PrimusPhoneSdk.PhoneState.CALLING
			 || this.mPhoneState == PrimusPhoneSdk.PhoneState.DIALING
			 || this.mPhoneState == PrimusPhoneSdk.PhoneState.INCOMING
			 || this.mPhoneState == PrimusPhoneSdk.PhoneState.ONHOLD){
			call = getCurrentCall1();
		}else if(this.mPhoneState == PrimusPhoneSdk.PhoneState.ONHOLDDIALING
			 || this.mPhoneState == PrimusPhoneSdk.PhoneState.ONHOLDCALLING
			 || this.mPhoneState == PrimusPhoneSdk.PhoneState.ONHOLDONHOLD){
			call = getCurrentCall2();
		}
		if(call != -1){
			PP_request(String.format("HANGUP\nCALL: %d\n\n",call));
		}
	}
	public void ppDial(String phoneNumber){
		PP_request(String.format("DIAL\nACCOUNT: 1\nTO: %s\n\n", phoneNumber));
	}

	/**
	 * Targets call1 when CALLING or ONHOLD, otherwise call2; sends HOLD 1 unless the target is
	 * already held. The state only changes when the 200 reply reaches paserCallBack.
	 */
	public void ppHold() {
		int call = (this.mPhoneState == PhoneState.CALLING || this.mPhoneState == PhoneState.ONHOLD ) ? currentCall1 : currentCall2;
		boolean isHold = this.mPhoneState == PhoneState.ONHOLD || this.mPhoneState == PhoneState.ONHOLDONHOLD;
		PP_request(String.format("HOLD\nCALL: %d\nHOLD: %d\n\n", call, !isHold?1:0));
	}
	public void ppMute(boolean isMute) {
		// Call selection matches ppHold.
		int call = (this.mPhoneState == PhoneState.CALLING || this.mPhoneState == PhoneState.ONHOLD ) ? currentCall1 : currentCall2;
		PP_request(String.format("MUTE\nCALL: %d\nMUTE: %d\n\n", call, !isMute?1:0));
	}
	public void ppTransfer() {
		PP_request(String.format("TRANSFER\nCALL1: %d\nCALL2: %d\n\n", getCurrentCall1(), getCurrentCall2()));
	}
	public void ppDtmf(String dtmf) {
		// Only CALLING uses call1; every other state, ONHOLD included, sends to call2.
		int call = (this.mPhoneState == PhoneState.CALLING) ? currentCall1 : currentCall2;
		PP_request(String.format("DTMF\nCALL: %d\nDTMF: %s\n\n", call, dtmf));
	}

	public void ppPark(int call, int slot){
		PP_request(String.format("PARK\nCALL: %d\nSLOT: %d\n\n", call, slot));
	}

	/**
	 * Only PARK subscriptions carry a SLOT line, so the slot argument is ignored for other events.
	 */
	private void ppSubscribe(String event, String expires, int slot){
		if("PARK".equals(event)){
			PP_request(String.format("SUBSCRIBE\nACCOUNT: 1\nEXPIRES: %s\nEVENT: %s\nSLOT: %d\n\n", expires, event, slot));
		}else{
			PP_request(String.format("SUBSCRIBE\nACCOUNT: 1\nEXPIRES: %s\nEVENT: %s\n\n", expires, event));
		}
	}

	/**
	 * A ringtone loops only in normal ringer mode, and vibration runs in normal or vibrate mode; a
	 * missing AudioManager counts as silent. stopPlayer first releases any earlier player, and a
	 * failed prepare releases the new one.
	 */
	@SuppressLint("NewApi")
	public void startIncoming(Context appContext) {
		AudioManager am = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = am != null ? am.getRingerMode() : AudioManager.RINGER_MODE_SILENT;

        if(ringerMode  == AudioManager.RINGER_MODE_NORMAL ){
	        Uri u = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
	        if (u != null) {
				stopPlayer();
				mPlayer = new MediaPlayer();
				try {
					mPlayer.setDataSource(appContext, u);
					mPlayer.prepare();
					mPlayer.setLooping(true);
					mPlayer.start();
				} catch (IOException e) {
					mPlayer.release();
					mPlayer = null;
				}
			}
        }
        if(ringerMode != AudioManager.RINGER_MODE_SILENT){
			mVibrator = (Vibrator)appContext.getSystemService(Context.VIBRATOR_SERVICE);
			if(mVibrator != null){
				// hasVibrator exists from API 11, so older devices vibrate without the check.
				if(Build.VERSION.SDK_INT < 11 || mVibrator.hasVibrator()){
					// Pattern is wait 0 ms, vibrate 200 ms, pause 500 ms; repeat index 0 loops it
					// until cancel.
					long[] pattern = {0, 200, 500};
					mVibrator.vibrate(pattern, 0);
				}
			}
        }
	}

	/**
	 * Each resource may be null; fields are nulled after release, so a second call does nothing.
	 */
	public void stopPlayer() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		if (mVibrator != null) {
			mVibrator.cancel();
			mVibrator = null;
		}
		if(mTone != null){
			mTone.release();
			mTone = null;
		}
	}

	public static void setSeviceCbHandler(Handler seviceCbHandler) {
		PrimusPhoneSdk.seviceCbHandler = seviceCbHandler;
	}
	public static Handler getSeviceCbHandler() {
		return seviceCbHandler;
	}
	public static void setUiCbHandler(Handler uiCbHandler) {
		PrimusPhoneSdk.uiCbHandler = uiCbHandler;
	}
	public static Handler getUiCbHandler() {
		return uiCbHandler;
	}
	
	/**
	 * The native library must be loaded before any of the native methods below is called.
	 */
	static
	{
		System.loadLibrary("KeepDataPhoneSDK");
	}

	private native int PP_start(String useragent);

	private native int PP_request(String params);

	private native int PP_stop();

	// Invoked from native code with each event message
	private int PP_callback(String message){
		paserCallBack(message);
		return 0;
	}
	
	/**
	 * Message format is a first line holding a status code or event name, then KEY: value lines
	 * split at the first colon with only the value trimmed. For example "200\nREQUEST: DIAL\nCALL:
	 * 3" gives status "200", request "DIAL" and call 3, so paserDial runs. The checks run in
	 * order: ACCOUNTADD by request, then the REGISTER, INCOMING, PARK and MWI events, which return
	 * early.
	 */
	private void paserCallBack(String strMsg){
		Log.e("PrimusPhoneSdk", strMsg);
		
		String[] slMsg = strMsg.split("\n");
		if(slMsg.length < 0){
			return;
		}
		
		String status_code = slMsg[0];
		String request = "";
		HashMap<String, String> params = new HashMap<String, String>();
		
		for(int i = 1; i < slMsg.length; i++){
			String key_value[] = slMsg[i].split(":",2);
			if(key_value.length > 0){
				String key = key_value[0];
				String value = (key_value.length == 1) ? "" : key_value[1].trim();
				params.put(key, value);
			}
		}
		if(params.containsKey("REQUEST")){
			request = params.get("REQUEST");
		}
		int call = -1;
		// A missing CALL leaves -1; a non-numeric value makes parseInt throw
		// NumberFormatException.
		if(params.containsKey("CALL")){
			call = Integer.parseInt(params.get("CALL"));
		}
		
		if("ACCOUNTADD".equals(request)){
			paserAccountAdd(status_code);
			return;
		}
		if("REGISTER".equals(status_code)){
			paserRegister(params.get("STATUS"));
			return;
		}
		if("INCOMING".equals(status_code)){
			// Overwrites call1 with the new incoming call.
			currentCall1 = call;
			callerId1 = params.get("CALLERID");
			setPhoneState(PrimusPhoneSdk.PhoneState.INCOMING);
			if(seviceCbHandler != null){
				seviceCbHandler.sendEmptyMessage(0);
			}
			return;
		}
		if("PARK".equals(status_code)){
			// SLOT and STATE must be present and numeric, or parseInt throws.
			int slot = Integer.parseInt(params.get("SLOT"));
			int state = Integer.parseInt(params.get("STATE"));
			setParkState(slot, state);
			if(uiCbHandler != null){
				Message msg = Message.obtain();
				Bundle cbData = new Bundle();
				// Park updates send their own UI message with PARK_SLOT and return, so they skip
				// the generic one below.
				cbData.putString("REQUEST", request);
				cbData.putString("STATUS_CODE", status_code);
				cbData.putInt("PARK_SLOT", slot);
				msg.setData(cbData);	
				uiCbHandler.sendMessage(msg);
			}
			return;
		}
		if("MWI".equals(status_code)){
			newMsgs = params.get("NEWMSGS");
			oldMsgs = params.get("OLDMSGS");
			return;
		}
		
		// DIAL is matched by request and HANGUP by event name; a HOLD 200 reply toggles between
		// the held and active form of the current state.
		if("DIAL".equals(request)){
			paserDial(status_code, call);
		}else if("HANGUP".equals(status_code)){
			paserHangUp(status_code, call);
		}else if("HOLD".equals(request) && "200".equals(status_code)){
			if(this.mPhoneState == PhoneState.CALLING){
				setPhoneState(PhoneState.ONHOLD);
			}else if(this.mPhoneState == PhoneState.ONHOLDCALLING){
				setPhoneState(PhoneState.ONHOLDONHOLD);
			}else if(this.mPhoneState == PhoneState.ONHOLD){
				setPhoneState(PhoneState.CALLING);
			}else if(this.mPhoneState == PhoneState.ONHOLDONHOLD){
				setPhoneState(PhoneState.ONHOLDCALLING);
			}
		}
		
		// Every event not returned above, unrecognised ones included, reaches the UI with its
		// request and status code.
		if(uiCbHandler != null){
			Message msg = Message.obtain();
			Bundle cbData = new Bundle();
			cbData.putString("REQUEST", request);
			cbData.putString("STATUS_CODE", status_code);
			msg.setData(cbData);	
			uiCbHandler.sendMessage(msg);
		}
	}
	
	/**
	 * "3600" gives 3600, "60" is raised to 180, and text that is not a number keeps the default
	 * 360.
	 */
	private String getExpires(String regint){
		int expires = 360;
		try{
			expires = Integer.parseInt(regint);
			if ( expires< 180) expires = 180;
		} catch (NumberFormatException e){
		}
		return Integer.toString(expires);
	}
	
	/**
	 * On 200 it registers, then subscribes PARK for slots 1 to 5 and MWI; any other reply stops
	 * the library and resets the state to NOTREGISTERED.
	 */
	private void paserAccountAdd(String status_code){

		if("200".equals(status_code)){
			ppRegister(1);
			String expires = getExpires("3600");
			for(int i = 1; i <= MAX_SLOT; i++){
				ppSubscribe("PARK", expires, i);
			}
			ppSubscribe("MWI", expires, -1);
		}else{
			ppStop();
		}
	}
	
	/**
	 * START means registering, FAIL or TIMEOUT stops the library, and any other status counts as
	 * registered and idle.
	 */
	private void paserRegister(String status_code){
 
		if(status_code.equals("START")){
			setPhoneState(PrimusPhoneSdk.PhoneState.REGISTERING);
		}else if(status_code.equals("FAIL") || status_code.equals("TIMEOUT")){
			ppStop();
		}else{
			setPhoneState(PrimusPhoneSdk.PhoneState.NOCALL);
		}
	}
	
	private void paserDial(String status_code, int call) {
		// 100 assigns the new call id to call2 when call1 is held, else to call1.
		if(status_code.equals("100")){
			if(this.mPhoneState == PhoneState.ONHOLD){
				setPhoneState(PhoneState.ONHOLDDIALING);
				currentCall2 = call;
			}else{
				setPhoneState(PhoneState.DIALING);
				currentCall1 = call;
			}
		}else if(status_code.equals("180")){
			// Local ringback tone on 180 at volume 100 of the ring stream; 183 and 200 stop it.
			mTone = new ToneGenerator(AudioManager.STREAM_RING, 100);
			mTone.startTone(ToneGenerator.TONE_SUP_RINGTONE);
		}else if(status_code.equals("183")){
			stopPlayer();
		}else if(status_code.equals("200")){
			stopPlayer();
			if(this.mPhoneState == PhoneState.ONHOLDDIALING){
				setPhoneState(PhoneState.ONHOLDCALLING);
			}else{
				setPhoneState(PhoneState.CALLING);
			}
		}else if(status_code.equals("404") || status_code.equals("486")){
			// 404 plays the congestion tone and 486 the busy tone; if the failed dial was a second
			// call, the state drops back to ONHOLD with call1 still held and no tone.
			boolean nofound = status_code.equals("404");
			stopPlayer();
			if(this.mPhoneState == PhoneState.ONHOLDDIALING){
				setPhoneState(PhoneState.ONHOLD);
				currentCall2 = -1;
				callerId2 = "";
			}else{
				setPhoneState(PhoneState.CALLEND);
				currentCall1 = -1;
				callerId1 = "";
				mTone = new ToneGenerator(AudioManager.STREAM_RING, 100);
				mTone.startTone(nofound ? ToneGenerator.TONE_SUP_CONGESTION : ToneGenerator.TONE_SUP_BUSY);
			}
		}
	}
	
	/**
	 * Single-call states end with CALLEND, which clears call1, and a congestion tone. In two-call
	 * states, ending call2 returns to ONHOLD; ending call1 moves call2 into slot 1 and maps the
	 * state to its single-call form, for example ONHOLDCALLING becomes CALLING. Slot 2 is cleared
	 * either way.
	 */
	private void paserHangUp(String status_code, int call) {
		if( this.mPhoneState == PrimusPhoneSdk.PhoneState.DIALING 
			|| this.mPhoneState == PrimusPhoneSdk.PhoneState.INCOMING 
			|| this.mPhoneState == PrimusPhoneSdk.PhoneState.CALLING 
			|| this.mPhoneState == PrimusPhoneSdk.PhoneState.ONHOLD ){

			stopPlayer();
			setPhoneState(PrimusPhoneSdk.PhoneState.CALLEND);
			
			mTone = new ToneGenerator(AudioManager.STREAM_RING, 100);
			mTone.startTone(ToneGenerator.TONE_SUP_CONGESTION);

		}else{
			if(call == currentCall2){
				stopPlayer();
				setPhoneState(PrimusPhoneSdk.PhoneState.ONHOLD);
			}else{
				currentCall1 = currentCall2;
				callerId1 = callerId2;
				if(this.mPhoneState == PhoneState.ONHOLDDIALING){
					setPhoneState(PhoneState.DIALING);
				}else if(this.mPhoneState == PhoneState.ONHOLDCALLING){
					setPhoneState(PhoneState.CALLING);
				}else if(this.mPhoneState == PhoneState.ONHOLDONHOLD){
					setPhoneState(PhoneState.ONHOLD);
				}
			}

			currentCall2 = -1;
			callerId2 = "";
			
		}
		
	}
}
