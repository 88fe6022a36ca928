// Stand-in for Minecraft's class_10055 (PlayerEntityRenderState): chest item, cape flag, skin
// textures.
package net.minecraft;

public class class_10055 {
    public class_1799 field_53418;
    public boolean field_53532;
    public class_8685 field_53520;
}
