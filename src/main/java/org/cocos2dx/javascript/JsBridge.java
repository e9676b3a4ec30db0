/*
 * Logs a command number, then forwards it with its parameter string to the SDK wrapper singleton.
 */
package org.cocos2dx.javascript;

import android.util.Log;

public class JsBridge {

    public static void jsToJava(int cmd, String params){
        Log.w("JsBridge", "jsToJava: cmd========" + cmd);
        SDKWrapper.getInstance().call(cmd,params);
    }
}
