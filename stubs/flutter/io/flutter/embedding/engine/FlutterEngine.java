// Stand-in for the Flutter engine (the engine and Dart are not rebuilt here). It holds the plugins and an in-process
// messenger with two sides: the platform side that plugins use through their channels, and Dart's side, through
// which a host (the example, a test) plays Dart's part: invoke a method on a channel and read the reply, listen to an
// event channel and read its events.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class FlutterEngine {

    private final Map<String, BinaryMessenger.BinaryMessageHandler> platformHandlers = new HashMap<>();
    private final Map<String, BinaryMessenger.BinaryMessageHandler> dartHandlers = new HashMap<>();

    private final BinaryMessenger messenger = new BinaryMessenger() {
        @Override
        public void send(String channel, Object message, BinaryReply callback) {
            BinaryMessageHandler handler = dartHandlers.get(channel);
            if (handler != null) {
                handler.onMessage(message, callback == null ? reply -> { } : callback);
            } else if (callback != null) {
                callback.reply(null);
            }
        }

        @Override
        public void setMessageHandler(String channel, BinaryMessageHandler handler) {
            if (handler == null) {
                platformHandlers.remove(channel);
            } else {
                platformHandlers.put(channel, handler);
            }
        }
    };

    private final FlutterPlugin.FlutterPluginBinding pluginBinding;
    private final PluginRegistry plugins = new PluginRegistry();
    private ActivityPluginBinding activityBinding;

    public FlutterEngine(Context context) {
        pluginBinding = new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), messenger);
    }

    public BinaryMessenger getDartExecutor() {
        return messenger;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    /**
     * Flutter attaches activities through getActivityControlSurface() with a lifecycle; this
     * method stands in for that, keeps only the activity and makes no config-change calls.
     */
    public void attachToActivity(Activity activity) {
        activityBinding = () -> activity;
        for (FlutterPlugin plugin : plugins.added) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        }
    }

    public void detachFromActivity() {
        for (FlutterPlugin plugin : plugins.added) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
        }
        activityBinding = null;
    }

    /** Detaches every plugin from the engine. */
    public void destroy() {
        for (FlutterPlugin plugin : new ArrayList<>(plugins.added)) {
            plugins.remove(plugin);
        }
    }

    public class PluginRegistry {
        private final List<FlutterPlugin> added = new ArrayList<>();

        /**
         * Flutter skips a plugin whose class is already registered; this adds and attaches it
         * again.
         */
        public void add(FlutterPlugin plugin) {
            added.add(plugin);
            plugin.onAttachedToEngine(pluginBinding);
            if (activityBinding != null && plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        }

        public void remove(FlutterPlugin plugin) {
            if (added.remove(plugin)) {
                plugin.onDetachedFromEngine(pluginBinding);
            }
        }

        public boolean has(Class<? extends FlutterPlugin> type) {
            for (FlutterPlugin plugin : added) {
                if (type.isInstance(plugin)) {
                    return true;
                }
            }
            return false;
        }
    }

    // Dart's side

    /** Invokes a method on a channel as Dart would; the reply reaches result (not implemented when nothing listens). */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        BinaryMessenger.BinaryMessageHandler handler = platformHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        handler.onMessage(new MethodCall(method, arguments), reply -> deliver(reply, result));
    }

    /** Listens to an event channel as Dart would; its events reach events until cancel. */
    public void listen(String channel, Object arguments, EventChannel.EventSink events) {
        dartHandlers.put(channel, (message, reply) -> {
            if (message == null) {
                events.endOfStream();
            } else {
                List<?> envelope = (List<?>) message;
                if (envelope.size() == 1) {
                    events.success(envelope.get(0));
                } else {
                    events.error((String) envelope.get(0), (String) envelope.get(1), envelope.get(2));
                }
            }
        });
        invokeMethod(channel, "listen", arguments, IGNORED);
    }

    public void cancel(String channel, Object arguments) {
        dartHandlers.remove(channel);
        invokeMethod(channel, "cancel", arguments, IGNORED);
    }

    private static void deliver(Object reply, MethodChannel.Result result) {
        List<?> envelope = (List<?>) reply;
        if (envelope == null) {
            result.notImplemented();
        } else if (envelope.size() == 1) {
            result.success(envelope.get(0));
        } else {
            result.error((String) envelope.get(0), (String) envelope.get(1), envelope.get(2));
        }
    }

    private static final MethodChannel.Result IGNORED = new MethodChannel.Result() {
        @Override
        public void success(Object result) { }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) { }

        @Override
        public void notImplemented() { }
    };
}
