/*
 * Replays the skills script until a skill teacher's list is open. It then reads the load screen's
 * private state by reflection through field and inspects the frames the client sent. It checks
 * that each description request (106) names its skill, and that touching an unmet skill leaves the
 * screen in state 1 without sending 130.
 */
package com.renbebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.lang.reflect.Array;

import org.junit.Test;
import org.robolectric.annotation.Config;

import stubs.GameServerStub;
import unnamed.GameEngine;
import unnamed.MainCanvas;

/**
 * Skills: a skill teacher's list (129) opens 学习技能, and a skill whose requirements are not met
 * is refused without a learn request (130).
 */
@Config(shadows = StartRun.Screen.class)
public class LearnSkillTest extends PhoneTest {
    @Override
    protected String script() {
        return "src/test/resources/scripts/skills.txt";
    }

    @Test
    public void theTeachersListRefusesAnUnmetSkillWithoutALearnRequest() throws Exception {
        View root = world();
        // A step on the road brings the teacher's list.
        Phone.touch(root, 560, 240);
        assertTrue(Phone.waitFor(() -> GameEngine.screenMode == 29));
        Phone.idle(1000);
        GameEngine engine = MainCanvas.getInstance().getGameView();
        // The skills value comes back untyped, so it is read as an array through
        // java.lang.reflect.Array rather than cast.
        Object skills = field(engine.loadScreen, "skills");
        assertEquals(2, Array.getLength(skills));
        // Skill 1 shows the hero's level 5; skill 2 is new. Opening (once a step) asks for the
        // first one's description.
        assertEquals((short) 5, field(Array.get(skills, 0), "offsetY"));
        assertEquals((short) 0, field(Array.get(skills, 1), "offsetY"));
        // The count so far is kept so that the touch's own request can be picked out by index, as
        // frames(106)[asked].
        int asked = frames(106).length;
        assertTrue(asked >= 1);
        for (GameServerStub.Frame f : frames(106)) {
            assertArrayEquals(new byte[] {1, 0}, f.payload);
        }

        // A touch on the second row confirms 烈焰: its description is asked for, and as the hero
        // lacks its grade (level 20) it is refused without a learn request.
        Phone.touch(root, 200, 144);
        assertTrue(Phone.waitFor(() -> frames(106).length == asked + 1));
        // Only the first byte differs between the two rows: 1 for the first skill, 2 for 烈焰.
        assertArrayEquals(new byte[] {2, 0}, frames(106)[asked].payload);
        Phone.idle(500);
        // This is checked after a 500 ms idle, so that a late learn request would already show in
        // frames(130).
        assertEquals(1, field(engine.loadScreen, "state"));
        assertEquals(0, frames(130).length);
    }
}
