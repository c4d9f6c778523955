/*
 * Request for a user's roster list; Gson sends the user id under "USER_ID" to the list endpoint,
 * and complexResultType tells the base request to read the reply as a list of SimpleRoster rather
 * than the single SimpleRoster named in the type parameter.
 */
package com.telvevex.supercanteen.module.xmpp.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.telvevex.supercanteen.common.http.AbstractJsonHttpRequest;

import java.lang.reflect.Type;
import java.util.List;

public class LoadRostersRequest extends AbstractJsonHttpRequest<SimpleRoster> {

    /**
     * TypeToken keeps the generic List<SimpleRoster> type, which a plain class literal cannot
     * express.
     */
    private static Type TYPE = new TypeToken<List<SimpleRoster>>() {
    }.getType();
    @Expose
    @SerializedName("USER_ID")
    private String mUserId;

    public void setUserId(String userId) {
        mUserId = userId;
    }

    @Override
    protected String getRequestUri() {
        return "/roster/list.action";
    }

    @Override
    protected Type complexResultType() {
        return TYPE;
    }

}
