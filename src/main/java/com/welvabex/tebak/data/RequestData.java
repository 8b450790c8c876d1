/*
 * Holds one Facebook Graph request together with the activity or fragment that issued it and a
 * string tag, plus the Response once it is set. The owners, tag and request are fixed at
 * construction, and only the response can change afterwards.
 */
package com.welvabex.tebak.data;

import com.facebook.Request;
import com.facebook.Response;
import com.welvabex.tebak.BaseActivity;
import com.welvabex.tebak.fragment.BaseFragment;

public class RequestData {

    private BaseActivity mBaseActivity;
    private BaseFragment mBaseFragment;
    private String mTag;
    private Request mRequest;
    private Response mResponse;

    /**
     * Activity-owned form: the fragment stays null.
     */
    public RequestData(BaseActivity mBaseActivity, Request mRequest, String mTag) {
        this(mBaseActivity, null, mRequest, mTag);
    }

    /**
     * Fragment-owned form: the activity stays null.
     */
    public RequestData(BaseFragment mBaseFragment, Request mRequest, String mTag) {
        this(null, mBaseFragment, mRequest, mTag);
    }
    
    public RequestData(BaseActivity mBaseActivity, BaseFragment mBaseFragment, Request mRequest, String mTag) {
        this.mBaseActivity = mBaseActivity;
        this.mBaseFragment = mBaseFragment;
        this.mTag = mTag;
        this.mRequest = mRequest;
    }

    /**
     * The response is null until stored here, and getResponse returns whatever was last set.
     */
    public void setResponse(Response mResponse) {
        this.mResponse = mResponse;
    }
    
    /**
     * @return the mResponse
     */
    public Response getResponse() {
        return mResponse;
    }

    /**
     * @return the mBaseActivity
     */
    public BaseActivity getBaseActivity() {
        return mBaseActivity;
    }

    /**
     * @return the mBaseFragment
     */
    public BaseFragment getBaseFragment() {
        return mBaseFragment;
    }

    /**
     * @return the mTag
     */
    public String getTag() {
        return mTag;
    }

    /**
     * @return the mRequest
     */
    public Request getRequest() {
        return mRequest;
    }
    
    
    
}
