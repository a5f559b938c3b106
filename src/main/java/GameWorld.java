/*
 * Runs one per-tick decision and hit step for a single owner Character against the unit groups it
 * was built with. update applies four tables in order: triggers set owner.state[15] from unit
 * offsets, rules and events pick nextState, and hit detection lowers owner.state[5] and may switch
 * owner.state[1] to a fallback state. The last hit's saved state and frame count in savedState are
 * restored or replaced once a movement state finishes. Finally the owner may be turned toward the
 * first unit of the target group. The triggers, rules and events arrays are set from outside; each
 * may be null, and that step is then skipped.
 */
import java.util.Random;

public final class GameWorld {

 Character owner;
 int nextState;
 private Character[][] groups;
 /**
  * Holds the owner's state[1] and state[19] at the moment of a fallback; -1 in both means nothing
  * is saved.
  */
 private short[] savedState= {-1, -1};
 int[][] triggers, rules, events;
 /**
  * Set true whenever a rule or event writes nextState; update never clears it.
  */
 boolean triggered= false;

 private Random random;
 private byte lastHitAction= 0;
 private byte playerAction= 0;
 private boolean hasLastHitAction= false;
 private int activeGroup;


 private int[] fallbackStates;
 private int[] attackerGroups;


 public GameWorld(Character owner, Character[][] groups, Random random, int[] fallback, int[] attackers) {
  this.owner= owner;
  this.groups= groups;
  this.random= random;
  fallbackStates= fallback;
  attackerGroups= attackers;
 }



 public final void update(int targetGroup, int targetUnit) {
  //<editor-fold defaultstate="collapsed" desc="Triggers, Rules, Hit Detection">
  // Triggers
  if(owner.state[5] <= 0) {
   // With owner.state[5] at zero or below, triggers are not scanned and state[15] is pinned to 4.
   owner.state[15]= 4;
  } else if(owner.state[15] < 4 && triggers != null) {
   for(int t= 0; t < triggers.length; t++) {
    // A 9-column trigger applies in either facing; a 10th column limits it to owners whose
    // state[2] equals it.
    if(triggers[t].length == 9 || (triggers[t].length == 10 && owner.state[2] == triggers[t][9])) {
     // Fires on frames where state[19] is a multiple of column 6, with chance column 7 out of 100;
     // randomInt(100) gives 0 to 99, so 100 always passes.
     if(owner.state[19] % triggers[t][6] == 0 && (triggers[t][7] == 100 || randomInt(100) <= triggers[t][7])) {
      if(triggers[t][1] == 0) {
       // Column 1 of 0 means the target group passed to update; any other value names a group
       // directly.
       activeGroup= targetGroup;
      } else {
       activeGroup= triggers[t][1];
      }
      if(activeGroup >= 0 && groups[activeGroup] != null) {
       // Setting t to triggers.length on a match also ends this unit loop through its t check, so
       // the first match wins.
       for(int u= 0; u < groups[activeGroup].length && t < triggers.length; u++) {
        if(groups[activeGroup][u].inPlay) {
         switch(triggers[t][8]) {
          case 0:
           // Case 0 fires when the owner-minus-unit offset lies inside the inclusive box of
           // columns 2 to 5, e.g. owner x 100, unit x 80 gives dx 20, inside -32..32.
           if(owner.state[11] - groups[activeGroup][u].state[11] >= triggers[t][2] &&
            owner.state[11] - groups[activeGroup][u].state[11] <= triggers[t][3] &&
            owner.state[12] - groups[activeGroup][u].state[12] >= triggers[t][4] &&
            owner.state[12] - groups[activeGroup][u].state[12] <= triggers[t][5]) {
            owner.state[15]= triggers[t][0];
            t= triggers.length;
           }
           break;
          case 1:
           // Case 1 is the inverse: it fires when the offset falls outside the exclusive box.
           if(owner.state[11] - groups[activeGroup][u].state[11] > triggers[t][2] &&
            owner.state[11] - groups[activeGroup][u].state[11] < triggers[t][3] &&
            owner.state[12] - groups[activeGroup][u].state[12] > triggers[t][4] &&
            owner.state[12] - groups[activeGroup][u].state[12] < triggers[t][5]) {
           } else {
            owner.state[15]= triggers[t][0];
            t= triggers.length;
           }
         }
        }
       }
      }
     }
    }
   }
  }

  //Rules
  if(rules != null) {
   for(int t= 0; t < rules.length; t++) {
    // rules[t][3] must be positive before it is used as a modulus below.
    if(owner.state[19] != 0 && rules[t][3] > 0) {
     // Chance 100 means a threshold test: column 2 of 0 compares state[18], 1 compares state[19],
     // with column 3. Other chances fire on multiples of column 3 instead.
     if(rules[t][4] == 100) {
      if(((rules[t][2] == 0 && owner.state[18] >= rules[t][3]) || (rules[t][2] == 1 && owner.state[19] >= rules[t][3])) &&
       owner.state[1] == rules[t][1] &&
       ((rules[t][5] == 2 || rules[t][5] == owner.state[2]) &&
       (rules[t][7] == -1 || rules[t][7] == owner.state[15]))) {
       // Both counters restart so the new state begins at its first frame.
       owner.state[18]= 0;
       owner.state[19]= 0;
       nextState= rules[t][0];
       triggered= true;
       t= rules.length;
      }
     } else if(owner.state[19] > 0 && owner.state[19] % rules[t][3] == 0 && owner.state[1] == rules[t][1] &&
      (rules[t][5] == 2 || rules[t][5] == owner.state[2]) && randomInt(100) <= rules[t][4] &&
      (rules[t][7] == -1 || rules[t][7] == owner.state[15])) {
      owner.state[18]= 0;
      owner.state[19]= 0;
      nextState= rules[t][0];
      triggered= true;
      t= rules.length;
     }
    }
   }
  }

  //<editor-fold defaultstate="collapsed" desc="Hit Detection">
  if(owner.state[1] != 6 && owner.state[5] > 0 && null != attackerGroups) {
   // groups[0][0] is the unit whose state[1] and state[10] feed the hit, and whose position the
   // fallback turns toward.
   playerAction= (byte)groups[0][0].state[1];
   // lastHitAction holds the enemy state[1] of the last hit, and enemies still in that state are
   // not counted again. It is cleared once groups[0][0] leaves that state.
   if(hasLastHitAction && playerAction != lastHitAction) {
    lastHitAction= 0;
   }
   for(int gi= 0; gi < attackerGroups.length; gi++) {
    if(groups[attackerGroups[gi]] != null) {
     for(int u= 0; u < groups[attackerGroups[gi]].length; u++) {
      if(groups[attackerGroups[gi]][u].state[1] != 6 && groups[attackerGroups[gi]][u].state[1] != 10 && groups[attackerGroups[gi]][u].facingRight &&
       lastHitAction != groups[attackerGroups[gi]][u].state[1] && owner.timers[18] != groups[attackerGroups[gi]][u].timers[18] && owner.state[21] <= 0 &&
       owner.collidesWith(groups[attackerGroups[gi]][u], groups[attackerGroups[gi]][u].tileGrid[groups[attackerGroups[gi]][u].state[20]][0], owner.tileGrid[owner.state[20]][1])) {

       if(owner.state[0] < 33) {
        lastHitAction= (byte)groups[attackerGroups[gi]][u].state[1];
        hasLastHitAction= true;
       }
       if(owner.state[0] < 34) {
        int groupIndex= attackerGroups[gi];
        //Clangs
        if(groups[groupIndex][u].timers[13] > 0 && 50 >= randomInt(100)) {
         owner.hitKind= 13;
         // A clang zeroes the stored damage, and the check below skips subtracting it.
         groups[groupIndex][u].state[10]= 0;
        } else {
         //Bumps
         owner.hitKind= 0;
         owner.timers[16]= 0;
         switch(owner.state[0]) {
          case 8:
          case 29:
           owner.bumpType= 80;
         }
         if(groups[groupIndex][u].timers[3] > 0 && randomInt(100) <= groups[groupIndex][u].timers[3]) { //Armour break: the owner's defence is skipped
          // Damage is groups[0][0].state[10] times timers[6] over 10, e.g. 20 * 15 / 10 = 30;
          // without armour break the owner's timers[2], say 5, leaves 25.
          groups[groupIndex][u].state[10]= groups[0][0].state[10] * groups[groupIndex][u].timers[6] / 10;
          owner.armourBreak= true;
         } else { //Reduced by the owner's defence instead
          groups[groupIndex][u].state[10]= (groups[0][0].state[10] * groups[groupIndex][u].timers[6] / 10) -
           owner.timers[2];
         }
         if(groups[groupIndex][u].timers[5] > 0 && randomInt(100) <= groups[groupIndex][u].timers[5]) {
          groups[0][0].state[5]+= randomInt(2) + 1;
          groups[0][0].drainEffect= true;
         }
         // Any result below 11, negative included, becomes a random 1 to 10.
         if(groups[groupIndex][u].state[10] < 11) {
          groups[groupIndex][u].state[10]= randomInt(10) + 1;
         }

         //Permanence
         if(owner.timers[0] != 0 && groups[groupIndex][u].timers[0] != 0) { //Both have it
          if(owner.timers[0] - 1 == groups[groupIndex][u].timers[0]) { //Owner higher
           // Owner one level higher scales damage by 1.5, e.g. 40 becomes 60.
           groups[groupIndex][u].state[10]*= 15;
           groups[groupIndex][u].state[10]/= 10;
          } else if(owner.timers[0] + 1 == groups[groupIndex][u].timers[0]) { //Owner lower
           // Owner one level lower scales by two thirds: 30 shifts to 60, then divides to 20.
           groups[groupIndex][u].state[10]<<= 1;
           groups[groupIndex][u].state[10]/= 3;
          }
         }

         //Freeze button
         if(owner.timers[16] > 0 || (groups[groupIndex][u].timers[7] > 0 && groups[groupIndex][u].timers[7] >= randomInt(100))) {
          owner.hitKind= 7;
          // The freeze branch doubles damage and marks the hit kind 7; timers[16] was zeroed
          // above, so only the chance in timers[7] can pass here.
          groups[groupIndex][u].state[10]<<= 1;
         }
         //Change from enemy
         if(groups[groupIndex][u].timers[11] == 1) {
          owner.timers[16]= 40;
         }
         //Change to enemy
         if(groups[groupIndex][u].timers[10] == 1 && owner.state[0] > 5 && owner.state[0] < 33) {
          owner.timers[14]= 3;
         }

         //Cap damage
         if(groups[groupIndex][u].state[10] > 10000) {
          groups[groupIndex][u].state[10]= 9999;
         }
        }

        //Owner isn't clanging
        if(owner.hitKind == 0 || owner.hitKind == 7) {
         // Damage lands only for hitKind 0 or 7, so a clang deals none.
         owner.state[5]-= groups[groupIndex][u].state[10];
        }
       }
       // Runs for every hit that passes the checks, including clangs.
       if(null != fallbackStates) {
        if(owner.state[0] < 33) {
         if(owner.timers[16] > 0) { //Freeze
          // While timers[16] is positive, the owner goes to state 9 rather than the fallback, with
          // nothing saved.
          owner.state[1]= 9;
          owner.state[18]= 0;
          owner.state[19]= 0;
         } else { //Fallback
          if(owner.state[0] > 0 && owner.state[0] < 33) {
           // Only owners with state[0] from 1 to 32 save the interrupted state for later restore.
           savedState[0]= (short)owner.state[1];
           savedState[1]= (short)owner.state[19];
          }
          owner.state[1]= fallbackStates[0];
          owner.state[18]= 0;
          owner.state[19]= 0;
          // As in faceTarget, the owner turns only when wholly past groups[0][0], and only for
          // state[0] above 1.
          if(owner.state[11] > groups[0][0].state[11] + groups[0][0].state[3] && owner.state[2] == 1) {
           if(owner.state[0] > 1) {
            owner.state[2]= 0;
           }
          } else if(owner.state[11] + owner.state[3] < groups[0][0].state[11] && owner.state[2] == 0 &&
           owner.state[0] > 1) {
           owner.state[2]= 1;
          }
         }
        }
       }
      }
     }
    }
   }
  }

  // A movement state in states 2 to 4 that has reached frame 2 resolves here, using what
  // savedState holds.
  if(owner.state[1] >= 2 && owner.state[1] <= 4 && owner.state[19] >= 2) {
   //Last frame of a movement state
   if(owner.state[5] <= 0) {
    //Floor
    owner.state[15]= 4;
   } else if(owner.state[0] != 10 && owner.moveAndCollide(3)) {
    //Faceplanting
    switch(owner.state[0]) {
     case 1:
      switch(savedState[0]) {
       case 0: //Stand
       case 1: //Can be walking
       case 2:
        // randomInt(10) yields 0 to 9, so state 12 is chosen 6 times in 10 and state 11 otherwise.
        if(randomInt(10) < 6) {
         owner.state[1]= 12;
         owner.state[19]= 0;
         owner.state[18]= 0;
         savedState[0]= -1;
         savedState[1]= -1;
        } else {
         owner.state[1]= 11;
         owner.state[19]= 0;
         owner.state[18]= 0;
         savedState[0]= -1;
         savedState[1]= -1;
        }
        break;
      }
      break;
     default:
      switch(savedState[0]) {
       case 0:
       case 1:
       case 7:
        // Saved states 0, 1 and 7 resume with their saved frame count; any other saved value, -1
        // included, drops to state 0.
        owner.state[1]= savedState[0];
        owner.state[19]= savedState[1];
        owner.state[18]= 0;
        savedState[0]= -1;
        savedState[1]= -1;
        break;
       default:
        owner.state[1]= 0;
        owner.state[19]= 0;
        owner.state[18]= 0;
        savedState[0]= -1;
        savedState[1]= -1;
      }
      break;
    }
   }
  }
//</editor-fold>

  //Events
  if(events != null && owner.state[1] != 6) {
   for(int ev= 0; ev < events.length; ev++) {
    // Column 3 of -1 matches any state[1], and column 4 of 2 matches either facing.
    if((events[ev][3] == -1 || owner.state[1] == events[ev][3]) && (events[ev][4] == 2 ||
     owner.state[2] == events[ev][4])) {
     boolean matched= false;
     switch(events[ev][1]) {
      case -1:
       matched= true;
       break;
      case 0:
      case 1:
       // Cases 0 and 1 test collision in the current facing; the column value itself is not used.
       matched= owner.moveAndCollide(owner.state[2]);
       break;
      case 2:
      case 3:
       matched= owner.moveAndCollide(events[ev][1]);
       break;
      case 4:
      case 5:
       // Cases 4 and 5 need facing 0 or 1 (column minus 4) and a collision that way.
       matched= owner.state[2] == events[ev][1] - 4 && owner.moveAndCollide(owner.state[2]);
       break;
      case 6:
      case 7:
       // Cases 6 and 7 match when there is no collision in direction 2 or 3.
       matched= !owner.moveAndCollide(events[ev][1] - 4);
     }
     if(matched) {
      // A matched event with target -1 still ends the scan, so later events are not tried.
      if(events[ev][0] != -1) {
       owner.state[18]= 0;
       nextState= events[ev][0];
       owner.state[19]= 0;
       triggered= true;
      }
      break;
     }
    }
   }
  }
//</editor-fold>

  // Facing Target (always against the first unit of the target group)
  if(targetGroup != -1 && owner.state[5] > 0) {
   switch(owner.state[0]) {
    case 6:
     switch(owner.state[1]) {
      case 0:
      case 12:
       faceTarget(targetGroup, 0);
      // The empty default makes the fall-through from faceTarget harmless.
      default:
     }
     break;
    case 5:
     switch(owner.state[1]) {
      case 0:
      case 1:
       faceTarget(targetGroup, 0);
      default:
     }
     break;
    case 2:
     switch(owner.state[1]) {
      case 0:
      case 1:
       if(owner.state[15] > 0) {
        faceTarget(targetGroup, 0);
       }
      default:
     }
     break;
    case 28:
     switch(owner.state[1]) {
      case 0:
      case 11:
       faceTarget(targetGroup, 0);
      default:
     }
     break;
    case 15:
    case 16:
     switch(owner.state[1]) {
      case 0:
       faceTarget(targetGroup, 0);
      default:
     }
     break;
    case 8:
    case 9:
    case 29:
     switch(owner.state[1]) {
      case 0:
      case 1:
       if(owner.bumpType > 0) {
        faceTarget(targetGroup, 0);
       }
      default:
     }
   }
  }
 }

 private void faceTarget(int group, int unit) {
  // Facing changes only when the target lies wholly past the owner's box; overlap leaves it.
  if(owner.state[11] > groups[group][unit].state[11] + groups[group][unit].state[3] &&
   owner.state[2] == 1) {
   // E.g. owner x 200, target x 150 with width 32: 200 > 182 while facing 1, so facing becomes 0.
   owner.state[2]= 0;
  } else if(owner.state[11] + owner.state[3] < groups[group][unit].state[11] &&
   owner.state[2] == 0) {
   owner.state[2]= 1;
  }
 }

 //<editor-fold defaultstate="collapsed" desc="Random Int">
 private int randomInt(int max) {
  // A zero bound is raised to 1, so the result is then always 0.
  if(max == 0) {
   max= 1;
  }
  // The remainder's magnitude is below max, so abs gives 0 to max-1.
  return Math.abs(random.nextInt() % max);
 }
//</editor-fold>

}
