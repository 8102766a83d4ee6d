/*
 * Stores system settings in a private SharedPreferences file, keyed by the name() of each
 * SysCfgKey constant, with typed getters and setters for string, int, long and boolean values.
 * init(Context) must be called on the shared instance before any accessor. It opens the file and
 * writes a full set of defaults the first time, which it detects through the SYSTEM_ISINIT flag.
 * It then logs the factory, last recorded and current version codes, and overwrites the last
 * recorded code with the current one. Missing values read back as "", 0 or false.
 */
package com.dalvelio.ptt.db.sp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dalvelio.ptt.utils.Logger;

public class PttSystemConfigSp {
    private final String fileName = "PttSystemConfig.ini";
    Logger logger = Logger.getLogger(PttSystemConfigSp.class);
    private static PttSystemConfigSp pttSystemConfigSp = null;
    SharedPreferences sharedPreferences;
    private Context ctx;

    /**
     * Values are stored under each constant's name(), so renaming a constant loses its saved
     * value, while reordering the constants has no effect.
     */
    public enum SysCfgKey {

        SYSTEM_ISINIT,                  //系统初始化标识
        SYSTEM_BLUETOOTH_WIFI_SWITCH,   //开机蓝牙和WIFI状态
        SYSTEM_AUTO_ACCEPT,             //自动接听
        SYSTEM_TIP_SWITCH,              //提示音
        SYSTEM_VIBRATOR_SWITCH,         //振动
        SYSTEM_GPS_SWITCH,              //GPS开关
        SYSTEM_GPS_DEFINE,              //GPS自定义开关
        SYSTEM_GPS_DEFINE_INTERVAL,     //GPS自定义周期
        SYSTEM_GPS_INTERVAL,            //GPS周期
        SYSTEM_BURST_VALUE,             //CDMA底层设置干预值
        SYSTEM_BLUETOOTH_HAND_SWITCH,   //蓝牙PTT键接听/挂断
        SYSTEM_REMEMBER_PASSWORD,
        SYSTEM_AUTO_LOGIN,              //自动登录
        SYSTEM_UPDATE_DATE,             //上一次更新服务器地址时间
        PTT_PRESENCE,
        AUTH_USERID,
        AUTH_DATE,
        SYSTEM_NO_DISTURB_SWITCH ,      //免打扰开关
        SYSTEM_FACTORY_VERSION,         //出厂软件版本
        SYSTEM_LASTEST_VERSION          //最新版本

    }

    private PttSystemConfigSp() {

    }

    /**
     * Creates the instance on the first call; later calls return the same object.
     */
    public static PttSystemConfigSp instance() {
        if (pttSystemConfigSp == null) {
            synchronized (PttSystemConfigSp.class) {
                pttSystemConfigSp = new PttSystemConfigSp();
            }
        }
        return pttSystemConfigSp;
    }

    /**
     * If the package lookup throws, the stack trace is printed and the versionCode of the blank
     * PackageInfo created above is returned instead.
     */
    private int getVersionCode(Context ctx){
        PackageManager packageManager = ctx.getPackageManager();
        PackageInfo packInfo = new PackageInfo();
        try {
            packInfo = packageManager.getPackageInfo(ctx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packInfo.versionCode;
    }

    public void init(Context ctx) {
        this.ctx = ctx;
        // Mode 0 is Context.MODE_PRIVATE.
        sharedPreferences = ctx.getSharedPreferences(fileName, 0);
        // A fresh file has no SYSTEM_ISINIT key, and the false default makes this branch run.
        // Setting the flag to true makes later inits skip it. Each default is committed separately
        // by its own setter call.
        if (!getBooleanConfig(SysCfgKey.SYSTEM_ISINIT)) {
            setBooleanConfig(SysCfgKey.SYSTEM_BLUETOOTH_WIFI_SWITCH, true);
            setBooleanConfig(SysCfgKey.SYSTEM_ISINIT, true);
            setBooleanConfig(SysCfgKey.SYSTEM_AUTO_ACCEPT, true);
            setBooleanConfig(SysCfgKey.SYSTEM_TIP_SWITCH, true);
            setBooleanConfig(SysCfgKey.SYSTEM_VIBRATOR_SWITCH, true);
            setBooleanConfig(SysCfgKey.SYSTEM_GPS_SWITCH, false);
            setBooleanConfig(SysCfgKey.SYSTEM_GPS_DEFINE, false);
            setIntConfig(SysCfgKey.SYSTEM_GPS_DEFINE_INTERVAL, 300);
            setIntConfig(SysCfgKey.SYSTEM_GPS_INTERVAL, 5);
            setIntConfig(SysCfgKey.SYSTEM_BURST_VALUE, 0);
            setBooleanConfig(SysCfgKey.SYSTEM_BLUETOOTH_HAND_SWITCH, false);
            setBooleanConfig(SysCfgKey.SYSTEM_REMEMBER_PASSWORD, true);
            setBooleanConfig(SysCfgKey.SYSTEM_AUTO_LOGIN, true);
            setBooleanConfig(SysCfgKey.SYSTEM_NO_DISTURB_SWITCH, false);
            // Factory and latest versions both get the running code on first run, so on a fresh
            // install all three logged values match.
            setIntConfig(SysCfgKey.SYSTEM_FACTORY_VERSION, getVersionCode(ctx));
            setIntConfig(SysCfgKey.SYSTEM_LASTEST_VERSION, getVersionCode(ctx));
        }

        // Example: a stored factory code of 10, a stored latest code of 12 and a running code of
        // 13 log 10, 12 and 13, then store 13. The factory code is only written in the first-run
        // branch.
        int factoryVersionCode = getIntConfig(SysCfgKey.SYSTEM_FACTORY_VERSION);
        int lastestVersionCode = getIntConfig(SysCfgKey.SYSTEM_LASTEST_VERSION);
        int curVersionCode = getVersionCode(ctx);

        logger.v("Factory Version "+factoryVersionCode);
        logger.v("Lastest Version "+lastestVersionCode);
        logger.v("Current Version "+curVersionCode);
        // This runs on every init, so the stored value always reflects the most recent init; the
        // previous value survives only in the log line above.
        setIntConfig(SysCfgKey.SYSTEM_LASTEST_VERSION, curVersionCode);
    }

    /**
     * A key must be read with the same type it was written with, because SharedPreferences throws
     * ClassCastException when the stored type differs.
     */
    public String getStrConfig(SysCfgKey dimension) {
        return sharedPreferences.getString(dimension.name(), "");
    }

    public void setStrConfig(SysCfgKey dimension, String value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(dimension.name(), value);
        editor.commit();
    }

    public int getIntConfig(SysCfgKey dimension) {
        return sharedPreferences.getInt(dimension.name(), 0);
    }

    /**
     * Like the other setters, this commits synchronously before returning.
     */
    public void setIntConfig(SysCfgKey dimension, int value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(dimension.name(), value);
        editor.commit();
    }

    public long getLongConfig(SysCfgKey dimension) {
        return sharedPreferences.getLong(dimension.name(), 0);
    }

    public void setLongConfig(SysCfgKey dimension, long value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(dimension.name(), value);
        editor.commit();
    }

    public boolean getBooleanConfig(SysCfgKey dimension) {
        return sharedPreferences.getBoolean(dimension.name(), false);
    }

    public void setBooleanConfig(SysCfgKey dimension, boolean value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(dimension.name(), value);
        editor.commit();
    }
}
