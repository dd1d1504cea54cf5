public class Features {
    public static boolean smsBlocked = false;
    public static boolean useSiemensSms = false; // use Siemens API for SMS
    public static boolean useWirelessSms = false; // use wireless API for SMS

    public static boolean smsAvailable = (smsBlocked | useSiemensSms | useWirelessSms);
    public static boolean platformAvailable = true; // platformRequest API for web
}
