// 回调
public final class CallbackHandler {
    private GameView board;
    private GameScreen state;

    /**
     * Both references are kept and later changed in place by handleResult, so they must be the
     * live canvas and screen objects.
     */
    public CallbackHandler(GameView canvas, GameScreen gameState) {
        this.board = canvas;
        this.state = gameState;
    }

    /**
     * On success, copies index 1 of the attackPatterns row chosen by enemyCount into index 0, sets
     * bossTimer to 3, runs the effect for that index and then calls update(). On failure it only
     * sets bossTimer to 2. Indexes 0, 4 and 9 have no switch case.
     */
    public final void handleResult(boolean success) {      
    	if (success) {
            System.out.println("callback-----支付成功");

            state.attackPatterns[state.enemyCount][0] = state.attackPatterns[state.enemyCount][1];
            state.bossTimer = 3;
            switch (state.enemyCount) {
                case 8:
                    board.world.items[48] += 40000;
                    break;
                case 5:
                    board.world.items[4] = 1;
                    break;
                case 6:
                    board.world.items[5] = 1;
                    break;
                case 7:
                    board.world.items[6] = 1;
                    break;
                case 1:
                    state.insertSlot(21, false);
                    break;
                case 2:
                    state.insertSlot(26, false);
                    break;
                case 3:
                    state.insertSlot(31, false);
                    break;
                
                case 10:
                    state.hitCount += 5;
                    break;
            }
            // Because && binds tighter than ||, this zeroes index 0 for enemyCount 1 to 4 or above
            // 7. For 5 to 7 the value copied above stays.
            if (state.enemyCount > 0 && state.enemyCount < 5 || state.enemyCount > 7) {
                state.attackPatterns[state.enemyCount][0] = 0;
            }
			
            // Called last, so it sees every change made above.
            state.update();
        } else {
            state.bossTimer = 2;
            System.out.println("callback-----未完成支付");
        }
    }
}
