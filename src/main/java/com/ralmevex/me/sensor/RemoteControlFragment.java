/*
 * Shows a remote-control keypad for the device and channel that getSensor() returns. Each key
 * works in one of two ways. Normally it passes its RemoteKey code to
 * NetworkManager.SetRemoteControl and dims briefly through TwinklingIcon. When the static
 * learnflag is set, it passes the code with RemoteKey.LEARN_KEY to
 * NetworkManager.sendConfigToDevice, starts a pulsing animation and CountTime's 20 s status poll,
 * and records itself so ChangeBlueIcon can later show the learned look on it. The views, key
 * lists, flag and timer are static, so the static helpers act on whichever views onCreateView last
 * bound, and the six IR text views choose a port with one highlighted at a time.
 */
package com.ralmevex.me.sensor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmevex.me.define.RemoteKey;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;

import java.util.ArrayList;

/**
 * Every request in this class takes its device and channel from getSensor(), which comes from
 * BasicSensorFragment.
 */
public class RemoteControlFragment extends BasicSensorFragment
{
    /**
     * Set by the learn button and cleared after the next key press or hotkey choice, so learn mode
     * applies to exactly one key. It is static, so every instance of this fragment shares it.
     */
    public static boolean learnflag = false;
    /**
     * Starts as a 100 ms timer that does nothing, so learn's learnPollTimer.cancel() has a target
     * before CountTime has ever run. CountTime replaces it, so cancel reaches the most recently
     * started poll timer.
     */
    public static CountDownTimer learnPollTimer = new CountDownTimer(100, 100){
		@Override
		public void onTick(long millisUntilFinished) {}

		@Override
		public void onFinish() {}
	};
	
	/**
	 * Hold the image keys and text keys so the static ClearAllAnimation can reach them all. They
	 * are cleared and refilled in onCreateView, so they only hold the views of the latest
	 * inflation.
	 */
	public static ArrayList<ImageButton> gImagebuttonobject = new ArrayList<ImageButton>();
	public static ArrayList<Button> gButtonobject = new ArrayList<Button>();
	
	/**
	 * animation1 fades alpha from 0.1 up to 1.0 and animation2 fades it back down. Animation
	 * chains the two into an endless pulse. Both objects belong to the instance and are reused for
	 * whichever key is learning.
	 */
	AlphaAnimation animation1 = new AlphaAnimation(0.1f, 1.0f);
	AlphaAnimation animation2 = new AlphaAnimation(1.0f, 0.1f);
	
	/**
	 * Static so the static helpers (ChangeBlueIcon, ChangeOriginalIconImage, TwinklingIcon) can
	 * compare against and change the keys. Each field points at the view from the most recent
	 * onCreateView.
	 */
	public static ImageButton minus, power, plus, left, right, ok, rewind, play, stop, pause, fast_forward, gLearningImagebutton;
	public static Button HDMI1, HDMI2, HDMI3, HDMI4, one, two, three, four, five, six, seven, eight, nine, zero, mute, TV_VCR, learn;
	/**
	 * gLearningImagebutton and gLearningbutton record the key whose learn request was sent last.
	 * ChangeBlueIcon reads each one and sets it back to null.
	 */
	public static Button hotkey, gLearningbutton;
	/**
	 * IR port selectors. ClearAllTextView and the ir click handlers make sure at most one of them
	 * carries the blue highlight.
	 */
	public static TextView ir1, ir2, ir3, ir4, ir5, ir6;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflating with a null root means the layout's own root layout parameters are not applied
		// against container.
		View view = inflater.inflate(R.layout.fragment_remotecontrol, null);
		// container is dereferenced here, so this method needs a non-null container.
		container.setVisibility(View.VISIBLE);
		
		minus = (ImageButton)view.findViewById(R.id.minus);
		power = (ImageButton)view.findViewById(R.id.power);
		plus = (ImageButton)view.findViewById(R.id.plus);
		left = (ImageButton)view.findViewById(R.id.left);
		right = (ImageButton)view.findViewById(R.id.right);
		ok = (ImageButton)view.findViewById(R.id.ok);
		rewind = (ImageButton)view.findViewById(R.id.rewind);
		play = (ImageButton)view.findViewById(R.id.play);
		stop = (ImageButton)view.findViewById(R.id.stop);
		pause = (ImageButton)view.findViewById(R.id.pause);
		fast_forward = (ImageButton)view.findViewById(R.id.fast_forward);
		
		ir1 = (TextView)view.findViewById(R.id.ir1);
		ir2 = (TextView)view.findViewById(R.id.ir2);
		ir3 = (TextView)view.findViewById(R.id.ir3);
		ir4 = (TextView)view.findViewById(R.id.ir4);
		ir5 = (TextView)view.findViewById(R.id.ir5);
		ir6 = (TextView)view.findViewById(R.id.ir6);
		
		// Clearing first stops a second onCreateView from adding duplicate entries for old,
		// detached views. The lists hold 11 image keys and, below, 16 text keys.
		gImagebuttonobject.clear();
		gImagebuttonobject.add(minus);
		gImagebuttonobject.add(power);
		gImagebuttonobject.add(plus);
		gImagebuttonobject.add(left);
		gImagebuttonobject.add(right);
		gImagebuttonobject.add(ok);
		gImagebuttonobject.add(rewind);
		gImagebuttonobject.add(play);
		gImagebuttonobject.add(stop);
		gImagebuttonobject.add(pause);
		gImagebuttonobject.add(fast_forward);
		
		// learn and hotkey are looked up but never added to gButtonobject, so ClearAllAnimation
		// never touches them.
		learn = (Button)view.findViewById(R.id.learn);
		HDMI1 = (Button)view.findViewById(R.id.HDMI1);
		HDMI2 = (Button)view.findViewById(R.id.HDMI2);
		HDMI3 = (Button)view.findViewById(R.id.HDMI3);
		HDMI4 = (Button)view.findViewById(R.id.HDMI4);
		one = (Button)view.findViewById(R.id.one);
		two = (Button)view.findViewById(R.id.two);
		three = (Button)view.findViewById(R.id.three);
		four = (Button)view.findViewById(R.id.four);
		five = (Button)view.findViewById(R.id.five);
		six = (Button)view.findViewById(R.id.six);
		seven = (Button)view.findViewById(R.id.seven);
		eight = (Button)view.findViewById(R.id.eight);
		nine = (Button)view.findViewById(R.id.nine);
		zero = (Button)view.findViewById(R.id.zero);
		mute = (Button)view.findViewById(R.id.remote_mute);
		TV_VCR = (Button)view.findViewById(R.id.TV_VCR);
		hotkey = (Button)view.findViewById(R.id.hotkey);
		
		// Same refill as the image list. The order has no meaning because ClearAllAnimation treats
		// every entry the same way.
		gButtonobject.clear();
		gButtonobject.add(HDMI1);
		gButtonobject.add(HDMI2);
		gButtonobject.add(HDMI3);
		gButtonobject.add(HDMI4);
		gButtonobject.add(one);
		gButtonobject.add(two);
		gButtonobject.add(three);
		gButtonobject.add(four);
		gButtonobject.add(five);
		gButtonobject.add(six);
		gButtonobject.add(seven);
		gButtonobject.add(eight);
		gButtonobject.add(nine);
		gButtonobject.add(zero);
		gButtonobject.add(mute);
		gButtonobject.add(TV_VCR);
		
		//AlphaAnimation settings
		animation1.setDuration(500);//設定透明度變化的過渡時間為500(ms)
		// With 500 ms for each half, one full fade-in plus fade-out cycle of the learning pulse
		// takes 1 s.
		animation2.setDuration(500);
		
		// uid and chid are read once and captured as finals by every normal-mode handler below.
		// The learn-mode calls instead re-read the device and channel from getSensor() on each
		// press.
		final int uid = getSensor().getDevice().uid;
		final int chid = getSensor().getChannel().chid;
		
		//Set all keys of the remote panel
		NetworkManager.sendConfigToDevice( getActivity(), getSensor().getDevice(), getSensor().getChannel(),
				 chid, "Set Remote Panel", "setconfig", "38" );
		
		//Get IR port status
		NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(), 
				0,"Get IR Port","getconfig","29" );
		
		//Power key
		power.setOnTouchListener(new View.OnTouchListener(){
			// The same touch handler shape repeats for all eleven image keys; only the RemoteKey
			// code and the view change.
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The handler acts only on the first finger contact. Move and up events fall
				// through without sending anything.
				if(event.getAction() == MotionEvent.ACTION_DOWN){//按下觸發事件
					 Log.e("ice","power press");
					 // Learn branch: reset the learn button's red text, send the learn request for
					 // this key, start the pulse and the 20 s poll, then record the key for
					 // ChangeBlueIcon.
					 if(learnflag){
						 learn.setTextColor(Color.WHITE);
						 // The key's code rides in the value argument, and RemoteKey.LEARN_KEY is
						 // the config item it is set under.
						 NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),
								RemoteKey.POWER, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
						 
						 Animation(power, null);
						 // CountTime cancels any earlier poll timer, so pressing a second key in a
						 // later learn session restarts the 20 s window.
						 CountTime();
						 // Stored after the request so ChangeBlueIcon can find the learned key. A
						 // later learn press overwrites it.
						 gLearningImagebutton = power;
					 }
					 else{
						 // Normal branch: sends the key straight away and dims the icon for 100 ms
						 // as press feedback.
						 NetworkManager.SetRemoteControl( getActivity(), uid, RemoteKey.POWER, chid );
						 TwinklingIcon(power, null);
					 }
					 // Cleared in both branches. In learn mode this ends the session after this
					 // single key; in normal mode it has no effect.
					 learnflag = false;
				}
				// Returning false leaves the touch unconsumed, so the view's own pressed-state and
				// click handling still run.
				return false;//不消費事件
			}
		});
		
		//ok key
		ok.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {// 按下觸發事件
					Log.e("ice", "ok press");
					// Same flow as the power key, with RemoteKey.ENTER as the code.
					if (learnflag) {
						learn.setTextColor(Color.WHITE);
						NetworkManager.sendConfigToDevice(getActivity(),
								getSensor().getDevice(), getSensor().getChannel(),
								RemoteKey.ENTER, "Learn mode", "setconfig",
								RemoteKey.LEARN_KEY);
						Animation(ok, null);
						CountTime();
						gLearningImagebutton = ok;
					} else {
						NetworkManager.SetRemoteControl(getActivity(), uid,
								RemoteKey.ENTER, chid);
						TwinklingIcon(ok, null);
					}
					learnflag = false;
				}
				return false;
			}
		});
		
		//down key
		minus.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {// 按下觸發事件
					Log.e("ice", "down press");
					// Same flow, with RemoteKey.VOL_DOWN for the minus key.
					if (learnflag) {
						learn.setTextColor(Color.WHITE);
						NetworkManager.sendConfigToDevice(getActivity(),
								getSensor().getDevice(), getSensor().getChannel(),
								RemoteKey.VOL_DOWN, "Learn mode", "setconfig",
								RemoteKey.LEARN_KEY);
						Animation(minus, null);
						CountTime();
						gLearningImagebutton = minus;
					} else {
						NetworkManager.SetRemoteControl(getActivity(), uid,
								RemoteKey.VOL_DOWN, chid);
						TwinklingIcon(minus, null);
					}
					learnflag = false;
				}
				return false;
			}
		});
		
		//up key
		plus.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {// 按下觸發事件
					Log.e("ice", "plus press");
					// Same flow, with RemoteKey.VOL_UP for the plus key.
					if (learnflag) {
						learn.setTextColor(Color.WHITE);
						NetworkManager.sendConfigToDevice(getActivity(),
								getSensor().getDevice(), getSensor().getChannel(),
								RemoteKey.VOL_UP, "Learn mode", "setconfig",
								RemoteKey.LEARN_KEY);
						Animation(plus, null);
						CountTime();
						gLearningImagebutton = plus;
					} else {
						NetworkManager.SetRemoteControl(getActivity(), uid,
								RemoteKey.VOL_UP, chid);
						TwinklingIcon(plus, null);
					}
					learnflag = false;
				}
				return false;
			}
		});
		
		//left key
		left.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {// 按下觸發事件
					Log.e("ice", "left press");
					// Same flow, with RemoteKey.CH_DOWN for the left key.
					if (learnflag) {
						learn.setTextColor(Color.WHITE);
						NetworkManager.sendConfigToDevice(getActivity(),
								getSensor().getDevice(), getSensor().getChannel(),
								RemoteKey.CH_DOWN, "Learn mode", "setconfig",
								RemoteKey.LEARN_KEY);
						Animation(left, null);
						CountTime();
						gLearningImagebutton = left;
					} else {
						NetworkManager.SetRemoteControl(getActivity(), uid,
								RemoteKey.CH_DOWN, chid);
						TwinklingIcon(left, null);
					}
					learnflag = false;
				}
				return false;
			}
		});
		
		//right key
		right.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {// 按下觸發事件
					Log.e("ice", "right press");
					// Same flow, with RemoteKey.CH_UP for the right key.
					if (learnflag) {	
						learn.setTextColor(Color.WHITE);
						NetworkManager.sendConfigToDevice(getActivity(),
								getSensor().getDevice(), getSensor().getChannel(),
								RemoteKey.CH_UP, "Learn mode", "setconfig",
								RemoteKey.LEARN_KEY);
						Animation(right, null);
						CountTime();
						gLearningImagebutton = right;
					} else {
						NetworkManager.SetRemoteControl(getActivity(), uid,
								RemoteKey.CH_UP, chid);
						TwinklingIcon(right, null);
					}
					learnflag = false;
				}
				return false;
			}
		});
		
		//rewind key
		rewind.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {// 按下觸發事件
					Log.e("ice", "rewind press");
					// Same flow, with RemoteKey.REW for the rewind key.
					if (learnflag) {
						learn.setTextColor(Color.WHITE);
						NetworkManager.sendConfigToDevice(getActivity(),
								getSensor().getDevice(), getSensor().getChannel(),
								RemoteKey.REW, "Learn mode", "setconfig",
								RemoteKey.LEARN_KEY);
						Animation(rewind, null);
						CountTime();
						gLearningImagebutton = rewind;
					} else {
						NetworkManager.SetRemoteControl(getActivity(), uid,
								RemoteKey.REW, chid);
						TwinklingIcon(rewind, null);
					}
					learnflag = false;
				}
				return false;
			}
		});
		
		//play key
		play.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {// 按下觸發事件
					Log.e("ice", "play press");
					// Same flow, with RemoteKey.PLAY.
					if (learnflag) {
						learn.setTextColor(Color.WHITE);
						NetworkManager.sendConfigToDevice(getActivity(),
								getSensor().getDevice(), getSensor().getChannel(),
								RemoteKey.PLAY, "Learn mode", "setconfig",
								RemoteKey.LEARN_KEY);
						Animation(play, null);
						CountTime();
						gLearningImagebutton = play;
					} else {
						NetworkManager.SetRemoteControl(getActivity(), uid,
								RemoteKey.PLAY, chid);
						TwinklingIcon(play, null);
					}
					learnflag = false;
				}
				return false;
			}
		});
		
		//stop key
		stop.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {// 按下觸發事件
					Log.e("ice", "stop press");
					// Same flow, with RemoteKey.STOP.
					if (learnflag) {
						learn.setTextColor(Color.WHITE);
						NetworkManager.sendConfigToDevice(getActivity(),
								getSensor().getDevice(), getSensor().getChannel(),
								RemoteKey.STOP, "Learn mode", "setconfig",
								RemoteKey.LEARN_KEY);
						Animation(stop, null);
						CountTime();
						gLearningImagebutton = stop;
					} else {
						NetworkManager.SetRemoteControl(getActivity(), uid,
								RemoteKey.STOP, chid);
						TwinklingIcon(stop, null);
					}
					learnflag = false;
				}
				return false;
			}
		});
		
		//pause key
		pause.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {// 按下觸發事件
					Log.e("ice", "pause press");
					// Same flow, with RemoteKey.PAUSE.
					if (learnflag) {
						learn.setTextColor(Color.WHITE);
						NetworkManager.sendConfigToDevice(getActivity(),
								getSensor().getDevice(), getSensor().getChannel(),
								RemoteKey.PAUSE, "Learn mode", "setconfig",
								RemoteKey.LEARN_KEY);
						Animation(pause, null);
						CountTime();
						gLearningImagebutton = pause;
					} else {
						NetworkManager.SetRemoteControl(getActivity(), uid,
								RemoteKey.PAUSE, chid);
						TwinklingIcon(pause, null);
					}
					learnflag = false;
				}
				return false;
			}
		});
		
		//fast forward key
		fast_forward.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {// 按下觸發事件
					Log.e("ice", "fast forward press");
					// Same flow, with RemoteKey.FF for the fast-forward key.
					if (learnflag) {
						learn.setTextColor(Color.WHITE);
						NetworkManager.sendConfigToDevice(getActivity(),
								getSensor().getDevice(), getSensor().getChannel(),
								RemoteKey.FF, "Learn mode", "setconfig",
								RemoteKey.LEARN_KEY);
						Animation(fast_forward, null);
						CountTime();
						gLearningImagebutton = fast_forward;
					} else {
						NetworkManager.SetRemoteControl(getActivity(), uid,
								RemoteKey.FF, chid);
						TwinklingIcon(fast_forward, null);
					}
					learnflag = false;
				}
				return false;
			}
		});
		
		//Learn key, toggles learning mode
		learn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick( View v )
			{
				Log.e("ice","learn press");
				// Toggles learn mode. Red text marks it as on; white marks it as off.
				if(learnflag)
				{
					learn.setTextColor(Color.WHITE);
					learnflag = false;
					// Stops any poll still running. Because of the placeholder timer, this call
					// always has a timer to cancel.
					learnPollTimer.cancel();
					// Stops the pulse on every listed key, because turning learn mode off means no
					// key is waiting to be learned.
					ClearAllAnimation();
				}
				else
				{
					learn.setTextColor(Color.RED);
					// Only the flag is set here. No request is sent until a key is pressed.
					learnflag = true;
				}
			}    	
        });
		
		//HDMI1 key
		HDMI1.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick( View v )
			{
				Log.e("ice","HDMI1 press");
				 // Text keys react to a full click instead of a touch-down, and they pass
				 // themselves as the second argument, so Animation and TwinklingIcon take their
				 // Button path.
				 if(learnflag){
						learn.setTextColor(Color.WHITE);
						NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),
								RemoteKey.HDMI1, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
						
						Animation(null, HDMI1);
						CountTime();
						// Text keys record into gLearningbutton, which ChangeBlueIcon handles with
						// the drawables it is given rather than fixed resources.
						gLearningbutton = HDMI1;
					 }
					else
					{
						NetworkManager.SetRemoteControl( getActivity(), uid, RemoteKey.HDMI1, chid );
						TwinklingIcon(null, HDMI1);
					}
					// As with the image keys, any press ends learn mode.
					learnflag = false;
			}    	
        });
		
		//HDMI2 key
		HDMI2.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick( View v )
			{
				Log.e("ice","HDMI2 press");
				 // Same flow as HDMI1, with RemoteKey.HDMI2.
				 if(learnflag){
						learn.setTextColor(Color.WHITE);
						NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),
								RemoteKey.HDMI2, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
						
						Animation(null, HDMI2);
						CountTime();
						gLearningbutton = HDMI2;
					 }
					else
					{
						NetworkManager.SetRemoteControl( getActivity(), uid, RemoteKey.HDMI2, chid );
						TwinklingIcon(null, HDMI2);
					}
					learnflag = false;
			}    	
        });
		
		//HDMI3 key
		HDMI3.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick( View v )
			{
				Log.e("ice","HDMI3 press");
				 // Same flow, with RemoteKey.HDMI3.
				 if(learnflag){
						learn.setTextColor(Color.WHITE);
						NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),
								RemoteKey.HDMI3, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
						
						Animation(null, HDMI3);
						CountTime();
						gLearningbutton = HDMI3;
					 }
					else
					{
						NetworkManager.SetRemoteControl( getActivity(), uid, RemoteKey.HDMI3, chid );
						TwinklingIcon(null, HDMI3);
					}
					learnflag = false;
			}    	
        });
		
		//HDMI4 key
		HDMI4.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick( View v )
			{
				Log.e("ice","HDMI4 press");
				 // Same flow, with RemoteKey.HDMI4.
				 if(learnflag){
						learn.setTextColor(Color.WHITE);
						NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),
								RemoteKey.HDMI4, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
						
						Animation(null, HDMI4);
						CountTime();
						gLearningbutton = HDMI4;
					 }
					else
					{
						NetworkManager.SetRemoteControl( getActivity(), uid, RemoteKey.HDMI4, chid );
						TwinklingIcon(null, HDMI4);
					}
					learnflag = false;
			}    	
        });
		
		//one key
		one.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick( View v )
			{
				Log.e("ice","one press");
				 // Same flow, with RemoteKey.DIGIT_ONE.
				 if(learnflag){
						learn.setTextColor(Color.WHITE);
						NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),
								RemoteKey.DIGIT_ONE, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
						
						Animation(null, one);
						CountTime();
						gLearningbutton = one;
					 }
					else
					{
						NetworkManager.SetRemoteControl( getActivity(), uid, RemoteKey.DIGIT_ONE, chid );
						TwinklingIcon(null, one);
					}
					learnflag = false;
			}    	
        });
		
		//two key
		two.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick( View v )
			{
				Log.e("ice","two press");
				 // Same flow, with RemoteKey.DIGIT_TWO.
				 if(learnflag){
						learn.setTextColor(Color.WHITE);
						NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),
								RemoteKey.DIGIT_TWO, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
						
						Animation(null, two);
						CountTime();
						gLearningbutton = two;
					 }
					else
					{
						NetworkManager.SetRemoteControl( getActivity(), uid, RemoteKey.DIGIT_TWO, chid );
						TwinklingIcon(null, two);
					}
					learnflag = false;
			}    	
        });
		
		//three key
		three.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick( View v )
			{
				Log.e("ice","three press");
				 // Same flow, with RemoteKey.DIGIT_THREE.
				 if(learnflag){
						learn.setTextColor(Color.WHITE);
						NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),
								RemoteKey.DIGIT_THREE, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
						
						Animation(null, three);
						CountTime();
						gLearningbutton = three;
					 }
					else
					{
						NetworkManager.SetRemoteControl( getActivity(), uid, RemoteKey.DIGIT_THREE, chid );
						TwinklingIcon(null, three);
					}
					learnflag = false;
			}    	
        });
		
		//four key
		four.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick( View v )
			{
				Log.e("ice","four press");
				 // Same flow, with RemoteKey.DIGIT_FOUR.
				 if(learnflag){
						learn.setTextColor(Color.WHITE);
						NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),
								RemoteKey.DIGIT_FOUR, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
						
						Animation(null, four);
						CountTime();
						gLearningbutton = four;
					 }
					else
					{
						NetworkManager.SetRemoteControl( getActivity(), uid, RemoteKey.DIGIT_FOUR, chid );
						TwinklingIcon(null, four);
					}
					learnflag = false;
			}    	
        });
		
		//five key
		five.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick( View v )
			{
				Log.e("ice","five press");
				 // Same flow, with RemoteKey.DIGIT_FIVE.
				 if(learnflag){
						learn.setTextColor(Color.WHITE);
						NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),
								RemoteKey.DIGIT_FIVE, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
						
						Animation(null, five);
						CountTime();
						gLearningbutton = five;
					 }
					else
					{
						NetworkManager.SetRemoteControl( getActivity(), uid, RemoteKey.DIGIT_FIVE, chid );
						TwinklingIcon(null, five);
					}
					learnflag = false;
			}    	
        });
		
		//six key
		six.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick( View v )
			{
				Log.e("ice","six press");
				 // Same flow, with RemoteKey.DIGIT_SIX.
				 if(learnflag){
						learn.setTextColor(Color.WHITE);
						NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),
								RemoteKey.DIGIT_SIX, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
						
						Animation(null, six);
						CountTime();
						gLearningbutton = six;
					 }
					else
					{
						NetworkManager.SetRemoteControl( getActivity(), uid, RemoteKey.DIGIT_SIX, chid );
						TwinklingIcon(null, six);
					}
					learnflag = false;
			}    	
        });
		
		//seven key
		seven.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick( View v )
			{
				Log.e("ice","seven press");
				 // Same flow, with RemoteKey.DIGIT_SEVEN.
				 if(learnflag){
						learn.setTextColor(Color.WHITE);
						NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),
								RemoteKey.DIGIT_SEVEN, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
						
						Animation(null, seven);
						CountTime();
						gLearningbutton = seven;
					 }
					else
					{
						NetworkManager.SetRemoteControl( getActivity(), uid, RemoteKey.DIGIT_SEVEN, chid );
						TwinklingIcon(null, seven);
					}
					learnflag = false;
			}    	
        });
		
		//eight key
		eight.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick( View v )
			{
				Log.e("ice","eight press");
				 // Same flow, with RemoteKey.DIGIT_EIGHT.
				 if(learnflag){
						learn.setTextColor(Color.WHITE);
						NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),
								RemoteKey.DIGIT_EIGHT, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
						
						Animation(null, eight);
						CountTime();
						gLearningbutton = eight;
					 }
					else
					{
						NetworkManager.SetRemoteControl( getActivity(), uid, RemoteKey.DIGIT_EIGHT, chid );
						TwinklingIcon(null, eight);
					}
					learnflag = false;
			}    	
        });
		
		//nine key
		nine.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick( View v )
			{
				Log.e("ice","nine press");
				 // Same flow, with RemoteKey.DIGIT_NINE.
				 if(learnflag){
						learn.setTextColor(Color.WHITE);
						NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),
								RemoteKey.DIGIT_NINE, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
						
						Animation(null, nine);
						CountTime();
						gLearningbutton = nine;
					 }
					else
					{
						NetworkManager.SetRemoteControl( getActivity(), uid, RemoteKey.DIGIT_NINE, chid );
						TwinklingIcon(null, nine);
					}
					learnflag = false;
			}    	
        });
		
		//zero key
		zero.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick( View v )
			{
				Log.e("ice","zero press");
				 // Same flow, with RemoteKey.DIGIT_ZERO.
				 if(learnflag){
						learn.setTextColor(Color.WHITE);
						NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),
								RemoteKey.DIGIT_ZERO, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
						
						Animation(null, zero);
						CountTime();
						gLearningbutton = zero;
					 }
					else
					{
						NetworkManager.SetRemoteControl( getActivity(), uid, RemoteKey.DIGIT_ZERO, chid );
						TwinklingIcon(null, zero);
					}
					learnflag = false;
			}    	
        });
		
		//mute key
		mute.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick( View v )
			{
				Log.e("ice","mute press");
				 // Same flow, with RemoteKey.MUTE.
				 if(learnflag){
						learn.setTextColor(Color.WHITE);
						NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),
								RemoteKey.MUTE, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
						
						Animation(null, mute);
						CountTime();
						gLearningbutton = mute;
					 }
					else
					{
						NetworkManager.SetRemoteControl( getActivity(), uid, RemoteKey.MUTE, chid );
						TwinklingIcon(null, mute);
					}
					learnflag = false;
			}    	
        });
		
		//TV_VCR key
		TV_VCR.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick( View v )
			{
				Log.e("ice","TV VCR press");
				 // Same flow, with RemoteKey.TV_VCR.
				 if(learnflag){
						learn.setTextColor(Color.WHITE);
						NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),
								RemoteKey.TV_VCR, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
						
						Animation(null, TV_VCR);
						CountTime();
						gLearningbutton = TV_VCR;
					 }
					else
					{
						NetworkManager.SetRemoteControl( getActivity(), uid, RemoteKey.TV_VCR, chid );
						TwinklingIcon(null, TV_VCR);
					}
					learnflag = false;
			}    	
        });
		
		//Hotkey button
		hotkey.setOnClickListener(new Button.OnClickListener() {
			// Each label's position must match its case number in the switch below: 23 labels, for
			// cases 0 to 22. Inserting or reordering a label without changing the switch would
			// send the wrong code.
			final String[] items = new String[] { "REC", "MENU","STANDBY","PREV_CHAN","CHAP_DOWN","CHAP_UP","GUIDE","PIP","TOGGLE","INFO","SUBTITLE","HOLD",
					"EP_RD","SMT","SLEEP","BR_DOWN","BR_UP","QUIT","ARROW_LEFT","ARROW_UP","ARROW_RIGHT","MENU_OK","ARROW_DOWN"};
			@Override
			public void onClick(View v) {
				Log.e("ice", "hotkey press");
				// A new dialog is built on every hotkey tap, listing the labels. The learn state
				// is read when an item is chosen, not when the dialog opens.
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the tapped row index. For example, tapping "GUIDE", the seventh
						// label, gives 6 and sends RemoteKey.GUIDE.
						switch (which) {
						case 0:
							Log.e("ice", "rec press");
							// Hotkey learning sends the request and starts the poll but does not
							// pulse or record a key, because these codes have no key on the panel
							// for ChangeBlueIcon to recolor.
							if (learnflag) {
								learn.setTextColor(Color.WHITE);
								NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),
										RemoteKey.REC, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
								CountTime();
							} 
							else {
								NetworkManager.SetRemoteControl(getActivity(), uid, RemoteKey.REC, chid);
							}
							break;
						case 1:
							Log.e("ice", "menu press");
							if (learnflag) {
								learn.setTextColor(Color.WHITE);
								NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),
										RemoteKey.MENU, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
								CountTime();
							} 
							else {
								NetworkManager.SetRemoteControl(getActivity(), uid, RemoteKey.MENU, chid);
							}
							break;
						case 2:
							Log.e("ice", "standby press");
							if (learnflag) {
								learn.setTextColor(Color.WHITE);
								NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),
										RemoteKey.STANDBY, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
								CountTime();
							} 
							else {
								NetworkManager.SetRemoteControl(getActivity(), uid, RemoteKey.STANDBY, chid);
							}
							break;
						case 3:
							Log.e("ice", "prev chan press");
							if (learnflag) {
								learn.setTextColor(Color.WHITE);
								NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),
										RemoteKey.PREV_CHAN, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
								CountTime();
							} 
							else {
								NetworkManager.SetRemoteControl(getActivity(), uid, RemoteKey.PREV_CHAN, chid);
							}
							break;
						case 4:
							Log.e("ice", "chap down press");
							if (learnflag) {
								learn.setTextColor(Color.WHITE);
								NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),
										RemoteKey.CHAP_DOWN, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
								CountTime();
							} 
							else {
								NetworkManager.SetRemoteControl(getActivity(), uid, RemoteKey.CHAP_DOWN, chid);
							}
							break;
						case 5:
							Log.e("ice", "chap up press");
							if (learnflag) {
								learn.setTextColor(Color.WHITE);
								NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),
										RemoteKey.CHAP_UP, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
								CountTime();
							} 
							else {
								NetworkManager.SetRemoteControl(getActivity(), uid, RemoteKey.CHAP_UP, chid);
							}
							break;
						case 6:
							Log.e("ice", "guide press");
							if (learnflag) {
								learn.setTextColor(Color.WHITE);
								NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),
										RemoteKey.GUIDE, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
								CountTime();
							} 
							else {
								NetworkManager.SetRemoteControl(getActivity(), uid, RemoteKey.GUIDE, chid);
							}
							break;
						case 7:
							Log.e("ice", "PIP press");
							if (learnflag) {
								learn.setTextColor(Color.WHITE);
								NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),
										RemoteKey.PIP, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
								CountTime();
							} 
							else {
								NetworkManager.SetRemoteControl(getActivity(), uid, RemoteKey.PIP, chid);
							}
							break;
						case 8:
							Log.e("ice", "toggle press");
							if (learnflag) {
								learn.setTextColor(Color.WHITE);
								NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),
										RemoteKey.TOGGLE, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
								CountTime();
							} 
							else {
								NetworkManager.SetRemoteControl(getActivity(), uid, RemoteKey.TOGGLE, chid);
							}
							break;
						case 9:
							Log.e("ice", "info press");
							if (learnflag) {
								learn.setTextColor(Color.WHITE);
								NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),
										RemoteKey.INFO, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
								CountTime();
							} 
							else {
								NetworkManager.SetRemoteControl(getActivity(), uid, RemoteKey.INFO, chid);
							}
							break;
						case 10:
							Log.e("ice", "subtitle press");
							if (learnflag) {
								learn.setTextColor(Color.WHITE);
								NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),
										RemoteKey.SUBTITLE, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
								CountTime();
							} 
							else {
								NetworkManager.SetRemoteControl(getActivity(), uid, RemoteKey.SUBTITLE, chid);
							}
							break;
						case 11:
							Log.e("ice", "hold press");
							if (learnflag) {
								learn.setTextColor(Color.WHITE);
								NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),
										RemoteKey.HOLD, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
								CountTime();
							} 
							else {
								NetworkManager.SetRemoteControl(getActivity(), uid, RemoteKey.HOLD, chid);
							}
							break;
						case 12:
							Log.e("ice", "ep rd press");
							if (learnflag) {
								learn.setTextColor(Color.WHITE);
								NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),
										RemoteKey.EP_RD, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
								CountTime();
							} 
							else {
								NetworkManager.SetRemoteControl(getActivity(), uid, RemoteKey.EP_RD, chid);
							}
							break;
						case 13:
							Log.e("ice", "smt press");
							if (learnflag) {
								learn.setTextColor(Color.WHITE);
								NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),
										RemoteKey.SMT, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
								CountTime();
							} 
							else {
								NetworkManager.SetRemoteControl(getActivity(), uid, RemoteKey.SMT, chid);
							}
							break;
						case 14:
							Log.e("ice", "sleep press");
							if (learnflag) {
								learn.setTextColor(Color.WHITE);
								NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),
										RemoteKey.SLEEP, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
								CountTime();
							} 
							else {
								NetworkManager.SetRemoteControl(getActivity(), uid, RemoteKey.SLEEP, chid);
							}
							break;
						case 15:
							Log.e("ice", "br down press");
							if (learnflag) {
								learn.setTextColor(Color.WHITE);
								NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),
										RemoteKey.BR_DOWN, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
								CountTime();
							} 
							else {
								NetworkManager.SetRemoteControl(getActivity(), uid, RemoteKey.BR_DOWN, chid);
							}
							break;
						case 16:
							Log.e("ice", "br up press");
							if (learnflag) {
								learn.setTextColor(Color.WHITE);
								NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),
										RemoteKey.BR_UP, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
								CountTime();
							} 
							else {
								NetworkManager.SetRemoteControl(getActivity(), uid, RemoteKey.BR_UP, chid);
							}
							break;
						case 17:
							Log.e("ice", "quit press");
							if (learnflag) {
								learn.setTextColor(Color.WHITE);
								NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),
										RemoteKey.QUIT, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
								CountTime();
							} 
							else {
								NetworkManager.SetRemoteControl(getActivity(), uid, RemoteKey.QUIT, chid);
							}
							break;
						case 18:
							Log.e("ice", "arrow left press");
							if (learnflag) {
								learn.setTextColor(Color.WHITE);
								NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),
										RemoteKey.ARROW_LEFT, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
								CountTime();
							} 
							else {
								NetworkManager.SetRemoteControl(getActivity(), uid, RemoteKey.ARROW_LEFT, chid);
							}
							break;
						case 19:
							Log.e("ice", "arrow up press");
							if (learnflag) {
								learn.setTextColor(Color.WHITE);
								NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),
										RemoteKey.ARROW_UP, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
								CountTime();
							} 
							else {
								NetworkManager.SetRemoteControl(getActivity(), uid, RemoteKey.ARROW_UP, chid);
							}
							break;
						case 20:
							Log.e("ice", "arrow right press");
							if (learnflag) {
								learn.setTextColor(Color.WHITE);
								NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),
										RemoteKey.ARROW_RIGHT, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
								CountTime();
							} 
							else {
								NetworkManager.SetRemoteControl(getActivity(), uid, RemoteKey.ARROW_RIGHT, chid);
							}
							break;
						case 21:
							Log.e("ice", "menu ok press");
							if (learnflag) {
								learn.setTextColor(Color.WHITE);
								NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),
										RemoteKey.MENU_OK, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
								CountTime();
							} 
							else {
								NetworkManager.SetRemoteControl(getActivity(), uid, RemoteKey.MENU_OK, chid);
							}
							break;
						case 22:
							Log.e("ice", "arrow down press");
							if (learnflag) {
								learn.setTextColor(Color.WHITE);
								NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),
										RemoteKey.ARROW_DOWN, "Learn mode", "setconfig", RemoteKey.LEARN_KEY);
								CountTime();
							} 
							else {
								NetworkManager.SetRemoteControl(getActivity(), uid, RemoteKey.ARROW_DOWN, chid);
							}
							break;
						}
						// Runs after any chosen row. If the dialog is dismissed without a choice,
						// this listener is not called and learn mode stays on.
						learnflag = false;
					}
				});
				builder.create().show();
			}
		});
		
		//ir1 key
		ir1.setOnClickListener(new TextView.OnClickListener() {
			@Override
			public void onClick( View v )
			{
				// Resets all six to white first, so the selected port ends up as the only
				// highlighted one.
				ClearAllTextView();
				ir1.setBackgroundColor(Color.argb(255, 58, 151, 253));
				// The port number 1 to 6 goes in the value argument. The same "29" item is read
				// with getconfig and value 0 when the view is created.
				NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),
						1,"Set IR Port","setconfig","29");
			}	 	
        });
		
		//ir2 key
		ir2.setOnClickListener(new TextView.OnClickListener() {
			@Override
			public void onClick( View v )
			{
				ClearAllTextView();
				// Port 2. The highlight and request follow the same pattern for each ir view.
				ir2.setBackgroundColor(Color.argb(255, 58, 151, 253));
				NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),
						2,"Set IR Port","setconfig","29" );
			}
        });
		
		//ir3 key
		ir3.setOnClickListener(new TextView.OnClickListener() {
			@Override
			public void onClick( View v )
			{
				ClearAllTextView();
				// Port 3.
				ir3.setBackgroundColor(Color.argb(255, 58, 151, 253));
				NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),
					 	3,"Set IR Port","setconfig","29" );
			}	 	
        });
		
		//ir4 key
		ir4.setOnClickListener(new TextView.OnClickListener() {
			@Override
			public void onClick( View v )
			{
				ClearAllTextView();
				// Port 4.
				ir4.setBackgroundColor(Color.argb(255, 58, 151, 253));
				NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),
					 	4,"Set IR Port","setconfig","29" );
			}
        });
		
		//ir5 key
		ir5.setOnClickListener(new TextView.OnClickListener() {
			@Override
			public void onClick( View v )
			{
				ClearAllTextView();
				// Port 5.
				ir5.setBackgroundColor(Color.argb(255, 58, 151, 253));
				NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),
						5,"Set IR Port","setconfig","29" );
			}	 	
        });
		
		//ir6 key
		ir6.setOnClickListener(new TextView.OnClickListener() {
			@Override
			public void onClick( View v )
			{
				ClearAllTextView();
				// Port 6.
				ir6.setBackgroundColor(Color.argb(255, 58, 151, 253));
				NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),
					 	6,"Set IR Port","setconfig","29" );
			}
        });
		
		
		return view;
	}
	
	@Override
	public ImageView getClearButton()
	{
		// This fragment shows no clear control, so it returns a new invisible ImageView instead of
		// a real button.
		ImageView btnClear = new ImageView(getActivity());
		btnClear.setVisibility(View.INVISIBLE);
		return btnClear;
	}
	
	/**
	 * Starts a 20 s timer that polls the learn status and, when it ends, stops all blinking. It
	 * cancels the one before and is stored in the static learnPollTimer so that switching learn off
	 * can cancel it.
	 */
	public void CountTime()
	{
		  // Cancelling first leaves only one poll timer running and keeps learnPollTimer pointing
		  // at the live one.
		  learnPollTimer.cancel();
		  // 20000 ms total with a 1000 ms tick interval. The learn look itself is not applied
		  // here; onFinish only stops the pulse.
		  learnPollTimer = new CountDownTimer(20000,1000){
		   
		   @Override
		   public void onTick(long millisUntilFinished) {
		       // Polls when the whole-second count modulo 5 is 4, which happens near 19, 14, 9 and
		       // 4 s remaining. For example, 14,500 ms gives 14, and 14 % 5 is 4, so it polls;
		       // 13,500 ms gives 3, so it does not.
		       if((millisUntilFinished/1000)%5==4){
		    	   Log.e("ice", "set & get");
		           // Each poll does a setconfig and then a getconfig on RemoteKey.STATUS, both
		           // with value 0.
		           NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),
							0, "Learn mode", "setconfig", RemoteKey.STATUS);
		           NetworkManager.sendConfigToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(),
							0, "Learn mode", "getconfig", RemoteKey.STATUS);
		       }
		   }

		   @Override
		   public void onFinish() {
			   // After 20 s the pulse stops whether or not learning finished. It also stops on
			   // every key in the lists, not only the learning one.
			   ClearAllAnimation();
		       }
		  }.start();
	}
	
	/**
	 * setAnimation(null) detaches each key's animation. The animation1/animation2 listeners stay
	 * set, but a detached view no longer runs them. learn and hotkey are not in the lists, so they
	 * are skipped.
	 */
	public static void ClearAllAnimation()
	{
		 for(int i=0; i<gImagebuttonobject.size(); i++)
			 gImagebuttonobject.get(i).setAnimation(null);
		   
		 for(int i=0; i<gButtonobject.size(); i++)
			 gButtonobject.get(i).setAnimation(null); 
	}
	  
	/**
	 * Either argument may be null, and each non-null one is handled on its own. The callers always
	 * pass exactly one.
	 */
	public static void TwinklingIcon(final ImageButton ibutton, final Button button)
	{
		if(ibutton != null)
		{
			// Dims to 30% opacity, and the 100 ms timer below restores full opacity, giving a
			// short flash as press feedback.
			ibutton.setAlpha( (float) 0.3 );
			// A 100 ms timer with a 100 ms interval is used only for its onFinish, as a one-shot
			// delay.
			new CountDownTimer(100, 100){
				@Override
				public void onTick(long millisUntilFinished) {}
	
				@Override
				public void onFinish() {
					ibutton.setAlpha( (float) 1.0 );
				}
			}.start();
		}
		
		if(button != null)
		{
			// Same 100 ms dim-and-restore for a text key.
			button.setAlpha( (float)0.3 );
			new CountDownTimer(100, 100){
				@Override
				public void onTick(long millisUntilFinished) {}
	
				@Override
				public void onFinish() {
					button.setAlpha( (float) 1.0 );
				}
			}.start();
		}
	}
	
	/**
	 * Shows the learned look on the key recorded by the last learn press, then restores its normal
	 * look 3 s later. Image buttons use fixed drawables and ignore learnedIcon and normalIcon. Text
	 * buttons get learnedIcon now and normalIcon after 3 s. If no key is recorded, nothing changes.
	 */
	public static void ChangeBlueIcon(Drawable learnedIcon, Drawable normalIcon)
	{
		if(gLearningImagebutton != null)
		{
			// Each match shows the key's _learn drawable and schedules its normal drawable for 3 s
			// later.
			if(gLearningImagebutton == power)
			{
				power.setImageResource(R.drawable.remote_control_power_learn);
				ChangeOriginalIconImage(power, R.drawable.remote_control_power);
				// Clearing the record after a match means the remaining comparisons no longer
				// match, and the same learned key is not recolored by a second call.
				gLearningImagebutton = null;
			}
			if(gLearningImagebutton == plus)
			{
				plus.setImageResource(R.drawable.remote_control_plus_learn);
				ChangeOriginalIconImage(plus, R.drawable.remote_control_plus);
				gLearningImagebutton = null;
			}
			if(gLearningImagebutton == ok)
			{
				ok.setImageResource(R.drawable.remote_control_ok_learn);
				ChangeOriginalIconImage(ok, R.drawable.remote_control_ok);
				gLearningImagebutton = null;
			}
			if(gLearningImagebutton == minus)
			{
				minus.setImageResource(R.drawable.remote_control_minus_learn);
				ChangeOriginalIconImage(minus, R.drawable.remote_control_minus);
				gLearningImagebutton = null;
			}
			if(gLearningImagebutton == left)
			{
				left.setImageResource(R.drawable.remote_control_left_learn);
				ChangeOriginalIconImage(left, R.drawable.remote_control_left);
				gLearningImagebutton = null;
			}
			if(gLearningImagebutton == right)
			{
				right.setImageResource(R.drawable.remote_control_right_learn);
				ChangeOriginalIconImage(right, R.drawable.remote_control_right);
				gLearningImagebutton = null;
			}
			if(gLearningImagebutton == rewind)
			{
				rewind.setImageResource(R.drawable.remote_control_rewind_learn);
				ChangeOriginalIconImage(rewind, R.drawable.remote_control_rewind);
				gLearningImagebutton = null;
			}
			if(gLearningImagebutton == play)
			{
				play.setImageResource(R.drawable.remote_control_play_learn);
				ChangeOriginalIconImage(play, R.drawable.remote_control_play);
				gLearningImagebutton = null;
			}
			if(gLearningImagebutton == stop)
			{
				stop.setImageResource(R.drawable.remote_control_stop_learn);
				ChangeOriginalIconImage(stop, R.drawable.remote_control_stop);
				gLearningImagebutton = null;
			}
			if(gLearningImagebutton == pause)
			{
				pause.setImageResource(R.drawable.remote_control_pause_learn);
				ChangeOriginalIconImage(pause, R.drawable.remote_control_pause);
				gLearningImagebutton = null;
			}
			if(gLearningImagebutton == fast_forward)
			{
				fast_forward.setImageResource(R.drawable.remote_control_fast_forward_learn);
				ChangeOriginalIconImage(fast_forward, R.drawable.remote_control_fast_forward);
				gLearningImagebutton = null;
			}
		}
		
		// Image and text records are checked separately, so if both are set, both keys get the
		// learned look.
		if(gLearningbutton != null)
		{
			if(gLearningbutton == HDMI1)
			{
				// The same learnedIcon and normalIcon objects go to whichever text key matched.
				HDMI1.setBackground( learnedIcon );
				ChangeOriginalIcon(HDMI1, normalIcon);
				// The record is cleared here as well, as in the image-key branch.
				gLearningbutton = null;
			}
			if(gLearningbutton == HDMI2)
			{
				HDMI2.setBackground( learnedIcon );
				ChangeOriginalIcon(HDMI2, normalIcon);
				gLearningbutton = null;
			}
			if(gLearningbutton == HDMI3)
			{
				HDMI3.setBackground( learnedIcon );
				ChangeOriginalIcon(HDMI3, normalIcon);
				gLearningbutton = null;
			}
			if(gLearningbutton == HDMI4)
			{
				HDMI4.setBackground( learnedIcon );
				ChangeOriginalIcon(HDMI4, normalIcon);
				gLearningbutton = null;
			}
			if(gLearningbutton == one)
			{
				one.setBackground( learnedIcon );
				ChangeOriginalIcon(one, normalIcon);
				gLearningbutton = null;
			}
			if(gLearningbutton == two)
			{
				two.setBackground( learnedIcon );
				ChangeOriginalIcon(two, normalIcon);
				gLearningbutton = null;
			}
			if(gLearningbutton == three)
			{
				three.setBackground( learnedIcon );
				ChangeOriginalIcon(three, normalIcon);
				gLearningbutton = null;
			}
			if(gLearningbutton == four)
			{
				four.setBackground( learnedIcon );
				ChangeOriginalIcon(four, normalIcon);
				gLearningbutton = null;
			}
			if(gLearningbutton == five)
			{
				five.setBackground( learnedIcon );
				ChangeOriginalIcon(five, normalIcon);
				gLearningbutton = null;
			}
			if(gLearningbutton == six)
			{
				six.setBackground( learnedIcon );
				ChangeOriginalIcon(six, normalIcon);
				gLearningbutton = null;
			}
			if(gLearningbutton == seven)
			{
				seven.setBackground( learnedIcon );
				ChangeOriginalIcon(seven, normalIcon);
				gLearningbutton = null;			
			}
			if(gLearningbutton == eight)
			{
				eight.setBackground( learnedIcon );
				ChangeOriginalIcon(eight, normalIcon);
				gLearningbutton = null;
			}
			if(gLearningbutton == nine)
			{
				nine.setBackground( learnedIcon );
				ChangeOriginalIcon(nine, normalIcon);
				gLearningbutton = null;
			}
			if(gLearningbutton == zero)
			{
				zero.setBackground( learnedIcon );
				ChangeOriginalIcon(zero, normalIcon);
				gLearningbutton = null;
			}
			if(gLearningbutton == mute)
			{
				mute.setBackground( learnedIcon );
				ChangeOriginalIcon(mute, normalIcon);
				gLearningbutton = null;
			}
			if(gLearningbutton == TV_VCR)
			{
				TV_VCR.setBackground( learnedIcon );
				ChangeOriginalIcon(TV_VCR, normalIcon);
				gLearningbutton = null;
			}
		}
	}
	
	/**
	 * Restores an image key's drawable by resource id after a delay and does nothing else.
	 */
	public static void ChangeOriginalIconImage(final ImageButton ibutton, final int id)
	{
		// 3000 ms total. The 100 ms tick is unused, so only onFinish matters. If the key was
		// re-marked in the meantime, this still sets the id it was given.
		new CountDownTimer(3000, 100){
			@Override
			public void onTick(long millisUntilFinished) {}

			@Override
			public void onFinish() {
				ibutton.setImageResource(id);
			}
		}.start();
	}
	
	/**
	 * Restores a text key's background after the same 3 s delay.
	 */
	public static void ChangeOriginalIcon(final Button button, final Drawable icon)
	{
		new CountDownTimer(3000, 100){
			@Override
			public void onTick(long millisUntilFinished) {}

			@Override
			public void onFinish() {
				// Sets exactly the drawable passed in, so a null icon clears the background.
				button.setBackground( icon );
			}
		}.start();
	}

	/**
	 * Starts an endless pulse on the given key. Each animation's end starts the other on the same
	 * view, so alpha cycles 0.1 to 1.0 and back every second until ClearAllAnimation detaches it.
	 */
	public void Animation(final ImageButton ibutton, final Button button)
	{
		if(ibutton != null)
		{
		 // animation1 and animation2 are shared, so setting their listeners here replaces those
		 // from any earlier call, and the chain then follows only this key.
		 animation1.setAnimationListener(new Animation.AnimationListener()
		   {
		    @Override
		    public void onAnimationEnd(Animation animation)
		    {
		    	// A fade-in has ended, so the fade-out starts; the listener at 1512 then restarts
		    	// the fade-in.
		    	ibutton.startAnimation(animation2);
		    }
	
		    @Override
		    public void onAnimationRepeat(Animation animation)
		    {
		       
		    }
	
		    @Override
		    public void onAnimationStart(Animation animation)
		    {
		       
		    }
		   });
	
		   animation2.setAnimationListener(new Animation.AnimationListener()
		   {
		    @Override
		    public void onAnimationEnd(Animation animation)
		    {
		    	ibutton.startAnimation(animation1);
		    }
	
		    @Override
		    public void onAnimationRepeat(Animation animation)
		    {
		       
		    }
	
		    @Override
		    public void onAnimationStart(Animation animation)
		    {
		       
		    }
		   });
	
			// Starting with the fade-in means the key first appears at 10% opacity and brightens.
			ibutton.startAnimation(animation1);
		}
		
		// The Button path repeats the same wiring. If both arguments were non-null, this branch
		// would overwrite the listeners set above.
		if(button != null)
		{
			 // Rebinds the fade-in end to this text key, replacing any earlier binding.
			 animation1.setAnimationListener(new Animation.AnimationListener()
			   {
			    @Override
			    public void onAnimationEnd(Animation animation)
			    {
			    	button.startAnimation(animation2);
			    }
	
			    @Override
			    public void onAnimationRepeat(Animation animation)
			    {
			       
			    }
	
			    @Override
			    public void onAnimationStart(Animation animation)
			    {
			       
			    }
			   });
	
			   // Rebinds the fade-out end to restart the fade-in on this text key.
			   animation2.setAnimationListener(new Animation.AnimationListener()
			   {
			    @Override
			    public void onAnimationEnd(Animation animation)
			    {
			    	button.startAnimation(animation1);
			    }
	
			    @Override
			    public void onAnimationRepeat(Animation animation)
			    {
			       
			    }
	
			    @Override
			    public void onAnimationStart(Animation animation)
			    {
			       
			    }
			   });
	
				// Starts the text key's pulse the same way, beginning at 10% opacity.
				button.startAnimation(animation1);
		}
	}

	/**
	 * Resets every IR selector to white before one is highlighted, so at most one shows the
	 * highlight.
	 */
	private void ClearAllTextView()
	{
		ir1.setBackgroundColor(Color.WHITE);
		ir2.setBackgroundColor(Color.WHITE);
		ir3.setBackgroundColor(Color.WHITE);
		ir4.setBackgroundColor(Color.WHITE);
		ir5.setBackgroundColor(Color.WHITE);
		ir6.setBackgroundColor(Color.WHITE);
	}
}
