/*
 * Collects the command name strings callers use as request identifiers; every member is a public
 * static final String, and nothing here sends them. Several values differ from their field names,
 * e.g. getevent is jsongetevent, removeDevice is removefailnode and checkconsumption is
 * consumption, so callers must use the constants, not the field names, as the text.
 */
package com.ralmevex.me.define;

public class Command{
    public static final String getdevice="getdevice";
    public static final String getinterface="getinterface";
    /**
     * These firmware, gateway and server commands use underscore-separated values, unlike most
     * others here.
     */
    public static final String getGatewayVersion = "get_gateway_version";
    public static final String getPlatform="getplatform";
    public static final String include="include";
    public static final String exclude="exclude";
    public static final String getGroupNumber="getgroupnumber";

    public static final String getevent="jsongetevent";
    public static final String switchControl="switch";
    public static final String abort="abort";
    public static final String simpleAVcontrol="simpleAVcontrol";
    public static final String setmainscene="setmainscene";
    public static final String getAlarmData = "getAlarmData";
    public static final String getCheckFirmwareUpdateStatus = "check_firmware_update_status";
    public static final String updateFirmware = "update_firmware";
    public static final String checkFirmware = "check_firmware_update";
    public static final String updatedevice="updatedevice";
    public static final String getswitch="getswitch";
    public static final String settampernotify="settampernotify";
    public static final String setlowbattnotify="setlowbattnotify";
    public static final String savedata="savedata";
    public static final String getDoSceneMode="getdoscenemode";
    public static final String removeDevice="removefailnode";
    /**
     * The user-code commands put the verb last: usercodeset, usercodeget and usercoderemove.
     */
    public static final String setUserCode="usercodeset";
    public static final String getUserCode="usercodeget";
    public static final String removeUserCode="usercoderemove";
    public static final String setAssociate="setassociate";
    public static final String getAssociate="getassociate";
    public static final String removeAssociate="removeassociate";
    public static final String resethw = "resethw";
    public static final String checkconsumption="consumption";

    /**
     * The multi-channel association variants prefix mutich to the single-channel setassociate
     * family above.
     */
    public static final String setMultiAssociate="mutichsetassociate";
    public static final String getMultiAssociate="mutichgetassociate";
    public static final String removeMultiAssociate="mutichremoveassociate";
    public static final String getServerData="get_server_data";
}
