/*
 * Describes an automation macro as a trigger, a scene to run, notification settings and flags.
 * Static helpers look for a title in a list.
 */
package com.ralmevex.me.define;

import java.util.ArrayList;
import java.util.List;

public class MacroInfo
{
    public String title;
    public String icon;
    public String iconName;
    public int priority;
    public Trigger trigger;
    public int enabled;
    public int duration;
    public String user_notification_message;
    public ArrayList<String> enabled_notifications;
    public SceneInfo sceneInfo;
    public boolean isUsedScene;

    public MacroInfo(String title, String icon, String iconName)
    {
        // Trigger, scene and notification list start non-null on every constructor path.
        trigger = new Trigger();
        this.title = title;
        this.icon = icon;
        this.iconName = "ic_room_57";
        priority = 0;
        user_notification_message = "";
        enabled_notifications = new ArrayList<>();
        sceneInfo = new SceneInfo();
        isUsedScene = false;
    }



	public static boolean isMacroExisted(List<MacroInfo> itemlist, MacroInfo item) {
       return isMacroExisted(itemlist, item.title);
    }

    /**
     * Titles must match exactly, case included. The first hit returns true, and an empty list
     * returns false.
     */
    public static boolean isMacroExisted(List<MacroInfo> itemlist, String macroTitle) {
        for (MacroInfo item : itemlist)
            if (item.title.equals(macroTitle))
                return true;

        return false;
    }

    public MacroInfo() {
        // Both short constructors pass empty strings for the missing arguments.
        this("","","");
    }

    public MacroInfo(String title) {
        this(title, "","");
    }
}
