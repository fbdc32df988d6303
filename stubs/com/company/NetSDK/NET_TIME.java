// Stand-in for the camera/NVR device SDK (com.company.NetSDK, native code that cannot load on a JVM).
package com.company.NetSDK;

/**
 * A date and time of the device clock (month 1-12).
 */
public class NET_TIME {

    public long dwYear;
    public long dwMonth;
    public long dwDay;
    public long dwHour;
    public long dwMinute;
    public long dwSecond;

    public void setTime(long year, long month, long day, long hour, long minute, long second) {
        dwYear = year;
        dwMonth = month;
        dwDay = day;
        dwHour = hour;
        dwMinute = minute;
        dwSecond = second;
    }

    @Override
    public String toString() {
        return String.format("%04d-%02d-%02d %02d:%02d:%02d", dwYear, dwMonth, dwDay, dwHour, dwMinute, dwSecond);
    }
}
