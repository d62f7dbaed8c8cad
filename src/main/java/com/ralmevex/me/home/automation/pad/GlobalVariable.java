/*
 * Holds app-wide mutable flags and door phone values on the Application object. It is one instance
 * per process, so every activity that reads it through getApplication sees the same values.
 */
package com.ralmevex.me.home.automation.pad;

import android.app.Application;

public class GlobalVariable extends  Application
{

    public boolean isClearAllDevices = false;
    public boolean isUserLock        = false;
    public boolean programmingScenarios = false;
    public boolean programmingMacro     = false;
    public boolean programmingRooms     = false;
    public boolean DirectEntry     = false;
    public String  DoorPhone1      = null;
    public String  DoorPhone2      = null;
    public String  DoorPhone3      = null;
    public String  DoorPhone4      = null;

 }
