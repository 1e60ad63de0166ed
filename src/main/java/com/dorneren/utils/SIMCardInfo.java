/*
 * Wraps the system TelephonyManager to read the device ID and the line-1 phone number, stripping
 * the "+86" prefix from the number.
 */
package com.dorneren.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

public class SIMCardInfo {  
    private TelephonyManager telephonyManager;  
   
    public SIMCardInfo(Context context) {  
        telephonyManager = (TelephonyManager) context  
                .getSystemService(Context.TELEPHONY_SERVICE);  
    }  

    public String getDeviceId() {  
        return telephonyManager.getDeviceId(); // 取出IMEI  
    } 
      
    // 获取手机号码  
    public String getNativePhoneNumber() {  
        String phoneNumber = telephonyManager.getLine1Number();  
        if(!Utils.isEmpty(phoneNumber)){
        	// Every "+86" is removed, then the ends are trimmed: "+86 12345" becomes "12345". A
        	// null or empty number is returned unchanged.
        	phoneNumber = phoneNumber.replace("+86", "").trim();
        }
        
        return phoneNumber;  
    }    
      
    
}
