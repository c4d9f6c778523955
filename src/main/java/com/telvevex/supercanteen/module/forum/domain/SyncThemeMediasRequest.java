/*
 * Request that attaches media mappings to an existing theme. It sends THEME_ID and the UriMapping
 * list, under the key URI_MAPPING, to /forum/syncThemeMedia.action. Its result type parameter is
 * Void.
 */
package com.telvevex.supercanteen.module.forum.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telvevex.supercanteen.common.http.AbstractForumRequest;
import com.telvevex.supercanteen.module.forum.dao.UriMapping;

import java.util.List;

public class SyncThemeMediasRequest extends AbstractForumRequest<Void>{

    @Expose
    @SerializedName("THEME_ID")
    private String mThemeId;

    @Expose
    @SerializedName("URI_MAPPING")
    private List<UriMapping> mUriMapping;

    public void setThemeId(String themeId) {
        this.mThemeId = themeId;
    }

    public void setUriMapping(List<UriMapping> uriMapping) {
        this.mUriMapping = uriMapping;
    }

    @Override
    protected String getRequestUri() {
        return "/forum/syncThemeMedia.action";
    }
}
