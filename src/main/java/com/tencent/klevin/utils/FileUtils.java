package com.tencent.klevin.utils;

import java.io.File;

public class FileUtils {

    public static boolean exists(String path) {
        return !StringUtils.isEmpty(path) && new File(path).exists();
    }
}
