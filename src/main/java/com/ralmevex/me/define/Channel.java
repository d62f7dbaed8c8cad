/*
 * Models one device channel, built either from a function type alone or from a JSON object. The
 * JSON constructor copies each known key only when present, so absent keys leave fields at Java
 * defaults (0 or null), and a nested meter object becomes a Meter. A JSONException from a wrongly
 * typed value is caught and printed, keeping the fields set before it and leaving the rest at
 * defaults.
 */
package com.ralmevex.me.define;

import org.json.JSONException;
import org.json.JSONObject;

public class Channel{
    public int chid;
    public String name;

    //基本信息
    public int functype;
    public String astbeattime;
    public String lastbeattime;

    public int ctrltype;
    public int mainscene;
    public int tampernotify;
    public int lowbattnotify;
    public int mutichannelassociation;

    //多功能情况
    public int sensorstate;
    public int sensorvalue;
    public int sensorunit;

    //用电器情况
    public Meter meter;

    //学习防区情况
    public int basicvalue;

    /**
     * Sets only functype; every other field keeps its default.
     */
    public Channel(int functype){
        this.functype=functype;
    }

    public Channel(JSONObject data){
        try {
            // Parsed first, so a malformed meter object stops parsing before chid and every later
            // field, leaving them all at defaults.
            if (data.has("meter")) {
                this.meter = new Meter(data.getJSONObject("meter"));
            }
            if(data.has("chid")) {
                this.chid = data.getInt("chid");
            }
            if(data.has("name")) {
                this.name = data.getString("name");
            }
            if(data.has("astbeattime")) {
                this.astbeattime = data.getString("astbeattime");
            }
            if(data.has("basicvalue")) {
                this.basicvalue = data.getInt("basicvalue");
            }
            if(data.has("functype")) {
                this.functype = data.getInt("functype");
            }
            if(data.has("sensorvalue")) {
                this.sensorvalue = data.getInt("sensorvalue");
            }
            if(data.has("sensorunit")) {
                this.sensorunit = data.getInt("sensorunit");
            }
            if(data.has("sensorstate")) {
                this.sensorstate = data.getInt("sensorstate");
            }
            if(data.has("lastbeattime")) {
                this.lastbeattime = data.getString("lastbeattime");
            }
            if(data.has("ctrltype")) {
                this.ctrltype = data.getInt("ctrltype");
            }
            if(data.has("mutichannelassociation")) {
                this.mutichannelassociation = data.getInt("mutichannelassociation");
            }
            if(data.has("mainscene")) {
                this.mainscene = data.getInt("mainscene");
            }
            // Notification flags are read last, so a type error earlier in the object leaves them
            // at 0.
            if(data.has("lowbattnotify")){
                this.lowbattnotify=data.getInt("lowbattnotify");
            }
            if(data.has("tampernotify")){
                this.tampernotify=data.getInt("tampernotify");
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }
}
