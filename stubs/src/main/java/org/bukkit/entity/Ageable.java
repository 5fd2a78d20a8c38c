/* Stand-in for the Paper server API: only what DKNPCs calls. */
package org.bukkit.entity;

public interface Ageable extends Creature {
    int getAge();

    void setAge(int age);

    boolean isAdult();

    void setBaby();

    void setAdult();

    boolean getAgeLock();

    void setAgeLock(boolean lock);
}
