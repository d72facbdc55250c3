/*
 * Builds an Android RuntimeShader from source text; touch is an empty method.
 */
package com.belsalio.mock;

import android.graphics.RuntimeShader;

public final class ShaderApiHelper {

    public static RuntimeShader createRuntimeShader(String shaderSource) {
        return new RuntimeShader(shaderSource);
    }

    public static void touch() {
    }
}
