/*
 * Describes a scene as a titled list of sensor components with a siren field, and checks whether a
 * title is in a list.
 */
package com.ralmevex.me.define;

import java.util.ArrayList;
import java.util.List;

public class SceneInfo
{
    public String title;
    public String icon;
    public String iconName;
    public List<SensorComps> sensorComps;
    public BuildinSiren siren;

    public SceneInfo(String _title, String _icon, String _iconName) {
        sensorComps = new ArrayList<>();
        title = _title;
        icon = _icon;
        // Falls back to ic_room_57 when the given icon name is empty; the siren starts null.
        iconName = "ic_room_57";
        if(_iconName.length() != 0)
            iconName = _iconName;
    }

    public SceneInfo(){
        this("","","");
    }

    public SceneInfo(String title) {
        this(title, "","");
    }
    
    public static boolean isSceneExisted(List<SceneInfo> itemlist, SceneInfo item) {
       return isSceneExisted(itemlist, item.title);
    }

    /**
     * Compares titles exactly, case included; an empty list gives false.
     */
    public static boolean isSceneExisted(List<SceneInfo> itemlist, String sceneTitle) {
        for (SceneInfo item : itemlist)
            if (item.title.equals(sceneTitle))
                return true;

        return false;
    }
}
