/*
 * Builds the request for one user's college: USER_ID and SCHOOL_ID go to the getUserCollegeInfo
 * endpoint under their SerializedName keys, and the reply is decoded as a single College rather
 * than a list.
 */
package com.telvevex.supercanteen.module.school.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telvevex.supercanteen.common.http.AbstractJsonHttpRequest;

import java.lang.reflect.Type;

public class LoadCollegeInfoRequest extends AbstractJsonHttpRequest<College>
{
    @Expose
    @SerializedName("USER_ID")
    private String mUserId;

    @Expose
    @SerializedName("SCHOOL_ID")
    private long   mSchoolId;

    /**
     * @param userId
     *            the userId to set
     */
    public void setUserId(String userId)
    {
        this.mUserId = userId;
    }

    /**
     * @param schoolId
     *            the schoolId to set
     */
    public void setSchoolId(long schoolId)
    {
        this.mSchoolId = schoolId;
    }

    @Override
    protected String getRequestUri()
    {
        return "/student/getUserCollegeInfo.action";
    }

    @Override
    protected Type singleResultType()
    {
        // A plain class is enough here because no generic list type has to be kept.
        return College.class;
    }
}
