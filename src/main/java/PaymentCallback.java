/**
 * The purchase screen hands one to the SMS billing service, made with the live GameView and
 * GameScreen. The answer sets the screen's pay state bossTimer: paid (3) grants product
 * enemyCount and saves, not paid (2) grants nothing.
 */
public final class PaymentCallback {

	private GameView profile;
	private GameScreen session;
	public PaymentCallback(GameView profile,GameScreen session) {
		this.profile = profile;
		this.session = session;
	}

	public final void onPaymentResult(boolean success) {
		if (success) {
			System.out.println("callback-----\u652f\u4ed8\u6210\u529f");

			session.attackPatterns[session.enemyCount][0] = session.attackPatterns[session.enemyCount][1];

			session.bossTimer = 3;

			switch (session.enemyCount) {
			case 1:
				session.insertSlot(21, false);
				break;
			case 2:
				session.insertSlot(26, false);
				break;
			case 3:
				session.insertSlot(31, false);
				break;
			case 4:
				session.insertSlot(21, false);
				session.insertSlot(26, false);
				session.insertSlot(31, false);
				break;
			case 5:
				profile.world.items[4] = 1;
				break;
			case 6:
				profile.world.items[5] = 1;
				break;
			case 7:
				profile.world.items[6] = 1;
				break;
			case 8:
				profile.world.items[48] += 40000;
				break;
			case 9:
				profile.world.items[48] += 100000;
				break;
			case 10:
				session.hitCount += 5;
				break;
			default:
				break;

			}

			// items 5 to 7 keep their stored amount, all others are reset
			if (session.enemyCount > 0 && session.enemyCount < 5 || session.enemyCount > 7) {
				session.attackPatterns[session.enemyCount][0] = 0;
			}
			session.update();
		} else {
			session.bossTimer = 2;
			System.out.println("callback-----\u672a\u5b8c\u6210\u652f\u4ed8");
		}
	}
}
