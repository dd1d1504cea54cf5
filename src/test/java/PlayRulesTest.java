/*
 * Checks scoring, spin chains, crashes and the local table order directly on PlayScreen and
 * GameScreen statics. The MIDlet starts once for the class with its clock held, so only the test's
 * own calls change the game. Before each test, a fresh level puts the rider at angle 0 with power
 * 200 and no action, far above the lip height of 40 used in Phone.
 */
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the gameplay rests on, on the MIDlet's own state with its clock held. */
public class PlayRulesTest {
    private final PlayScreen rider = new PlayScreen();

    @BeforeClass
    public static void startTheMidlet() throws Exception {
        Phone.start();
        Phone.hold();
    }

    /** A new level, with the rider high in the air above the middle of the pipe. */
    @Before
    public void airborne() {
        rider.startLevel(true);
        PlayScreen.angle = 0;
        PlayScreen.angularSpeed = 1;
        PlayScreen.power = 200;
        rider.setAction(0);
    }

    @Test
    public void eachTrickInAChainRaisesTheMultiplierAndARepeatedTrickSetsItBack() {
        rider.triggerAction(4); // 30 points, x1
        rider.triggerAction(8); // 20 points, x2
        rider.triggerAction(9); // 20 points, x3
        // Each trick is scored at its place in the chain: 30×1 + 20×2 + 20×3 = 130.
        assertEquals(30 + 40 + 60, PlayScreen.score);
        rider.triggerAction(9); // the same trick again: x1
        // The repeat still scores its 20 at x1, giving 130 + 20 = 150, and resets the chain count
        // to 1.
        assertEquals(150, PlayScreen.score);
        assertEquals(1, PlayScreen.comboCount);
        rider.triggerAction(8);
        // The next trick counts at x2 (20×2 = 40), and bonusPending holds the 150 already scored
        // plus these 40.
        assertEquals(150 + 40, PlayScreen.bonusPending);
    }

    @Test
    public void holdingTheSpinKeyChainsTheSpinsThreeToSix() {
        List<Integer> actions = new ArrayList<>();
        for (int i = 0; i < 16; i++) {
            // keyPressed is set again before every tick, as if the spin key were held down.
            PlayScreen.keyPressed = 1;
            rider.handleInput();
            rider.tickAction();
            if (!actions.contains(PlayScreen.currentAction)) {
                actions.add(PlayScreen.currentAction);
            }
        }
        // While the key stays held, each spin leads on to the next, from 3 up to 6 and no further
        // within 16 ticks.
        assertEquals(Arrays.asList(3, 4, 5, 6), actions);
        assertEquals(0, PlayScreen.score);
        // No points are added while the chain runs; clearing pendingAction ends it on the next
        // tick, which adds 180.
        PlayScreen.pendingAction = 0;
        rider.tickAction();
        assertEquals(180, PlayScreen.score);
    }

    @Test
    public void landingInTheMiddleOfATrickIsACrashThatCostsALifeAndRelaunches() {
        rider.setAction(8);
        rider.tickAction();
        // Landing while flip 8 is running switches to action 2 rather than ending the trick.
        rider.resetBall(true);
        assertEquals(2, PlayScreen.currentAction);
        while (PlayScreen.currentAction == 2) {
            rider.tickAction();
        }
        // Once action 2 runs out, one of the four lives is gone, action 1 relaunches the rider,
        // and the flip scored nothing.
        assertEquals(3, PlayScreen.lives);
        assertEquals(1, PlayScreen.currentAction);
        assertEquals(0, PlayScreen.score);
    }

    @Test
    public void anEqualScoreRanksBelowTheOneAlreadyInTheTable() {
        // 292 bytes hold the table: eight names of 26 bytes from 0x24 end at 0xF4, and eight
        // scores of 6 bytes end at 0xF4 + 48 = 292.
        PlayScreen.recordBuffer = new byte[292];
        int[] scores = {300, 200, 100};
        for (int i = 0; i < scores.length; i++) {
            PlayScreen.writeStringAt("P" + i, 0x24 + i * 26);
            PlayScreen.writeIntAt(scores[i], 0xF4 + i * 6);
        }
        PlayScreen.bankedScore = 200;
        GameScreen.playerName = "New";
        // 200 ties with P1 in slot 1, and the new entry goes below it, in slot 2.
        assertEquals(2, GameScreen.findRankSlot());
        GameScreen.insertScore();
        String[] names = new String[5];
        int[] table = new int[5];
        for (int i = 0; i < 5; i++) {
            names[i] = PlayScreen.readStringAt(0x24 + i * 26);
            table[i] = PlayScreen.readIntAt(0xF4 + i * 6);
        }
        assertEquals(Arrays.asList("P0", "P1", "New", "P2", ""), Arrays.asList(names));
        // Entries from slot 2 move down one, so slot 4 takes the empty slot 3, which reads as an
        // empty name and 0.
        assertEquals("[300, 200, 200, 100, 0]", Arrays.toString(table));

        for (int i = 0; i < 8; i++) {
            PlayScreen.writeIntAt(200, 0xF4 + i * 6);
        }
        // With all eight scores at 200, a new 200 has no slot below them, so the result is -1.
        assertEquals(-1, GameScreen.findRankSlot());
    }
}
