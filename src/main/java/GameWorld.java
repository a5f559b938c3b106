import java.util.Random;

public final class GameWorld {

 Character player;
 int nextState;
 private Character[][] groups;
 private short[] savedState= {-1, -1};
 int[][] triggers, rules, events;
 boolean triggered= false;

 private Random random;
 private byte lastTarget= 0;
 private byte prevState= 0;
 private boolean hasLastTarget= false;
 private int activeGroup;


 private int[] fallbackStates;
 private int[] enemyGroups;


 public GameWorld(Character player, Character[][] groups, Random random, int[] fallback, int[] enemies) {
  this.player= player;
  this.groups= groups;
  this.random= random;
  fallbackStates= fallback;
  enemyGroups= enemies;
 }



 public final void update(int targetGroup, int targetUnit) {
  //<editor-fold defaultstate="collapsed" desc="Triggers, Rules, Hit Detection">
  // Triggers
  if(player.state[5] <= 0) {
   // With no state[5] left, state[15] is forced to 4, which also stops triggers from running.
   player.state[15]= 4;
  } else if(player.state[15] < 4 && triggers != null) {
   for(int t= 0; t < triggers.length; t++) {
    // Rows have 9 columns, or 10 when column 9 limits the trigger to one state[2] value. Other
    // lengths are ignored.
    if(triggers[t].length == 9 || (triggers[t].length == 10 && player.state[2] == triggers[t][9])) {
     // Column 6 must be nonzero or the modulo throws. A chance of 100 always passes; otherwise
     // randomInt(100) gives 0 to 99, so a chance of 50 passes 51 times in 100.
     if(player.state[19] % triggers[t][6] == 0 && (triggers[t][7] == 100 || randomInt(100) <= triggers[t][7])) {
      if(triggers[t][1] == 0) {
       // Column 1 of 0 means the group passed in as targetGroup.
       activeGroup= targetGroup;
      } else {
       activeGroup= triggers[t][1];
      }
      if(activeGroup >= 0 && groups[activeGroup] != null) {
       for(int u= 0; u < groups[activeGroup].length && t < triggers.length; u++) {
        if(groups[activeGroup][u].grounded) {
         switch(triggers[t][8]) {
          case 0:
           // Type 0 fires when the offset to the unit lies within columns 2 to 5 inclusive. Type 1
           // fires when it lies outside the open range.
           if(player.state[11] - groups[activeGroup][u].state[11] >= triggers[t][2] &&
            player.state[11] - groups[activeGroup][u].state[11] <= triggers[t][3] &&
            player.state[12] - groups[activeGroup][u].state[12] >= triggers[t][4] &&
            player.state[12] - groups[activeGroup][u].state[12] <= triggers[t][5]) {
            player.state[15]= triggers[t][0];
            t= triggers.length;
           }
           break;
          case 1:
           if(player.state[11] - groups[activeGroup][u].state[11] > triggers[t][2] &&
            player.state[11] - groups[activeGroup][u].state[11] < triggers[t][3] &&
            player.state[12] - groups[activeGroup][u].state[12] > triggers[t][4] &&
            player.state[12] - groups[activeGroup][u].state[12] < triggers[t][5]) {
           } else {
            player.state[15]= triggers[t][0];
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
    // Rules wait while state[19] is 0. Column 3 must be positive, which also keeps the modulo
    // below from dividing by zero.
    if(player.state[19] != 0 && rules[t][3] > 0) {
     if(rules[t][4] == 100) {
      // Column 2 picks the counter (0 for state[18], 1 for state[19]) to compare against column 3.
      // A column 5 of 2 matches any state[2], and a column 7 of -1 matches any state[15]. The
      // first rule that fires wins.
      if(((rules[t][2] == 0 && player.state[18] >= rules[t][3]) || (rules[t][2] == 1 && player.state[19] >= rules[t][3])) &&
       player.state[1] == rules[t][1] &&
       ((rules[t][5] == 2 || rules[t][5] == player.state[2]) &&
       (rules[t][7] == -1 || rules[t][7] == player.state[15]))) {
       player.state[18]= 0;
       player.state[19]= 0;
       nextState= rules[t][0];
       triggered= true;
       t= rules.length;
      }
     } else if(player.state[19] > 0 && player.state[19] % rules[t][3] == 0 && player.state[1] == rules[t][1] &&
      (rules[t][5] == 2 || rules[t][5] == player.state[2]) && randomInt(100) <= rules[t][4] &&
      (rules[t][7] == -1 || rules[t][7] == player.state[15])) {
      player.state[18]= 0;
      player.state[19]= 0;
      nextState= rules[t][0];
      triggered= true;
      t= rules.length;
     }
    }
   }
  }

  //<editor-fold defaultstate="collapsed" desc="Hit Detection">
  if(player.state[1] != 6 && player.state[5] > 0 && null != enemyGroups) {
   prevState= (byte)groups[0][0].state[1];
   // lastTarget holds the enemy state[1] of the last hit, and enemies still in that state are not
   // counted again. It is cleared once groups[0][0] leaves that state.
   if(hasLastTarget && prevState != lastTarget) {
    lastTarget= 0;
   }
   for(int gi= 0; gi < enemyGroups.length; gi++) {
    if(groups[enemyGroups[gi]] != null) {
     for(int u= 0; u < groups[enemyGroups[gi]].length; u++) {
      if(groups[enemyGroups[gi]][u].state[1] != 6 && groups[enemyGroups[gi]][u].state[1] != 10 && groups[enemyGroups[gi]][u].facingRight &&
       lastTarget != groups[enemyGroups[gi]][u].state[1] && player.timers[18] != groups[enemyGroups[gi]][u].timers[18] && player.state[21] <= 0 &&
       player.collidesWith(groups[enemyGroups[gi]][u], groups[enemyGroups[gi]][u].tileGrid[groups[enemyGroups[gi]][u].state[20]][0], player.tileGrid[player.state[20]][1])) {

       if(player.state[0] < 33) {
        lastTarget= (byte)groups[enemyGroups[gi]][u].state[1];
        hasLastTarget= true;
       }
       if(player.state[0] < 34) {
        int groupIndex= enemyGroups[gi];
        //Clangs
        if(groups[groupIndex][u].timers[13] > 0 && 50 >= randomInt(100)) {
         player.accel= 13;
         groups[groupIndex][u].state[10]= 0;
        } else {
         //Bumps
         player.accel= 0;
         player.timers[16]= 0;
         switch(player.state[0]) {
          case 8:
          case 29:
           player.bumpType= 80;
         }
         if(groups[groupIndex][u].timers[3] > 0 && randomInt(100) <= groups[groupIndex][u].timers[3]) { //Player dies instantly
          // Enemy timers[6] is a multiplier in tenths with integer division, e.g. 40 * 15 / 10 =
          // 60.
          groups[groupIndex][u].state[10]= groups[0][0].state[10] * groups[groupIndex][u].timers[6] / 10;
          player.dying= true;
         } else { //Reduce player hits instead
          groups[groupIndex][u].state[10]= (groups[0][0].state[10] * groups[groupIndex][u].timers[6] / 10) -
           player.timers[2];
         }
         if(groups[groupIndex][u].timers[5] > 0 && randomInt(100) <= groups[groupIndex][u].timers[5]) {
          groups[0][0].state[5]+= randomInt(2) + 1;
          groups[0][0].crouching= true;
         }
         // Damage below 11 is replaced by a roll from 1 to 10.
         if(groups[groupIndex][u].state[10] < 11) {
          groups[groupIndex][u].state[10]= randomInt(10) + 1;
         }

         //Permanence
         if(player.timers[0] != 0 && groups[groupIndex][u].timers[0] != 0) { //Both have it
          // Permanence scales damage. One level above the enemy gives 15/10, so 20 becomes 30. One
          // level below doubles and then divides by 3, so 30 becomes 20.
          if(player.timers[0] - 1 == groups[groupIndex][u].timers[0]) { //Player higher
           groups[groupIndex][u].state[10]*= 15;
           groups[groupIndex][u].state[10]/= 10;
          } else if(player.timers[0] + 1 == groups[groupIndex][u].timers[0]) { //Player lower
           groups[groupIndex][u].state[10]<<= 1;
           groups[groupIndex][u].state[10]/= 3;
          }
         }

         //Freeze button
         if(player.timers[16] > 0 || (groups[groupIndex][u].timers[7] > 0 && groups[groupIndex][u].timers[7] >= randomInt(100))) {
          player.accel= 7;
          groups[groupIndex][u].state[10]<<= 1;
         }
         //Change from enemy
         if(groups[groupIndex][u].timers[11] == 1) {
          player.timers[16]= 40;
         }
         //Change to enemy
         if(groups[groupIndex][u].timers[10] == 1 && player.state[0] > 5 && player.state[0] < 33) {
          player.timers[14]= 3;
         }

         //Cap damage
         if(groups[groupIndex][u].state[10] > 10000) {
          groups[groupIndex][u].state[10]= 9999;
         }
        }

        int damage= groups[groupIndex][u].state[10];

        //Player isn't clanging
        if(player.accel == 0 || player.accel == 7) {
         // Damage lands only for accel 0 or 7, so a clang deals none.
         player.state[5]-= groups[groupIndex][u].state[10];
        }
       }
       // Freeze replaces the fallback and saves nothing.
       if(null != fallbackStates) {
        if(player.state[0] < 33) {
         if(player.timers[16] > 0) { //Freeze
          player.state[1]= 9;
          player.state[18]= 0;
          player.state[19]= 0;
         } else { //Fallback
          // The previous state and frame count are kept in savedState so the landing code can
          // restore them.
          if(player.state[0] > 0 && player.state[0] < 33) {
           savedState[0]= (short)player.state[1];
           savedState[1]= (short)player.state[19];
          }
          player.state[1]= fallbackStates[0];
          player.state[18]= 0;
          player.state[19]= 0;
          if(player.state[11] > groups[0][0].state[11] + groups[0][0].state[3] && player.state[2] == 1) {
           if(player.state[0] > 1) {
            player.state[2]= 0;
           }
          } else if(player.state[11] + player.state[3] < groups[0][0].state[11] && player.state[2] == 0 &&
           player.state[0] > 1) {
           player.state[2]= 1;
          }
         }
        }
       }
      }
     }
    }
   }
  }

  if(player.state[1] >= 2 && player.state[1] <= 4 && player.state[19] >= 2) {
   //Last frame of a movement state
   if(player.state[5] <= 0) {
    //Floor
    player.state[15]= 4;
   } else if(player.state[0] != 10 && player.moveAndCollide(3)) {
    //Faceplanting
    switch(player.state[0]) {
     case 1:
      switch(savedState[0]) {
       case 0: //Stand
       case 1: //Can be walking
       case 2:
        // 6 of 10 rolls give state 12, the rest give 11.
        if(randomInt(10) < 6) {
         player.state[1]= 12;
         player.state[19]= 0;
         player.state[18]= 0;
         savedState[0]= -1;
         savedState[1]= -1;
        } else {
         player.state[1]= 11;
         player.state[19]= 0;
         player.state[18]= 0;
         savedState[0]= -1;
         savedState[1]= -1;
        }
        break;
      }
      break;
     default:
      // Only saved states 0, 1 and 7 are restored with their frame count. Any other value,
      // including -1 for nothing saved, goes to 0.
      switch(savedState[0]) {
       case 0:
       case 1:
       case 7:
        player.state[1]= savedState[0];
        player.state[19]= savedState[1];
        player.state[18]= 0;
        savedState[0]= -1;
        savedState[1]= -1;
        break;
       default:
        player.state[1]= 0;
        player.state[19]= 0;
        player.state[18]= 0;
        savedState[0]= -1;
        savedState[1]= -1;
      }
      break;
    }
   }
  }
//</editor-fold>

  //Events
  if(events != null && player.state[1] != 6) {
   for(int ev= 0; ev < events.length; ev++) {
    if((events[ev][3] == -1 || player.state[1] == events[ev][3]) && (events[ev][4] == 2 ||
     player.state[2] == events[ev][4])) {
     boolean matched= false;
     // Column 1 picks the test. -1 always matches, and 0 or 1 collide in the current state[2]
     // direction. 2 or 3 use that value. 4 or 5 also need state[2] to equal the value minus 4, and
     // 6 or 7 match when direction value minus 4 does not collide.
     switch(events[ev][1]) {
      case -1:
       matched= true;
       break;
      case 0:
      case 1:
       matched= player.moveAndCollide(player.state[2]);
       break;
      case 2:
      case 3:
       matched= player.moveAndCollide(events[ev][1]);
       break;
      case 4:
      case 5:
       matched= player.state[2] == events[ev][1] - 4 && player.moveAndCollide(player.state[2]);
       break;
      case 6:
      case 7:
       matched= !player.moveAndCollide(events[ev][1] - 4);
     }
     if(matched) {
      // An event with target -1 still ends the scan without changing state.
      if(events[ev][0] != -1) {
       player.state[18]= 0;
       nextState= events[ev][0];
       player.state[19]= 0;
       triggered= true;
      }
      break;
     }
    }
   }
  }
//</editor-fold>

  // Facing Target (always against the first unit of the target group)
  if(targetGroup != -1 && player.state[5] > 0) {
   switch(player.state[0]) {
    case 6:
     switch(player.state[1]) {
      case 0:
      case 12:
       faceTarget(targetGroup, 0);
      default:
     }
     break;
    case 5:
     switch(player.state[1]) {
      case 0:
      case 1:
       faceTarget(targetGroup, 0);
      default:
     }
     break;
    case 2:
     switch(player.state[1]) {
      case 0:
      case 1:
       if(player.state[15] > 0) {
        faceTarget(targetGroup, 0);
       }
      default:
     }
     break;
    case 28:
     switch(player.state[1]) {
      case 0:
      case 11:
       faceTarget(targetGroup, 0);
      default:
     }
     break;
    case 15:
    case 16:
     switch(player.state[1]) {
      case 0:
       faceTarget(targetGroup, 0);
      default:
     }
     break;
    case 8:
    case 9:
    case 29:
     switch(player.state[1]) {
      case 0:
      case 1:
       if(player.bumpType > 0) {
        faceTarget(targetGroup, 0);
       }
      default:
     }
   }
  }
 }

 private void faceTarget(int group, int unit) {
  // Facing changes only when the target lies wholly past the player's box; overlap leaves it.
  if(player.state[11] > groups[group][unit].state[11] + groups[group][unit].state[3] &&
   player.state[2] == 1) {
   player.state[2]= 0;
  } else if(player.state[11] + player.state[3] < groups[group][unit].state[11] &&
   player.state[2] == 0) {
   player.state[2]= 1;
  }
 }

 //<editor-fold defaultstate="collapsed" desc="Random Int">
 private int randomInt(int max) {
  // A max of 0 is treated as 1 so the modulo cannot throw, and the result is then 0.
  if(max == 0) {
   max= 1;
  }
  // For positive max, abs after % gives 0 to max-1, even for Integer.MIN_VALUE.
  return Math.abs(random.nextInt() % max);
 }
//</editor-fold>

}
