/*
 * Describes a room with its camera and sensors, and stores a thumbnail URI for each room in an
 * activity's preferences.
 */
package com.ralmevex.me.define;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedList;

public class RoomInfo
{
    public String title;
    public String icon;
    public String iconName;
    public CameraDevice cameraDevice;
    public LinkedList<Sensor> sensors;

    public RoomInfo(){
        this("","","", null);
    }

    public RoomInfo(String title){
        this(title,"","", null);
    }

    public RoomInfo(String title, String icon, String iconName, CameraDevice cameraDevice)
    {
        this.title = title;
        this.icon = icon;
        this.iconName = "ic_room_57";
        this.cameraDevice = cameraDevice;
        // The sensor list starts empty and non-null.
        sensors = new LinkedList<Sensor>();
    }

    public void saveThumbnailUri(String uri, Activity act) {
        // These preferences belong to the given activity, so the URI is found again only through
        // the same activity class. They are keyed by room title, so rooms with one title share a
        // thumbnail and renaming a room loses it.
        SharedPreferences sharedPref = act.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(this.title,uri);
        // commit writes synchronously before returning.
        editor.commit();
    }

    public String getThumbnailUri(Activity act) {
        SharedPreferences sharedPref = act.getPreferences(Context.MODE_PRIVATE);
        // An empty string means no thumbnail was saved.
        return sharedPref.getString(this.title,"");
    }
}
