// Stand-in for Flutter's Android embedding (the host program, served by no registry here): only the members the project calls.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the method handlers by channel name. The Dart side (the start example and the tests) calls
 * a method with {@link #call} and reads the {@link Reply}; what native code invokes on a channel is
 * kept for {@link #invoked}.
 */
public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, List<MethodCall>> invoked = new HashMap<>();

    synchronized void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    synchronized void sent(String channel, MethodCall call) {
        invoked.computeIfAbsent(channel, k -> new ArrayList<>()).add(call);
    }

    public synchronized boolean hasHandler(String channel) {
        return handlers.containsKey(channel);
    }

    /** Dart side: calls method on channel; with no handler the reply is missing, as Flutter's MissingPluginException. */
    public Reply call(String channel, String method, Object arguments) {
        MethodChannel.MethodCallHandler handler;
        synchronized (this) {
            handler = handlers.get(channel);
        }
        Reply reply = new Reply();
        if (handler == null) reply.kind = "missing";
        else handler.onMethodCall(new MethodCall(method, arguments), reply);
        return reply;
    }

    /** Dart side: what native code has invoked on channel so far, oldest first. */
    public synchronized List<MethodCall> invoked(String channel) {
        return new ArrayList<>(invoked.getOrDefault(channel, new ArrayList<>()));
    }

    /** The answer a handler gives; kind stays null until it answers. */
    public static final class Reply implements MethodChannel.Result {
        public volatile String kind;
        public volatile Object value;
        public volatile String code;
        public volatile String message;

        @Override
        public void success(Object result) {
            value = result;
            kind = "success";
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            code = errorCode;
            message = errorMessage;
            value = errorDetails;
            kind = "error";
        }

        @Override
        public void notImplemented() {
            kind = "notImplemented";
        }

        @Override
        public String toString() {
            if ("error".equals(kind)) return "error " + code + ": " + message;
            return "success".equals(kind) ? String.valueOf(value) : String.valueOf(kind);
        }
    }
}
