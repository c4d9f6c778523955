/*
 * Describes the request for a school's home-page carousel images, sending the school id as a form
 * parameter and expecting a JSON list of HomeTurnImg back.
 */
package com.telvevex.supercanteen.module.merchant.domain;

import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;
import com.telvevex.supercanteen.common.http.AbstractFormHttpRequest;

import java.lang.reflect.Type;
import java.util.List;

public class LoadHomeTurnImgRequest extends AbstractFormHttpRequest<HomeTurnImg>{
    private final static Type TYPE = new TypeToken<List<HomeTurnImg>>() { }.getType();
    
    private long mSchoolId;
    
    @Override
    protected String getRequestUri() {
        return "/student/hometurnimg/qryFirstMerchantImgs.action";
    }

    public void setSchoolId(long schoolId) {
        mSchoolId = schoolId;
    }

    @Override
    protected Type complexResultType() {
        return TYPE;
    }

    @Override
    protected String makeRequestParams() {
        // The body string is empty because the only input travels in the parameters built below.
        return "";
    }

    @Override
    protected RequestParams makeGetRequestParams() {
        RequestParams params = new RequestParams();
        // The school id goes out as text under "schoolId"; school 3 sends schoolId=3, and 0 is
        // sent if setSchoolId was never called.
        params.add("schoolId", String.valueOf(mSchoolId));
        return params;
    }
}
