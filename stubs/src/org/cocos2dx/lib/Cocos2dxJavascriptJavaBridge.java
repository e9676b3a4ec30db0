// Stand-in for the Cocos2d-x engine's Java-to-JS bridge: it can't run JS, so it logs each string and keeps it, in order.
package org.cocos2dx.lib;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Cocos2dxJavascriptJavaBridge {
    public static final List<String> EVALUATED = new CopyOnWriteArrayList<>();

    public static int evalString(String value) {
        Log.i("Cocos2dxJavascriptJavaBridge", value);
        EVALUATED.add(value);
        return 0;
    }
}
