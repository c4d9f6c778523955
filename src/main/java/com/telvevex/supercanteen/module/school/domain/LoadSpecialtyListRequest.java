/*
 * Fetches the specialties of one college: the college's string ID and MAX_UPDATE_TIME go out under
 * their SerializedName keys, and the reply is decoded as a List<Specialty>.
 */
package com.telvevex.supercanteen.module.school.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.telvevex.supercanteen.common.http.AbstractJsonHttpRequest;

import java.lang.reflect.Type;
import java.util.List;

public class LoadSpecialtyListRequest extends AbstractJsonHttpRequest<Specialty>
{
    /**
     * An anonymous TypeToken subclass records List<Specialty> for Gson; one static copy serves all
     * requests.
     */
    private static Type TYPE = new TypeToken<List<Specialty>>()
                             {
                             }.getType();

    /**
     * Holds a String, matching College.getCollegeId, whereas the college list request keys by a
     * long SCHOOL_ID.
     */
    @Expose
    @SerializedName("COLLEGE_ID")
    private String      mCollegeId;

    @Expose
    @SerializedName("MAX_UPDATE_TIME")
    private String      mMaxUpdateTime;

    /**
     * @param collegeId
     *            the collegeId to set
     */
    public void setCollegeId(String collegeId)
    {
        this.mCollegeId = collegeId;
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
        return "/school/specialty/list.action";
    }

    @Override
    protected Type complexResultType()
    {
        return TYPE;
    }
}
