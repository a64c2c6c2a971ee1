/*
 * Stand-in for Flutter's DartExecutor (not served here): carries method-channel calls both ways,
 * from the Dart side to the platform handler of a channel and back. No Dart VM.
 */
package io.flutter.embedding.engine.dart;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor {
    private final Map<String, MethodChannel.MethodCallHandler> platformHandlers = new HashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new HashMap<>();

    public void setPlatformHandler(String channel, MethodChannel.MethodCallHandler handler) {
        platformHandlers.put(channel, handler);
    }

    /** Registers what plays the Dart side of a channel. */
    public void setDartHandler(String channel, MethodChannel.MethodCallHandler handler) {
        dartHandlers.put(channel, handler);
    }

    /** A call from the Dart side to the platform. */
    public void sendToPlatform(String channel, MethodCall call, MethodChannel.Result result) {
        deliver(platformHandlers.get(channel), call, result);
    }

    /** A call from the platform to the Dart side. */
    public void sendToDart(String channel, MethodCall call, MethodChannel.Result result) {
        deliver(dartHandlers.get(channel), call, result);
    }

    /**
     * Here the handler runs at once on the calling thread, while Flutter delivers channel messages
     * asynchronously.
     */
    private static void deliver(MethodChannel.MethodCallHandler handler, MethodCall call, MethodChannel.Result result) {
        if (handler != null) {
            handler.onMethodCall(call, result);
        } else if (result != null) {
            result.notImplemented();
        }
    }
}
