/*
 * Models one home-automation channel as a Sensor that owns a tile view, an event logger and the
 * channel, device and interface records it was built from. Each constructor funnels into the
 * five-argument one, which picks a per-type set…View method by the channel's function code. That
 * method draws the tile's icon and status text from basicvalue or sensorvalue, formatted through
 * getValue and getUnit. The static updateSensorListAndRoomDeviceInfo copies fresh readings into
 * matching sensors and redraws them through the same methods. getEvent flashes the tile and
 * animates PIR tiles, and getSensorFragment builds the detail screen for a sensor.
 */
package com.ralmevex.me.define;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.sensor.BasicSensorFragment;
import com.ralmevex.me.sensor.BlankSensorFragment;
import com.ralmevex.me.sensor.CurrtainSensorFragment;
import com.ralmevex.me.sensor.DefaultSensorFragment;
import com.ralmevex.me.sensor.DimmerSensorFragment;
import com.ralmevex.me.sensor.DoorLockSensorFragment;
import com.ralmevex.me.sensor.DoorWindowSensorFragment;
import com.ralmevex.me.sensor.IlluminationSensorFragment;
import com.ralmevex.me.sensor.MeterSensorFragment;
import com.ralmevex.me.sensor.PIRSensorFragment;
import com.ralmevex.me.sensor.RemoteControlFragment;
import com.ralmevex.me.sensor.RemoteSensorFragment;
import com.ralmevex.me.sensor.SirenSensorFragment;
import com.ralmevex.me.sensor.SmokeFragment;
import com.ralmevex.me.sensor.TemperatureSensorFragment;
import com.ralmevex.me.sensor.ThermostatFragment;

import java.io.Serializable;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * Registered with SensorObservable as an Observer for ordinary and gateway-siren sensors;
 * construction decides which instances are registered.
 */
public class Sensor implements Observer, Serializable{
	
	/**
	 * Function-type codes compared against channel.functype, mixed with unit codes compared
	 * against channel.sensorunit; the two groups reuse numbers and must only be matched against
	 * their own field.
	 */
	public static final int Unknow = 0x00;
	public static final int GatewaySiren = 0x01;
	/**
	 * Temperature and PPBV both equal 0x0B; getNameResId and the view dispatch switch on functype,
	 * while getUnit matches PPBV only against sensorunit, so the two cases never meet in one
	 * switch.
	 */
	public static final int Temperature = 0x0B;	// 11
	public static final int Percentage = 0x03;
	public static final int Lux = 0x04;
	public static final int Watt = 0x05;
	public static final int Voltage = 0x06;
	public static final int Current = 0x07;
	public static final int Power = 0x08;
	public static final int Kilowatt = 0x09;
	public static final int PPM = 0x0A;	// 10
	public static final int PPBV = 0x0B;	// 11
    /**
     * Celsius and GatewaySiren share 0x01, but Celsius is only compared to sensorunit.
     */
    public static final int Celsius = 0x01;
	public static final int Fahrenheit = 0x02;
	public static final int Illumination = 0x0C;	// 12
	public static final int DoorWindow = 0x0D;	// 13
	public static final int PIR = 0x0E;	// 14
	public static final int Humidity = 0x0F;
	public static final int GPIO = 0x10;
	public static final int Smoke = 0x11;
	public static final int CO = 0x12;
	public static final int CO2 = 0x13;
	public static final int Flood = 0x14;
	public static final int Glass = 0x15;
	public static final int Meter = 0x16;
	public static final int Switch = 0x17;
	public static final int Dimmer = 0x18;
	public static final int Siren = 0x19;
	public static final int Currtain = 0x1A;
	public static final int Remote = 0x1B;
	public static final int SmartButton = 0x1C;
	public static final int Meter2 = 0x1D;
	public static final int DoorLock = 0x1F;
	public static final int ThermostatFan = 0x20;
	public static final int ThermostatMode = 0x21;
	public static final int ThermostatTemperature = 0x22;
	public static final int RemoteControl = 0x23;
	public static final int ValveSwitch = 0x24;
	public static final int AirSensor = 0x25;
	
	/**
	 * Negative codes sit outside the byte range used by the other function types; a camera channel
	 * gets no tile view, and a gateway gets a fixed device uid.
	 */
	public static final int CameraSensor = -1;
	public static final int Gateway = -2;
	
	
	/**
	 * Static, so every constructor overwrites it, and getValue, setUnknowView and the PIR
	 * animation use whichever context was stored last.
	 */
	protected static Context ctx;
	
	/**
	 * Null for CameraSensor channels, which is why setStatus, alertBG, startAnimator and
	 * setUnknowView check it first.
	 */
	protected SensorView sensorView;
	protected Channel channel;
	protected Device device;
	protected Interface currentInterface;
	/**
	 * Created only on the ordinary-channel path, so gateway and gateway-siren sensors keep it
	 * null; its file key is "deviceUid_chid".
	 */
	protected EventLogger logger;
	protected BasicSensorFragment detailFragment;
	
	/**
	 * Builds a gateway-siren sensor from fresh Interface and Device objects and a Channel built
	 * from the GatewaySiren code.
	 */
	public Sensor(Context context){
		this(context, new Interface(), new Channel(GatewaySiren), new Device(), true);
	}
	
	/**
	 * Standalone sensor of the given function type with empty records; isNormalSensor is false, so
	 * it is not registered as an observer.
	 */
	public Sensor(Context context, int functype){
		this(context, new Interface(), new Channel(functype), new Device(), false);
	}

	public Sensor(Context context, Interface currentInterface, Channel channel, Device device){
		this(context, currentInterface, channel, device, true);
	}
	
	/**
	 * Shares the other sensor's Interface, Channel and Device objects, so edits through either
	 * sensor are seen by both.
	 */
	public Sensor(Context context, Sensor sensor, boolean isNormalSensor){
		this(context, sensor.getInterface(), sensor.getChannel(), sensor.getDevice(), isNormalSensor);
	}
	
	public Sensor(Context context, Sensor sensor){
		this(context, sensor.getInterface(), sensor.getChannel(), sensor.getDevice(), false);
	}
    
    public Sensor(Context context, Channel channel){
        this(context, null, channel, null, false);
    }
	
	/**
	 * All other constructors end here; isNormalSensor only controls observer registration on the
	 * ordinary-channel path.
	 */
	public Sensor(Context context, Interface currentInterface, Channel channel, Device device, boolean isNormalSensor){
		
		this.ctx = context;
		this.channel = channel;
		this.device = device;
		this.currentInterface = currentInterface;
		
		// Gateway tiles get a new Device with uid 0x101 and a fixed title, and are not registered
		// as observers.
		if(channel.functype == Gateway){
			this.device = new Device();
			this.device.uid = 0x101;
			sensorView = new SensorView(context);
			setGateWayView(context);
		}else if(channel.functype == GatewaySiren){
			this.device = new Device();
			this.device.uid = 0x01;
			sensorView = new SensorView(context);
			setGatewaySirenView(context);
			SensorObservable.sSensorObservable.addObserver(this);
		}else{		
			
			ctx = context;
			this.channel = channel;
			this.device = device;
			this.currentInterface = currentInterface;
			
			
			// Camera channels keep sensorView null and reach setUnknowView through the default
			// case, which returns early on the null view.
			if(channel.functype != CameraSensor)
				sensorView = new SensorView(context);
			// Example: device uid 7 and channel id 2 give a logger keyed "7_2".
			logger = new EventLogger(ctx, device.uid+"_"+this.channel.chid);
			switch (channel.functype) {
			case Temperature:
				setTemperatureView(context);
				break;
			case Illumination:
				setIlluminationView(context);
				break;
			case DoorWindow:
				setDoorStatusView(context);
			    break;
			case PIR:
				setPIRView(context);
				break;
			case Humidity:
				setHumidityView(context);
				break;
			case GPIO:
				setGPIOView(context);
				break;
			case Smoke:
				setSmokeView(context);
				break;
			case CO:
				setCOView(context);
				break;
			case CO2:
				setCO2View(context);
				break;
			case Flood:
				setFloodView(context);
				break;
			case Glass:
				setGlassView(context);
				break;
			case Switch:
				setSwitchView(context);
				break;
            case Meter:
                setMeterSwitchView(context);
                break;
            case Meter2:
                setMeterView(context);
                break;
			case Dimmer:
				setDimmerView(context);
				break;
			case Siren:
				setSirenView(context);
				break;
			case Remote:
				setRemoteView(context);
				break;
			case SmartButton:
				setSmartButton(context);
				break;
			case RemoteControl:
				setRemoteControlView(context);
				break;
			case Currtain:
				setCurtainView(context);
                break;
				
			case ThermostatFan:
				setThermostatFanStatus(context);
				break;
			case ThermostatMode:
				setThermostatModeStatus(context);
				break;
			// A thermostat setpoint is read in tenths of a degree, either Fahrenheit or Celsius,
			// and both variants display both scales.
			case ThermostatTemperature:
				if(channel.sensorunit == Fahrenheit)
				   setThermostatTemperatureStatusF(context);
				else
				   setThermostatTemperatureStatusC(context);
				break;
			case ValveSwitch:
				setValveSwitchView(context);
				break;
			case DoorLock:
				setDoorLock();
				break;
			case AirSensor:
				SetAirSensorView(context);
			    break;
					
			default:
				setUnknowView();
				break;
			}
			// A battery value of exactly 238 shows the low-battery icon; any other value leaves it
			// hidden from initView.
			if(device.battery == 238){
				sensorView.lowbat.setVisibility(View.VISIBLE);
			}
			
			// Runs after the per-type view method, so the resource name or a name from
			// MainActivity.targetNames replaces titles those methods set.
			changeSensorName();
			
			if(isNormalSensor)
				SensorObservable.sSensorObservable.addObserver(this);
		}
	}

	
	/**
	 * Text is the raw sensorvalue plus a unit picked only by sensorunit, e.g. 150 with PPBV gives
	 * "150ppbv".
	 */
	public void SetAirSensorView(Context context) {
		
		sensorView.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.sensor_air));
		sensorView.status.setText(getChannel().sensorvalue + getUnit(this));
	
		
	}


	/**
	 * Only 0xff counts as open; every other basicvalue keeps the off icon and "OFF".
	 */
	public void setValveSwitchView(Context context) {
		String value = "OFF";
		sensorView.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.valveswitch_off));
		if(channel.basicvalue == 0xff){
			sensorView.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.valveswitch_on));
			value = "ON";
		}
		
		sensorView.status.setText(value);
	}


	private void setGateWayView(Context context) {
		sensorView.setTitle("Gateway");
		sensorView.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.gateway));
		sensorView.status.setVisibility(View.INVISIBLE);
	}


	/**
	 * Shows the trigger string only for basicvalue 0xff, the close string otherwise.
	 */
	private void setGlassView(Context context) {
		sensorView.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_glassbreak));
		int status_id = channel.basicvalue == 0xff ? R.string.macro_status_trigger: R.string.macro_status_close;
		sensorView.status.setText(status_id);
	}


	private void setCOView(Context context) {
		sensorView.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_co));
		int status_id = channel.basicvalue == 0xff ? R.string.macro_status_trigger: R.string.macro_status_close;
		sensorView.status.setText(status_id);
	}


	public void setCO2View(Context context) {
		sensorView.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_co2));
		sensorView.status.setText(getChannel().sensorvalue+getUnit(this));
	}


	/**
	 * Status is on only for basicvalue 0xff; setUnknowView also uses this method before swapping
	 * the icon.
	 */
	private void setGPIOView(Context context) {
		sensorView.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_gpio));
		int status_id = channel.basicvalue == 0xff ? R.string.sensor_status_on: R.string.sensor_status_off;
		sensorView.status.setText(status_id);
	}


	private void setFloodView(Context context) {
		sensorView.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_flood));
		int status_id = channel.basicvalue == 0xff ? R.string.sensor_status_alarm_on: R.string.sensor_status_alarm_off;
		sensorView.status.setText(status_id);
	}
    
    /**
     * Shows the raw basicvalue without the cap of 100 that getValue applies to the same type.
     */
    private void setSmartButton(Context context) {
        sensorView.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_smartbutton));
        int value = channel.basicvalue;
        sensorView.status.setText(String.valueOf(value));
    }
    
    /**
     * basicvalue 0 to 0x63 (0 to 99) reads as unlocked; anything else, including 0xff or a
     * negative value, reads as locked, the same split getValue uses.
     */
    public void setDoorLock() {
        
        if(channel.basicvalue >=0x00 && channel.basicvalue <= 0x63 ){
             sensorView.icon.setImageResource(R.drawable.ic_doorlock_off);
             sensorView.status.setText(R.string.macro_status_doorlock_unlock);
        }else{
            sensorView.icon.setImageResource(R.drawable.ic_doorlock_on);
            sensorView.status.setText(R.string.macro_status_doorlock_lock);
        }
    }

	/**
	 * Status is the button label string followed by sensorvalue, always drawn in the fixed blue.
	 */
	private void setRemoteView(Context context_){
		
		sensorView.icon.setImageDrawable(context_.getResources().getDrawable(R.drawable.ic_binary));
		sensorView.setStatusText(context_.getString(R.string.sensor_remote_button) + getChannel().sensorvalue);
		sensorView.status.setTextColor(Color.parseColor("#1874CD"));
	}
	
	private void setSmokeView(Context context){
		sensorView.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_smoke));
		
		int status_id = channel.basicvalue == 0xff ? R.string.sensor_status_alarm_on: R.string.sensor_status_alarm_off;
		sensorView.status.setText(status_id);
	}
	
	/**
	 * The icon follows basicvalue > 0, while the text comes from getValue and getUnit, e.g. a
	 * meter with sensorvalue 125 shows "12.5W".
	 */
	public void setPlugSatusView(Context context) {
		String value = "";
		if(channel.basicvalue > 0){
			sensorView.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_plug_01));
		}else{
			sensorView.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_plug_02));
		}
		value = String.format("%s%s", getValue(this), getUnit(this));
		// A Switch channel replaces the measured text with ON or OFF using the same basicvalue > 0
		// test as the icon.
		if(channel.functype == Switch){
			if(channel.basicvalue > 0){
				value = "ON";
			}else{
				value = "OFF";
			}
		}
		sensorView.status.setText(value);
	}
	
	/**
	 * Calls changeSensorName itself, so the title is refreshed whenever this redraw runs.
	 */
	public void setMeterView(Context context) {
		String value = "";
        changeSensorName();
		sensorView.icon.setImageResource(R.drawable.ic_meter);
		value = String.format("%s%s", getValue(this), getUnit(this));
		sensorView.status.setText(value);
	}
    
    /**
     * Draws the on icon when basicvalue is positive or, failing that, when sensorvalue is at least
     * 20, which getValue shows as 2.0 W; e.g. basicvalue 0 and sensorvalue 25 gives the on icon
     * and "2.5W".
     */
    public void setMeterSwitchView(Context context) {
        String value = "";
        changeSensorName();
        if(channel.basicvalue > 0){
            sensorView.icon.setImageResource(R.drawable.meter_switch_on);
        }else if(channel.sensorvalue>=20){
            sensorView.icon.setImageResource(R.drawable.meter_switch_on);
        }else{
            sensorView.icon.setImageResource(R.drawable.meter_switch_off);
        }
        value = String.format("%s%s", getValue(this), getUnit(this));
        sensorView.status.setText(value);
    }

	/**
	 * The closed icon, text and blue colour are drawn first so any basicvalue other than 0xff ends
	 * in the closed state; 0xff switches to open in red.
	 */
	public void setDoorStatusView(Context context){
		
		sensorView.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_door_close));
		sensorView.status.setText(R.string.macro_status_close);
		sensorView.status.setTextColor(Color.parseColor("#1874CD"));
		
		if(channel.basicvalue == 0xff){
			sensorView.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_door_open));
			sensorView.status.setText(R.string.macro_status_open);
			
			sensorView.status.setTextColor(Color.parseColor("#EE2C2C"));
		}
		
		
	}
	
	/**
	 * Fan codes 0 to 4 map to fixed labels; any other sensorvalue keeps the "OFF" text set just
	 * before the switch.
	 */
	public void setThermostatFanStatus(Context context){
		sensorView.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_thermostat));
		sensorView.status.setText("OFF");
		// Unlike setThermostatFanView, this uses the context passed by the constructor rather than
		// the static ctx.
		switch(channel.sensorvalue){
		case 0x00:
			sensorView.status.setText("OFF");
			break;
		case 0x01:
			sensorView.status.setText("Auto/Auto Low");
			break;
		case 0x02:
			sensorView.status.setText("Low");
			break;
		case 0x03:
			sensorView.status.setText("Auto High");
			break;
		case 0x04:
			sensorView.status.setText("High");
			break;
		}
	}
	
	public void setThermostatModeStatus(Context context){
		sensorView.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_thermostat));			
		sensorView.status.setText("OFF");
		switch(channel.sensorvalue){
		case 0x00:
			sensorView.status.setText("OFF");
			break;
		case 0x01:
			sensorView.status.setText("Heat");
			break;
		case 0x02:
			sensorView.status.setText("Cool");
			break;
		case 0x03:
			sensorView.status.setText("Auto");
			break;	
		}
		
	}
	
	/**
	 * Same fan labels as setThermostatFanStatus, but uses the static ctx;
	 * updateSensorListAndRoomDeviceInfo calls this one.
	 */
	public void setThermostatFanView(){
		sensorView.icon.setImageDrawable(ctx.getResources().getDrawable(R.drawable.ic_thermostat));				
		sensorView.status.setText("OFF");
		switch(channel.sensorvalue){
		case 0x00:
			sensorView.status.setText("OFF");
			break;
		case 0x01:
			sensorView.status.setText("Auto/Auto Low");
			break;
		case 0x02:
			sensorView.status.setText("Low");
			break;
		case 0x03:
			sensorView.status.setText("Auto High");
			break;
		case 0x04:
			sensorView.status.setText("High");
			break;
		}
		
	}
	
	/**
	 * Same mode labels as setThermostatModeStatus, using the static ctx; mode codes 0 to 3 are
	 * mapped and others stay "OFF".
	 */
	public void setThermostatModeView(){
		sensorView.icon.setImageDrawable(ctx.getResources().getDrawable(R.drawable.ic_thermostat));			
		sensorView.status.setText("OFF");
		switch(channel.sensorvalue){
		case 0x00:
			sensorView.status.setText("OFF");
			break;
		case 0x01:
			sensorView.status.setText("Heat");
			break;
		case 0x02:
			sensorView.status.setText("Cool");
			break;
		case 0x03:
			sensorView.status.setText("Auto");
			break;	
		}
		
	}
	
	/**
	 * Only resets the icon, so on the update path the status text keeps whatever was shown before.
	 */
	public void setThermostatTemperatureView(Context context){
		sensorView.icon.setImageResource(R.drawable.ic_thermostat);
	}
	
	public void setThermostatTemperatureStatusC(Context context){

		sensorView.icon.setImageResource(R.drawable.ic_thermostat);
		
        // sensorvalue is in tenths of a degree Celsius: 225 gives 22.5 ℃, and 22.5 / 5 * 9 + 32
        // gives 72.5 °F.
        float valuec = (channel.sensorvalue/10f);
        float valuef = (valuec/5)*9+32;
        String value = String.format("%.1f ℃ / %.1f °F",valuec, valuef);
		sensorView.status.setText(value);
		sensorView.title.setText(R.string.sensor_name_thermostattemperature);
		
	}
	
	
	public void setThermostatTemperatureStatusF(Context context){
		sensorView.icon.setImageResource(R.drawable.ic_thermostat);
		
        // sensorvalue is in tenths of a degree Fahrenheit: 725 gives 72.5 °F, and (72.5 - 32) / 9
        // * 5 gives 22.5 ℃.
        float valuef = (channel.sensorvalue/10f);
        float valuec = ((valuef-32)/9)*5;
        
        String value = String.format("%.1f ℃ / %.1f °F",valuec, valuef);
		sensorView.status.setText(value);
		sensorView.title.setText(R.string.sensor_name_thermostattemperature);
		
	}

	/**
	 * Number and unit are separated by a space, e.g. sensorvalue 320 with unit Lux gives "320 lx".
	 */
	public void setIlluminationView(Context context){
		sensorView.icon.setImageResource(R.drawable.ic_illumination);
		
		int value = this.channel.sensorvalue;
		String unit = getUnit(this);
		sensorView.status.setText(String.valueOf(value)+ " "+unit);
		
	}
	
	/**
	 * Shows the channel's current name, so a custom title survives an update. The constructor
	 * calls changeSensorName afterwards to set it.
	 */
	public void setTemperatureView(Context context){
		// The status text comes from getValue, which shows both scales, e.g. "22.5 ℃ / 72.5 °F".
		sensorView.icon.setImageResource(R.drawable.ic_temperature);
		sensorView.status.setText(getValue(this));
		sensorView.setTitle(channel.name);
		
	}
	
	public void setDimmerView(Context context){
		sensorView.icon.setImageResource(R.drawable.ic_dimmer);
		int value = this.channel.basicvalue;
		sensorView.status.setText(String.valueOf(value)+"%");
		
	}
	
	/**
	 * basicvalue is a position in percent.
	 */
	public void setCurtainView(Context context){
		sensorView.icon.setImageResource(R.drawable.ic_roller_shotter);
		int value = this.channel.basicvalue;
	
		// Values above 100 are shown as 100%, while getValue and the detail fragment cap the same
		// reading at 99.
		if(value > 100) {value = 100;}
		
		sensorView.status.setText(String.valueOf(value)+"%");
	}
	
	/**
	 * Only sets the resting icon; motion is shown by getEvent through startAnimator.
	 */
	public void setPIRView(Context context){
		sensorView.icon.setImageResource(R.drawable.ic_pir_01);		
	}
	
	/**
	 * The off state is drawn first and only basicvalue 0xff switches to the on icon and text.
	 */
	public void setSwitchView(Context context){
		sensorView.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_plug_02));
		sensorView.setStatusText(context.getString(R.string.sensor_status_off));
		if(channel.basicvalue == 0xff){
			
			sensorView.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_plug_01));
			sensorView.setStatusText(context.getString(R.string.sensor_status_on));
		}
	}
	
	/**
	 * e.g. sensorvalue 55 with unit Percentage gives "55 %".
	 */
	public void setHumidityView(Context context){
		sensorView.icon.setImageResource(R.drawable.ic_humidity);
		int value = channel.sensorvalue;
		String unit = getUnit(this);
		sensorView.status.setText(String.valueOf(value)+" "+unit);
	}
	
	/**
	 * Only basicvalue 0x00 and 0xff change the text; any other value leaves the previous status
	 * text and colour.
	 */
	public void setSirenView(Context context){
		sensorView.icon.setImageResource(R.drawable.ic_siren);
		switch(channel.basicvalue){
		case 0x00:
			sensorView.status.setText(context.getString(R.string.sensor_status_alarm_off));
			sensorView.status.setTextColor(Color.BLUE);
			break;
		case 0xff:
			sensorView.status.setText(context.getString(R.string.sensor_status_alarm_on));
			sensorView.status.setTextColor(Color.RED);			
			break;
		}
	}
	
	/**
	 * Clears the status and shows the channel name, which changeSensorName formats with the
	 * channel id.
	 */
	public void setRemoteControlView(Context context){
		sensorView.icon.setImageResource(R.drawable.remotecontrol);
		sensorView.status.setText("");
		sensorView.setTitle(channel.name);
	}

	/**
	 * Sets the gateway-siren title directly; the constructor does not call changeSensorName on
	 * this path.
	 */
	public void setGatewaySirenView(Context context){
		sensorView.icon.setImageResource(R.drawable.ic_siren);
		sensorView.status.setText("");
		sensorView.title.setText(R.string.sensor_name_gatewatsiren);
	}
	
	/**
	 * Draws the GPIO on/off text from basicvalue, then swaps in the generic binary icon.
	 */
	public void setUnknowView(){
		if(sensorView == null)
			return;
		setGPIOView(ctx);
		sensorView.icon.setImageResource(R.drawable.ic_binary_2);
	}
	
	/**
	 * Thermostat types only get the background flash and the caller's status; every other type
	 * also goes through startAnimator, and door sensors are then redrawn.
	 */
	public void getEvent(Context context, Event event, String status, int status_color){
		
		if(getChannel().functype ==  ThermostatFan || getChannel().functype ==  ThermostatMode || getChannel().functype ==  ThermostatTemperature ){
			
			alertBG(context);
            setStatus(status, status_color);
        }
		else{
			
		alertBG(context);
		setStatus(status, status_color);
				
		startAnimator();
				
		// setDoorStatusView rewrites the status text and colour from basicvalue, so for door
		// sensors the status passed in is replaced.
		if(getChannel().functype == DoorWindow){
		     setDoorStatusView(context);
        }
        
  }   
}
	
	/**
	 * Uses logger, which exists only for sensors built on the ordinary-channel path.
	 */
	public void recievieEventAndRecodToLogger(Event event, String message){
        logger.writeToLogsAndStorageToFile(event,message);
	}

    public void recievieEventAndRecodToLogger(Event event, String message, Sensor sensor){
        logger.writeToLogsAndStorageToFile(event,message,sensor);
    }
	
	
	/**
	 * Does nothing for camera sensors, whose view is null.
	 */
	private void setStatus(String status, int color){
		if(sensorView != null){
			sensorView.status.setText(status);
			sensorView.status.setTextColor(color);
		}
	}
	
	// Flashes the red background for one second, unless an add-sensor mode is active
	private void alertBG(Context context){
		if(!MainActivity.gRoomAddSensorFlag && !MainActivity.gSceneAddSensorFlag && !MainActivity.gMacroAddEventFlag && !MainActivity.gMacroAddSensorFlag && !MainActivity.gScheduleAddSensorFlag && !MainActivity.gAssociateAddSensorFlag &&  sensorView != null){
			sensorView.background.setBackgroundResource(R.drawable.bg_sensor_red);
			// A single one-second interval: onTick does no work and onFinish restores the normal
			// tile background.
			CountDownTimer timer = new CountDownTimer(1000, 1000){

				@Override
				public void onTick(long millisUntilFinished) {
					
				}
				@Override
				public void onFinish() {
					sensorView.background.setBackgroundResource(R.drawable.bg_sensor);
				}
				
			};
			timer.start();

		}
	}
	
	/**
	 * Toggled on every animation tick; the field belongs to the sensor, so timers started by
	 * overlapping events flip the same flag.
	 */
	boolean isRunning;
	// Blinks the PIR icon for ten seconds
	private void startAnimator(){

		// While MainActivity.gFirstGetEvent is set, events do not animate.
		if(MainActivity.gFirstGetEvent)
		   return;
		
		if(getChannel().functype == PIR ){
			if(sensorView == null)
				return;
			
			// 10000 ms with 500 ms ticks alternates the running and resting PIR icons about 20
			// times.
			CountDownTimer timer = new CountDownTimer(10000, 500){
				@Override
				public void onTick(long millisUntilFinished) {
					if(isRunning){
						sensorView.icon.setImageResource(R.drawable.ic_pir_run);
					}else{
						sensorView.icon.setImageResource(R.drawable.ic_pir_01);
					}
					isRunning = !isRunning;
				}
				@Override
				public void onFinish() {
					// After the blink ends the tile returns to the resting icon and an empty
					// status, dropping any status text getEvent set.
					sensorView.icon.setImageDrawable(ctx.getResources().getDrawable(R.drawable.ic_pir_01));
					sensorView.icon.setTag(null);
					sensorView.status.setText("");
				}
			};
			timer.start();

		}
	}
	
	
	/**
	 * Builds the drag shadow from a bitmap of the given view, enlarged 1.2 times and half
	 * transparent, with the touch point at its centre.
	 */
	private static  class SensorDragShadowBuilder extends View.DragShadowBuilder
	{
		private int width, height;
		/**
		 * Static, so every builder writes the same drawable; the shadow drawn is the one from the
		 * most recent builder.
		 */
		private static Drawable shadow;

		public SensorDragShadowBuilder(View view) {
			super(view);

			// The grey ColorDrawable is replaced at once by a BitmapDrawable of the view's drawing
			// cache, which buildDrawingCache has just filled.
			shadow = new ColorDrawable(Color.LTGRAY);
			view.buildDrawingCache();
			shadow = new BitmapDrawable(view.getContext().getResources(), view.getDrawingCache());
			width = getView().getWidth();
			height = getView().getHeight();

		}

		@Override
		public void onProvideShadowMetrics(@NonNull Point shadowSize, @NonNull Point shadowTouchPoint)
		{
			// Enlarges the stored size by 1.2 on each call, e.g. a 100 by 80 view gives a 120 by
			// 96 shadow with the touch point at (60, 48).
			width = (int) (width * 1.2);
			height = (int) (height * 1.2);

			shadow.setBounds(0, 0, width, height);

			shadowSize.set(width, height);

			// An alpha of 127 out of 255 draws the shadow at about half opacity.
			shadow.setAlpha(127);

			shadowTouchPoint.set(shadowSize.x / 2, shadowSize.y / 2);

		}
		
		@Override
		public void onDrawShadow(@NonNull Canvas canvas)
		{
			shadow.draw(canvas);
			// The drawing cache built in the constructor is released once the shadow has been
			// drawn.
			getView().destroyDrawingCache();

		}

	}

	/**
	 * Copies the view into MainActivity.mImageView and drags that image, so the shadow comes from
	 * the shared image view rather than from view itself.
	 */
	public static void showShadow(Context ctx, View view) {
		// Bitmap.createBitmap throws IllegalArgumentException when the view has zero width or
		// height, so the view must already be laid out.
		Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		view.draw(c);

		MainActivity.mImageView.setImageBitmap(b);
		SensorDragShadowBuilder keyShadow = new SensorDragShadowBuilder(MainActivity.mImageView);

		// The view id, as a string, is both the clip label and the clip text; mImageView is passed
		// as the drag's local state.
		ClipData dragData = ClipData.newPlainText(String.valueOf(view.getId()), String.valueOf(view.getId()));
		view.startDrag(dragData, keyShadow, MainActivity.mImageView, 0);
	}

	
	/**
	 * Observer callback for SensorObservable; the body is empty, so notifications change nothing
	 * in this class.
	 */
	@Override
	public void update(Observable observable, Object data) {
		
	}
	
	public SensorView getSensorView(){
		return sensorView;
	}
	
	public Channel getChannel() {
		return channel;
	}
	
	public Device getDevice() {
		return device;
	}
	
	public Interface getInterface() {
		return currentInterface;
	}
	
	public EventLogger getLogger(){
		return logger;
	}
	
	/**
	 * Inner class, so it is created through a Sensor instance; it wraps the item_sensor layout and
	 * exposes its parts to the view methods above.
	 */
	public class SensorView extends FrameLayout{
		RelativeLayout background;
		ImageView lowbat;
		ImageView icon;
		ImageView roomIcon;
		TextView title;
		TextView status;
		TextView unknowText;
		/**
		 * Set by setUnknowDevice; nothing in this class sets it back to false.
		 */
		boolean unknowDevice;
		
		public SensorView(Context context){
			super(context);
			initView(context);
		}
		public SensorView(Context context, AttributeSet attr){
			super(context, attr);
			initView(context);
		}
		public SensorView(Context context, AttributeSet attr, int defStyle){
			super(context, attr, defStyle);
			initView(context);
		}
		
		private void initView(Context context){
			// Inflated with attachToRoot false and then added with addView, so the layout root
			// becomes this FrameLayout's only child.
			View view = LayoutInflater.from(context).inflate(R.layout.item_sensor, this, false);
			background = (RelativeLayout)view.findViewById(R.id.relativeLayout1);
			icon = (ImageView)view.findViewById(R.id.imageView1);
			title = (TextView)view.findViewById(R.id.textView1);
			status = (TextView)view.findViewById(R.id.textView2);
			unknowText = (TextView)view.findViewById(R.id.textView3);
			roomIcon = (ImageView)view.findViewById(R.id.imageView2);
			lowbat = (ImageView)view.findViewById(R.id.lowbat);
			
			lowbat.setVisibility(View.INVISIBLE);				
			
			roomIcon.setVisibility(View.INVISIBLE);
			unknowText.setVisibility(View.INVISIBLE);
			addView(view);
		}
		
		public void showRoomIcon(){
			roomIcon.setVisibility(View.VISIBLE);
		}
		
		public void hideRoomIcon(){
			roomIcon.setVisibility(View.INVISIBLE);
		}
		
		/**
		 * Hides the normal icon, title and status and shows the unknown-device text instead.
		 */
		public void setUnknowDevice(){
			icon.setVisibility(View.INVISIBLE);
			title.setVisibility(View.INVISIBLE);
			status.setVisibility(View.INVISIBLE);
			roomIcon.setVisibility(View.INVISIBLE);
			unknowText.setVisibility(View.VISIBLE);
			unknowDevice = true;
		}
		
		public void setTitle(String title_string){
			title.setText(title_string);
		}
		
		public String getStatus(){
			return status.getText().toString();
		}
		
		public void setStatusText(String string){
			status.setText(string);
		}
		
		public void setStatusColor(int color){
			status.setTextColor(color);
		}
		
		public void setImageToBackground(int resid){
			background.setBackgroundResource(resid);
		}
		
		public boolean isUnknowDevice(){
			return unknowDevice;
		}
		
	}
	
	/**
	 * Builds a second Sensor on the same Interface, Channel and Device, so the returned tile shows
	 * the same readings as this sensor.
	 */
	public SensorView createSensorView(){
		Sensor sensor = new Sensor(ctx, this);
		// The copy constructor skips registration for ordinary channels, but a gateway-siren copy
		// registers itself, so it is removed here to keep the copy out of SensorObservable.
		SensorObservable.sSensorObservable.removeObserver(sensor);
		return sensor.getSensorView();
	}
	
	/**
	 * Compares interface uid, device uid and channel id only; function type is not compared.
	 */
	public boolean isTheSameSensor(Sensor sensor){
		if(sensor.getInterface().uid == currentInterface.uid
		&& sensor.getDevice().uid == device.uid
		&& sensor.getChannel().chid == channel.chid)
			return true;
		else
			return false;
	}
    
    /**
     * Order matters: the default resource name is set first, and any matching entry in
     * MainActivity.targetNames then replaces it.
     */
    public void changeSensorName(){
    	// Remote controls append the channel id, e.g. chid 3 gives the resource name followed by "
    	// (3)".
    	if(channel.functype==RemoteControl){
    		channel.name = ctx.getString(getNameResId())+" ("+channel.chid+")";
    	}else{
    		channel.name = ctx.getString(getNameResId());
    	}
        
        // Keys have the form "interfaceUid.deviceUid.channelId"
        Set<String> keys = MainActivity.targetNames.keySet();
        // Each key is split on dots and its three parts are parsed with Integer.valueOf, which
        // throws NumberFormatException on a non-numeric part; e.g. key "5.12.2" matches interface
        // 5, device 12, channel 2.
        for(String key : keys){
            String[] keyString = key.split("\\.");
            // If several keys match, the last one visited wins.
            if(getInterface().uid == Integer.valueOf(keyString[0]) && getDevice().uid == Integer.valueOf(keyString[1]) && getChannel().chid == Integer.valueOf(keyString[2]) ){
                channel.name = MainActivity.targetNames.get(key);
            }
        }
        
        // A camera sensor has no view, so only the channel name changes.
        if(sensorView != null)
            sensorView.setTitle(channel.name);
    }
    
    /**
     * Meter and Meter2 share one name, and any code not listed, such as Gateway or CameraSensor,
     * gets sensor_unknown.
     */
    public int getNameResId(){
    	int result = 0;
    	switch (channel.functype) {
		case Temperature:
			result = R.string.sensor_name_temperature;
			break;
		case Illumination:
			result = R.string.sensor_name_illumination;
			break;
		case DoorWindow:
			result = R.string.sensor_name_door;
		    break;
		case PIR:
			result = R.string.sensor_name_pir;
			break;
		case Humidity:
			result = R.string.sensor_name_humidity;
			break;
		case GPIO:
			result = R.string.sensor_name_gpio;
			break;
		case Smoke:
			result = R.string.sensor_name_smoke;
			break;
		case CO:
			result = R.string.sensor_name_co;
			break;
		case CO2:
			result = R.string.sensor_name_co2;
			break;
		case Flood:
			result = R.string.sensor_name_flood;
			break;
		case Glass:
			result = R.string.sensor_name_glassbreak;
			break;
		case Switch:
			result = R.string.sensor_name_switch;
			break;
        case Meter:
        case Meter2:
			result = R.string.sensor_name_meter;
            break;
		case Dimmer:
			result = R.string.sensor_name_dimmer;
			break;
		case Siren:
			result = R.string.sensor_name_siren;
			break;
		case Currtain:
			result = R.string.sensor_name_curtain;
			break;
		case Remote:
			result = R.string.sensor_name_remote;
			break;
		case SmartButton:
			result = R.string.sensor_name_smartbutton;
			break;
		case DoorLock:
			result = R.string.sensor_name_doorlock;
			break;
		case ThermostatFan:
			result = R.string.sensor_name_thermostatfan;
			break;
		case ThermostatMode:
			result = R.string.sensor_name_thermostatmode;
			break;
		case ThermostatTemperature:
			result = R.string.sensor_name_thermostattemperature;
			break;
		case RemoteControl:
			result = R.string.sensor_name_remotecontrol;
			break;
		case GatewaySiren:
			result = R.string.sensor_name_gatewatsiren;
			break;
		case ValveSwitch:
			result = R.string.sensor_name_valveswitch;
			break;
		case AirSensor:
			result = R.string.sensor_name_voc;
			break;
		default:
			result = R.string.sensor_unknown;
			break;
		}
    	return result;
    }
    
	/**
	 * For every channel in newDevice and every current sensor, a match copies the reading fields
	 * into the sensor's own Channel and redraws its tile with the per-type method.
	 */
	public static void updateSensorListAndRoomDeviceInfo(Context context, Device newDevice, List<Sensor> currentSensors){
		for(Channel newchannel : newDevice.channels){
			for(Sensor updateSensor : currentSensors){
				// Matches on device uid, channel id and function type; the interface uid is not
				// compared.
				if(newDevice.uid == updateSensor.getDevice().uid && newchannel.chid == updateSensor.getChannel().chid && newchannel.functype == updateSensor.getChannel().functype){
					// Only these five fields are copied; name and chid stay as they were, so a
					// custom title survives the redraw.
					updateSensor.getChannel().basicvalue = newchannel.basicvalue;
					updateSensor.getChannel().lastbeattime = newchannel.lastbeattime;
					updateSensor.getChannel().sensorstate = newchannel.sensorstate;
					updateSensor.getChannel().sensorvalue = newchannel.sensorvalue;
					updateSensor.getChannel().sensorunit = newchannel.sensorunit;
					switch (newchannel.functype) {
					case Sensor.Temperature:
						updateSensor.setTemperatureView(context);
						break;
					case Sensor.Illumination:
						updateSensor.setIlluminationView(context);
						break;
					case Sensor.DoorWindow:
						updateSensor.setDoorStatusView(context);
					    break;
					case Sensor.PIR:
						updateSensor.setPIRView(context);
						break;
					case Sensor.Humidity:
						updateSensor.setHumidityView(context);
						break;
					case Sensor.GPIO:
						updateSensor.setGPIOView(context);
						break;
					case Sensor.Smoke:
						updateSensor.setSmokeView(context);
						break;
					case Sensor.CO:
						updateSensor.setCOView(context);
						break;
					case Sensor.CO2:
						updateSensor.setCO2View(context);
						break;
					case Sensor.Flood:
						updateSensor.setFloodView(context);
						break;
					case Sensor.Glass:
						updateSensor.setGlassView(context);
						break;
					case Sensor.Switch:
						updateSensor.setSwitchView(context);
						break;
                    // Meter channels are redrawn with setPlugSatusView, then a local "Event"
                    // broadcast carries Event.MeterChanged and the new basicvalue to receivers.
                    case Sensor.Meter:
                    case Sensor.Meter2:
						updateSensor.setPlugSatusView(context);
				    	Intent plugIntent = new Intent("Event"); 
	    	    		plugIntent.putExtra("event_code", Event.MeterChanged);
	    	    		plugIntent.putExtra("value", updateSensor.channel.basicvalue);
	    	    		LocalBroadcastManager.getInstance(context).sendBroadcast(plugIntent);
                        break;
					case Sensor.Dimmer:
						updateSensor.setDimmerView(context);
						break;
					case Sensor.Siren:
						updateSensor.setSirenView(context);
						break;
					case Sensor.Currtain:
						updateSensor.setCurtainView(context);
						break;
					case Sensor.ThermostatFan:
						updateSensor.setThermostatFanView();
						break;
					case Sensor.ThermostatMode:
						updateSensor.setThermostatModeView();
						break;
					// On this path only the icon is reset, so the thermostat setpoint text is not
					// redrawn.
					case Sensor.ThermostatTemperature:
						updateSensor.setThermostatTemperatureView(context);
						break;
					case Sensor.RemoteControl:
						updateSensor.setRemoteControlView(context);
						break;
					case Sensor.Remote:
						updateSensor.setRemoteView(context);
						break;
					case Sensor.DoorLock:
						updateSensor.setDoorLock();
						break;
					case Sensor.SmartButton:
						updateSensor.setSmartButton(context);
						break;
					case Sensor.ValveSwitch:
						updateSensor.setValveSwitchView(context);
						break;
					case Sensor.AirSensor:
						updateSensor.SetAirSensorView(context);
						break;
					default:
						updateSensor.setUnknowView();
						break;
					}
				}
			}
		}
	}
	
	/**
	 * The sensor and its tile are built before the values are stored, so the tile reflects the
	 * Channel's initial values, not these arguments; unit, value and basic value are written
	 * afterwards.
	 */
	public static Sensor composeSensor(Context ctx, int basic_value, int sensor_value, int sensor_unit, int functype){
		Sensor currentSensor = new Sensor(ctx, functype);
		currentSensor.getChannel().sensorunit = sensor_unit;
		currentSensor.getChannel().sensorvalue = sensor_value;
		currentSensor.getChannel().basicvalue = basic_value;
		return currentSensor;
	}
	
	/**
	 * Formats the displayed value by function type; types not listed fall back to the raw
	 * sensorvalue.
	 */
	public static String getValue(Sensor sensor){
		String value = "";
		switch(sensor.channel.functype){
		case Temperature:
	    	float valueC;
	    	float valueF;
	    	// sensorvalue holds tenths of the unit named by sensorunit, and both scales are shown,
	    	// e.g. 725 in Fahrenheit gives "22.5 ℃ / 72.5 °F".
	    	if(sensor.channel.sensorunit == Fahrenheit){
	    		valueF = (float)sensor.channel.sensorvalue/10;
	    		valueC = (valueF-32)*5/9;
	    		
	    		
	    	}else{
	    		valueC = (float)sensor.channel.sensorvalue/10;
	    		valueF = valueC*9/5+32;
	    		
	    	}
	    	value = String.format("%.1f ℃ / %.1f °F",valueC, valueF);
			break;
		// Uses the static ctx for the string lookup, and only basicvalue 0xff reads as an alarm.
		case Smoke:
		case Flood:
	    	int basic = sensor.channel.basicvalue;
	    	value = ctx.getString(basic== 0xff ? R.string.sensor_status_alarm_on:R.string.sensor_status_alarm_off);
			break;
		case Siren:
			value = "Alarm On";
			if(sensor.channel.basicvalue != 0xff){
				value = "Alarm Off";
			}
			break;
		// Levels above 100 are shown as 100.
		case SmartButton:
	    	if(sensor.channel.basicvalue > 100){	    		
	    		value = String.valueOf(100);
	    	}else{
	    		value = String.valueOf(sensor.channel.basicvalue);
	    	}
			break;
		// 100 or more is shown as 99, the same cap getSensorFragment applies to the curtain value.
		case Currtain:
	    	if(sensor.channel.basicvalue >= 100){	    		
	    		value = String.valueOf(99);
	    	}else{
	    		value = String.valueOf(sensor.channel.basicvalue);
	    	}
			break;
		case ValveSwitch:
			value = "ON";
			if(sensor.channel.basicvalue != 0xff){
				value = "OFF";
				
			}
			break;
		// Starts from locked and switches to unlocked for 0 to 0x63, matching setDoorLock.
		case DoorLock:			     
			value = ctx.getString(R.string.macro_status_doorlock_lock);
			if(sensor.channel.basicvalue >=0x00 && sensor.channel.basicvalue <= 0x63 ){
			     value = ctx.getString(R.string.macro_status_doorlock_unlock);
			}
			break;
		case ThermostatFan:
				value = String.valueOf(sensor.channel.sensorvalue);
			break;
		case ThermostatMode:
				value = String.valueOf(sensor.channel.sensorvalue);
			break;
		case ThermostatTemperature:
		    	if(sensor.getChannel().sensorunit == Fahrenheit){
					valueF = (float)sensor.channel.sensorvalue/10;
					valueC = (valueF-32)*5/9;
		    		
		    		
		    	}else{
		    		valueC = (float)sensor.channel.sensorvalue/10;
		    		valueF = valueC*9/5+32;
		    		
		    	}
		    	
		    	value = String.format("%.1f ℃ / %.1f °F",valueC, valueF);
               break;
		// Meter readings are tenths of a watt: sensorvalue 125 gives "12.5".
		case Meter:
		case Meter2:
			value = String.valueOf((float)(sensor.channel.sensorvalue)/10);
			break;
		default:
			value = String.valueOf(sensor.channel.sensorvalue);
			break;	
		}
		return value;
	}
	
	/**
	 * First picks a unit by sensorunit, then lets the function type override it, e.g. a Meter
	 * channel with unit Kilowatt still gets "W".
	 */
	public static String getUnit(Sensor sensor){
		String unit = "";
		// Celsius and Fahrenheit give no suffix because getValue already prints both scales;
		// Percentage and Power both give "%", and unlisted codes give "".
		switch(sensor.channel.sensorunit){
		case Celsius:
			unit = "";
			break;
		case Fahrenheit:
			unit = "";
			break;
		case Percentage:
			unit = "%";
			break;
		case Lux:
			unit = "lx";
			break;
		case Watt:
			unit = "W";
			break;
		case Voltage:
			unit = "V";
			break;
		case Current:
			unit = "mA";
			break;
		case Power:
			unit = "%";
			break;
		case Kilowatt:
			unit = "kWh";
			break;
		case PPBV:
			unit = "ppbv";
			break;
		}
		
		// CO2, curtain and meter channels always use these units, whatever sensorunit holds.
		switch (sensor.channel.functype) {
		case CO2:
			unit = "ppm";
			break;
		case Currtain:
			unit = "%";
			break;
		case Meter:
        case Meter2:
			unit = "W";
			break;
		}
		
		return unit;
	}
	
	
	/**
	 * Chooses the detail fragment by function type, passes extra values where the fragment needs
	 * them, and always ends by attaching the sensor through setSensor.
	 */
	public static BasicSensorFragment getSensorFragment(Sensor sensor) {
		BasicSensorFragment fragment;
		Bundle sendBundle= new Bundle();
		switch (sensor.getChannel().functype) {
		// The following cast requires SmokeFragment to be a DefaultSensorFragment, or it throws
		// ClassCastException.
		case Sensor.Smoke:
			fragment = new SmokeFragment();
			((DefaultSensorFragment)fragment).changeValue(Sensor.getValue(sensor));
			break;	
		case Sensor.Humidity:
			fragment = new DefaultSensorFragment();
			((DefaultSensorFragment)fragment).changeIcon(R.drawable.ic_humidity);
			((DefaultSensorFragment)fragment).changeValue(sensor.getChannel().sensorvalue + getUnit(sensor));
			break;
		case Sensor.GPIO:
			fragment = new DefaultSensorFragment();
			((DefaultSensorFragment)fragment).changeIcon(R.drawable.ic_gpio);
			((DefaultSensorFragment)fragment).changeValue(Sensor.getValue(sensor));
			break;
		case Sensor.CO2:
			fragment = new DefaultSensorFragment();
			((DefaultSensorFragment)fragment).changeIcon(R.drawable.ic_co2);
			((DefaultSensorFragment)fragment).changeValue(sensor.getChannel().sensorvalue + getUnit(sensor));
			break;
		case Sensor.Flood:
			fragment = new DefaultSensorFragment();
			((DefaultSensorFragment)fragment).changeIcon(R.drawable.ic_flood);
			((DefaultSensorFragment)fragment).changeValue(Sensor.getValue(sensor));
			break;
		case Sensor.AirSensor:
			fragment = new DefaultSensorFragment();
			((DefaultSensorFragment)fragment).changeIcon(R.drawable.sensor_air);
			((DefaultSensorFragment)fragment).changeValue(sensor.getChannel().sensorvalue + getUnit(sensor));
			break;
		case Sensor.Temperature:
			fragment = new TemperatureSensorFragment();
			break;
		case Sensor.Illumination:
			fragment = new IlluminationSensorFragment();
			break;				
		// The door fragment gets the raw basicvalue under "door_status".
		case Sensor.DoorWindow:
			fragment = new DoorWindowSensorFragment();
			 sendBundle.putInt("door_status", sensor.getChannel().basicvalue);
			 fragment.setArguments(sendBundle);
			break;
		case Sensor.ThermostatFan:
		case Sensor.ThermostatMode:
		case Sensor.ThermostatTemperature:
			fragment = new ThermostatFragment();	
			break;
		// Curtain values of 100 or more are passed as 99 under "currtain_value".
		case Sensor.Currtain:
			fragment = new CurrtainSensorFragment();
			int value = sensor.getChannel().basicvalue;
			if(value >= 100){	    		
				value = 99;
	    	}
			
			 sendBundle.putInt("currtain_value", value);
			 fragment.setArguments(sendBundle);
			break;
		case Sensor.Siren:
			fragment = new SirenSensorFragment();	
			break;
		case Sensor.DoorLock:
			fragment = new DoorLockSensorFragment();
			break;
		case Sensor.PIR:
			fragment = new PIRSensorFragment();
			fragment.setArguments(sendBundle);
			break;
		case Sensor.Switch:
		case Sensor.Meter:
		case Sensor.Meter2:
			fragment = new MeterSensorFragment();
			break;
		// The dimmer fragment reads its level from the "currtain_value" key, with the raw
		// basicvalue and no cap.
		case Sensor.Dimmer:
			fragment = new DimmerSensorFragment();
			 Bundle b = new Bundle();
			 b.putInt("currtain_value", sensor.getChannel().basicvalue);
			 fragment.setArguments(b);
			break;
		case Sensor.GatewaySiren:
			fragment = new SirenSensorFragment();	
			break;
		case Sensor.RemoteControl:
			fragment = new RemoteControlFragment();		
			break;
		case Sensor.SmartButton:
			fragment = new DefaultSensorFragment();
			((DefaultSensorFragment)fragment).changeIcon(R.drawable.ic_smartbutton);
			((DefaultSensorFragment)fragment).changeValue(String.valueOf(sensor.getChannel().basicvalue));
			break;
		case Sensor.CO:
			fragment = new DefaultSensorFragment();
			((DefaultSensorFragment)fragment).changeIcon(R.drawable.ic_co);
			((DefaultSensorFragment)fragment).changeValue(Sensor.getValue(sensor));
			break;
		case Sensor.Glass:
			fragment = new DefaultSensorFragment();
			((DefaultSensorFragment)fragment).changeIcon(R.drawable.ic_glassbreak);
			((DefaultSensorFragment)fragment).changeValue(Sensor.getValue(sensor));
			break;
		case Sensor.Remote:
			fragment = new RemoteSensorFragment();	
			break;
		case Sensor.ValveSwitch: //Valve Switch
			fragment = new MeterSensorFragment();
			break;			
		// Unlisted types, including Gateway and CameraSensor, get the temperature fragment.
		default:
			fragment = new TemperatureSensorFragment();
			break;
		}		
		// Runs for every branch, so every fragment returned is bound to this sensor.
		fragment.setSensor(sensor);
				
		return fragment;
	}
	
	/**
	 * Returns a new fragment on each call.
	 */
	public static BasicSensorFragment getBlankFragment() {
		return new BlankSensorFragment();
	}
	
	/**
	 * The bitmap has the view's current size, so a view that has not been laid out makes
	 * createBitmap throw.
	 */
	public static Bitmap getBitmapFromView(View v) {
		
		Bitmap returnedBitmap = Bitmap.createBitmap(v.getWidth(), 
				v.getHeight(), 

				Bitmap.Config.ARGB_8888); 

		Canvas canvas = new Canvas(returnedBitmap);

		// With no background drawable the canvas is filled white first, so the bitmap never has a
		// transparent base.
		Drawable bgDrawable =v.getBackground(); 

		if (bgDrawable!=null) 

			//has background drawable, then draw it on the canvas

			bgDrawable.draw(canvas); 

		else 

			//does not have background drawable, then draw white background 
			//on the canvas

			canvas.drawColor(Color.WHITE); 

		// The view's own drawing goes on top of the background drawn above.
		v.draw(canvas); 

		return returnedBitmap;

	}
	
}
