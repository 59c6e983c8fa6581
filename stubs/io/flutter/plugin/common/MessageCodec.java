// Stand-in for Flutter's Android embedding (the host program, served by no registry here): only the members the project calls.
package io.flutter.plugin.common;

/** Codec of a platform view's creation arguments; the stand-in hands arguments on as they are. */
public interface MessageCodec<T> {
}
