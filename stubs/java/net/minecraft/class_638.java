// Stand-in for Minecraft's class_638 (ClientWorld): the players in the world.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_638 {
    private final List<class_742> players = new CopyOnWriteArrayList<>();

    public List<class_742> method_18456() {
        return players;
    }
}
