/*
 * Holds two public, mutable static endpoint strings for posting event data.
 */
package com.brilavan.tj.dnstatistics.config;

public class ServerUrls {

    public static String reportUrl = "https://d.stats.example/v3/postSdkData";
    public static String backupReportUrl = "http://203.0.113.10:6401/v3/postSdkData";

}
