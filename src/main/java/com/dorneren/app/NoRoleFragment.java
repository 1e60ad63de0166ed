/*
 * Picks one of three error layouts based on the static ROLE_TYPE: "status", "fixed", or the sdcard
 * layout for any other value.
 */
package com.dorneren.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class NoRoleFragment extends Fragment {
    /**
     * Static, so the value is shared by every instance. It must be set before onCreateView runs,
     * and the default selects the sdcard layout.
     */
    public static String ROLE_TYPE="sdcard";//错误页类型

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View contentView = null;
        if(ROLE_TYPE.equals("status")){
            contentView = inflater.inflate(R.layout.activity_error_status, container, false);
        }else if(ROLE_TYPE.equals("fixed")){
            contentView = inflater.inflate(R.layout.activity_error_fixed, container, false);
        }else{
            contentView = inflater.inflate(R.layout.activity_error_sdcard, container, false);
        }
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
