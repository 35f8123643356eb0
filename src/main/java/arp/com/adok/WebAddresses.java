/*
 * Holds fixed server endpoints: one absolute server-lookup URL and one crash-report path with no
 * host.
 */
package arp.com.adok;

public class WebAddresses {

    public static class Addresses
    {
        public static final String GetServerAddress = "http://www.gamesdata.example/GamesData/AdNet/v1.6/getServer.php";
        public static final String CrashReportAddress = "/GamesData/AdNet/v1.6/CrashReport.php";

    }

}
