/*
 * Reads device, telephony, network, memory, storage, display, location and package information
 * from Android system services, android.os.Build constants and the /proc files, and returns each
 * piece as a plain value through independent static methods. Callers pass a Context wherever a
 * system service is needed. Several methods return null, an empty string, -1, zeros or fixed
 * placeholder strings instead of throwing when data is unavailable. getImei and
 * getCachedNetworkTypeName store their first result in static fields, and getCarrierName stores
 * its TelephonyManager in another. Apart from those fields, no call order is required.
 */
package cn.sy233;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class DeviceUtils {

    /**
     * Read by getTotalMemoryMb, which parses only the first line of this file.
     */
    private static final String memInfoPath = "/proc/meminfo";// 系统内存信息文件
    /**
     * Read by getCpuInfoField, which parses only the first line of this file.
     */
    private static final String cpuInfoPath = "/proc/cpuinfo";// cpu信息文件

    /**
     * Replaced with a new builder on every getDeviceBuildInfo call, so text from an earlier call
     * never carries over.
     */
    private static StringBuilder infoBuilder;

    private static String cachedSubscriberId = null;
    /**
     * Assigned only by getCarrierName; the other telephony getters fetch their own local
     * TelephonyManager.
     */
    private static TelephonyManager telephonyManager;
    /**
     * Holds the first non-null device ID fetched by getImei for the rest of the process.
     */
    private static String cachedDeviceId = null;
    /**
     * Set on the first getCachedNetworkTypeName call and returned unchanged afterwards.
     */
    private static String cachedNetworkTypeName = null;

    public static Context appContext;
    String tag = null;

    /**
     * Builds one label/value pair per line from android.os.Build constants, with PRODUCT appearing
     * twice and no newline after the last line. TIME is appended as its raw long millisecond
     * value.
     */
    public static String getDeviceBuildInfo() {
        infoBuilder = new StringBuilder();
        infoBuilder.append("产品： ").append(android.os.Build.PRODUCT).append("\n");
        infoBuilder.append("主板 ：").append(android.os.Build.BOARD).append("\n");
        infoBuilder.append("引导模式： ").append(android.os.Build.BOOTLOADER).append("\n");
        infoBuilder.append("品牌： ").append(android.os.Build.BRAND).append("\n");
        infoBuilder.append("CPU指令集： ").append(android.os.Build.CPU_ABI).append("\n");
        infoBuilder.append("CPU_ABI2 ：").append(android.os.Build.CPU_ABI2).append("\n");
        infoBuilder.append("设备： ").append(android.os.Build.DEVICE).append("\n");
        infoBuilder.append("显示屏参数：： ").append(android.os.Build.DISPLAY).append("\n");
        infoBuilder.append("指纹： ").append(android.os.Build.FINGERPRINT).append("\n");
        infoBuilder.append("硬件制造商： ").append(android.os.Build.HARDWARE).append("\n");
        infoBuilder.append("主机： ").append(android.os.Build.HOST).append("\n");
        infoBuilder.append("ID ：").append(android.os.Build.ID).append("\n");
        infoBuilder.append("制造商： ").append(android.os.Build.MANUFACTURER).append("\n");
        infoBuilder.append("模型： ").append(android.os.Build.MODEL).append("\n");
        infoBuilder.append("产品： ").append(android.os.Build.PRODUCT).append("\n");
        infoBuilder.append("标题： ").append(android.os.Build.TAGS).append("\n");
        infoBuilder.append("时间： ").append(android.os.Build.TIME).append("\n");
        infoBuilder.append("种类： ").append(android.os.Build.TYPE);
        return infoBuilder.toString();
    }

    /**
     * Returns the telephony device ID only when READ_PHONE_STATE is granted to this package,
     * otherwise null. Unlike getImei, it neither caches the value nor substitutes a placeholder.
     */
    public static String getDeviceId(Context context) {
        String deviceId = null;

        // 取出imei
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (context.getPackageManager().checkPermission(android.Manifest.permission.READ_PHONE_STATE, context
                .getPackageName()) == PackageManager.PERMISSION_GRANTED) {// 如果有权限直接取数据
            deviceId = telephonyManager.getDeviceId();
        }
        return deviceId;
    }

    /**
     * 获取IMSI，无权限或获取不到时返回 0000000000
     */
    public static String getSubscriberId(Context context) {
        String subscriberId = "0000000000";

        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (context.getPackageManager().checkPermission(android.Manifest.permission.READ_PHONE_STATE, context
                    .getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                // The platform lookup runs twice here, once for the null test and once for the
                // value.
                if (telephonyManager.getSubscriberId() == null) {
                    subscriberId = "0000000000";
                } else {
                    subscriberId = telephonyManager.getSubscriberId();
                }
            }
        } catch (Exception e) {
            subscriberId = "0000000000";
        }

        return subscriberId;
    }

    /**
     * Returns the line-1 number only when READ_PHONE_STATE is granted, otherwise null.
     */
    public static String getLine1Number(Context context) {
        String line1Number = null;

        // 取出手机号
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (context.getPackageManager().checkPermission(android.Manifest.permission.READ_PHONE_STATE, context
                .getPackageName()) == PackageManager.PERMISSION_GRANTED) {// 如果有权限直接取数据
            line1Number = telephonyManager.getLine1Number();
        }
        return line1Number;
    }

    public static String getNullValue() {
        return null;
    }

    /**
     * Unlike the permission-checked getters above, this one and the other network getters below
     * have no try and no permission check. They return the raw TelephonyManager value.
     */
    public static int getPhoneType(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getPhoneType();
    }

    public static int getSdkInt() {
        return android.os.Build.VERSION.SDK_INT;
    }

    public static String getNetworkCountryIso(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getNetworkCountryIso();
    }

    public static String getNetworkOperator(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getNetworkOperator();
    }

    public static String getNetworkOperatorName(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getNetworkOperatorName();
    }

    public static int getNetworkType(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getNetworkType();
    }

    /**
     * True only when an active network exists and reports itself connected; a null active network
     * counts as disconnected.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static String getNetworkTypeName(Context context) {
        String typeName;
        // Going through isNetworkConnected first means a network that exists but is not connected
        // is also reported as OFFLINE.
        if (!isNetworkConnected(context)) {
            typeName = "OFFLINE";
        } else {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // The active network is looked up a second time, and this null test covers it
            // disappearing between the two lookups.
            if (activeNetworkInfo != null) {
                typeName = activeNetworkInfo.getTypeName();
            } else {
                typeName = "OFFLINE";
            }
        }
        return typeName;
    }

    /**
     * Integer division truncates, so 1,610,612,736 available bytes become 1536 MB and anything
     * under 1 MB becomes 0.
     */
    public static long getAvailableMemory(Context context) {// 获取当前系统可用内存(MB)
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return mi.availMem / 1024 / 1024;// 换算成MB
    }

    public static long getTotalMemoryMb(Context context) {// 获取手机总内存大小
        long totalMemoryMb = -1;
        // The first line is expected to read like "MemTotal: 3891204 kB". Splitting on whitespace
        // puts the kB figure in fields[1], and 3891204 / 1024 = 3800 MB. On an I/O error the -1
        // initial value is returned.
        try (BufferedReader reader = new BufferedReader(new FileReader(memInfoPath))) {
            String memInfo = reader.readLine();
            String[] fields = memInfo.split("\\s+");
            totalMemoryMb = Long.parseLong(fields[1]) / 1024;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return totalMemoryMb;
    }

    public static String getCpuInfoField() {

        // The first line is split once, at the first colon followed by whitespace, so "processor:
        // 0" yields "0". Each part is also logged at warn level with tag msg. null is returned if
        // the file cannot be opened or read.
        try (BufferedReader reader = new BufferedReader(new FileReader(cpuInfoPath))) {
            String cpuInfo = reader.readLine();
            String cpuInfoField[] = cpuInfo.split(":\\s+", 2);
            for (int i = 0; i < cpuInfoField.length; i++) {
                Log.w("msg", " .....  " + cpuInfoField[i]);
            }
            return cpuInfoField[1];

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Maps subscriber-ID prefixes to carrier names, and returns null for an unknown prefix. If the
     * ID cannot be read, the exception is swallowed before providersName changes, so "" is
     * returned. This method also sets the shared static telephonyManager.
     */
    public static String getCarrierName(Context context) {// 获取运营商名称
        String imsi = "";
        String providersName = "";
        try {
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imsi = telephonyManager.getSubscriberId();

            if (imsi.startsWith("46000") || imsi.startsWith("46002")) {
                providersName = "中国移动";
            } else if (imsi.startsWith("46001")) {
                providersName = "中国联通";
            } else if (imsi.startsWith("46003")) {
                providersName = "中国电信";
            } else {
                providersName = null;
            }

        } catch (Exception e) {
        }
        return providersName;
    }

    /**
     * Uses isAvailable rather than isConnected, so the result can differ from isNetworkConnected.
     * The active network is fetched twice, and false is returned when there is none.
     */
    public static boolean isNetworkAvailable(Context context) {// 判断手机网络是否可用
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity.getActiveNetworkInfo() != null) {
            return connectivity.getActiveNetworkInfo().isAvailable();
        }
        return false;
    }

    /**
     * Checks the Wi-Fi network entry specifically, whether or not it is the active network; a
     * missing entry gives false.
     */
    public static boolean isWifiAvailable(Context context) {// 判断无线是否可用
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifi != null && wifi.isAvailable();

    }

    /**
     * Walks the interfaces in enumeration order and returns the first non-loopback address, which
     * may be IPv4 or IPv6 text, after printing it to standard output. An empty string is returned
     * when no such address exists or listing the interfaces fails.
     */
    public static String getLocalIpAddress() {
        String ipAddress = "";
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
                    .hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {// 不为回环地址
                        System.out.println("获取到的内网IP:" + inetAddress.getHostAddress());
                        ipAddress = inetAddress.getHostAddress();
                        return ipAddress;

                    }

                }

            }
        } catch (SocketException e) {
            System.out.println("WifiPreference IpAddress  " + e.toString());
        }
        return ipAddress;
    }

    /**
     * Asks PackageManager for the package's info with no flags. Only NameNotFoundException is
     * taken to mean not installed, and the missing name is printed in that case.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            System.out.println("未安装" + packageName);
            return false;
        }
        return true;

    }

    /**
     * Returns {longitude, latitude, altitude} from the last cached fix rather than requesting a
     * new one. The array stays all zeros when no provider qualifies or no fix is cached. The
     * values are always printed to standard output.
     */
    public static double[] getLocationCoordinates(Context context) {
        double[] myLocationCoordinates = new double[3];
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
// 获得定位条件
        Criteria criteria = new Criteria();
// 设置将用来定义位提供器需要返回海拔数据。
        criteria.setAltitudeRequired(true);
        criteria.setBearingRequired(false);
// 设置允许产生资费金额
        criteria.setCostAllowed(true);
// 要求较低的电力消耗
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        // Passing true restricts the choice to enabled providers. A null result means none
        // matches, which is why getLastKnownLocation is guarded.
        String provider = locationManager.getBestProvider(criteria, true);
        Location location = provider == null ? null : locationManager.getLastKnownLocation(provider);
        if (location != null) {
            myLocationCoordinates[0] = location.getLongitude();
            myLocationCoordinates[1] = location.getLatitude();
            myLocationCoordinates[2] = location.getAltitude();
        }
        System.out.println("获取的真实地址 " + "longitude=" + myLocationCoordinates[0]
                + "  latitude=" + myLocationCoordinates[1]
                + "   altitude=" + myLocationCoordinates[2]);
        return myLocationCoordinates;
    }

    /**
     * A null ID is not cached, so the next call queries again. An empty ID is cached, so the
     * placeholder is returned from then on. Unlike getDeviceId, no READ_PHONE_STATE check is made
     * before the query.
     */
    public static String getImei(Context context) {
        if (null == cachedDeviceId) {
            cachedDeviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                    .getDeviceId();
        }
        if (TextUtils.isEmpty(cachedDeviceId)) {
            return "00000000000000";
        }
        return cachedDeviceId;
    }

    public static String getSdkVersionName() {
        // Build.VERSION.SDK is the API level in string form, the text counterpart of getSdkInt.
        return android.os.Build.VERSION.SDK;
    }

    public static String getDeviceModel() {
        return android.os.Build.MODEL;
    }

    /**
     * The first answer is cached, including the empty string given when no active network exists.
     * Later calls return that answer even if connectivity changes.
     */
    public static String getCachedNetworkTypeName(Context context) {
        if (null == cachedNetworkTypeName) {
            ConnectivityManager connManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connManager.getActiveNetworkInfo();
            cachedNetworkTypeName = (activeNetworkInfo == null) ? "" : activeNetworkInfo
                    .getTypeName();
        }
        return cachedNetworkTypeName;
    }

    public static boolean isExternalStorageMounted() {
        // Only the MEDIA_MOUNTED state counts, so a read-only mount reports false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static long getAvailableStorageMb() {
        // Available blocks times block size gives free bytes, and dividing by 1024*1024 gives
        // whole MB. For example, 1,000,000 blocks of 4096 bytes is 4,096,000,000 bytes, or 3906
        // MB. blockSize is a long, so the multiplication is done in long arithmetic.
        StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long blockSize = fs.getBlockSize();
        return fs.getAvailableBlocks() * blockSize / (1024 * 1024);
    }

    public static boolean hasStorageAtLeastMb(int megaByte) {
        long availableStorage = getAvailableStorageMb();
        // The comparison is strict: with exactly 500 MB free, hasStorageAtLeastMb(500) returns
        // false.
        return availableStorage > megaByte;
    }

    public static boolean fileExists(String folderPath, String fileName) {
        // fileName is resolved relative to folderPath, and a file and a directory both count as
        // existing.
        File file = new File(folderPath, fileName);
        return file.exists();
    }

    public static String getExternalStoragePath() {
        // Returns an empty string rather than a path when storage is not in the MEDIA_MOUNTED
        // state.
        return isExternalStorageMounted() ? Environment.getExternalStorageDirectory()
                .toString() : "";
    }

    public static String getDeviceInfo() {
        return getDeviceBuildInfo();
    }

    /**
     * Every failure in the lookup is caught and turned into an empty string, so the declared
     * Exception is not thrown from this body.
     */
    public static String getVersionCode(Context context) throws Exception {
        String versionCode = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            versionCode = String.valueOf(info.versionCode);
        } catch (Exception e) {
            versionCode = "";
        }
        return versionCode;
    }

    /**
     * Looks up this package's own info and returns its packageName, or an empty string if the
     * lookup fails.
     */
    public static String getPackageName(Context context) throws Exception {
        String packageName = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            packageName = info.packageName;
        } catch (Exception e) {
            packageName = "";
        }
        return packageName;
    }

    /**
     * Returns an empty string when the Wi-Fi service or its connection info is unavailable, or
     * when any exception occurs. Otherwise it returns whatever WifiInfo reports.
     */
    public static String getMacAddress(Context context) {
        String macAddress = "";
        try {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = (null == wifi ? null : wifi.getConnectionInfo());
            if (null != info) {
                macAddress = info.getMacAddress();
            } else {
                macAddress = "";
            }
        } catch (Exception e) {
            macAddress = "";
        }
        return macAddress;
    }

    /**
     * Formats the default display's metrics as width*height in pixels, for example 1080*1920.
     */
    public static String getScreenResolution(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels + "*" + displayMetrics.heightPixels;
    }

}
