/*
 * Holds one macro trigger's condition (a sensor, a comparison operator and a threshold) and lets
 * the user edit it in a popup of up to three number pickers. showChooseDialog picks the picker
 * layout from the sensor channel's functype and seeds the pending newOp/newThreshold to match the
 * pickers' starting positions. The pickers' listeners overwrite those pending values as the user
 * scrolls. Pressing OK copies any pending choice into op and threshold, refreshes the caller's
 * pager adapter and sends a one-macro JSON payload through NetworkManager.JsonSetAll, while Cancel
 * only closes the popup. PIR, GPIO, smoke, CO, flood and glass channels skip the popup and save
 * the fixed condition "!=" 0 at once.
 */
package com.ralmevex.me.define;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.view.MyChromeHelpPopup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.simonvt.numberpicker.NumberPicker;

import org.json.JSONArray;
import org.json.JSONObject;

public class Trigger{

	/**
	 * Pending operator from the dialog; null means none was chosen, and the OK handler then leaves
	 * op as it is.
	 */
	private String newOp = null;
	// -2 means no threshold has been chosen in the dialog
	private int newThreshold = -2;

	/**
	 * CO2 labels from getCO2Array, built on first use and kept for the life of this object.
	 */
	private ArrayList<String> mCo2Array;

	/**
	 * VOC labels from getVOCArray, built on first use and kept for the life of this object.
	 */
	private ArrayList<String> mVOCArray;

	/**
	 * Fan index 0 to 4 from the thermostat dialogs' fan picker; only those listeners write it.
	 */
	private int fan;

	/**
	 * Mode index 0 to 3 ("OFF", "Heat", "Cool", "Auto") from the thermostat dialogs' mode picker.
	 */
	private int mode;

	/**
	 * Chosen Celsius value plus 15, times ten, e.g. 20°C gives (20+15)*10 = 350.
	 */
	private int temperature;
	
	private int modestatus;
	
	private int fanstatus;
	
	private int temperaturestatus;

	// "<celsius>°C/<fahrenheit>°F" label -> celsius value
	private static Map<String,Integer> items = new LinkedHashMap<String, Integer>();
	static
	{
		// Adds 101 labels for 0 to 100 °C in ascending order; LinkedHashMap keeps that order, so
		// index i of the key array maps back to i degrees.
		for(int i=0;i<=100;i++)
		{
			// Integer arithmetic truncates: 37°C gives 37*9 = 333, 333/5 = 66, plus 32 = 98,
			// labelled "37°C/98°F".
			int fahrenheit = i*9/5 + 32;
			items.put(String.format("%d°C/%d°F", i,fahrenheit),i);
		}
	}
	
	/**
	 * Builds a new 102-entry array on each call: indices 0 to 100 show their own number and index
	 * 101 shows "Actuator", matching the smart button picker's range 0 to 101.
	 */
	private static String[] getSmartButtonDisplayArray(){
	    String[] arr = new String[102];
	    for (int i = 0; i < 101; i++) {
	        arr[i] = String.valueOf(i);
	    }
	    arr[101] = "Actuator";
	    return arr;
	}

	/**
	 * Sent as "op"; depending on the channel the dialog can set it to >, <, =, !=, >= or <=.
	 */
	public String op = ">";

	public int duration = 0;

	public String field = "sensorvalue";

	/**
	 * Sent as "threshold"; its scale depends on the channel, e.g. ten times the Celsius value for
	 * temperature, the ppm number for CO2, or the button index for remotes.
	 */
	public int threshold = 0 ;

	private Sensor sensor = null;

	public int dataunit = 0;
	
	public Sensor getSensor() {
		return sensor;
	}

	/**
	 * Always stores a newly constructed Sensor built from the argument with Sensor.ctx and false,
	 * so the field is never the same object that was passed in.
	 */
	public void setSensor(Sensor sensor) {
		this.sensor = new Sensor(Sensor.ctx,sensor,false);
	}

	/**
	 * Configures the popup for the sensor's channel type and shows it anchored to relativedView,
	 * or, for the immediate-save channel types, saves and returns without showing it. op and
	 * threshold change only on OK or on that immediate path; macromInfo supplies the title and
	 * duration for the payload.
	 */
	public void showChooseDialog(final Context ctx,
			final PagerAdapter coverflowAdapter,View relativedView,final MacroInfo macromInfo) {
		// Clears choices left from a previous call, so an untouched dialog cannot reapply them.
		newThreshold = -2;
		newOp = null;
		
		final MyChromeHelpPopup popup = new MyChromeHelpPopup(ctx, "",R.layout.dialog_choose_tirgger_sensor_value);
		View contentView = popup.getView();
		final NumberPicker numberPicker1 = (NumberPicker) contentView.findViewById(R.id.numberPicker1);
		final NumberPicker numberPicker2 = (NumberPicker) contentView.findViewById(R.id.numberPicker2);
		final NumberPicker numberPicker3 = (NumberPicker) contentView.findViewById(R.id.numberPicker3);

		Button okBtn = (Button) contentView.findViewById(R.id.ok);
		Button cancelBtn = (Button) contentView.findViewById(R.id.cancel);

		// Listeners fire only when a picker's value changes, so each branch seeds
		// newOp/newThreshold to what its pickers show first; pressing OK without scrolling then
		// saves what the user sees. With a null sensor no branch runs.
		if (sensor != null) {
			switch (sensor.channel.functype) {
			case Sensor.Temperature:
				newOp = ">";
				newThreshold = 0;
				numberPicker1.setMinValue(0);
				numberPicker1.setMaxValue(1);
				// Turning off focus and blocking descendant focus keeps the picker's text field
				// from taking focus, so values are picked by scrolling rather than typing; every
				// picker below does the same.
				numberPicker1.setFocusable(false);
				numberPicker1.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				numberPicker1.setDisplayedValues(new String[]{ ">", "<" });
				numberPicker1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
					
					@Override
					public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
						switch (newVal) {
						case 0:
							newOp = ">";
							break;
						case 1:
							newOp = "<";
							break;
						default:
							break;
						}
					}
				});

				numberPicker2.setMinValue(0);
				// One entry per Celsius label in items, 101 in all, starting at 0°C to match the
				// seeded threshold 0.
				numberPicker2.setMaxValue(items.size() - 1);
				numberPicker2.setValue(0);
				numberPicker2.setFocusable(false);
				numberPicker2.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				final Set<String> titles = items.keySet();
				final String[] itemArray = titles.toArray(new String[titles.size()]);
				numberPicker2.setDisplayedValues(itemArray);
				numberPicker2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
					
					@Override
					public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
						// Maps the picked label back to its Celsius value and multiplies by ten,
						// e.g. "25°C/77°F" gives 250.
						newThreshold = items.get(itemArray[newVal]) * 10;
					}
				});
				// Temperature needs only an operator and a value, so the third picker is hidden.
				numberPicker3.setVisibility(View.GONE);
				break;
			case Sensor.Illumination:
			case Sensor.Humidity:
				newThreshold = 0;
				newOp = ">";
				numberPicker1.setMinValue(0);
				numberPicker1.setMaxValue(1);
				numberPicker1.setFocusable(false);
				numberPicker1.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				numberPicker1.setDisplayedValues(new String[]{ ">", "<" });
				numberPicker1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
					
					@Override
					public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
						switch (newVal) {
						case 0:
							newOp = ">";
							break;
						case 1:
							newOp = "<";
							break;
						default:
							break;
						}
					}
				});
				numberPicker2.setMinValue(0);
				// No displayed values are set here, so the picker shows the raw numbers 0 to 100
				// and the threshold equals the shown number.
				numberPicker2.setMaxValue(100);
				numberPicker2.setFocusable(false);
				numberPicker2.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				numberPicker2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
					
					@Override
					public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
						newThreshold = newVal;
					}
				});
				numberPicker3.setVisibility(View.GONE);
				break;
			case Sensor.DoorWindow:
				// newOp is not seeded here, so OK without scrolling keeps the current op and
				// stores threshold 0.
				newThreshold = 0;
				numberPicker1.setMinValue(0);
				numberPicker1.setMaxValue(1);
				// Starts on the label matching the current op: "=" selects index 1 (the close
				// label), anything else index 0 (the open label); the listener maps index 0 to
				// "!=" and 1 to "=".
				numberPicker1.setValue((op.equals("=") ? 1 : 0));
				numberPicker1.setFocusable(false);
				numberPicker1.setDisplayedValues(new String[]{ctx.getString(R.string.macro_status_open),ctx.getString(R.string.macro_status_close)});
				numberPicker1.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				numberPicker1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
					
					@Override
					public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
						switch (newVal) {
						case 0:
							newOp = "!=";
							break;
						case 1:
							newOp = "=";
							break;
						default:
							break;
						}
					}
				});
				numberPicker2.setVisibility(View.GONE);
				numberPicker3.setVisibility(View.GONE);
				break;
			case Sensor.PIR:
			case Sensor.GPIO:
			case Sensor.Smoke:
			case Sensor.CO:
			case Sensor.Flood:
			case Sensor.Glass:
				// these channels are saved at once, the dialog is not shown
				newOp = "!=";
				newThreshold = 0;
				// Written directly because no OK press follows for these channels; the popup built
				// above is never shown.
				op = newOp;
				threshold = newThreshold;
				// The payload is built the same way as in the OK handler.
				coverflowAdapter.notifyDataSetChanged();
				try {
					JSONObject target = new JSONObject();
					target.put("ch", sensor.channel.chid);
					target.put("dev", sensor.getDevice().uid);
					target.put("if", sensor.getInterface().uid);
					
					JSONObject trigger = new JSONObject();
					trigger.put("threshold", newThreshold);
					trigger.put("duration", macromInfo.trigger.duration);
					trigger.put("op", newOp);
					trigger.put("target", target);
					
					JSONArray triggers = new JSONArray();
					triggers.put(trigger);
					
					JSONObject macro = new JSONObject();
					macro.put("title", macromInfo.title);
					macro.put("triggers", triggers);
					
					JSONArray macros = new JSONArray();
					macros.put(macro);
					
					JSONObject  mainMap = new JSONObject();
					mainMap.put("macros", macros);
					NetworkManager.JsonSetAll(mainMap);
				
				} catch (Exception e) {
					Log.e("showChooseDialog", "Error: " + e.getMessage());
				}
				// Returns before the button listeners are attached and before popup.show.
				return;
			case Sensor.CO2:
			case Sensor.AirSensor:
				newOp = ">";
				// 200 matches index 0 of the CO2 list ("200 ppm"); the AirSensor check below
				// replaces it with 20 to match its first VOC label.
				newThreshold = 200;
				numberPicker1.setMinValue(0);
				numberPicker1.setMaxValue(1);
				numberPicker1.setFocusable(false);
				numberPicker1.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				numberPicker1.setDisplayedValues(new String[]{ ">", "<" });
				numberPicker1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
					
					@Override
					public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
						switch (newVal) {
						case 0:
							newOp = ">";
							break;
						case 1:
							newOp = "<";
							break;
						default:
							break;
						}
					}
				});

				// Both lists have 37 entries, so the picker range is 0 to 36 for either type.
				ArrayList<String> CO2List = getCO2Array();
				if(sensor.channel.functype == Sensor.AirSensor){
					newThreshold = 20;
					CO2List = getVOCArray();
				}
				
				numberPicker2.setMinValue(0);
				numberPicker2.setMaxValue(CO2List.size() - 1);
				numberPicker2.setValue(0);
				numberPicker2.setFocusable(false);
				numberPicker2.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				numberPicker2.setDisplayedValues(CO2List.toArray(new String[CO2List.size()]));
				numberPicker2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
					
					@Override
					public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
						// The stored threshold ends up equal to the number on the picked label:
						// for CO2 index 6 gives 200 + 300 = 500 ("500 ppm"), for AirSensor index 6
						// gives 20 + 30 = 50 ("50 ppbv").
						newThreshold = 500 + (newVal * 100);
						if(sensor.channel.functype == Sensor.AirSensor){
							newThreshold = 20 + (newVal * 5);
						}else if(sensor.channel.functype == Sensor.CO2){
							newThreshold = 200 + (newVal * 50);
						}
					}
				});
				numberPicker3.setVisibility(View.GONE);
				break;
			case Sensor.Meter:
			case Sensor.Meter2:
				newOp = ">";
				newThreshold = 0;
				numberPicker1.setMinValue(0);
				numberPicker1.setMaxValue(4);
				numberPicker1.setFocusable(false);
				numberPicker1.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				// Meters get five operators; the listener maps indices 0 to 4 to them in this same
				// order.
				numberPicker1.setDisplayedValues(new String[]{">", "<", "=", ">=", "<="});
				numberPicker1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
					
					@Override
					public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
						switch (newVal) {
						case 0:
							newOp = ">";
							break;
						case 1:
							newOp = "<";
							break;
						case 2:
							newOp = "=";
							break;
						case 3:
							newOp = ">=";
							break;
						case 4:
							newOp = "<=";
							break;
						default:
							break;
						}
					}
				});

				// 501 labels "0 W" to "500 W", rebuilt on each call.
				final List<String> LEVELList = getMeterArray();
				numberPicker2.setMinValue(0);
				numberPicker2.setMaxValue(LEVELList.size() - 1);
				numberPicker2.setValue(0);
				numberPicker2.setFocusable(false);
				numberPicker2.setDisplayedValues(LEVELList.toArray(new String[LEVELList.size()]));
				numberPicker2.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				numberPicker2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
					
					@Override
					public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
						// Ten times the label number: index 12, shown as "12 W", stores 120; index
						// 0 matches the seeded 0.
						newThreshold = newVal * 10;
					}
				});
				numberPicker3.setVisibility(View.GONE);
				break;
			case Sensor.Remote:
				// Remotes compare for equality with a button index; 0 matches the first entry
				// "Button 0".
				newOp = "=";
				newThreshold = 0;
				final String[] items_bindbutton = new String[] {
						"Button 0",
						"Button 1",
						"Button 2",
						"Button 3",
						"Button 4",
						"Button 5",
						"Button 6",
						"Button 7",
						"Button 8",
						"Button 9"
				};
				numberPicker1.setMinValue(0);
				numberPicker1.setMaxValue(items_bindbutton.length - 1);
				numberPicker1.setDisplayedValues(items_bindbutton);
				numberPicker1.setFocusable(false);
				numberPicker1.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				numberPicker1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
					
					@Override
					public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
						// The threshold is the button number itself, 0 to 9.
						newThreshold = newVal;
					}
				});
				numberPicker2.setVisibility(View.GONE);
				numberPicker3.setVisibility(View.GONE);
				break;
			case Sensor.SmartButton:
				newOp = "=";
				// -1 matches the picker's starting position on the "Actuator" entry set below.
				newThreshold = -1;
				numberPicker1.setMinValue(0);
				numberPicker1.setMaxValue(2);
				numberPicker1.setFocusable(false);
				numberPicker1.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				numberPicker1.setDisplayedValues(new String[]{ "=", ">", "<" });
				numberPicker1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
					
					@Override
					public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
						switch (newVal) {
						case 0:
							newOp = "=";
							break;
						case 1:
							newOp = ">";
							break;
						case 2:
							newOp = "<";
							break;
						default:
							break;
						}
					}
				});
				
				// last entry ("Actuator") stands for threshold -1
				int arrLength = 101;
				// Range 0 to 101 covers all 102 labels from getSmartButtonDisplayArray, and
				// setValue(101) starts on "Actuator".
				numberPicker2.setMinValue(0);
				numberPicker2.setMaxValue(arrLength);
				numberPicker2.setValue(arrLength);
				numberPicker2.setDisplayedValues(getSmartButtonDisplayArray());
				numberPicker2.setFocusable(false);
				numberPicker2.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				numberPicker2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

					@Override
					public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
						// Index 101 ("Actuator") stores -1; any other index stores itself, e.g.
						// index 42 gives 42.
						newThreshold = (newVal != 101 ? newVal : -1);
					}
				});
				numberPicker3.setVisibility(View.GONE);	
				break;
			case Sensor.ThermostatFan:
				// The thermostat branches seed -10 and leave newOp null, so OK stores threshold
				// -10 and keeps op; fan, mode and temperature picks are held in their own fields.
				newThreshold = -10;
				numberPicker1.setMinValue(0);
				numberPicker1.setMaxValue(4);
				numberPicker1.setFocusable(false);
				numberPicker1.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				numberPicker1.setDisplayedValues(new String[]{"OFF", "Auto/Auto Low", "Low", "Auto High", "High"});
				numberPicker1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
					
					@Override
					public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
						switch (newVal) {
						case 0:
							fan = 0;
							break;
						case 1:
							fan = 1;
							break;
						case 2:
							fan = 2;
							break;
						case 3:
							fan = 3;
							break;
						case 4:
							fan = 4;
							break;
						default:
							break;
						}
					}
				});
				
				numberPicker2.setMinValue(0);
				numberPicker2.setMaxValue(3);
				numberPicker2.setValue(0);
				numberPicker2.setFocusable(false);
				numberPicker2.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				numberPicker2.setDisplayedValues(new String[]{"OFF", "Heat", "Cool", "Auto"});
				numberPicker2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
					
					@Override
					public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
						switch (newVal) {
						case 0:
							mode = 0;
							break;
						case 1:
							mode = 1;
							break;
						case 2:
							mode = 2;
							break;
						case 3:
							mode = 3;
							break;
						default:
							break;
						}
					}
				});
				
				// The third picker reuses the 101 Celsius labels from items.
				numberPicker3.setMinValue(0);
				numberPicker3.setMaxValue(items.size() - 1);
				numberPicker3.setValue(0);
				numberPicker3.setFocusable(false);
				numberPicker3.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				final Set<String> titles1 = items.keySet();
				final String[] itemArray1 = titles1.toArray(new String[titles1.size()]);
				numberPicker3.setDisplayedValues(itemArray1);
				
				numberPicker3.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
					
					@Override
					public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
						// Fires only on change, so temperature keeps its previous value until the
						// user scrolls this picker.
						temperature = (items.get(itemArray1[newVal])+15) * 10;
					}
				});
				break;
			case Sensor.ThermostatMode:
				// Same pickers as the fan branch, but the mode list sits in the third picker and
				// the Celsius list in the second.
				newThreshold = -10;
				numberPicker1.setMinValue(0);
				numberPicker1.setMaxValue(4);
				numberPicker1.setFocusable(false);
				numberPicker1.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				numberPicker1.setDisplayedValues(new String[]{"OFF", "Auto/Auto Low", "Low", "Auto High", "High"});
				numberPicker1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
					
					@Override
					public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
						switch (newVal) {
						case 0:
							fan = 0;
							break;
						case 1:
							fan = 1;
							break;
						case 2:
							fan = 2;
							break;
						case 3:
							fan = 3;
							break;
						case 4:
							fan = 4;
							break;
						default:
							break;
						}
					}
				});
				
				numberPicker3.setMinValue(0);
				numberPicker3.setMaxValue(3);
				numberPicker3.setValue(0);
				numberPicker3.setFocusable(false);
				numberPicker3.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				numberPicker3.setDisplayedValues(new String[]{"OFF", "Heat", "Cool", "Auto"});
				numberPicker3.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
					
					@Override
					public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
						switch (newVal) {
						case 0:
							mode = 0;
							break;
						case 1:
							mode = 1;
							break;
						case 2:
							mode = 2;
							break;
						case 3:
							mode = 3;
							break;
						default:
							break;
						}
					}
				});
				
				numberPicker2.setMinValue(0);
				numberPicker2.setMaxValue(items.size() - 1);
				numberPicker2.setValue(0);
				numberPicker2.setFocusable(false);
				numberPicker2.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				final Set<String> titles2 = items.keySet();
				final String[] itemArray2 = titles2.toArray(new String[titles2.size()]);
				numberPicker2.setDisplayedValues(itemArray2);
				
				numberPicker2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
					
					@Override
					public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
						temperature = (items.get(itemArray2[newVal])+15) * 10;
					}
				});
				break;
			case Sensor.ThermostatTemperature:
				// Laid out like the mode branch: fan in the first picker, Celsius in the second,
				// mode in the third.
				newThreshold = -10;
				numberPicker1.setMinValue(0);
				numberPicker1.setMaxValue(4);
				numberPicker1.setFocusable(false);
				numberPicker1.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				numberPicker1.setDisplayedValues(new String[]{"OFF", "Auto/Auto Low", "Low", "Auto High", "High"});
				numberPicker1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
					
					@Override
					public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
						switch (newVal) {
						case 0:
							fan = 0;
							break;
						case 1:
							fan = 1;
							break;
						case 2:
							fan = 2;
							break;
						case 3:
							fan = 3;
							break;
						case 4:
							fan = 4;
							break;
						default:
							break;
						}
					}
				});
				
				numberPicker3.setMinValue(0);
				numberPicker3.setMaxValue(3);
				numberPicker3.setValue(0);
				numberPicker3.setFocusable(false);
				numberPicker3.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				numberPicker3.setDisplayedValues(new String[]{"OFF", "Heat", "Cool", "Auto"});
				numberPicker3.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
					
					@Override
					public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
						switch (newVal) {
						case 0:
							mode = 0;
							break;
						case 1:
							mode = 1;
							break;
						case 2:
							mode = 2;
							break;
						case 3:
							mode = 3;
							break;
						default:
							break;
						}
					}
				});
				
				numberPicker2.setMinValue(0);
				numberPicker2.setMaxValue(items.size() - 1);
				numberPicker2.setValue(0);
				numberPicker2.setFocusable(false);
				numberPicker2.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
				final Set<String> titles3 = items.keySet();
				final String[] itemArray3 = titles3.toArray(new String[titles3.size()]);
				numberPicker2.setDisplayedValues(itemArray3);
				
				numberPicker2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
					
					@Override
					public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
						temperature = (items.get(itemArray3[newVal])+15) * 10;
					}
				});
				break;
			default:
				break;
			}
		}

		// Cancel drops the pending newOp and newThreshold; op and threshold keep their earlier
		// values.
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popup.dismiss();
				
			}
		});
		okBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only choices that were made replace the stored values: null and -2 mean
				// untouched.
				if (newOp != null) op =  newOp;
				if (newThreshold != -2) threshold = newThreshold;
				// Replaces the sensor field with a new Sensor built from itself before the adapter
				// is told to redraw.
				setSensor(sensor);
				coverflowAdapter.notifyDataSetChanged();
				// Payload shape is {"macros":[{"title", "triggers":[{"threshold", "duration",
				// "op", "target":{"ch", "dev", "if"}}]}]}. It carries the threshold and op just
				// applied, and the duration comes from macromInfo.trigger rather than this object.
				try {
					JSONObject target = new JSONObject();
					target.put("ch", sensor.channel.chid);
					target.put("dev", sensor.getDevice().uid);
					target.put("if", sensor.getInterface().uid);
					
					JSONObject trigger = new JSONObject();
					trigger.put("threshold", threshold);
					trigger.put("duration", macromInfo.trigger.duration);
					trigger.put("op", op);
					trigger.put("target", target);
					
					JSONArray triggers = new JSONArray();
					triggers.put(trigger);
					
					JSONObject macro = new JSONObject();
					macro.put("title", macromInfo.title);
					macro.put("triggers", triggers);
					
					JSONArray macros = new JSONArray();
					macros.put(macro);
					
					JSONObject  mainMap = new JSONObject();
					mainMap.put("macros", macros);
					NetworkManager.JsonSetAll(mainMap);
				
				} catch (Exception e) {
					// A failure here leaves op and threshold already changed locally, and the
					// popup still closes below.
					Log.e("showChooseDialog", "Error: " + e.getMessage());
				}
				popup.dismiss();
			}
		});

		// Reached for every channel type except the immediate-save ones, which returned earlier.
		popup.show(relativedView);

	}

	/**
	 * Labels "200 ppm" to "2000 ppm" in steps of 50: n = (2000-200)/50 = 36, so the loop adds 37
	 * entries and index i shows 200 + 50*i, matching the CO2 listener.
	 */
	private ArrayList<String> getCO2Array() {
		// Built once per Trigger and reused by later dialogs.
		if (mCo2Array != null) {
			return mCo2Array;
		}
		int max = 2000;
		int min = 200;
		int step = 50;

		int n = (max - min) / step;
		mCo2Array = new ArrayList<String>();
		for (int i = 0; i < n + 1; i++) {
			mCo2Array.add(i * step + min + " ppm");
		}
		return mCo2Array;
	}

	/**
	 * Labels "20 ppbv" to "200 ppbv" in steps of 5: n = 180/5 = 36, giving 37 entries where index
	 * i shows 20 + 5*i, matching the AirSensor listener.
	 */
	private ArrayList<String> getVOCArray() {
		if (mVOCArray != null) {
			return mVOCArray;
		}
		int max = 200;
		int min = 20;
		int step = 5;

		int n = (max - min) / step;
		mVOCArray = new ArrayList<String>();
		for (int i = 0; i < n + 1; i++) {
			mVOCArray.add(i * step + min + " ppbv");
		}
		return mVOCArray;
	}

	/**
	 * Labels "0 W" to "500 W", 501 entries; unlike the CO2 and VOC lists it is not cached, and
	 * index i shows i while the listener stores i*10.
	 */
	private List<String> getMeterArray() {
		int min = 0;

		List<String> METERList = new ArrayList<String>();
		for (int i = min; i < 501; i++) {
			METERList.add(i + " W");
		}
		return METERList;
	}
	
}
