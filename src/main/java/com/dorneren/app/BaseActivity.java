/*
 * Gives screens shared setup once a subclass has set its layout and called initialize. It reads
 * the saved city and member mobile, loads the app user, makes the history view close the screen,
 * starts periodic location updates and logs in to IM. IM login and account registration run
 * through nested callbacks that both end in updateim, which syncs the IM nickname and, when it is
 * missing, the avatar from a cached file. Each location callback fills the public address and
 * coordinate fields, then calls the run hook; onDestroy releases the location client.
 */
package com.dorneren.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.dorneren.member.LoginActivity;
import com.dorneren.message.HandleResponseCode;
import com.dorneren.utils.LogUtils;
import com.dorneren.utils.Utils;

import java.io.File;

public class BaseActivity extends Activity implements AMapLocationListener {
    public ImageView btn_history = null;
    public String userMobile;
    public String selectcity;
    public AppUserEntity userentity;
    public File appfilecache;
    public String provincename = null;
    public String cityname = null;
    public String districtname = null;
    public String streetname = null;
    public String address = null;
    /**
     * These stay 0.0 until the first good fix (error code 0) arrives.
     */
    public Double geoLat = 0.0, geoLng = 0.0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void initialize() {
        selectcity = Utils.getAppSaveInfo(this.getApplicationContext(), "dorneren_city");
        // userMobile is the value checklogin tests later, so checklogin only works as intended
        // after initialize has run.
        userMobile = Utils.getAppSaveInfo(this.getApplicationContext(), "dorneren_member");
        appfilecache = new File(Environment.getExternalStorageDirectory(), "com.dorneren.app");
        userentity = Utils.getAppUser(this.getApplication());

        // Uses battery-saving mode with address lookup, refreshed every 1000*60*5 = 300000 ms
        // (five minutes). Results arrive in onLocationChanged through this listener.
        locationClient = new AMapLocationClient(this.getApplicationContext());
        locationOption = new AMapLocationClientOption();
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
        locationClient.setLocationListener(this);
        locationOption.setNeedAddress(true);
        locationOption.setInterval(1000 * 60 * 5);
        locationClient.setLocationOption(locationOption);
        locationClient.startLocation();

        // The layout set before initialize must contain btn_history; otherwise the lookup returns
        // null and setOnClickListener throws.
        btn_history = (ImageView) findViewById(R.id.btn_history);
        btn_history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();//销毁当前的activity
            }
        });

        // Log in to IM, registering the account first if it does not exist yet
        imuserinfo = JMessageClient.getMyInfo();
        if (imuserinfo != null) {
            updateim();
        } else {
            // Without both a saved mobile and a saved password no login is tried, so imuserinfo
            // stays null and updateim does nothing.
            if (!Utils.isEmpty(userentity.getMobile()) && !Utils.isEmpty(userentity.getPassword())) {
                // The IM user name is the mobile prefixed with skill_, so mobile 12345 gives
                // skill_12345.
                JMessageClient.login("skill_" + userentity.getMobile(), "IM_PASSWORD_PLACEHOLDER", new BasicCallback() {
                    @Override
                    public void gotResult(final int status, final String desc) {
                        LogUtils.d("SkillIM", "login:status = " + status + "&desc=" + desc);
                        if (status == 0) {
                            imuserinfo = JMessageClient.getMyInfo();
                            updateim();
                        } else if (status == 801003) {
                            JMessageClient.register("skill_" + userentity.getMobile(), "IM_PASSWORD_PLACEHOLDER", new BasicCallback() {
                                @Override
                                public void gotResult(final int status, final String desc) {
                                    LogUtils.d("SkillIM", "register:status = " + status + "&desc=" + desc);
                                    if (status == 0) {
                                        imuserinfo = JMessageClient.getMyInfo();
                                        updateim();
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    public void checklogin() {
        // With no saved member mobile, sends the user to login and closes this screen; otherwise
        // does nothing.
        if (Utils.isEmpty(userMobile)) {
            Intent intent = new Intent(BaseActivity.this, LoginActivity.class);
            startActivity(intent);
            finish();
        }
    }

    public void updateim() {
        if (imuserinfo != null) {
            // Pushes the nickname only when IM has none or it differs from the app user's, so no
            // update call is made on every start. The update result is only logged.
            if (Utils.isEmpty(imuserinfo.getNickname()) || !imuserinfo.getNickname().equals(userentity.getNick())) {
                imuserinfo.setNickname(userentity.getNick());
                JMessageClient.updateMyInfo(UserInfo.Field.nickname, imuserinfo, new BasicCallback() {
                    @Override
                    public void gotResult(final int status, final String desc) {
                        LogUtils.d("SkillIM", "update:status = " + status + "&desc=" + desc);
                    }
                });
            }

            // Uploads an avatar only when IM has none and the user has a thumb, so this method
            // never replaces an existing IM avatar.
            if (TextUtils.isEmpty(imuserinfo.getAvatar()) && !Utils.isEmpty(userentity.getThumb())) {
                // The cache name is the MD5 of the thumb string plus its extension: thumb a/b.jpg
                // gives md5("a/b.jpg") + ".jpg". The thumb must contain a dot, because lastIndexOf
                // returns -1 otherwise and substring(-1) throws.
                String thumbfile = Utils.getMD5(userentity.getThumb()) + userentity.getThumb().substring(userentity.getThumb().lastIndexOf("."));
                final File file = new File(appfilecache, thumbfile);
                // Nothing is uploaded unless the image is already in the cache folder. A failed
                // upload's status goes to HandleResponseCode.
                if(file.exists()) {
                    JMessageClient.updateUserAvatar(file, new BasicCallback() {
                        @Override
                        public void gotResult(final int status, final String desc) {
                            if (status == 0) {
                                LogUtils.i("SkillIM", "Update avatar succeed path " + file.getAbsolutePath());
                            } else {
                                HandleResponseCode.onHandle(BaseActivity.this, status, false);
                            }
                        }
                    });
                }
            }
        }
    }

    public UserInfo imuserinfo;
    /**
     * Empty hook that onLocationChanged calls after every callback, whether or not the fix
     * succeeded.
     */
    public void run() {
    }

    @Override
    public void onDestroy() {
        // Destroys the client and clears the fields so location callbacks end with the screen. The
        // null check covers screens that never ran initialize.
        if (locationClient != null) {
            locationClient.onDestroy();
            locationClient = null;
            locationOption = null;
        }
        super.onDestroy();
    }

    private AMapLocationClient locationClient = null;
    private AMapLocationClientOption locationOption = null;
    @Override
    public void onLocationChanged(AMapLocation location) {
        // A failed or null result keeps the last good value in every field; only a success
        // overwrites them.
        if (location != null && location.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
            geoLat = location.getLatitude();
            geoLng = location.getLongitude();
            Bundle locBundle = location.getExtras();
            if (locBundle != null) {
                // The readable address comes from the extras under "desc". With no extras, address
                // keeps its last value.
                address = locBundle.getString("desc");
            }
            provincename = location.getProvince();
            cityname = location.getCity();
            districtname = location.getDistrict();
            streetname = location.getStreet();

            LogUtils.d("gprs", "x:" + geoLat + ",y:" + geoLng);
        }

        run();
    }
}
