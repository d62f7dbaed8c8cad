/*
 * Holds a single siren type number, defaulting to zero when unspecified.
 */
package com.ralmevex.me.define;

public class BuildinSiren{
    public int siren_type;

    public BuildinSiren(){
        siren_type=0;
    }

    public BuildinSiren(int type){
        siren_type=type;
    }
}
