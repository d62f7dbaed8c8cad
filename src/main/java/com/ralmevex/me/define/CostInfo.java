/*
 * Plain holder of five public integer fields, with no methods.
 */
package com.ralmevex.me.define;

public class CostInfo{
    public int StartTime;
    public int EndTime;
    public int MonToFri;
    public int Weekend;
    public int Normal;
}
