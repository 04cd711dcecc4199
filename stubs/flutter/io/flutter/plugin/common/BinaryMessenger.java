// Stand-in for the Flutter engine's messenger (the engine is not rebuilt here): messages pass in process as objects,
// with no codec. Replies follow the standard envelope: a one-element list for a result, [code, message, details] for
// an error, null for "not implemented".
package io.flutter.plugin.common;

public interface BinaryMessenger {

    interface BinaryReply {
        void reply(Object reply);
    }

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    /** Sends a message from the platform side to Dart. */
    void send(String channel, Object message, BinaryReply callback);

    /** Sets (or clears, with null) the platform side's handler of a channel. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);
}
