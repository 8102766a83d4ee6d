/*
 * Holds the recording settings for the current device (quick-press mode, audio source and audio
 * mode) in one eager singleton, backed by a private SharedPreferences file. init must run first:
 * it opens the file and seeds two preset entries on first run. It then resets the in-memory fields
 * to defaults and overlays values parsed from an XML string. That string is stored under a device
 * key, first the exact brand_device_sdk form and then a brand_device_4x/5x form. isNeedSync uses a
 * stored next-sync timestamp to throttle how often a sync is reported, while the public getters
 * and setters only touch the in-memory fields.
 */
package com.melvabex.bthandmic.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class BtHandMicConfigSp {

    private static Logger logger = Logger.getLogger(BtHandMicConfigSp.class);
    /**
     * Boolean flag that makes the preset entries below get written only on the first init of a
     * fresh preferences file.
     */
    private static final String KEY_FIRST_INIT = "com.melvabex.bthandmic.KEY_FIRST_INIT";
    /**
     * Epoch milliseconds after which isNeedSync may return true again; the stored default of 0
     * lets the first check pass at once.
     */
    private static final String KEY_NEXT_SYNC_TIME = "com.melvabex.bthandmic.KEY_NEXT_SYNC_TIME";
    private SharedPreferences sharedPreferences = null;
    private final String fileName = "BtHandMicConfigSp.ini";
    private static int PRESSED_NORMAL = 0;
    private static int PRESSED_QUICK = 1;
    /**
     * All static methods read and write this single instance's fields.
     */
    private static BtHandMicConfigSp instance = new BtHandMicConfigSp();
    private int pressedMode = PRESSED_NORMAL;
    private int audioSource = 0;
    private int audioMode = MediaRecorder.AudioSource.MIC;

    private BtHandMicConfigSp() {

    }

    /**
     * Everything that reads preferences depends on this having run; getConfigData dereferences
     * sharedPreferences with no null check.
     */
    public static void init(Context context ){
        instance.sharedPreferences = context.getSharedPreferences(instance.fileName,Context.MODE_PRIVATE);


        // getBoolean defaults to false for an absent key, so only a file without this flag gets
        // the presets.
        if(getBooleanConfig(KEY_FIRST_INIT) == false ){
            logger.v("init KEY_FIRST_INIT");
            setBooleanConfig(KEY_FIRST_INIT,true);
            setLongConfig(KEY_NEXT_SYNC_TIME,0L);
            //给 vivo msm8960 预置一套录音配置
            setConfig("vivo_msm8960_19",PRESSED_QUICK,0,1);
            // The _4x key is the fuzzy id for SDK levels at or below KITKAT, so such vivo msm8960
            // devices without an exact entry also pick up this preset.
            setConfig("vivo_msm8960_4x",PRESSED_QUICK,0,1);
        }

        // Defaults go in first so any field the parsed XML does not set, or a caught parse error,
        // leaves the default value.
        setDefaultConfig();
        getMatchConfig();
    }

    /**
     * Builds the same XML layout that getMatchConfig parses and overwrites any entry stored under
     * machineId; it does not reload the in-memory fields.
     */
    public static void setConfig(String machineId,int audioAuto,int audioSource,int audioMode ){
        String data = String.format("<Config>" +
                        "<AudioAuto>%d</AudioAuto>" +
                        "<AudioSource>%d</AudioSource>" +
                        "<AudioMode>%d</AudioMode>" +
                        "</Config>",audioAuto,audioSource,audioMode);
        logger.v("setConfig "+ data);
        setStringConfig(machineId,data);
    }


    /**
     * Returns true at most once per window: an exact-id entry never triggers a sync, a fuzzy entry
     * waits 10 days and no entry waits 5 days. For example, 24*60*60*1000*10 is 864,000,000 ms and
     * is computed in int, where it fits.
     */
    public static boolean isNeedSync(){
        boolean ret = false;

        if(instance.sharedPreferences ==null ){
            logger.e("not init");
            return ret;
        }


        if(instance.sharedPreferences.contains(getPerfectMachineId())){
            logger.v("perfact match");
        }else if(instance.sharedPreferences.contains(getFuzzyMachineId())){
            logger.v("fuzzy match");
            if(System.currentTimeMillis() > getLongConfig(KEY_NEXT_SYNC_TIME)){
                // The next-sync time is committed before returning true, so repeated calls inside
                // the window return false.
                setLongConfig(KEY_NEXT_SYNC_TIME,System.currentTimeMillis()+ 24*60*60*1000*10);
                ret = true;
                logger.v("sync");
            }
        }else {
            if(System.currentTimeMillis() > getLongConfig(KEY_NEXT_SYNC_TIME)){
                setLongConfig(KEY_NEXT_SYNC_TIME,System.currentTimeMillis()+ 24*60*60*1000*5);
                ret = true;
                logger.v("sync");
            }
        }

        return ret;
    }

    /**
     * Changes only the in-memory mode; nothing is persisted, so the next init overwrites it.
     */
    public static void setPressedQuick(boolean isPressedQuick){
        logger.v("setPressedQuick " + isPressedQuick);
        if(isPressedQuick == true){
            instance.pressedMode = PRESSED_QUICK;
        }else {
            instance.pressedMode = PRESSED_NORMAL;
        }
    }

    public static boolean isPressedQuick(){
        logger.v("isPressedQuick " +instance.pressedMode);
        return (instance.pressedMode == PRESSED_QUICK);
    }


    public static void setAudioSource(int audioSource){
        logger.v("setAudioSource " + audioSource);
        instance.audioSource = audioSource;
    }

    public static int getAudioSource(){
        int ret = 0;
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT ){
        }
        logger.v("getAudioSource " + ret);
        return ret;
    }

    public static void setAudioMode(int audioMode){
        logger.v("setAudioMode " + audioMode);
        instance.audioMode = audioMode;
    }


    public static int getAudioMode(){
        logger.v("getAudioMode " + instance.audioMode);
        return instance.audioMode;
    }

    /**
     * Lookup order is exact id, then fuzzy id, then a built-in default string; an empty stored
     * string counts as missing.
     */
    private static String getConfigData(){
        String data = instance.sharedPreferences.getString(getPerfectMachineId(),"");
        if( data.equals("")){
            data = instance.sharedPreferences.getString(getFuzzyMachineId(),"");
        }
        if( data.equals("")){
            int pressedQuick = PRESSED_NORMAL;
            int audioSource = 0;
            int audioMode = MediaRecorder.AudioSource.MIC;


            if( Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT )
                audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;

            if( Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT )
                audioSource = AudioManager.MODE_IN_CALL;

            // The fallback XML keeps pressedQuick at normal (0) and audioMode at MIC.
            data = String.format("<Config>" +
                    "<AudioAuto>%d</AudioAuto>" +
                    "<AudioSource>%d</AudioSource>" +
                    "<AudioMode>%d</AudioMode>" +
                    "</Config>",pressedQuick,audioSource,audioMode);
        }

        return data;
    }

    /**
     * Resets the three in-memory fields before the stored config is applied.
     */
    private static void setDefaultConfig(){
        instance.pressedMode = PRESSED_NORMAL;
        instance.audioSource = 0;
        if( Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT )
            instance.audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;

        instance.audioMode = MediaRecorder.AudioSource.MIC;
        if( Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT )
            instance.audioSource = AudioManager.MODE_IN_CALL;

    }

    /**
     * Parses the XML and copies the text of the first AudioAuto, AudioSource and AudioMode
     * elements into the fields. Only parser-configuration, SAX and IO errors are caught; these are
     * printed, and the fields keep the values they held before.
     */
    private static void getMatchConfig(){

        DocumentBuilderFactory factory = null;
        DocumentBuilder builder = null;
        InputStream is = null;
        Document doc = null;
        Element root = null;
        NodeList nodelist = null;

        String data = getConfigData();

        factory = DocumentBuilderFactory.newInstance();


        try {
            builder = factory.newDocumentBuilder();
            is = new ByteArrayInputStream(data.getBytes("UTF-8"));
            doc = builder.parse(is);
            root = doc.getDocumentElement();
            //1
            nodelist = root.getElementsByTagName("AudioAuto");
            if (nodelist != null)
            {
                // item(0) is null when the tag is absent, so the instanceof check fails and the
                // field keeps its current value.
                Node fileNode = nodelist.item(0);
                if(fileNode instanceof Element){
                    // AudioAuto 1 equals PRESSED_QUICK, which is what isPressedQuick compares
                    // against.
                    instance.pressedMode = Integer.valueOf(fileNode.getFirstChild().getNodeValue());
                }

            }
            //2
            nodelist = root.getElementsByTagName("AudioSource");
            if (nodelist != null)
            {
                Node fileNode = nodelist.item(0);
                if(fileNode instanceof Element){
                    instance.audioSource = Integer.valueOf(fileNode.getFirstChild().getNodeValue());
                }

            }
            //3
            nodelist = root.getElementsByTagName("AudioMode");
            if (nodelist != null)
            {
                Node fileNode = nodelist.item(0);
                if(fileNode instanceof Element){
                    instance.audioMode = Integer.valueOf(fileNode.getFirstChild().getNodeValue());
                }

            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }



    /**
     * For example, brand vivo, device msm8960 and SDK 19 give "vivo_msm8960_19", which matches the
     * preset seeded in init.
     */
    private static String getPerfectMachineId(){
        return  String.format("%s_%s_%d",Build.BRAND,Build.DEVICE, Build.VERSION.SDK_INT);
    }

    private static String getFuzzyMachineId(){
        // KITKAT is API 19, so SDK 21 yields the "_5x" suffix and SDK 19 yields "_4x".
        return  Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT ? String.format("%s_%s_5x",Build.BRAND,Build.DEVICE):String.format("%s_%s_4x",Build.BRAND,Build.DEVICE);
    }


    private static String getStringConfig(String item){
        // Before init this returns the empty string instead of reading preferences.
        return instance.sharedPreferences == null ? "":instance.sharedPreferences.getString(item,"");
    }

    /**
     * commit writes synchronously; before init the call does nothing.
     */
    private static void setStringConfig(String item,String data){
        if(instance.sharedPreferences != null){
            SharedPreferences.Editor editor=instance.sharedPreferences.edit();
            editor.putString(item,data);
            editor.commit();
        }
    }

    private static boolean getBooleanConfig(String item){
        // An absent key reads as false, which is also the result before init.
        return instance.sharedPreferences == null ? false:instance.sharedPreferences.getBoolean(item,false);
    }

    private static void setBooleanConfig(String item,boolean data){
        if(instance.sharedPreferences != null){
            SharedPreferences.Editor editor=instance.sharedPreferences.edit();
            editor.putBoolean(item,data);
            editor.commit();
        }
    }

    private static long getLongConfig(String item){
        // An absent key reads as 0, so a fresh file treats the next sync as already due.
        return instance.sharedPreferences == null ? 0:instance.sharedPreferences.getLong(item,0);
    }

    private static void setLongConfig(String item,long data){
        if(instance.sharedPreferences != null){
            SharedPreferences.Editor editor=instance.sharedPreferences.edit();
            editor.putLong(item,data);
            editor.commit();
        }
    }

}
