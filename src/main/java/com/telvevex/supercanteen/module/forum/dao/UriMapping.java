/*
 * Gson-mapped pair of an upload parameter name and the URI where the server saved the file, plus
 * its media type. Code can set only the media type.
 */
package com.telvevex.supercanteen.module.forum.dao;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telvevex.supercanteen.module.forum.domain.MediaType;

/**
 * 图片上传结果：上传时的文件参数名(images_0, images_1...)与服务器保存地址的对应关系，
 * 发布主题和同步原图时原样回传给服务器。
 */
public class UriMapping {

    /**
     * 上传时的文件参数名
     */
    @Expose
    @SerializedName("FILE_KEY")
    private String fileKey;

    /**
     * 服务器保存地址
     */
    @Expose
    @SerializedName("URI")
    private String uri;

    /**
     * 媒体类型
     */
    @Expose
    @SerializedName("MEDIA_TYPE")
    private MediaType mediaType;

    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }
}
