/*
 * Public static String fields holding key names; they are not final, so they can be reassigned at
 * run time.
 */
package com.cyrotor.cces.constant;

public class RedBagKeys {
    public static String count = "Count";
    public static String remainCount = "RemainCount";
    public static String redBagMoney = "RedBagMoney";
    public static String rowNum = "RowNum";
    public static String rows = "rows";
    public static String empName = "EmpName";
    public static String drawTime="DrawTime";
    public static String isLucky="IsLucky";
    public static String total="total";
}
