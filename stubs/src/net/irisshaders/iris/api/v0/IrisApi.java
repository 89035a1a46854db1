/*
 * Stand-in for Iris's IrisApi: whether the shader pack's shadow pass is being rendered now (the
 * runner marks the frames drawn in it).
 */
package net.irisshaders.iris.api.v0;

public final class IrisApi {
    private static final IrisApi INSTANCE = new IrisApi();
    private boolean shadowPass;

    private IrisApi() {}

    public static IrisApi getInstance() {return INSTANCE;}

    public void renderingShadowPass(boolean now) {shadowPass = now;}

    public boolean isRenderingShadowPass() {return shadowPass;}
}
