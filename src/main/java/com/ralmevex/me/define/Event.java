/*
 * Event records hold the time, uid, channel id, code, message, sequence number, originating
 * Sensor, Meter and data unit of one notification. The constructor sets them once and only getters
 * read them. The integer constants group event codes by range: 1xxx for network and arm states,
 * 4xxx for sensor triggers, reports and thermostat changes, and 5xxx for control and status
 * updates.
 */
package com.ralmevex.me.define;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Event{
    final static public String TAG = "Event";

    //Event
    final static public int
            FoundOneDevice = 1001,
            IncludedIntoNetwork = 1002,
            RemovedFromNetwork = 1003,
            SystemDisarm = 1009,
            SystemArm = 1010,
            SystemPartialArm1 = 1011,
            SystemPartialArm2 = 1012,
            SystemPartialArm3 = 1013,
            SystemPartialArm4 = 1014,
            SystemPartialArm5 = 1015,
            SystemReset = 1020;

    /**
     * Threshold triggers come as Over/Below pairs, separate from the 48xx periodic reports.
     */
    final static public int
            TamperTrigger = 4001,
            LowBattery = 4002,
            BatteryChange = 4003,
            PIRTrigger = 4101,
            DoorWindowOpen = 4102,
            DoorWindowClose = 4103,
            SmokeTrigger = 4104,
            COTrigger = 4105,
            CO2Trigger = 4106,
            FloodTrigger = 4107,
            GlassBreak = 4108,
            GPIOON = 4109,
            GPIOOFF = 4110,
            TemperatureOver = 4111,
            TemperatureBelow = 4112,
            IlluminationOver = 4113,
            IlluminationBelow = 4114,
            HumidityOver = 4115,
            HumidityBelow = 4116,
            PowerOverload = 4120,
            MeterChanged = 4121,
            PanicTrigger = 4122,
            SonicTrigger = 4123;

    final static public int
            RemoteTrigger = 4403;

    /**
     * Periodic value reports, as opposed to the Over/Below threshold triggers in the 41xx block.
     */
    final static public int
            TemperatureReport = 4801,
            IlluminationReport = 4802,
            HumidityReport = 4803,
            MeterReport = 4804,
            CO2EventReport = 4805,
            VOCEventReport = 4806;

    final static public int
            ThermostatFan = 4901,
            ThermostatMode = 4902,
            ThermostatTemperature = 4903;


    final static public int
            GotControl=5001,
            StatusUpdate=5002;

    private long time;
    private int uid;
    private int chid;
    private int code;
    private String msg;
    private int seq;

    private Sensor mSensor;
    private Meter meter;
    private int dataUnit;

    public Event(long time,int uid,int chid,int code,String msg,int seq,Sensor sensor,Meter meter,int dataUnit){
        this.time=time;
        this.uid=uid;
        this.chid=chid;
        this.code=code;
        this.msg=msg;
        this.seq=seq;
        this.meter=meter;
        this.dataUnit=dataUnit;
        this.mSensor=sensor;
    }

    /**
     * Treats time as seconds since the epoch, multiplying by 1000 for Date's milliseconds, and
     * formats in the default time zone with a new formatter per call; e.g. 0 becomes 1970/01/01
     * 00:00:00 when that zone is UTC.
     */
    public static String getDate(long time){
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        return sdf.format(new Date(time*1000));
    }

    public long getTime(){return this.time;}

    public int getUid(){return this.uid;}

    public int getChid(){return this.chid;}

    public int getCode(){return this.code;}

    public String getMsg(){return this.msg;}

    public int getSeq(){return this.seq;}

    public Sensor getSensor(){return this.mSensor;}

    public int getDataUnit(){return this.dataUnit;}

    /**
     * Delegates to the meter, so it needs an Event built with a non-null Meter.
     */
    public float GetKWH(){
        return meter.GetKWH();
    }
}
