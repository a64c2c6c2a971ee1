package com.tencent.klevin.download.repository;

import android.content.Context;

import com.tencent.klevin.download.manager.TaskInfoConverter;

import java.io.File;

public class TaskRepositoryFactory {

    /** Files are saved in the app's external files folder, under klevin_download. */
    public static TaskRepository create(Context context, TaskInfoConverter converter, TaskRepository.Callback callback) {
        // The folder is not created here; the transfer makes it before writing.
        File saveDir = new File(context.getExternalFilesDir(null), "klevin_download");
        return new TaskRepository(saveDir.getPath(), converter, callback);
    }
}
