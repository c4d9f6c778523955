/*
 * Request body for adding a user to a roster; Gson writes the two exposed fields under the keys
 * "REF_USER_ID" and "USER_NAME", and getRequestUri supplies the endpoint path to the base request,
 * which expects no result.
 */
package com.telvevex.supercanteen.module.xmpp.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telvevex.supercanteen.common.http.AbstractJsonHttpRequest;

public class AddToRosterRequest extends AbstractJsonHttpRequest<Void> {

    @Expose
    @SerializedName("REF_USER_ID")
    private String mUserId;

    @Expose
    @SerializedName("USER_NAME")
    private String mUsername;

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    @Override
    protected String getRequestUri() {
        return "/roster/addToRoster.action";
    }

}
