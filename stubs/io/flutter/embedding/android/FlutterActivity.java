/*
 * Stand-in for Flutter's embedding (not served here): an Activity whose onCreate creates the
 * engine. No Dart VM; the Dart side is played by whoever holds the engine's DartExecutor.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike Flutter's own onCreate, this one sets no content view.
        flutterEngine = new FlutterEngine(this);
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    public Context getContext() {
        return this;
    }
}
