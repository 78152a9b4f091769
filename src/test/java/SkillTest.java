/*
 * Checks each battle skill. After skills 1 to 4 are learnt, opening the skill list with 0 mp and
 * choosing a skill shows the not-enough-mp message. For each of the five rows, with 500 mp, the
 * skill takes its cost and starts the special attack. Once the commands return, the foe has lost
 * that skill's damage. The foe's hp is raised to 100000 so that no skill ends the battle.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SkillTest {

    @Test
    public void eachSkillCostsItsMpAndPlaysToItsEnd() {
        Game game = Game.newGame();
        for (int skill = 1; skill < 5; skill++) {
            game.call("learnSkill", (byte) skill, false);
        }
        Object foe = game.meetFoe();
        Object player = game.player();
        Game.set(foe, "hp", 100000);
        Game.set(foe, "maxHp", 100000);
        Game.set(player, "maxHp", 5000);
        Game.set(player, "hp", 1000);
        Game.set(player, "mp", 0);
        game.key(-4);
        game.key(53);
        assertEquals(32, game.state());
        game.key(53);
        assertEquals(32, game.state());
        assertEquals("法力不足，无法使用此武术！", ((String[]) game.get("messageLines"))[0]);
        game.key(-7);

        // Costs and damage are listed by skill row. Row 4 deals no damage but heals.
        int[] cost = {30, 50, 80, 100, 50};
        int[] damage = {50, 100, 180, 280, 0};
        for (int skill = 0; skill < 5; skill++) {
            Game.set(player, "mp", 500);
            game.key(53);
            game.select(game.get("battleSkillMenu"), skill);
            int hp = Game.intOf(player, "hp");
            game.key(53);
            assertEquals(500 - cost[skill], Game.intOf(player, "mp"));
            assertTrue((Boolean) game.get("specialAttack"));
            int foeHp = Game.intOf(foe, "hp");
            game.waitForCommands();
            assertEquals(foeHp - damage[skill], Game.intOf(foe, "hp"));
            if (skill == 4) {
                // Row 4 adds 500 hp, less the damage the foe dealt in its turn. From 1000 with
                // takenDamage 40, that is 1460.
                assertEquals(hp + 500 - game.getInt("takenDamage"), Game.intOf(player, "hp"));
            }
        }
    }
}
