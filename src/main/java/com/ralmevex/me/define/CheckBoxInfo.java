/*
 * Plain holder of seven integer fields; it has no methods.
 */
package com.ralmevex.me.define;

public class CheckBoxInfo{
    public int pro_scene;
    public int pro_macro;
    public int pro_room;
    public int pro_schedule;
    public int clear_all;
    public int user_lock;
    public int siren;
}
