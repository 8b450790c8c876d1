/*
 * Abstract fragment base implementing TebakCarrier. Each instance owns a Handler created in its
 * constructor, which the no-argument Handler binds to the constructing thread's Looper. It logs
 * any Facebook error delivered to onRequestResponse, and on every start it reports a view named by
 * getScreenName to GAUtils.
 */
package com.welvabex.tebak.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.facebook.FacebookRequestError;
import com.facebook.Response;
import com.welvabex.tebak.utils.GAUtils;
import com.welvabex.tebak.variable.TebakCarrier;

public abstract class BaseFragment extends Fragment implements TebakCarrier {

    private final String TAG = "BaseFragment";
    private Handler mHandler;
    
    public BaseFragment() {
        mHandler = new Handler();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    }

    @Override
    public void onRequestStart(String tag) {

    }

    @Override
    public Handler getHandler() {
        return mHandler;
    }
    
    @Override
    public void onRequestResponse(String tag, Response response) {
        
        // A null response or one without an error is ignored.
        if(response != null){
            FacebookRequestError error = response.getError();
            
            if(error != null){
                Log.e(TAG, error.getErrorMessage());
            }
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
        String screenName = getScreenName();
        // Subclasses can return null to skip the report.
        if(screenName != null){
            GAUtils.sendView(screenName);
        }
    }
    
    public abstract String getScreenName();
    
}
