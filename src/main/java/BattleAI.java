/*
 * Runs one player Character's frame logic against units, a table of unit groups indexed by group
 * number. updateAI picks state changes from primaryRules and secondaryRules, applies damage from
 * attackerGroups units, and handles hurt and zero-health transitions. updateTargets attaches the
 * player to a carrying unit or releases it, and updatePlayerState moves the player according to
 * its current state. All three share the player's state array: index 1 holds the current state, 5
 * health, 18 and 19 counters that most state changes reset to zero, and 21 a value set to 15 on
 * each hit that blocks further hits while positive. Only updateTargets sets riding true here, and
 * it stores the carrierGroup and carrierIndex that the other riding checks read.
 */
import java.util.Random;

/**
 * primaryRules must be assigned before updateAI runs, since it is read without a null check.
 * secondaryRules, escapeIds and attackerGroups may stay null, which skips their steps.
 */
public final class BattleAI {

    int[][] primaryRules;
    private Character player;
    private Character[][] units;
    int[][] secondaryRules;
    private Random random;
    /**
     * Row 2 lists the groups scanned for a unit to ride, and row 0 the groups checked in the
     * facing direction; each entry is an index into units.
     */
    private int[][] unitGroups = {{ 61 }, { 61 }, { 62 }};
    /**
     * Rows of (state index, upper, lower) triples, chosen by column 6 of a primary rule: row 0
     * passes only when state[14] is 0, and row 1 only when state[14] lies in 1..20.
     */
    private int[][] conditionRanges = {{ 14, 0, 0}, {14, 20, 1}};
    /**
     * Element 0 is the state to switch to after a hit, and the remaining elements list the states
     * that trigger that switch.
     */
    int[] escapeIds;
    /**
     * Indices into units of the groups whose members can damage the player in updateAI.
     */
    int[] attackerGroups;

    /**
     * Keeps the given references; primaryRules, secondaryRules, escapeIds and attackerGroups start
     * null.
     */
    public BattleAI(Character player, Character[][] allUnits, Random rng)
    {
        this.player  = player;
        this.units   = allUnits;
        this.random  = rng;
    }
    /**
     * Steps run in a fixed order: at most one primary rule changes state, then hits from
     * attackerGroups units are applied, then hurt and zero-health transitions, then at most one
     * secondary rule. Primary rule columns are: 0 the new state, 1 the required current state, 2
     * which counter to test (0 for state[18], 1 for state[19]), 3 the threshold, 4 the percent
     * chance, 5 the direction or 2 for any, 6 the condition row or -1, and 7 the required
     * state[15] or -1.
     */
    public final void updateAI()
    {
        // Rules are tried in order and the first one that passes every test is applied, so earlier
        // rows take priority.
        for (int i = 0; i < primaryRules.length; i++)
        {
            // Nothing fires while state[19] is zero or the threshold is not positive; otherwise
            // the counter named by column 2 must reach column 3. For example, column 2 = 1 with
            // threshold 5 waits for state[19] >= 5, and a column 2 other than 0 or 1 never passes.
            if (player.state[19] == 0
                    || primaryRules[i][3] <= 0
                    || !((primaryRules[i][2] == 0 && player.state[18] >= primaryRules[i][3])
                    || (primaryRules[i][2] == 1 && player.state[19] >= primaryRules[i][3])))
                continue;

            if (player.state[1] != primaryRules[i][1]) continue;

            if (primaryRules[i][5] != 2
                    && primaryRules[i][5] != player.state[2]) continue;

            // nextInt() % 100 lies in -99..99, so its absolute value is 0..99 and the test passes
            // on column 4 + 1 outcomes out of 100; a chance of 30 passes on 31 outcomes, and 100
            // skips the roll.
            if (primaryRules[i][4] != 100
                    && !(Math.abs(random.nextInt() % 100) <= primaryRules[i][4])) continue;

            if (primaryRules[i][7] != -1
                    && primaryRules[i][7] != player.state[15]) continue;

            if (primaryRules[i][6] != -1)
            {
                // passed starts false and becomes true only after the last triple has been
                // checked, so an empty row rejects the rule.
                boolean passed = false;
                int idx = primaryRules[i][6];

                // each triple is (state index, upper bound, lower bound); all must hold
                if (conditionRanges != null)
                    for (int j = 0; j < conditionRanges[idx].length; j += 3)
                    {
                        // A state value above the upper bound or below the lower bound rejects the
                        // row; with row 1, state[14] = 25 fails and 10 passes.
                        if (player.state[conditionRanges[idx][j]] > conditionRanges[idx][j + 1]
                                || player.state[conditionRanges[idx][j]] < conditionRanges[idx][j + 2])
                        {
                            passed = false;
                            break;
                        }
                        if (j >= conditionRanges[idx].length - 3)
                        {
                            passed = true;
                            break;
                        }
                    }


                if (!passed) continue;
            }

            // Zeroing state[19] also blocks every primary rule until it becomes nonzero again,
            // since the first test requires it.
            player.state[1] = primaryRules[i][0];
            player.state[19] = 0;
            player.state[18] = 0;
            break;
        }

        // Hits are taken only while the player is outside state 6 and has positive health.
        if (this.player.state[1] != 6 && this.player.state[5] > 0 && null != this.attackerGroups)
            for (int t = 0; t < this.attackerGroups.length; ++t)
            {
                if (this.units[this.attackerGroups[t]] == null) continue;
                for (int v = 0; v < this.units[this.attackerGroups[t]].length; ++v)
                {
                    // An attacker is skipped when it is in state 6, is not facing right, or shares
                    // the player's timers[18] value. It is also skipped while the player's
                    // state[21] is positive, or when collidesWith finds no contact between the
                    // attacker's tileGrid column 0 and the player's column 1 at their state[20]
                    // rows. A landed hit sets state[21] to 15, so every later attacker in the same
                    // call is skipped.
                    if (this.units[this.attackerGroups[t]][v].state[1] == 6
                            || !this.units[this.attackerGroups[t]][v].facingRight
                            || this.player.timers[18] == this.units[this.attackerGroups[t]][v].timers[18]
                            || this.player.state[21] > 0
                            || !this.player.collidesWith(this.units[this.attackerGroups[t]][v], this.units[this.attackerGroups[t]][v].tileGrid[this.units[this.attackerGroups[t]][v].state[20]][0], this.player.tileGrid[this.player.state[20]][1]))
                        continue;

                    // compute the damage of this hit
                    if (this.player.game.level == 24)
                        this.units[this.attackerGroups[t]][v].state[10] = 1 + Math.abs(this.random.nextInt() % 10);
                    else if (this.attackerGroups[t] != 1 && (this.attackerGroups[t] < 55 || this.attackerGroups[t] > 62))
                    {
                        this.player.hitKind = 0;
                        // Groups other than 1 and 55..62 take the attacker's timers[1] * timers[6]
                        // / 10, less the player's timers[2] and the world's tally[1]; 40 * 5 / 10
                        // - 6 - 2 gives 12.
                        this.units[this.attackerGroups[t]][v].state[10] = this.units[this.attackerGroups[t]][v].timers[1]
                                * this.units[this.attackerGroups[t]][v].timers[6]
                                / 10
                                - this.player.timers[2]
                                - this.player.game.world.tally[1];

                        // Results under 11, negatives included, are replaced by a random value in
                        // 1..10.
                        if (this.units[this.attackerGroups[t]][v].state[10] < 11)
                            this.units[this.attackerGroups[t]][v].state[10] = this.randomBelow(10) + 1;

                        // When both timers[0] values are nonzero and differ by one, the damage is
                        // scaled with integer division: a player value one above the attacker's
                        // gives 3/2, so 12 becomes 18, and one below gives 2/3, so 12 becomes 8.
                        if (this.player.timers[0] != 0 && this.units[this.attackerGroups[t]][v].timers[0] != 0)
                            if (this.player.timers[0] - 1 == this.units[this.attackerGroups[t]][v].timers[0])
                            { this.units[this.attackerGroups[t]][v].state[10] *= 15; this.units[this.attackerGroups[t]][v].state[10] /= 10; }
                            else if (this.player.timers[0] + 1 == this.units[this.attackerGroups[t]][v].timers[0])
                            { this.units[this.attackerGroups[t]][v].state[10] <<= 1; this.units[this.attackerGroups[t]][v].state[10] /= 3; }

                        // Damage doubles and hitKind becomes 7 whenever player.timers[16] is
                        // positive, which the timers[11] effect below sets to 30.
                        if (this.player.timers[16] > 0 || (this.units[this.attackerGroups[t]][v].timers[7] > 0 && this.units[this.attackerGroups[t]][v].timers[7] >= this.randomBelow(100)))
                        { this.player.hitKind = 7; this.units[this.attackerGroups[t]][v].state[10] <<= 1; }

                        // randomBelow(100) > 50 passes for 51..99, 49 outcomes in 100. The else
                        // binds to the inner if, so groups below 32 need the player's timers[0] to
                        // be 2, groups above 32 always qualify, and group 32 never sets
                        // timers[15].
                        if (this.units[this.attackerGroups[t]][v].timers[9] == 1 && this.randomBelow(100) > 50)
                            if (this.attackerGroups[t] < 32 && this.player.timers[0] == 2)
                                this.player.timers[15] = 60;
                            else if (this.attackerGroups[t] > 32)
                                this.player.timers[15] = 60;

                        if (this.units[this.attackerGroups[t]][v].timers[12] == 1)
                            this.player.timers[17] = 60;

                        // The same 49-in-100 roll applies, and only groups below 32 hitting a
                        // player whose timers[0] is 4 set timers[13].
                        if (this.units[this.attackerGroups[t]][v].timers[8] == 1 && this.randomBelow(100) > 50 && this.attackerGroups[t] < 32 && this.player.timers[0] == 4)
                            this.player.timers[13] = 300;

                        // Setting timers[16] here doubles later hits for as long as it stays
                        // positive, through the test above.
                        if (this.units[this.attackerGroups[t]][v].timers[11] == 1 && this.randomBelow(100) > 50 && this.attackerGroups[t] < 32 && this.player.timers[0] == 1)
                            this.player.timers[16] = 30;

                        // Only values above 10000 are capped, so exactly 10000 passes unchanged.
                        if (this.units[this.attackerGroups[t]][v].state[10] > 10000)
                            this.units[this.attackerGroups[t]][v].state[10] = 9999;
                    }
                    else
                    {
                        // Groups 1 and 55..62 deal a twentieth of the player's state[6]: 200 gives
                        // 10, and anything under 20 gives 0.
                        this.player.hitKind = 0;
                        this.units[this.attackerGroups[t]][v].state[10] = this.player.state[6] / 20;
                    }

                    final int dmg = this.units[this.attackerGroups[t]][v].state[10];
                    // Both stat branches set hitKind to 0 or 7, so their hits always land. The
                    // level 24 branch leaves hitKind unchanged, so there the hit lands only if
                    // hitKind already holds 0 or 7.
                    if (this.player.hitKind == 0 || this.player.hitKind == 7)
                    { this.player.state[5] -= this.units[this.attackerGroups[t]][v].state[10]; this.player.state[21] = 15; }

                    // The escape switch runs for every contacted attacker, whether or not its
                    // damage was applied, and element 0 is never matched. With {7, 3, 4}, a player
                    // in state 3 moves to state 7.
                    if (null != this.escapeIds)
                    {
                        for (int u = 1; u < this.escapeIds.length; ++u)
                            if (this.player.state[1] != this.escapeIds[u])
                                continue;
                            else
                            {
                                this.player.state[1] = this.escapeIds[0];
                                this.player.state[19] = 0;
                                this.player.state[18] = 0;
                                break;
                            }
                    }
                }
            }

        // Hurt states 2..4 end once state[18] reaches 1: health of 0 or more returns to state 0,
        // and negative health goes to state 5. Health of exactly 0 therefore leaves through state
        // 0, and the zero-health test below is not reached in this call.
        if (this.player.state[1] >= 2 && this.player.state[1] <= 4)
        {
            if (this.player.state[18] >= 1)
                if (this.player.state[5] >= 0)
                {
                    this.player.state[1] = 0;
                    this.player.state[19] = 0;
                    this.player.state[18] = 0;
                }
                else
                {
                    this.player.state[1] = 5;
                    this.player.state[19] = 0;
                    this.player.state[18] = 0;
                }
        }
        else if (this.player.state[5] <= 0 && this.player.state[1] != 5 && this.player.state[1] != 6 && (this.player.state[17] == 0 && this.player.accelY == 0 || this.player.riding))
        {
            // && binds tighter than ||, so this needs state[17] and accelY both zero, or riding
            // set.
            this.player.state[1] = 5;
            this.player.state[19] = 0;
            this.player.state[18] = 0;
        }

        // Secondary rules are skipped entirely while the player is in state 6.
        if (this.secondaryRules == null || this.player.state[1] == 6) return;

        // Secondary columns are: 0 the new state or -1, 1 a movement test id or -1, 2 a unit group
        // to touch or -1, 3 the required current state or -1, and 4 the direction or 2 for any.
        // The first row passing all tests is applied.
        for (int i = 0; i < this.secondaryRules.length; i++)
        {
            if (this.secondaryRules[i][3] != -1
                    && this.player.state[1] != this.secondaryRules[i][3])
                continue;
            if (this.secondaryRules[i][4] != 2
                    && this.player.state[2] != this.secondaryRules[i][4])
                continue;

            if (this.secondaryRules[i][1] != -1)
            {
                boolean passed = false;
                int id = this.secondaryRules[i][1];

                // Ids 0 and 1 need moveAndCollide to return true in the facing direction, and 2
                // and 3 in direction 2 or 3. Ids 4 and 5 also need state[2] to equal id - 4, and 6
                // and 7 need moveAndCollide(2) or moveAndCollide(3) to return false. Any other id
                // fails.
                switch (id)
                {
                    case 0:
                    case 1:
                        passed = this.player.moveAndCollide(this.player.state[2]);
                        break;

                    case 2:
                    case 3:
                        passed = this.player.moveAndCollide(id);
                        break;

                    case 4:
                    case 5:
                        passed = (this.player.state[2] == id - 4) && this.player.moveAndCollide(this.player.state[2]);
                        break;

                    case 6:
                    case 7:
                        passed = !this.player.moveAndCollide(id - 4);
                        break;

                    default:
                        passed = false;
                }

                if (!passed) continue;
            }

            if (this.secondaryRules[i][2] != -1)
            {
                boolean touched = false;
                int idx = this.secondaryRules[i][2];

                // The first active unit of the group outside state 6 that collides while state[21]
                // is not positive costs 20 health, sets state[21] to 15 and drops riding. While
                // state[21] is positive no touch counts, and the rule is skipped.
                if (this.units[idx] != null)
                    for (int j = 0; j < this.units[idx].length; ++j)
                    {
                        if (this.units[idx][j].active && this.units[idx][j].state[1] != 6
                                && this.player.collidesWith(this.units[idx][j], this.units[idx][j].tileGrid[this.units[idx][j].state[20]][0],
                                this.player.tileGrid[this.player.state[20]][1]))
                            if (this.player.state[21] <= 0)
                            {
                                this.player.state[5] -= 20;
                                this.player.state[21] = 15;
                                this.player.riding = false;
                                touched = true;
                                break;
                            }
                    }

                if (!touched) continue;
            }

            // A new state of -1 ends the call with no state change, though any touch damage above
            // has already been applied.
            if (this.secondaryRules[i][0] == -1) return;
            this.player.state[1] = this.secondaryRules[i][0];
            this.player.state[19] = 0;
            this.player.state[18] = 0;
            break;
        }
    }



    /**
     * While state[17] + accelY is positive, the player is attached to an overlapping active unit
     * from row 2, or released from it.
     */
    public final void updateTargets()
    {
        // Carrier checks run only while state[17] + accelY is positive.
        if (this.player.state[17] + this.player.accelY > 0)
        {
            if (!this.player.riding)
            {
                // Each row-2 group is scanned for an active unit that passes checkInteraction with
                // direction 3. break leaves only the inner loop, so a later group can still
                // overwrite the stored carrier.
                for (int k = 0; k < this.unitGroups[2].length; ++k)
                {
                    if (this.units[this.unitGroups[2][k]] == null) continue;
                    for (int i = 0; i < this.units[this.unitGroups[2][k]].length; ++i)
                        if (this.units[this.unitGroups[2][k]][i].active
                                && this.player.checkInteraction(this.units[this.unitGroups[2][k]][i], 3, this.units[this.unitGroups[2][k]][i].tileGrid[this.units[this.unitGroups[2][k]][i].state[20]][1]))
                        {
                            this.player.riding = true;
                            // width and tileWidth hold the unit index and group of that unit;
                            // every later riding check reads units[carrierGroup][carrierIndex].
                            this.player.carrierIndex = i;
                            this.player.carrierGroup = this.unitGroups[2][k];
                            break;
                        }
                }
            }
            else if (this.player.riding)
            {
                // An inactive carrier, or one that no longer passes the direction-3 check, ends
                // riding.
                if (!this.units[this.player.carrierGroup][this.player.carrierIndex].active
                        || !this.player.checkInteraction(this.units[this.player.carrierGroup][this.player.carrierIndex], 3, this.units[this.player.carrierGroup][this.player.carrierIndex].tileGrid[this.units[this.player.carrierGroup][this.player.carrierIndex].state[20]][1]))
                    this.player.riding = false;
            }

            // The scan stops at the first row-0 unit whose checkInteraction in the facing
            // direction returns true. The result is not stored, so any effect comes from
            // checkInteraction itself.
            for (int k = 0; k < this.unitGroups[0].length; ++k)
            {
                if (this.units[this.unitGroups[0][k]] == null) continue;
                for (int i = 0; i < this.units[this.unitGroups[0][k]].length; ++i)
                    if (this.units[this.unitGroups[0][k]][i].active
                            && this.player.checkInteraction(this.units[this.unitGroups[0][k]][i], this.player.state[2], this.units[this.unitGroups[0][k]][i].tileGrid[this.units[this.unitGroups[0][k]][i].state[20]][1]))
                        break;
            }
        }

        // When state[16] + accelX is nonzero, the carrier is rechecked the same way and the row-0
        // scan is repeated.
        if (this.player.state[16] + this.player.accelX != 0)
        {
            if (this.player.riding)
                if (!this.units[this.player.carrierGroup][this.player.carrierIndex].active
                        || !this.player.checkInteraction(this.units[this.player.carrierGroup][this.player.carrierIndex], 3, this.units[this.player.carrierGroup][this.player.carrierIndex].tileGrid[this.units[this.player.carrierGroup][this.player.carrierIndex].state[20]][1]))
                    this.player.riding = false;

            for (int k = 0; k < this.unitGroups[0].length; ++k)
            {
                if (this.units[this.unitGroups[0][k]] == null) continue;
                for (int i = 0; i < this.units[this.unitGroups[0][k]].length; ++i)
                    if (this.units[this.unitGroups[0][k]][i].active && this.player.checkInteraction(this.units[this.unitGroups[0][k]][i], this.player.state[2], this.units[this.unitGroups[0][k]][i].tileGrid[this.units[this.unitGroups[0][k]][i].state[20]][1]))
                        break;
            }
        }
    }



    /**
     * Every state branch that moves in the facing direction releases riding once the carrying
     * unit stops overlapping, which needs tileWidth and width as set by updateTargets.
     */
    public final void updatePlayerState()
    {

        // Most branches try moveAndCollide in the facing direction; when that returns true while
        // riding, the carrier is released once checkInteraction with direction 3 fails.
        switch (this.player.state[1])
        {
            case 0:
            case 1:
                // A false result from moveAndCollide(3) moves states 0 and 1 to state 42, with
                // both counters reset.
                if (!this.player.moveAndCollide(3))
                { this.player.state[1] = 42; this.player.state[19] = 0; this.player.state[18] = 0; }
                if (this.player.moveAndCollide(this.player.state[2]) && this.player.riding)
                    if (!this.player.checkInteraction(units[this.player.carrierGroup][this.player.carrierIndex], 3, this.units[this.player.carrierGroup][this.player.carrierIndex].tileGrid[this.units[this.player.carrierGroup][this.player.carrierIndex].state[20]][1]))
                        this.player.riding = false;
                break;

            case 2:
            case 6:
            case 42:
                // moveAndCollide(3) is called in states 2 and 6 too, but only a true result in
                // state 42 leads to state 43.
                if (this.player.moveAndCollide(3) && this.player.state[1] == 42)
                { this.player.state[1] = 43; this.player.state[19] = 0; this.player.state[18] = 0; }
                if (this.player.moveAndCollide(this.player.state[2]) && this.player.riding)
                    if (!this.player.checkInteraction(units[this.player.carrierGroup][this.player.carrierIndex], 3, this.units[this.player.carrierGroup][this.player.carrierIndex].tileGrid[this.units[this.player.carrierGroup][this.player.carrierIndex].state[20]][1]))
                        this.player.riding = false;
                break;

            case 3:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
                // A true result from moveAndCollide(2) copies state[12] into state[23].
                if (this.player.moveAndCollide(2))
                    this.player.state[23] = this.player.state[12];
                if (this.player.state[17] + this.player.accelY >= 0)
                {
                    if (this.player.moveAndCollide(3))
                    {
                        // In state 11, a true moveAndCollide(3) clears jumping and state[16].
                        if (this.player.state[1] == 11)
                        { this.player.jumping = false; this.player.state[16] = 0; }
                    }
                    else if (this.player.state[1] == 18)
                    {
                        // In state 18 with a false result, a state[19] of 6 or more sets jumping,
                        // and 9 or more switches to state 42 without resetting the counters.
                        if (this.player.state[19] >= 6)
                        {
                            this.player.jumping = true;
                            if (this.player.state[19] >= 9)
                                this.player.state[1] = 42;
                        }

                        // An accelY of 0 is raised to 5, while a nonzero accelY is kept.
                        if (this.player.accelY == 0)
                        {
                            this.player.accelY = 5;
                        }
                    }
                }

                if (this.player.moveAndCollide(this.player.state[2]))
                    if (this.player.riding)
                        if (!this.player.checkInteraction(units[this.player.carrierGroup][this.player.carrierIndex], 3, this.units[this.player.carrierGroup][this.player.carrierIndex].tileGrid[this.units[this.player.carrierGroup][this.player.carrierIndex].state[20]][1]))
                            this.player.riding = false;
                break;

            case 41:
                // A true moveAndCollide(2) switches to state 42 and copies state[12] into
                // state[23], leaving both counters as they are.
                if (this.player.moveAndCollide(2))
                { this.player.state[1] = 42; this.player.state[23] = this.player.state[12]; }
                if (this.player.moveAndCollide(this.player.state[2]) && this.player.riding)
                    if (!this.player.checkInteraction(units[this.player.carrierGroup][this.player.carrierIndex], 3, this.units[this.player.carrierGroup][this.player.carrierIndex].tileGrid[this.units[this.player.carrierGroup][this.player.carrierIndex].state[20]][1]))
                        this.player.riding = false;
                break;

            case 43:
                if (this.player.moveAndCollide(this.player.state[2]) && this.player.riding)
                    if (!this.player.checkInteraction(units[this.player.carrierGroup][this.player.carrierIndex], 3, this.units[this.player.carrierGroup][this.player.carrierIndex].tileGrid[this.units[this.player.carrierGroup][this.player.carrierIndex].state[20]][1]))
                        this.player.riding = false;
                break;

            // States without a case, such as 4, 5 and 7 to 10, do nothing here.
            default:
                break;
        }
    }


    /**
     * The remainder lies strictly between -bound and bound, so Math.abs never meets
     * Integer.MIN_VALUE. A bound of 100 gives 0..99, and a bound of 0 is treated as 1, which always
     * gives 0.
     */
    private int randomBelow(int bound)
    {
        if (bound == 0) bound = 1;
        return Math.abs(this.random.nextInt() % bound);
    }
}
