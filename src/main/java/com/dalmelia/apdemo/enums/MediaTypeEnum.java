package com.dalmelia.apdemo.enums;

import java.util.Arrays;
import java.util.List;

/**
 * 多媒体类型: the value sent to the robot, the robot's folder for it and the file formats it takes.
 */
public enum MediaTypeEnum {
    AUDIO(1, "audio", "mp3", "wav"),
    VIDEO(2, "video", "mp4", "avi"),
    PICTURE(3, "picture", "jpg", "jpeg", "png", "bmp");

    private final int value;
    private final String dirName;
    private final List<String> formats;

    MediaTypeEnum(int value, String dirName, String... formats) {
        this.value = value;
        this.dirName = dirName;
        this.formats = Arrays.asList(formats);
    }

    public int getValue() {
        return value;
    }

    public String getDirName() {
        return dirName;
    }

    /** Whether a lower-case file extension is one of this type's formats. */
    public boolean isFormat(String extension) {
        return formats.contains(extension);
    }
}
