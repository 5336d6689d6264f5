/*
 * Checks the skill list from the entry data to the 人物技能 screen. From the entry frame, the hero
 * holds one attribute pair: id 1 with value 5. Opening the screen (mode 17) sends 106 for skill 1.
 * The description from the answer and the name from skill.dat are read by reflection from
 * findNpcById2(1). Two pixel samples 35 px apart show the highlight on the first row only.
 */
package com.renbebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;

import unnamed.GameEngine;
import unnamed.MainCanvas;
import unnamed.Role;

/**
 * Skills: the list the server gives at entry (27) is shown under main menu, 人物, 人物技能 with its
 * name from /res/dat/skill.dat and the description the screen asks for (106).
 */
@Config(shadows = StartRun.Screen.class)
public class SkillTest extends PhoneTest {
    @Test
    public void theSkillMenuShowsTheServersSkill() throws Exception {
        View root = world();
        Role hero = GameEngine.getHero();
        assertEquals(1, hero.getAttrPairCount());
        assertEquals(1, hero.getAttrId(0));
        assertEquals(5, hero.getAttrValue(0));

        Phone.touch(root, 770, 20);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 22));
        // Cell 0 (人物) opens its list; its third entry is 人物技能.
        Phone.touch(root, 133, 135);
        Phone.idle(500);
        Phone.touch(root, 97, 248);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 17));
        assertTrue(Phone.waitFor(() -> frames(106).length == 1));
        // {1, 0} is skill id 1 as a little-endian short, the same id as getAttrId(0).
        assertArrayEquals(new byte[] {1, 0}, frames(106)[0].payload);
        GameEngine engine = MainCanvas.getInstance().getGameView();
        // The description arrives only after the answer to 106, so it is polled.
        assertTrue(Phone.waitFor(() -> "A ball of fire.".equals(field(engine.findNpcById2(1), "text"))));
        assertEquals("火球", field(engine.findNpcById2(1), "label"));
        // The first row holds the skill and is selected.
        Phone.idle(300);
        // The mask drops the alpha byte, so only the RGB colour is compared.
        assertEquals(0xfff0a0, StartRun.Screen.pixels.getPixel(200, 105) & 0xffffff);
        assertNotEquals(0xfff0a0, StartRun.Screen.pixels.getPixel(200, 140) & 0xffffff);
    }
}
