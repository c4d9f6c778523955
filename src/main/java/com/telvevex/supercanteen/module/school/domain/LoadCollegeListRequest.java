/*
 * Asks the server for the colleges of one school, sending SCHOOL_ID and MAX_UPDATE_TIME under
 * their SerializedName keys, and has the shared base request decode the reply as a list of
 * College.
 */
package com.telvevex.supercanteen.module.school.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.telvevex.supercanteen.common.http.AbstractJsonHttpRequest;

import java.lang.reflect.Type;
import java.util.List;

public class LoadCollegeListRequest extends AbstractJsonHttpRequest<College>
{
    /**
     * TypeToken keeps the generic List<College> type at runtime, which College.class cannot
     * express because of type erasure; it is built once and shared by all instances.
     */
    private static Type TYPE = new TypeToken<List<College>>()
                             {
                             }.getType();

    @Expose
    @SerializedName("SCHOOL_ID")
    private long        mSchoolId;

    @Expose
    @SerializedName("MAX_UPDATE_TIME")
    private String      mMaxUpdateTime;

    /**
     * @param schoolId
     *            the schoolId to set
     */
    public void setSchoolId(long schoolId)
    {
        this.mSchoolId = schoolId;
    }

    /**
     * @param maxUpdateTime
     *            the maxUpdateTime to set
     */
    public void setMaxUpdateTime(String maxUpdateTime)
    {
        this.mMaxUpdateTime = maxUpdateTime;
    }

    @Override
    protected String getRequestUri()
    {
        return "/school/college/list.action";
    }

    @Override
    protected Type complexResultType()
    {
        return TYPE;
    }
}
