/*
 * Builds a stable identifier for the device. getDeviceIdentity returns the telephony device id
 * when it passes a validity check, and otherwise falls back to getDeviceUUID. The fallback reuses
 * a value saved under UNION_DEVICEID_W in the APP_SETTING preferences. If none is saved, it joins
 * the Build hardware fields with system serial readings, saves that string, and returns it, so
 * later fallback calls return the same id.
 */
package net.nornevo.reader.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.lang.reflect.Method;

import net.nornevo.reader.ComicKongApp;

public class DeviceUtil {

	/**
	 * 1、采用IMEI(DeviceID)作为deviceIdentity<br/>
	 * 2、若IMEI(DeviceID)为空、为0或长度小于11，则采用:设备硬件信息+自定义序列号（存储在SharedPreferences中）<br/>
	 */
	public static String getDeviceIdentity() {
		TelephonyManager telephonyManager = (TelephonyManager) ComicKongApp.getApp().getSystemService(
                Context.TELEPHONY_SERVICE);
		String imei = telephonyManager.getDeviceId();
		// For example, "000" parses to 0 and is rejected, while a 15-digit id overflows int,
		// throws, and leaves isZero false, so it is kept.
		boolean isZero = false;
		if (imei != null) {
			try {
				// Mapping "unknown" to "0" routes it through the zero check, so it is rejected
				// like an all-zero id.
				if ("unknown".equalsIgnoreCase(imei)) {
					imei = "0";
				}
				// 非数字或超出int范围时抛出异常，此时不视为0
				if (Integer.parseInt(imei) == 0) {
					isZero = true;
				}
			} catch (Exception e) {
			}
		}

		String deviceIdentity = null;
		
		// An id shorter than 11 characters, such as "12345", also falls back.
		if (!TextUtils.isEmpty(imei)
        		&& !isZero
        		&& imei.length() >= 11) {
			deviceIdentity = imei;
		}
		else {
			deviceIdentity = getDeviceUUID();
		}
		return deviceIdentity;
	}
	
	/**
     * 生成设备序列号并存储在SharedPreferences文件中
     */
    private static String getDeviceUUID() {
		// 获取本机保存的deviceId，存储在SharedPreferences的APP_SETTING中
		SharedPreferences p = ComicKongApp.getApp().getSharedPreferences("APP_SETTING",
				Context.MODE_PRIVATE);
		
		String deviceId = null;
		if(p != null && p.contains("UNION_DEVICEID_W")) {
			deviceId = p.getString("UNION_DEVICEID_W", "");
			// A stored empty string does not count as an id, so a new one is generated and
			// overwrites it.
			if(!TextUtils.isEmpty(deviceId)&&deviceId.length()>0 ) {
				return deviceId;
			}
		}
		//若deviceId为空，则采用硬件信息+自定义序列号，并保存deviceId到本地
		String deviceInfo = getCustomDeviceInfo();
		String deviceCustomId = getCustomDeviceSerial();
		deviceId = deviceInfo + deviceCustomId;
		
		// commit() writes synchronously, so the id is on disk before it is returned.
		p.edit().putString("UNION_DEVICEID_W", deviceId).commit();
		return deviceId;
    }

	/**
     * 自定义设备号ID的生成
     */
    private static String getCustomDeviceSerial() {
		String serialA = null;
		try {
			Class<?> clazz = Class.forName("android.os.SystemProperties");
			Method method = clazz.getMethod("get", new Class[] { String.class, String.class });
			// Calls SystemProperties.get(key, default) through reflection, with "unknown" as the
			// default when the property is absent.
			serialA = (String) (method.invoke(clazz, new Object[] { "ro.serialno", "unknown" }));
		} catch (Exception e) {
		}
		if (TextUtils.isEmpty(serialA) || "unknown".equalsIgnoreCase(serialA)) {
			serialA = "";
		}

		String serialB = null;
		try {
			Class mclass = Class.forName("android.os.SystemProperties");
			Method[] methods = mclass.getMethods();
			Object[] arrayOfObject = { new String("ro.serialno"), new String("Unknown") };
			serialB = (String) methods[2].invoke(mclass, arrayOfObject);
		} catch (Exception e) {
		}
		// Both readings are normalised to "" so that missing or "unknown" values add nothing to
		// the concatenation.
		if (TextUtils.isEmpty(serialB) || "unknown".equalsIgnoreCase(serialB)) {
			serialB = "";
		}

		// When both readings agree, ignoring case, the serial is not repeated. Two empty readings
		// also match, which yields "".
		if (serialB.equalsIgnoreCase(serialA)) {
			serialB = "";
		}

		return serialA + serialB;
	}

    /**
     * build硬件信息 
     */
	private static String getCustomDeviceInfo() {
        // The fields are joined without separators.
        return android.os.Build.BOARD   +
                            android.os.Build.BRAND   +
                            android.os.Build.CPU_ABI +
                            android.os.Build.DEVICE  +
                            android.os.Build.DISPLAY +
                            android.os.Build.HOST    +
                            android.os.Build.MANUFACTURER +
                            android.os.Build.MODEL   +
                            android.os.Build.PRODUCT +
                            android.os.Build.TYPE    +
                            android.os.Build.USER;
    }	
}
