public final class Camera2 {

 int cameraX, cameraY, viewWidth= 320, viewHeight= 240, minX, maxX, minY, maxY;
 int marginX= 103;
 int marginY= 195;
 int tileSize= 16;
 /**
  * The feet's place on screen that the view keeps while the player stands or walks: the view
  * scrolls down to it (and keeps the feet within marginY), and scrolls up once the head comes
  * within 10 px of the top.
  */
 int followOffsetY= 160;
private int shakeDirection= 1;
boolean falling;

 int followRateY=6;

boolean shaking=false;
int shakes=0;

 public final void follow(Character player, Camera camera, int xRate, int yRate) {
   // The camera drifts by xRate, then snaps so the leading edge sits marginX in. With edge 300 and
   // marginX 103, cameraX becomes 197.
   if(player.state[2] == 1) {
    if((player.state[11]+player.state[3])  > cameraX + marginX) {
     cameraX+= xRate;
    }
    if((player.state[11]+player.state[3])  <= cameraX + marginX) {
     cameraX= player.state[11] + player.state[3] - marginX;
    }
   }
   if(player.state[2] == 0) {
     if((player.state[11])  < cameraX + viewWidth - marginX) {
      cameraX-= xRate;
     }
     if((player.state[11])  >= cameraX + viewWidth - marginX) {
      cameraX= player.state[11] - viewWidth + marginX;
     }
   }


  // Vertical tracking pauses while shaking so it does not overwrite the shake offset.
  if(!shaking) {
   if(player.state[12] < (cameraY + followOffsetY)) {
    if(falling) {
     cameraY-= yRate;
    }
    if(player.state[12] >= (cameraY + followOffsetY)) {
     cameraY= player.state[12] - followOffsetY;
     falling=false;
     followRateY=6;
    }
    if(player.state[12] < (cameraY + 10 + player.state[4])) {
     cameraY= player.state[12] - 10 - player.state[4];
     falling=false;
     followRateY=6;
    }
   }
   if(player.state[1] == 42 && player.state[12] >= cameraY + 160) {
    cameraY = player.state[12] - 160;
   }
   if(player.state[12] >= (cameraY + followOffsetY)) {
    falling=false;
    cameraY+= yRate;
    if(player.state[12] < cameraY + followOffsetY) {
     cameraY= player.state[12] - followOffsetY;
    }
    if(player.state[12] >= cameraY + marginY) {
     cameraY= player.state[12] - marginY;
    }
   }
  }

  maxX= (camera.mapCols[camera.curMapIndex] * tileSize) - viewWidth;
  minX= 0;
  minY= 0;
  maxY= (camera.mapRows[camera.curMapIndex] * tileSize) - viewHeight;
 // 40 tiles wide with viewWidth 320 gives maxX 320. maxX is applied last, so it wins when the
 // level is narrower than the view.
 if(cameraX <= minX) {
   cameraX= minX;
  }
  if(cameraX > maxX) {
   cameraX= maxX;
  }
  if(cameraY <= minY) {
   cameraY= minY;
  }
  if(cameraY > maxY) {
   cameraY= maxY;
  }
 }

 /**
  * Each call flips direction and moves by shakes pixels, and shakes drops every second call. So 3
  * gives -3, +2, -2, +1, -1 and stops.
  */
 public final void shake(boolean horizontal) {
  if(shaking) {
   shakeDirection= -shakeDirection;
   if(shakes > 0) {
    if(horizontal) {
     cameraX+= shakes * shakeDirection;
    } else {
     cameraY-= shakes * shakeDirection;
    }
   }
   if(shakeDirection < 0) {
    shakes--;
    if(shakes <= 0) {
     shaking=false;
     shakes=0;
     shakeDirection= 1;
    }
   }
  }
 }
}
