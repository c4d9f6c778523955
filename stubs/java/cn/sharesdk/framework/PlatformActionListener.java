/*
 * Stand-in for the ShareSDK framework, which no registry serves: the listener told how a
 * platform action (such as a share) ended.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {

    void onComplete(Platform platform, int action, HashMap<String, Object> res);

    void onError(Platform platform, int action, Throwable throwable);

    void onCancel(Platform platform, int action);
}
