package com.renbebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;

import unnamed.GameEngine;
import unnamed.Role;

/**
 * Equipment: the bag item's 装备 asks the server (17 sub 1); its answer puts the item in the weapon
 * slot (the hero's weapon layer is loaded) and raises the attack. The equipment panel's 卸下 asks
 * again (17 sub 0); the answer moves it back to the bag, the layer goes and the attack falls.
 */
@Config(shadows = StartRun.Screen.class)
public class EquipmentTest extends PhoneTest {
    @Override
    protected String script() {
        return "src/test/resources/scripts/equip.txt";
    }

    /** The bag, then the clothes in slot 0: their list, 装备 (second row), as the server answers. */
    private Role equipTheClothes(View root) throws Exception {
        Phone.touch(root, 770, 20);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 22));
        Phone.touch(root, 311, 135);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 2));
        Phone.idle(500);
        Role hero = GameEngine.getHero();
        assertNull(hero.getEquip(4));
        assertNull(hero.weaponAnim);

        Phone.touch(root, 439, 155);
        Phone.idle(800);
        Phone.touch(root, 468, 194);
        assertArrayEquals(new byte[] {1, 0}, server.waitFor(17, 10000).payload);
        assertTrue(Phone.waitFor(() -> hero.getEquip(4) != null && hero.getAttack() == 25));
        return hero;
    }

    @Test
    public void anItemIsEquippedAndTakenOffAsTheServerAnswers() throws Exception {
        View root = world();
        Role hero = equipTheClothes(root);
        assertNull(hero.getPackItem(0));
        assertNotNull(hero.weaponAnim);

        // The weapon's cell on the equipment panel: a touch takes the focus, a second opens its
        // list; 卸下 (second row).
        Phone.touch(root, 47, 101);
        Phone.idle(800);
        Phone.touch(root, 47, 101);
        Phone.idle(800);
        Phone.touch(root, 96, 145);
        assertTrue(Phone.waitFor(() -> frames(17).length == 2));
        assertArrayEquals(new byte[] {0, 4}, frames(17)[1].payload);
        assertTrue(Phone.waitFor(() -> hero.getEquip(4) == null && hero.getAttack() == 13));
        assertNotNull(hero.getPackItem(0));
        assertNull(hero.weaponAnim);
        assertEquals(0, hero.getWeaponId());
    }

    @Test
    public void aBagSlotUpdateFillsTheBagNotTheEquipment() throws Exception {
        View root = world();
        Role hero = equipTheClothes(root);
        // The answer's bag update for slot 4 (15: two more clothes) goes to the bag's slot 4; the
        // weapon in equipment slot 4 keeps its count.
        assertTrue(Phone.waitFor(() -> hero.getPackItem(4) != null));
        assertEquals(2, ((Number) field(hero.getPackItem(4), "count")).intValue());
        assertEquals(1, ((Number) field(hero.getEquip(4), "count")).intValue());
    }
}
