/*
 * Launch activity: registers the two plugin classes before super.onCreate, where the bridge is
 * built from whatever is registered.
 */
package com.zendavia.jadhwa;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(SpeechPlugin.class);
        registerPlugin(QuranAsrPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
