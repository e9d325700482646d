package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Stand-in for TensorFlow Lite's Interpreter, whose native library is built for Android only. It
 * runs no model. Its one rule: each image gives one detection, whose class follows the strongest
 * mean colour channel of the RGB input bytes (red: 16, cat; blue: 17, dog; green: 63, potted
 * plant, no pet), scored with that channel's share of the three means.
 */
public class Interpreter {

    /**
     * The model buffer is ignored here, unlike TensorFlow Lite, whose Interpreter parses it and
     * fails on an invalid model.
     */
    public Interpreter(ByteBuffer model) {
    }

    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        ByteBuffer pixels = (ByteBuffer) inputs[0];
        long[] sums = new long[3];
        for (int i = 0; i < pixels.limit(); i++) {
            sums[i % 3] += pixels.get(i) & 0xFF;
        }
        int strongest = sums[0] >= sums[1] && sums[0] >= sums[2] ? 0 : sums[2] >= sums[1] ? 2 : 1;
        ((float[][]) outputs.get(1))[0][0] = new int[]{16, 63, 17}[strongest];
        ((float[][]) outputs.get(2))[0][0] = (float) sums[strongest] / Math.max(1, sums[0] + sums[1] + sums[2]);
        ((float[]) outputs.get(3))[0] = 1;
        float[] box = ((float[][][]) outputs.get(0))[0][0];
        box[2] = 1;
        box[3] = 1;
    }
}
