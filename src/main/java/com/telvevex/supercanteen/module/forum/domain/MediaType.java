/*
 * Maps the numeric media codes 1 to 3 to enum constants. The static block indexes each constant by
 * its code once all constants exist.
 */
package com.telvevex.supercanteen.module.forum.domain;

import java.util.HashMap;

public enum MediaType {
    IMAGE(1, "图片"),
    VIDEO(2, "视频"),
    AUDIO(3, "音频");

    private static final HashMap<Integer, MediaType> typeMapping = new HashMap<Integer, MediaType>();

    static {
        for (MediaType mt : values()) {
            typeMapping.put(mt.type, mt);
        }
    }

    private int type;

    private String description;

    MediaType(int type, String desc) {
        this.type = type;
        this.description = desc;
    }

    public int getType() {
        return this.type;
    }

    public static MediaType fromType(int type) {
        // An unknown code such as 0 or 4 returns null rather than throwing.
        return typeMapping.get(type);
    }
}
