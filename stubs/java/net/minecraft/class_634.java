// Stand-in for Minecraft's class_634 (ClientPlayNetworkHandler): the tab list.
package net.minecraft;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_634 {
    private final Collection<class_640> playerList = new CopyOnWriteArrayList<>();

    public Collection<class_640> method_2880() {
        return playerList;
    }
}
