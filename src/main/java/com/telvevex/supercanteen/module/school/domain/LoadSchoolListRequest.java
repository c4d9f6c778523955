/*
 * Requests the school list and sends only MAX_UPDATE_TIME. Unlike the college and specialty list
 * requests, it supplies both a single SchoolInfo type and a List<SchoolInfo> type, and leaves the
 * choice between them to the base request.
 */
package com.telvevex.supercanteen.module.school.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.telvevex.supercanteen.common.http.AbstractJsonHttpRequest;

import java.lang.reflect.Type;
import java.util.List;

public class LoadSchoolListRequest extends AbstractJsonHttpRequest<SchoolInfo>
{
    /**
     * Captured once through TypeToken so that the generic element type survives erasure.
     */
    private static Type TYPE = new TypeToken<List<SchoolInfo>>()
                             {
                             }.getType();

    @Expose
    @SerializedName("MAX_UPDATE_TIME")
    private String      mMaxUpdateTime;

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
        return "/school/school/list.action";
    }

    @Override
    protected Type singleResultType()
    {
        return SchoolInfo.class;
    }

    @Override
    protected Type complexResultType()
    {
        return TYPE;
    }

}
