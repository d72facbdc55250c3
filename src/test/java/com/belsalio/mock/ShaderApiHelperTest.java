/*
 * Checks under Robolectric that createRuntimeShader returns a non-null result for a minimal
 * constant-colour shader.
 */
package com.belsalio.mock;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public final class ShaderApiHelperTest {
    @Test
    public void createsRuntimeShaderOnSdk35() {
        assertNotNull(ShaderApiHelper.createRuntimeShader("half4 main(float2 p) { return half4(1); }"));
    }
}
