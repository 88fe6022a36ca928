// Stand-in for Minecraft's class_407 (ConfirmLinkScreen): the confirmed link prints one line.
package net.minecraft;

import java.net.URI;

public final class class_407 {
    public static void method_61033(class_437 parent, URI uri) {
        System.out.println("[link] " + uri);
    }
}
