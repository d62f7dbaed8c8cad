/*
 * Keeps a static list of Sensor views and routes device events to the ones whose device uid and
 * channel chid match. showEventOnSensorFragmentAndWriteEventToLogger is the entry point: it passes
 * each matching sensor to hadleSensorEvent. That method switches on the event code to update the
 * sensor's stored channel values and view, write a log entry through the sensor, and send local
 * broadcasts that fragments listen for. Codes it has no case for, other than 44xx, go on to
 * handleEventWithUpdateSensor. The change methods update curtain, dimmer and siren views directly,
 * and gLastStatus plus the curtain timer fields carry state between StatusUpdate events.
 */
package com.ralmevex.me.define;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.sensor.DoorLockSensorFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

/**
 * addObserver(Sensor) and removeObserver(Sensor) take a Sensor, so they overload rather than
 * override Observable's methods, and they fill the static list below instead of the inherited one.
 */
public class SensorObservable extends Observable {
	/**
	 * Static, so every instance reads and writes the same sensors. The loops over it never stop at
	 * the first match, so each registered Sensor with the same uid and chid pair is updated.
	 */
	public static List<Sensor> observers = new ArrayList<Sensor>();
	private Context ctx;

	private CallbackListener listener;
	/**
	 * One field shared by all sensors: StatusUpdate stores the sensor's old basicvalue here before
	 * overwriting it, and the branches that follow compare old against new through it.
	 */
	public int gLastStatus = 0;
	public static SensorObservable sSensorObservable;
	/**
	 * A one-second timer with empty callbacks that this class never starts; it gives the curtain
	 * branch a non-null timer to cancel before the first real one replaces it.
	 */
	private CountDownTimer getSwitchTimer = new CountDownTimer(1000, 1000) {

		@Override
		public void onTick(long millisUntilFinished) {
		}

		@Override
		public void onFinish() {

		}
	};
	/**
	 * Guards scheduling of a curtain switch query; the change branch later in the same
	 * StatusUpdate clears it when the value differs from gLastStatus.
	 */
	private boolean gGetSwitchFlag = false;
	/** The curtain whose switch query getSwitchTimer holds. */
	private int gSwitchTimerUid;

	/**
	 * The stored context is used for string lookups, view updates and LocalBroadcastManager in
	 * every method that does not take its own context.
	 */
	public SensorObservable(Context ctx) {
		super();
		this.ctx = ctx;
	}

	/**
	 * Duplicates are not checked, so a Sensor added twice is updated twice per event.
	 */
	public void addObserver(Sensor o) {
		observers.add(o);

	}

	/**
	 * List.remove(Object) drops only the first entry equal to o.
	 */
	public void removeObserver(Sensor o) {
		observers.remove(o);
	}

	/**
	 * Clamps only the upper end: a value of 255 becomes 100 before it is stored and broadcast,
	 * while negative values pass through unchanged. The clamp rewrites the parameter, so later
	 * matches in the loop get the same clamped value. Each matching sensor sends its own
	 * "curtain_event" broadcast.
	 */
	public void changeCurrtainerValue(int uid, int chid, int value) {
		for (int i = 0; i < observers.size(); i++) {
			Sensor sr = observers.get(i);
			if (uid == sr.getDevice().uid && (chid == sr.getChannel().chid)) {
				if (value > 100) {
					value = 100;
				}
				sr.channel.basicvalue = value;
				sr.setCurtainView(ctx);

				Intent evenIntent = new Intent("curtain_event");
				evenIntent.putExtra("value", value);
				LocalBroadcastManager.getInstance(ctx)
						.sendBroadcast(evenIntent);

			}
		}
	}

	/**
	 * Unlike the curtain and siren methods, value is not written to the channel here; only the
	 * view is refreshed.
	 */
	public void changeDimmerValue(int uid, int chid, int value) {

		for (int i = 0; i < observers.size(); i++) {
			Sensor sr = observers.get(i);
			if (uid == sr.getDevice().uid && (chid == sr.getChannel().chid)) {
				sr.setDimmerView(ctx);
			}
		}

	}

	/**
	 * Stores the value before refreshing, so setSirenView sees the new basicvalue.
	 */
	public void changeSirenValue(int uid, int chid, int value) {

		for (int i = 0; i < observers.size(); i++) {
			Sensor sr = observers.get(i);
			if (uid == sr.getDevice().uid && (chid == sr.getChannel().chid)) {
				sr.channel.basicvalue = value;
				sr.setSirenView(ctx);
			}
		}
	}

	/**
	 * The ctx parameter shadows the field; hadleSensorEvent uses the field instead.
	 */
	public void showEventOnSensorFragmentAndWriteEventToLogger(Context ctx,
			Event event, final int currentSeq) {
		int eventUID = event.getUid();
		int eventChid = event.getChid();
		for (int i = 0; i < observers.size(); i++) {
			Sensor sr = observers.get(i);

			// && binds tighter than ||, so a sensor matches on uid and chid together, or, for
			// TamperTrigger, on uid alone. That way a tamper event reaches every channel of the
			// device.
			if ((eventUID == sr.getDevice().uid)
					&& (eventChid == sr.getChannel().chid)
					|| (event.getCode() == Event.TamperTrigger)
					&& (eventUID == sr.getDevice().uid)) {

				hadleSensorEvent(sr, event);
			}

			// The battery checks are separate ifs matched by uid only, so each channel of the
			// device logs the entry. The icon changes only when MainActivity.gFirstGetEvent is
			// false, but the log entry is written either way.
			if ((event.getCode() == Event.LowBattery) && (eventUID == sr.getDevice().uid)) {
				if (!MainActivity.gFirstGetEvent) {
					sr.sensorView.lowbat.setVisibility(View.VISIBLE);
				}
				sr.recievieEventAndRecodToLogger(event, "Low Battery");

			}
			if ((event.getCode() == Event.BatteryChange) && (eventUID == sr.getDevice().uid)) {
				if (!MainActivity.gFirstGetEvent) {
					sr.sensorView.lowbat.setVisibility(View.INVISIBLE);
				}

				sr.recievieEventAndRecodToLogger(event, "Battery Change");

			}

		}
	}

	/**
	 * sr is the registered view to update, and event.getSensor() carries the values the device
	 * reported. change ends with a space so appended text reads as a phrase, and text is computed
	 * from the event's sensor before the switch.
	 */
	public void hadleSensorEvent(Sensor sr, Event event) {

		String sensorValue;
		String change = ctx.getString(R.string.event_change_to) + " ";
		String trigger = ctx.getString(R.string.macro_status_trigger);
		String text = Sensor.getValue(event.getSensor());
		Intent evenIntent = new Intent("Event");
		switch (event.getCode()) {

		// Arm and disarm only ask NetworkManager for an alarm update; no per-sensor view change or
		// log entry.
		case Event.SystemDisarm:
			NetworkManager.getAlarmUpdate(ctx);

			break;
		case Event.SystemArm:

			NetworkManager.getAlarmUpdate(ctx);

			break;
		// These codes change nothing here; only the broadcast after the switch is sent.
		case Event.FoundOneDevice:
		case Event.IncludedIntoNetwork:
		case Event.RemovedFromNetwork:
		case Event.SystemPartialArm1:
		case Event.SystemPartialArm2:
		case Event.SystemPartialArm3:
		case Event.SystemPartialArm4:
		case Event.SystemPartialArm5:
		case Event.SystemReset:

			break;

		case Event.TamperTrigger:
			sensorValue = ctx.getString(R.string.event_tampered);
			sr.getEvent(ctx, event, sensorValue, Color.parseColor("#EE2C2C"));
			sr.recievieEventAndRecodToLogger(event, sensorValue);
			break;

		// Keeps the view's current status text as the event text and logs with the event's sensor
		// attached.
		case 4119:

			sr.getEvent(
					ctx,
					event,
					sr.sensorView.status.getText().toString(),
					-1);
			sr.recievieEventAndRecodToLogger(event,
					ctx.getString(R.string.macro_status_trigger_off),
					event.getSensor());
			break;
		case Event.PIRTrigger:

			sr.getEvent(ctx, event, trigger, ctx.getResources().getColor(
					R.color.red_alert));
			sr.recievieEventAndRecodToLogger(event, trigger);
			break;
		// Copies basicvalue first so the sensor's own state matches the report, then shows and
		// logs text, which was taken from the event's sensor.
		case Event.SmokeTrigger:

			sr.channel.basicvalue = event.getSensor().channel.basicvalue;
			sr.sensorView.status.setText(text);
			sr.getEvent(ctx, event, text,
					Color.parseColor("#EE2C2C"));
			sr.recievieEventAndRecodToLogger(event, change + text, event
					.getSensor());
			break;
		// Open stores 255 and close stores 0 as basicvalue, so other code can read the door state
		// from the channel.
		case Event.DoorWindowOpen:

			sensorValue = ctx.getString(R.string.macro_status_open);
			sr.channel.basicvalue = 255;
			sr.getEvent(ctx, event, sensorValue, Color.parseColor("#EE2C2C"));
			sr.recievieEventAndRecodToLogger(event, change + sensorValue);
			break;
		case Event.DoorWindowClose:
			sensorValue = ctx.getString(R.string.macro_status_close);
			sr.channel.basicvalue = 0;
			sr.getEvent(ctx, event, sensorValue, Color.parseColor("#1874CD"));
			sr.recievieEventAndRecodToLogger(event, change + sensorValue);
			break;
		// Keeps the existing status text on screen while the log records the trigger string.
		case Event.COTrigger:
			sr.getEvent(
					ctx,
					event,
					sr.sensorView.status.getText().toString(),
					Color.parseColor("#EE2C2C"));
			sr.recievieEventAndRecodToLogger(event, change + trigger);

			break;
		case Event.CO2Trigger:
			sr.getEvent(
					ctx,
					event,
					sr.sensorView.status.getText().toString(),
					Color.parseColor("#EE2C2C"));
			sr.recievieEventAndRecodToLogger(event, "CO2 Alarm");

			break;
		// Same steps as SmokeTrigger, except the displayed value is recomputed from the event's
		// sensor rather than reusing text.
		case Event.FloodTrigger:
			sr.channel.basicvalue = event.getSensor().channel.basicvalue;
			sr.sensorView.status.setText(Sensor.getValue(event.getSensor()));
			sr.getEvent(ctx, event,
					Sensor.getValue(event.getSensor()),
					Color.parseColor("#EE2C2C"));
			sr.recievieEventAndRecodToLogger(event, change + text, event
					.getSensor());

			break;
		case Event.GlassBreak:
			sr.channel.basicvalue = event.getSensor().channel.basicvalue;
			sr.getEvent(
					ctx,
					event,
					sr.sensorView.status.getText().toString(),
					Color.parseColor("#EE2C2C"));
			sr.recievieEventAndRecodToLogger(event, change + trigger);

			break;
		
		case Event.PanicTrigger:
			sr.channel.basicvalue = event.getSensor().channel.basicvalue;
			sr.getEvent(
					ctx,
					event,
					sr.sensorView.status.getText().toString(),
					Color.parseColor("#EE2C2C"));
			// Logs the sensorvalue carried by the event; this path does not copy it onto sr.
			sr.recievieEventAndRecodToLogger(event,
					change + event.getSensor().channel.sensorvalue + " "
							+ Sensor.getUnit(sr));

			break;
		// Only basicvalue is copied, yet the log reads Sensor.getValue(sr), so it shows sr's own
		// channel as it stands after that copy.
		case Event.SonicTrigger:
			sr.channel.basicvalue = event.getSensor().channel.basicvalue;
			sr.getEvent(
					ctx,
					event,
					sr.sensorView.status.getText().toString(),
					Color.parseColor("#EE2C2C"));
			sr.recievieEventAndRecodToLogger(event, change
					+ Sensor.getValue(sr) + " " + Sensor.getUnit(sr));

			break;
		default:
			// 44xx codes are remote control buttons
			if((event.getCode()/100)==44){
				// For example, code 4403 gives 4403/100 = 44, so it is handled here and the button
				// number appended is 4403 % 4400 = 3.
				String codeString = ctx.getString(R.string.sensor_remote_button)+(event.getCode()%4400);
				sr.recievieEventAndRecodToLogger(event, codeString);
				sr.getEvent(
						ctx,
						event,
						codeString,
						Color.parseColor("#1874CD"));
				// Only devices whose code equals this literal also request an alarm update, and
				// only for Event.RemoteTrigger.
				if(sr.getDevice().code.equals("01010826")){
					if(event.getCode()==Event.RemoteTrigger){
						NetworkManager.getAlarmUpdate(ctx);
					}
				}
			}
			else{
				// Every other code that has no case above goes through the second switch.
				handleEventWithUpdateSensor(ctx, event, sr, change, trigger);	
			}
			break;
		}

		// Every code ends with one "Event" broadcast, including the codes with empty cases.
		evenIntent.putExtra("event_code", event.getCode());
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(evenIntent);
	}

	public void showRoomIcon(Context ctx, Sensor sensor) {
		for (int i = 0; i < observers.size(); i++) {
			// isTheSameSensor decides the match here, not the uid and chid comparison the event
			// methods use.
			if (observers.get(i).isTheSameSensor(sensor)) {
				observers.get(i).getSensorView().showRoomIcon();
			}
		}
	}

	public void hideRoomIcon(Context ctx, Sensor sensor) {
		for (int i = 0; i < observers.size(); i++) {
			if (observers.get(i).isTheSameSensor(sensor)) {
				observers.get(i).getSensorView().hideRoomIcon();
			}
		}
	}

	public interface OnSensorUpdated {
		void onUpdate(Sensor sensor);
	}

	public interface CallbackListener {
		void removedFromNetworkAndRemoveAllSensor();

		void includedIntoNetwork();
	}

	/**
	 * Each registered sensor refreshes its own name.
	 */
	public void changeAllSensorName() {

		for (int i = 0; i < observers.size(); i++) {
			Sensor sr = observers.get(i);
			sr.changeSensorName();

		}
	}

	public void setListener(CallbackListener listener) {
		this.listener = listener;
	}

	private void handleEventWithUpdateSensor(Context ctx, Event event,
			Sensor sr, String change, String trigger) {
		// sensorvalue is copied for every code, including codes with no case, before the switch,
		// so the view calls below already see the reported value on sr. basicvalue is copied only
		// by StatusUpdate.
		Sensor sensor = event.getSensor();
		sr.channel.sensorvalue = sensor.channel.sensorvalue;
		switch (event.getCode()) {

		case Event.GPIOON:

			sr.getEvent(ctx, event, Sensor.getValue(sensor) + " "
					+ Sensor.getUnit(sensor), -1);
			sr.recievieEventAndRecodToLogger(event, change + trigger);

			break;
		case Event.GPIOOFF:

			sr.getEvent(ctx, event, Sensor.getValue(sensor) + " "
					+ Sensor.getUnit(sensor), -1);
			sr.recievieEventAndRecodToLogger(event, change + trigger);

			break;
		

		// The log uses the view's status text while the event text uses the reported value and
		// unit.
		case Event.TemperatureBelow:

			sr.getEvent(ctx, event, Sensor.getValue(sensor) + " "
					+ Sensor.getUnit(sensor), -1);
			sr.recievieEventAndRecodToLogger(event, change
					+ sr.getSensorView().getStatus());

			break;
		case Event.IlluminationOver:

			sr.getEvent(ctx, event, Sensor.getValue(sensor) + " "
					+ Sensor.getUnit(sensor), -1);
			sr.recievieEventAndRecodToLogger(event, change
					+ Sensor.getValue(sensor) + " " + Sensor.getUnit(sensor));

			break;
		case Event.IlluminationBelow:

			sr.getEvent(ctx, event, Sensor.getValue(sensor) + " "
					+ Sensor.getUnit(sensor), -1);
			sr.recievieEventAndRecodToLogger(event, change
					+ Sensor.getValue(sensor) + " " + Sensor.getUnit(sensor));

			break;
		case Event.HumidityOver:

			sr.getEvent(ctx, event, Sensor.getValue(sensor) + " "
					+ Sensor.getUnit(sensor), -1);
			sr.recievieEventAndRecodToLogger(event, change
					+ Sensor.getValue(sensor) + " " + Sensor.getUnit(sensor));

			break;
		case Event.HumidityBelow:

			sr.getEvent(ctx, event, Sensor.getValue(sensor) + " "
					+ Sensor.getUnit(sensor), -1);
			sr.recievieEventAndRecodToLogger(event, change
					+ Sensor.getValue(sensor) + " " + Sensor.getUnit(sensor));

			break;
		case Event.PowerOverload:

			sr.getEvent(ctx, event, Sensor.getValue(sensor) + " "
					+ Sensor.getUnit(sensor), -1);
			sr.recievieEventAndRecodToLogger(event, change
					+ Sensor.getValue(sensor) + " " + Sensor.getUnit(sensor));

			break;
		// The view text puts a space between value and unit; the log text has none.
		case Event.MeterChanged:

			sr.getEvent(ctx, event, Sensor.getValue(sensor) + " "
					+ Sensor.getUnit(sensor), -1);
			sr.recievieEventAndRecodToLogger(event, change
					+ Sensor.getValue(sensor) + Sensor.getUnit(sensor));

			break;
		
		// The event text here has no unit, unlike the other report cases.
		case Event.TemperatureReport:

			sr.getEvent(ctx, event, Sensor.getValue(sensor), -1);
			sr.recievieEventAndRecodToLogger(event, change
					+ sr.getSensorView().getStatus(), sensor);

			break;
		case Event.IlluminationReport:

			sr.getEvent(ctx, event, Sensor.getValue(sensor)
					+ Sensor.getUnit(sensor), -1);
			sr.recievieEventAndRecodToLogger(event, change
					+ Sensor.getValue(sensor) + Sensor.getUnit(sensor), sensor);

			break;
		case Event.HumidityReport:

			sr.getEvent(ctx, event, Sensor.getValue(sensor) + " "
					+ Sensor.getUnit(sensor), -1);
			sr.recievieEventAndRecodToLogger(event, change
					+ Sensor.getValue(sensor) + " " + Sensor.getUnit(sensor),
					sensor);

			break;
		// setCO2View runs before getEvent so the status text it reads is the freshly drawn one.
		case Event.CO2EventReport:

			sr.channel.sensorvalue = sensor.channel.sensorvalue;
			sr.setCO2View(ctx);
			sr.getEvent(ctx, event, sr.sensorView.status.getText()
					.toString(), -1);
			sr.recievieEventAndRecodToLogger(event, change
					+ Sensor.getValue(sensor) + " " + Sensor.getUnit(sensor),
					sensor);

			break;
		case Event.VOCEventReport:

			sr.channel.sensorvalue = sensor.channel.sensorvalue;
			sr.SetAirSensorView(ctx);
			sr.getEvent(ctx, event, sr.sensorView.status.getText()
					.toString(), -1);
			sr.recievieEventAndRecodToLogger(event, change
					+ Sensor.getValue(sensor) + " " + Sensor.getUnit(sensor),
					sensor);

			break;

		// Picks the Celsius or Fahrenheit view from the event's unit; any other unit leaves the
		// view as it was. This case writes no log entry.
		case Event.ThermostatTemperature:

			Intent temperatureIntent = new Intent("Event");
			temperatureIntent.putExtra("event_code", event.getCode());

			if (sensor.getChannel().sensorunit == Sensor.Celsius) {
				sr.setThermostatTemperatureStatusC(ctx);
			} else if (sensor.getChannel().sensorunit == Sensor.Fahrenheit) {
				sr.setThermostatTemperatureStatusF(ctx);

			}

			LocalBroadcastManager.getInstance(ctx)
					.sendBroadcast(temperatureIntent);
			sr.getEvent(ctx, event, sr.sensorView.status.getText()
					.toString(), -1);
			break;
		// The broadcast carries the reported sensorvalue as "value" and is sent before the view is
		// redrawn.
		case Event.ThermostatMode:
			Intent modeIntent = new Intent("Event");
			modeIntent.putExtra("event_code", event.getCode());
			modeIntent.putExtra("value", sensor.channel.sensorvalue);

			LocalBroadcastManager.getInstance(ctx)
					.sendBroadcast(modeIntent);
			sr.setThermostatModeStatus(ctx);
			sr.getEvent(ctx, event, sr.sensorView.status.getText()
					.toString(), -1);
			break;
		case Event.ThermostatFan:
			Intent fanIntent = new Intent("Event");
			fanIntent.putExtra("event_code", event.getCode());
			fanIntent.putExtra("value", sensor.channel.sensorvalue);
			LocalBroadcastManager.getInstance(ctx)
					.sendBroadcast(fanIntent);

			sr.setThermostatFanStatus(ctx);
			sr.getEvent(ctx, event, sr.sensorView.status.getText()
					.toString(), -1);
			break;
		case Event.StatusUpdate:
			// Must run before basicvalue is overwritten. For example, a curtain at 30 reporting 60
			// leaves gLastStatus at 30, so the change branches fire; a second report of 60 finds
			// them equal and logs nothing.
			gLastStatus = sr.channel.basicvalue;

			sr.channel.basicvalue = sensor.channel.basicvalue;
			sr.getEvent(ctx, event,
					Sensor.getValue(sensor) + " "
							+ Sensor.getUnit(sensor), -1);
			// Meter, Meter2 and Switch each redraw their own view style, then share one
			// "MeterSensorFragment" broadcast.
			if (sr.getChannel().functype == Sensor.Meter
					|| sr.getChannel().functype == Sensor.Meter2
					|| sr.getChannel().functype == Sensor.Switch) {
				if (sr.getChannel().functype == Sensor.Meter2) {
					sr.setMeterView(ctx);
				} else if (sr.getChannel().functype == Sensor.Meter) {
					sr.setMeterSwitchView(ctx);
				} else {
					sr.setPlugSatusView(ctx);
				}
				Intent meterIntent = new Intent("MeterSensorFragment");

				meterIntent.putExtra("basicvalue",
						sensor.channel.basicvalue);
				meterIntent.putExtra("sensorvalue",
						sensor.channel.sensorvalue);
				meterIntent.putExtra("eventcode", event.getCode());
				meterIntent.putExtra("chid",
						event.getChid());
				meterIntent.putExtra("uid",
						event.getUid());
				LocalBroadcastManager.getInstance(ctx)
						.sendBroadcast(meterIntent);
				// A sensor registered as Switch adopts a differing reported functype, redraws in
				// the new style and breaks out of the switch before any log entry. For example,
				// Switch receiving Meter becomes Meter and gets setMeterSwitchView.
				if (sr.getChannel().functype == Sensor.Switch
						&& (sr.getChannel().functype != sensor.channel.functype)) {
					sr.getChannel().functype = sensor.channel.functype;
					if (sr.getChannel().functype == Sensor.Meter) {
						sr.setMeterSwitchView(ctx);
						break;
					} else if (sr.getChannel().functype == Sensor.Meter2) {
						sr.setMeterView(ctx);
					}
					break;
				}
				// Any nonzero basicvalue counts as ON.
				String value = "OFF";
				if (sensor.channel.basicvalue != 0) {
					value = "ON";
				}

				// Only Switch writes a log entry here; Meter and Meter2 update silently on
				// StatusUpdate.
				if (sr.getChannel().functype == Sensor.Switch) {
					sr.recievieEventAndRecodToLogger(event, change + value, sensor);
				}
			} else if (sr.getChannel().functype == Sensor.Currtain) {
				// Final so the timer's onFinish can capture it after this call returns.
				final int uid = event.getUid();

				if (!MainActivity.gFirstGetEvent
						&& MainActivity.gChangeCurtain) {
					// Only while MainActivity.gFirstGetEvent is clear and
					// MainActivity.gChangeCurtain is set. Each change cancels the same curtain's
					// pending timer and starts a new one, so the switch query runs 5 s after its
					// last change.
					if (gLastStatus != sensor.channel.basicvalue&&!gGetSwitchFlag) {
						gGetSwitchFlag = true;
						if (gSwitchTimerUid == uid)
							getSwitchTimer.cancel();
						gSwitchTimerUid = uid;

						// query the switch status again once the curtain has had time to settle
						getSwitchTimer = new CountDownTimer(5000, 1000) {

							@Override
							public void onTick(long millisUntilFinished) {
							}

							@Override
							public void onFinish() {
								// Clearing gChangeCurtain stops later updates from scheduling
								// another query until something sets it again.
								NetworkManager.GetSwitchStatus(ctx, uid);
								MainActivity.gChangeCurtain = false;
							}
						}.start();

					}
				}

				// A changed curtain value is broadcast and logged with the view's status text; a
				// repeated value does neither.
				if (gLastStatus != sensor.channel.basicvalue) {
					gGetSwitchFlag = false;
					Intent evenIntent = new Intent("curtain_event");
					evenIntent.putExtra("value", sensor.channel.basicvalue);
					LocalBroadcastManager.getInstance(ctx)
							.sendBroadcast(evenIntent);
					sr.recievieEventAndRecodToLogger(event, sr
							.getSensorView().getStatus());
				}
			} else if (sr.getChannel().functype == Sensor.DoorLock) {
				// Door lock state is redrawn, logged and broadcast with the same extras as the
				// meter intent, but only when basicvalue changed.
				if (gLastStatus != sensor.channel.basicvalue) {
					sr.setDoorLock();
					sr.recievieEventAndRecodToLogger(event, sr
							.getSensorView().getStatus());
					Intent lockIntent = new Intent(
							DoorLockSensorFragment.RECEIVE_TAG);

					lockIntent.putExtra("basicvalue",
							sensor.channel.basicvalue);
					lockIntent.putExtra("sensorvalue",
							sensor.channel.sensorvalue);
					lockIntent.putExtra("eventcode", event.getCode());
					lockIntent.putExtra("chid",
							event.getChid());
					lockIntent.putExtra("uid",
							event.getUid());
					LocalBroadcastManager.getInstance(ctx)
							.sendBroadcast(lockIntent);
				}
			} else if (sr.getChannel().functype == Sensor.Dimmer) {
				// The view is refreshed in both branches; the broadcast and log entry happen only
				// on a change.
				if (gLastStatus != sensor.channel.basicvalue) {
					sr.setDimmerView(ctx);

					Intent evenIntent = new Intent("DimmerSensorFragment_event");
					evenIntent.putExtra("event_code", event.getCode());
					evenIntent.putExtra("value", sensor.channel.basicvalue);
					LocalBroadcastManager.getInstance(ctx)
							.sendBroadcast(evenIntent);

					sr.recievieEventAndRecodToLogger(event, change
							+ sr.getSensorView().getStatus());
				} else {
					sr.setDimmerView(ctx);
				}
			} else if (sr.getChannel().functype == Sensor.ValveSwitch) {

				// Valve switches log every StatusUpdate, with no comparison against gLastStatus.
				String value = "OFF";
				if (sensor.channel.basicvalue != 0) {
					value = "ON";
				}

				sr.setValveSwitchView(ctx);

				Intent meterIntent = new Intent("MeterSensorFragment");
				meterIntent.putExtra("basicvalue",
						sensor.channel.basicvalue);
				meterIntent.putExtra("sensorvalue",
						sensor.channel.sensorvalue);
				meterIntent.putExtra("eventcode", event.getCode());
				meterIntent.putExtra("chid",
						event.getChid());
				meterIntent.putExtra("uid",
						event.getUid());
				LocalBroadcastManager.getInstance(ctx)
						.sendBroadcast(meterIntent);
				sr.getEvent(ctx, event, Sensor.getValue(sensor)
						+ " " + Sensor.getUnit(sensor), -1);
				sr.recievieEventAndRecodToLogger(event, change + value,
						sensor);

			} else if (sr.getChannel().functype == Sensor.Siren) {

				String value;
				// Nonzero shows the event in red and zero in blue, with a matching log phrase.
				if (sensor.channel.basicvalue != 0) {
					value = "Alarm On";
					sr.getEvent(ctx, event,
							Sensor.getValue(sensor) + " "
									+ Sensor.getUnit(sensor),
							Color.parseColor("#EE2C2C"));
				} else {
					value = "Alarm Off";
					sr.getEvent(ctx, event,
							Sensor.getValue(sensor) + " "
									+ Sensor.getUnit(sensor),
							Color.parseColor("#1874CD"));
				}
				sr.recievieEventAndRecodToLogger(event, change + value,
						sensor);
			} else {
				// Any other functype shows and logs the reported value and unit.
				sr.getEvent(ctx, event, Sensor.getValue(sensor) + " "
						+ Sensor.getUnit(sensor), -1);
				sr.recievieEventAndRecodToLogger(event, change
						+ Sensor.getValue(sensor) + " "
						+ Sensor.getUnit(sensor), sensor);
			}
			break;
		case Event.MeterReport:
			sr.channel.sensorvalue = sensor.channel.sensorvalue;
			// A reading of 25 sets basicvalue to 255, while 19 leaves basicvalue as it was, so a
			// low reading never turns the channel off here.
			if(sensor.channel.sensorvalue>=20){
				sr.channel.basicvalue = 255;
			}
			

			if (sr.getChannel().functype == Sensor.Meter2) {
				sr.setMeterView(ctx);
			}
			if (sr.getChannel().functype == Sensor.Meter) {
				sr.setMeterSwitchView(ctx);
			}

			String sensorUnit;
			String sensorValue;
			// The kWh branch divides by 100, so 1234 shows as "12.34", and it does not call
			// getEvent. The other branch skips getEvent for curtains.
			if (event.getDataUnit() == Sensor.Kilowatt) {
				sensorUnit = "KWH";
				sensorValue = String.valueOf(event.GetKWH() / 100f);
			} else {
				sensorUnit = Sensor.getUnit(sensor);
				sensorValue = Sensor.getValue(sensor);
				if (sr.getChannel().functype != Sensor.Currtain) {
					sr.getEvent(ctx, event, sensorValue + " "
							+ sensorUnit, -1);
				}
			}

			// Sent for every MeterReport, whatever the unit or functype.
			Intent meterIntent = new Intent("MeterSensorFragment");
			meterIntent.putExtra("basicvalue", sensor.channel.basicvalue);
			meterIntent
					.putExtra("sensorvalue", sensor.channel.sensorvalue);
			meterIntent.putExtra("eventcode", event.getCode());
			meterIntent.putExtra("chid",
					event.getChid());
			meterIntent.putExtra("uid",
					event.getUid());
			LocalBroadcastManager.getInstance(ctx).sendBroadcast(
					meterIntent);

			// No space between value and unit, giving log text such as "12.34KWH".
			if (sr.getChannel().functype != Sensor.Currtain) {
				sr.recievieEventAndRecodToLogger(event, change
						+ sensorValue + sensorUnit);
			}
			break;

		case Event.GotControl:

			sr.getEvent(ctx, event, Sensor.getValue(sensor) + " "
					+ Sensor.getUnit(sensor), -1);
			sr.recievieEventAndRecodToLogger(event, change
					+ Sensor.getValue(sensor) + " " + Sensor.getUnit(sensor));

			break;

		// Unhandled codes keep only the sensorvalue copy made before the switch.
		default:
			break;
		}
	}

	/**
	 * Renames the sensor whose uid and chid are the second and third
	 * dot-separated parts of the key.
	 */
	public void ChangeSensorName(String key, String value) {
		// For example, "x.12.3" gives uid 12 and chid 3. A key with fewer than three parts throws
		// ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException,
		// before any sensor is touched.
		int keyuid = Integer.parseInt(key.split("\\.")[1]);
		int keychid = Integer.parseInt(key.split("\\.")[2]);
		for (int i = 0; i < observers.size(); i++) {

			Sensor sr = observers.get(i);
			int uid = sr.device.uid;
			int chid = sr.channel.chid;

			// Both the visible title and the stored channel name change, so later reads of
			// channel.name agree with the screen.
			if (uid == keyuid && chid == keychid) {
				sr.getSensorView().setTitle(value);
				sr.channel.name = value;

			}
		}
	}
}
