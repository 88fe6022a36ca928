// Stand-in for Minecraft's class_1007 (PlayerEntityRenderer): only the mixin target; nothing here
// renders or weaves mixins.
package net.minecraft;

public class class_1007 {
}
