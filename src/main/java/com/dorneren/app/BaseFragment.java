/*
 * Gives fragments the same startup as the base activity. initialize reads the saved city, loads
 * the app user, starts location updates and logs in to IM, and its login and registration
 * callbacks both end in updateim. Location callbacks fill the public address fields and then call
 * the run hook, and onDestroy releases the client. checklogin rereads the saved member on each
 * call and passes returnwindow to the login screen.
 */
package com.dorneren.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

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

/**
 * Fragment counterpart of BaseActivity. It uses the activity's context and a one-minute interval.
 * It fills selectcity from the first good fix, and its checklogin does not close anything.
 */
public class BaseFragment extends Fragment implements AMapLocationListener {

    public String selectcity;
    public AppUserEntity userentity;
    public File appfilecache;
    public String provincename ;
    public String cityname ;
    public String districtname;
    public String streetname;
    public String address;
    public Double geoLat = 0.0, geoLng = 0.0;

    /**
     * Sent to LoginActivity as the returnwindow extra. It defaults to MemberFragment and, being
     * public, can be reassigned before checklogin runs.
     */
    public String returnwindow = "MemberFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void initialize(){
        // getActivity() must be non-null here, so initialize has to run while the fragment is
        // attached.
        selectcity = Utils.getAppSaveInfo(this.getActivity(), "dorneren_city");
        appfilecache = new File(Environment.getExternalStorageDirectory(), "com.dorneren.app");
        userentity = Utils.getAppUser(this.getActivity().getApplication());

        locationClient = new AMapLocationClient(this.getActivity().getApplication());
        locationOption = new AMapLocationClientOption();
        // Uses battery-saving mode with address lookup, and results come back to this fragment's
        // onLocationChanged.
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
        locationClient.setLocationListener(this);
        locationOption.setNeedAddress(true);
        locationOption.setInterval(1000 * 60);
        locationClient.setLocationOption(locationOption);
        locationClient.startLocation();

        // Log in to IM, registering the account first if it does not exist yet
        imuserinfo = JMessageClient.getMyInfo();
        if (imuserinfo != null) {
            updateim();
        } else {
            // No login is attempted without both a saved mobile and a saved password, so
            // imuserinfo stays null and updateim does nothing.
            if (!Utils.isEmpty(userentity.getMobile()) && !Utils.isEmpty(userentity.getPassword())) {
                // The login name is skill_ plus the mobile, so mobile 12345 gives skill_12345.
                // Registration below uses the same name.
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


    public void updateim(){
        if (imuserinfo != null) {
            // Skips the update call when IM already holds this nickname. The update result is only
            // logged.
            if (Utils.isEmpty(imuserinfo.getNickname()) || !imuserinfo.getNickname().equals(userentity.getNick())) {
                imuserinfo.setNickname(userentity.getNick());
                JMessageClient.updateMyInfo(UserInfo.Field.nickname, imuserinfo, new BasicCallback() {
                    @Override
                    public void gotResult(final int status, final String desc) {
                        LogUtils.d("SkillIM", "update:status = " + status + "&desc=" + desc);
                    }
                });
            }

            // An avatar is uploaded only when IM has none and the user has a thumb, so an existing
            // IM avatar is left alone.
            if (TextUtils.isEmpty(imuserinfo.getAvatar()) && !Utils.isEmpty(userentity.getThumb())) {
                // The cache name is the MD5 of the thumb string plus its extension: thumb b.png
                // gives md5("b.png") + ".png". A thumb without a dot makes substring(-1) throw.
                String thumbfile = Utils.getMD5(userentity.getThumb()) + userentity.getThumb().substring(userentity.getThumb().lastIndexOf("."));
                final File file = new File(appfilecache, thumbfile);
                // The upload is skipped if the image is not in the cache folder. A failed upload
                // is passed to HandleResponseCode with the hosting activity.
                if(file.exists()) {
                    JMessageClient.updateUserAvatar(file, new BasicCallback() {
                        @Override
                        public void gotResult(final int status, final String desc) {
                            if (status == 0) {
                                LogUtils.i("SkillIM", "Update avatar succeed path " + file.getAbsolutePath());
                            } else {
                                HandleResponseCode.onHandle(getActivity(), status, false);
                            }
                        }
                    });
                }
            }
        }
    }

    public UserInfo imuserinfo;
    /**
     * Empty hook that runs after every location callback, whether or not the fix succeeded.
     */
    public void run() {
    }

    public void checklogin() {
        // Reads the saved member on each call rather than from a field, so a login saved since
        // initialize is seen at once.
        String userMobile = Utils.getAppSaveInfo(getActivity().getApplication(), "dorneren_member");
        if (Utils.isEmpty(userMobile)) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("returnwindow", returnwindow);
            intent.putExtras(bundle);
            intent.setClass(getActivity(), LoginActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onDestroy() {
        // The null check covers a fragment destroyed before initialize. Clearing the fields keeps
        // the released client from being used again.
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
        if (location != null && location.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
            geoLat = location.getLatitude();
            geoLng = location.getLongitude();
            Bundle locBundle = location.getExtras();
            if (locBundle != null) {
                address = locBundle.getString("desc");
            }
            provincename = location.getProvince();
            cityname = location.getCity();
            districtname = location.getDistrict();
            streetname = location.getStreet();
            // A city the user saved takes precedence; the fix's city fills selectcity only when it
            // is empty. With no saved city and a fix in city X, selectcity becomes X.
            if(Utils.isEmpty(selectcity)){
                selectcity = cityname;
            }

            LogUtils.d("gprs", "x:" + geoLat + ",y:" + geoLng);
        }

        run();
    }
}
