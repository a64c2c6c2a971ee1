/* Stand-in for Flutter's MethodChannel (not served here): a named channel over the DartExecutor. */
package io.flutter.plugin.common;

import io.flutter.embedding.engine.dart.DartExecutor;

public class MethodChannel {
    private final DartExecutor messenger;
    private final String name;

    public MethodChannel(DartExecutor messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setPlatformHandler(name, handler);
    }

    /**
     * Unlike Flutter, where the reply always arrives after invokeMethod returns, the callback here
     * may run before it returns.
     */
    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.sendToDart(name, new MethodCall(method, arguments), callback);
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
