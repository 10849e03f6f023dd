package com.zalsano.bmw.tasks;

import android.content.Context;

import com.zalsano.bmw.utils.NetworkingUtils;

import java.util.Map;

/**
 * This deletes a bucket-list goal on the backend: the user's, or the device's when userId is -1.
 */
public class DeleteBucketListItemTask extends BackendTask {
    public DeleteBucketListItemTask(Context context, int goalId, int userId) {
        super(context, "bucketlist.svc/delete", Map.of("id", goalId, "userId", userId,
                "userToken", NetworkingUtils.getUserToken()));
    }
}
