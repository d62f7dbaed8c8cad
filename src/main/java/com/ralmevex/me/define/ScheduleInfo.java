/*
 * Describes a schedule that runs a macro from a start month, day and time to an end one, with a
 * repeat type and a seven-bit weekday mask. A new schedule starts now, ends at the same time
 * tomorrow, repeats every day and carries an empty macro. Display helpers format the start and end
 * times and turn the weekday mask into localized day names from string resources.
 */
package com.ralmevex.me.define;

import android.content.Context;

import com.ralmevex.me.home.automation.pad.R;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class ScheduleInfo {
    public String title;
    public String icon;
    public String iconName;
    public int start_month;
    public int start_day;
    public int start_hour;
    public int start_minute;
    public int end_month;
    public int end_day;
    public int end_hour;
    public int end_minute;
    public int repeat_type = 2;
    public int weekdays;
    public int home_security_alarm = 0;
    public int enabled;
    public MacroInfo macroInfo;
    public boolean isIncludeFormScene = false;
    public boolean isInclude = false;

    public ScheduleInfo(String title)
    {
        this.title = title;
        icon = "";
        iconName = "ic_room_57";
        Calendar calendar = getDate(0);
        // Calendar.MONTH counts from 0, so 1 is added to store months as 1 to 12.
        start_month = calendar.get(Calendar.MONTH)+1;
        start_day = calendar.get(Calendar.DAY_OF_MONTH);
        start_hour = calendar.get(Calendar.HOUR_OF_DAY);
        start_minute = calendar.get(Calendar.MINUTE);
        // The end defaults to the same hour and minute one day later.
        calendar = getDate(1);
        end_month = calendar.get(Calendar.MONTH)+1;
        end_day = calendar.get(Calendar.DAY_OF_MONTH);
        end_hour = calendar.get(Calendar.HOUR_OF_DAY);
        end_minute = calendar.get(Calendar.MINUTE);
        // 127 sets bits 0 through 6, selecting every day of the week.
        weekdays = 127;
        macroInfo = new MacroInfo();
    }

    public static boolean isScheduleExisted(List<ScheduleInfo> itemlist, ScheduleInfo item) {
       return isScheduleExisted(itemlist, item.title);
    }

    public static boolean isScheduleExisted(List<ScheduleInfo> itemlist, String itemTitle) {
        for (ScheduleInfo item : itemlist)
            if (item.title.equals(itemTitle))
                return true;

        return false;
    }

    public ScheduleInfo() {
        this("Schedule");
    }
    private static Calendar getDate(int day){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getDefault());
        // The default lenient Calendar rolls an overflowing day into the next month, so 31 January
        // plus one becomes 1 February.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + day);
        return calendar;
    }

    public String getStartDate(){
        String amPm ="AM" ;
        // Hours stay in 24-hour form and only the prefix changes, so 14:05 formats as PM 14:05 and
        // 0:30 as AM 00:30.
        if(start_hour>=12){
            amPm= "PM";
        }
        return String.format("%s %02d:%02d",amPm,start_hour,start_minute);
    }
    public String getEndDate(){
        String amPm ="AM" ;
        if(end_hour>=12){
            amPm= "PM";
        }
        return String.format("%s %02d:%02d",amPm,end_hour,end_minute);
    }
    public String getWeekdayString(Context ctx){
        String ret = "";
        // An empty mask gives an empty string, and the full mask gives the daily label instead of
        // seven names.
        if (this.weekdays == 0){
            ret = "";
        }else if (this.weekdays == 127) {
            ret = ctx.getString(R.string.dialog_list_item_daily);
        } else {
            // Bit i stands for a day counted from Sunday at bit 0. Example: weekdays 5 sets bits 0
            // and 2, giving Sunday, Tuesday.
            for (int i = 0; i < 7; i++) {
                int d = 1 << i;
                if ((this.weekdays & d) > 0) {
                    ret += ctx.getString(getDayOfWeek(d)) + ", ";
                }
            }

            // Cuts off the final comma and space that the loop leaves.
            ret = ret.substring(0, ret.lastIndexOf(","));
        }
        return ret;
    }
    private int getDayOfWeek(int day){   
        // Any value other than a single bit from 1 to 64 falls back to the daily label.
        int dayOfWeek =R.string.dialog_list_item_daily;
        switch (day){
            case 1:
                dayOfWeek=R.string.dialog_list_item_sunday;
                break;
            case 2:
                dayOfWeek=R.string.dialog_list_item_monday;
                break;
            case 4:
                dayOfWeek=R.string.dialog_list_item_tuesday;
                break;
            case 8:
                dayOfWeek=R.string.dialog_list_item_wednsday;
                break;
            case 16:
                dayOfWeek=R.string.dialog_list_item_thursday;
                break;
            case 32:
                dayOfWeek=R.string.dialog_list_item_friday;
                break;
            case 64:
                dayOfWeek=R.string.dialog_list_item_saturday;
                break;
            default:
              break;
        }
       return dayOfWeek;
    }
}
