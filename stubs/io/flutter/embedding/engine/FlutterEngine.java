// Stand-in for Flutter's FlutterEngine (the engine is not served): runs no Dart; it carries the
// messenger through which the Dart side's stand-in reaches the channels.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
